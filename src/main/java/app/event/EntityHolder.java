/*
 * Implemented by events that can name the entity they concern; the returned entity may be null.
 */
package app.event;

import com.obterel.KX.manager.devices.BaseEntity;

public abstract interface EntityHolder {
    public abstract BaseEntity getEntity();
}
