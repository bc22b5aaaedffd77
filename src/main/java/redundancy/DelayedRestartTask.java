/*
 * One-shot timer task that restarts through the server's control object and then cancels the timer
 * that ran it.
 */
package redundancy;

import java.util.Timer;
import java.util.TimerTask;

class DelayedRestartTask extends TimerTask
{
  final Timer timer;
  final RedundancyManager server;
  
  DelayedRestartTask(RedundancyManager server, Timer timer)
  {
    this.server = server;
    this.timer = timer;
  }
  
  @Override
  public void run()
  {
    this.server.control.prepareSwitchOver();
    // Cancelling lets the dedicated timer thread end after the single run.
    this.timer.cancel();
  }
}
