/*
 * Settings visitor that sends the encoded backup settings to each group as data 20514, printing
 * step markers to stdout before and after the send.
 */
package redundancy;

import app.daemon.BackupSettings2;

class ModifiedSettingNotifier implements RemoteConnector.Action {
    final ServerGroup manager;
    final BackupSettings2 settings;

    ModifiedSettingNotifier(ServerGroup manager, BackupSettings2 settings) {
        this.manager = manager;
        this.settings = settings;
    }

    @Override
    public void apply(Group group) {
        System.out.println("???????????? Modified Redundancy Setting Step 12");
        group.fireEvent(20514, this.settings.encode());
        System.out.println("???????????? Modified Redundancy Setting Step 13");
    }
}
