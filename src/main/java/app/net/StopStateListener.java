/*
 * Restarts a ManagedService after it reports ComponentState.STOPPED through its "state" property.
 * It first removes itself from that source, then calls start, so it acts once per registration.
 */
package app.net;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class StopStateListener implements PropertyChangeListener {
	final ManagedService service;
	StopStateListener(ManagedService service) {
		this.service = service;
	}
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		ComponentState state = (ComponentState) evt.getNewValue();
		if (state == ComponentState.STOPPED) {
			ManagedService source = (ManagedService) evt.getSource();
			source.removePropertyChangeListener("state", this);
			source.start();
		}
	}
}
