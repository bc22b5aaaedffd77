/*
 * Server-wide paths: firmware packages are spooled and unpacked under firmwareDir.
 */
package com.obterel.KX.manager.main;

import java.io.File;

public class Settings {
	public static String firmwareDir = "firmware" + File.separator;
}
