/*
 * Base of the REST resources: reaches the manager facade that the working mode has installed.
 */
package rest;

import app.manager.facade.ManagerApi;
import com.obterel.KX.manager.main.ServerMain;

public abstract class BaseResource {
	public static ManagerApi getManager() {
		return ServerMain.getWorkingModeState();
	}

	public static ManagerApi getFacade() {
		return getManager();
	}

	public static ManagerApi manager() {
		return getManager();
	}
}
