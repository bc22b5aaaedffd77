/*
 * Restarts a MulticastUdpReceiver once it reports STOPPED through its "state" property. On that
 * event the listener detaches itself from the service's changeSupport and then calls start on the
 * event source.
 */
package app.net;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ServiceStopListener implements PropertyChangeListener {
	final MulticastUdpReceiver service;
	ServiceStopListener(MulticastUdpReceiver service) {
		this.service = service;
	}
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		ServiceState state = (ServiceState) evt.getNewValue();
		if (state == ServiceState.STOPPED) {
			MulticastUdpReceiver source = (MulticastUdpReceiver) evt.getSource();
			// Detaching before start means a later STOPPED from this service no longer triggers
			// another start.
			this.service.changeSupport.removePropertyChangeListener("state", this);
			source.start();
		}
	}
}
