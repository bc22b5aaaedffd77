/*
 * A TimedTask tied to one receiver; it is created with a 1000 ms interval, and each run asks the
 * receiver to poll with batchSize 5.
 */
package app.vm;

import com.obterel.KX.manager.devices.RxDevice;
import encoding.TimedTask;

public class VmPollTask extends TimedTask 
{
	private static final long intervalMs = 1000L;
	protected int batchSize = 5;
	private final RxDevice device;

	public VmPollTask(RxDevice device)
	{
		super(device, intervalMs);
		this.device = device;
	}

	@Override
	public void run()
	{
		device.poll(batchSize);
	}
}
