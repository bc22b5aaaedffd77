/*
 * The connection control a redundancy manager installs on its peer server (MasterConnector for
 * the master link, CustomLoginService for the others).
 */
package com.obterel.KX.manager.main;

public interface RedundancyHandler {
}
