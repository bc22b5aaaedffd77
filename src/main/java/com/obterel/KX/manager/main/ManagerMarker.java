/*
 * Declares an empty interface with no methods.
 */
package com.obterel.KX.manager.main;

public interface ManagerMarker
{
}
