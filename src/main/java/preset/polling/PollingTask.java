/*
 * Runnable that hands one run of a polling to its manager's executePreset, together with the state
 * and entry it was built with.
 */
package preset.polling;

import com.obterel.KX.manager.devices.PollingEntry;

class PollingTask implements Runnable
{
	final PollingState state;
	final PollingEntry polling;
	final PresetPollingManager manager;

	PollingTask(PresetPollingManager manager, PollingState state, PollingEntry polling)
	{
		this.manager = manager;
		this.state = state;
		this.polling = polling;
	}

	@Override
	public void run()
	{
		manager.executePreset(state, polling);
	}
}
