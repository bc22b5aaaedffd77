/*
 * The open-wizard entry of MenuActions; enabled is stored per user as the open-wizard flag.
 */
package com.obterel.KX.manager.main;

public class DeviceRepository extends RedundancyWorkingControl {
}
