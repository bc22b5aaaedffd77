/*
 * Holder of one RxGroup and its member IDs; both start null.
 */
package com.obterel.KX.manager.devices;

/**
 * RX group with the IDs of its members
 */
public class RGroupMembers{
	
    public RxGroup rgroup;
    public String[] members;

    RGroupMembers(){}
}
