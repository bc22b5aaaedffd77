/*
 * Reflection lookups for property bindings.
 */
package encoding;

import java.lang.reflect.Method;

public class ReflectUtil {
	/**
	 * The public method of that name (inherited ones included); a "set" name prefers one
	 * parameter, any other name prefers none. Null when no public method has the name.
	 */
	public static Method findMethod(Class<?> clazz, String name) {
		int wanted = name.startsWith("set") ? 1 : 0;
		Method any = null;
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(name)) {
				if (m.getParameterTypes().length == wanted)
					return m;
				if (any == null)
					any = m;
			}
		}
		return any;
	}
}
