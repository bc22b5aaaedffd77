/*
 * The platform of a server started with a restart pending: it reports the standby state until
 * ServiceFacade.resetImplementation replaces it with the default one.
 */
package com.obterel.KX.manager.main;

public class StandbyImplementation extends DefaultImplementation {

	@Override
	public byte getState() {
		return (byte) ServerMain.MODE_STANDBY;
	}
}
