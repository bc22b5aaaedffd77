/*
 * A network switch as a SwitchEvent carries it: an entity with id, name and description.
 */
package com.obterel.KX.manager.switches;

import com.obterel.KX.manager.devices.BaseEntity;

public abstract class SwitchEntity extends BaseEntity {
}
