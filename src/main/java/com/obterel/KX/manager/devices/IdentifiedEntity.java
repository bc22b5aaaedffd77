/*
 * An entry known by its string id that carries its own permission byte.
 */
package com.obterel.KX.manager.devices;

public interface IdentifiedEntity {
	String getId();

	byte getPerm();
}
