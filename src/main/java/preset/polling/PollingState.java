/*
 * Mutable run state of one polling: its own copy of the preset ids, the round-robin position, the
 * active flag and its scheduled future. The manager reads and writes these fields directly.
 */
package preset.polling;

import com.obterel.KX.manager.devices.PollingEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

final class PollingState
{
	private final int id;
	final List<Integer> presetIds;
	volatile int index;
	volatile boolean active;
	volatile ScheduledFuture<?> future;

	PollingState(PollingEntry polling)
	{
		this.id = polling.getPollingId();
		this.presetIds = polling.getPresetList() == null ? new ArrayList<Integer>() : new ArrayList<Integer>(polling.getPresetList());
		this.index = 0;
		this.active = true;
	}
}
