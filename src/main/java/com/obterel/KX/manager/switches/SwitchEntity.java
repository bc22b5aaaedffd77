/*
 * A network switch as a SwitchEvent carries it.
 */
package com.obterel.KX.manager.switches;

public interface SwitchEntity {
	String getId();

	String getName();
}
