/*
 * One entry of MenuActions as the client sends it: whether the action is turned on. The
 * entry types add their own data.
 */
package com.obterel.KX.manager.main;

public class RedundancyWorkingControl {

	public boolean enabled;
}
