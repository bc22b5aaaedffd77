/*
 * Settings visitor that sends the encoded backup settings to each group's peer through a
 * MultiRedundancySettingCommand.
 */
package redundancy;

import app.daemon.BackupSettings2;
import com.obterel.KX.manager.messages.commands.MultiRedundancySettingCommand;

class RedundancySettingNotifier implements RemoteConnector.Action {
    final ServerGroup manager;
    final BackupSettings2 settings;

    RedundancySettingNotifier(ServerGroup manager, BackupSettings2 settings) {
        this.manager = manager;
        this.settings = settings;
    }

    @Override
    public void apply(Group group) {
        MultiRedundancySettingCommand command = new MultiRedundancySettingCommand(group.getPeer());
        // The settings are encoded again for every group visited.
        command.sendSetting(this.settings.encode(), true);
    }
}
