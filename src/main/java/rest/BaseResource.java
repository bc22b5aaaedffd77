/*
 * Base of the REST resources: reaches the manager facade that the working mode has installed.
 */
package rest;

import app.manager.facade.ManagerApi;
import com.obterel.KX.manager.main.ServerMain;

public abstract class BaseResource {
	protected ManagerApi getManager() {
		return ServerMain.getWorkingModeState();
	}

	protected ManagerApi getFacade() {
		return getManager();
	}

	protected ManagerApi manager() {
		return getManager();
	}
}
