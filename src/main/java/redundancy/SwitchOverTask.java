/*
 * One-shot timer task that forces the manager to standby, logs completion and has the routing
 * table work out again whether the group is active.
 */
package redundancy;

import com.obterel.KX.manager.main.ServerMain;
import java.util.Timer;
import java.util.TimerTask;

class SwitchOverTask extends TimerTask
{
  final Timer timer;
  final WorkingModeHandler owner;
  
  SwitchOverTask(WorkingModeHandler owner, Timer timer)
  {
    this.owner = owner;
    this.timer = timer;
  }
  
  @Override
  public void run() {
    this.owner.manager.forceStandby();
    WorkingModeHandler.LOG.debug("[No{}] Switching operation completed.", Integer.valueOf(this.owner.serverId));
    ServerMain.getServerGroup().updateGroupActive();
    // Cancels the dedicated timer that ran this task, so its non-daemon thread can end.
    this.timer.cancel();
  }
}
