/*
 * The internal objects that GET /test/object/{objName} can dump, by name.
 */
package com.obterel.KX.manager.webservice;

public enum ObjectType {
	transmitters, receivers, targets, rgroups, presets, targetGroups, unmanagedDevices, users, ugroups, user2group,
	userPermData, ugroupPermData, userActivePermData, systemConfiguration, sessions, connections, cliClientconnections,
	txconnections, devConnections, servers, vmcn, vmcnConnections, logs, packets
}
