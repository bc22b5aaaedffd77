/*
 * Base of the plain data beans (client configs, alarm records, workspaces, target access) whose
 * public fields Jackson reads and writes directly.
 */
package common;

import java.io.Serializable;

public class BaseBean implements Serializable {
	private static final long serialVersionUID = 1L;
}
