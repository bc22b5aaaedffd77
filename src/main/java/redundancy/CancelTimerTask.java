/*
 * Timer task whose only action is to cancel the given timer, which ends its thread and drops any
 * tasks still scheduled on it.
 */
package redundancy;

import java.util.Timer;
import java.util.TimerTask;

class CancelTimerTask extends TimerTask
{
  final Timer timer;
  
  CancelTimerTask(RedundancyManager server, Timer timer)
  {
    this.timer = timer;
  }
  
  @Override
  public void run()
  {
    this.timer.cancel();
  }
}
