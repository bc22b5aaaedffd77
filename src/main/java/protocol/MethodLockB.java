/*
 * Scanner listener that fills CommandDispatcher's command table: every concrete public
 * PacketHandler2 class found in the scanned package is stored under its own
 * public static final int INCOMMAND_ID.
 */
package protocol;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.sun.jersey.core.spi.scanning.ScannerListener;

class MethodLockB implements ScannerListener {

	@Override
	public boolean onAccept(String name) {
		return name.endsWith(".class") && name.indexOf('$') < 0;
	}

	/**
	 * The scanner gives a bare file name for a directory and a full entry name for a jar, so the
	 * class name is the simple name in the scanned package.
	 */
	@Override
	public void onProcess(String name, InputStream in) {
		String simple = name.substring(name.lastIndexOf('/') + 1, name.length() - ".class".length());
		String className = CommandDispatcher.packageNames + "." + simple;
		try {
			Class<?> cls = Class.forName(className, false, CommandDispatcher.classLoader);
			if (!PacketHandler2.class.isAssignableFrom(cls) || Modifier.isAbstract(cls.getModifiers())
					|| !Modifier.isPublic(cls.getModifiers()))
				return;
			Field id = cls.getDeclaredField("INCOMMAND_ID");
			if (!Modifier.isStatic(id.getModifiers()) || id.getType() != int.class)
				return;
			int cmd = id.getInt(null);
			@SuppressWarnings("unchecked")
			Class<? extends PacketHandler2> handler = (Class<? extends PacketHandler2>) cls;
			Class<? extends PacketHandler2> old = CommandDispatcher.handlers.put(cmd, handler);
			if (old != null && old != handler)
				CommandDispatcher.logger.warn("Command 0x{} handled by {} instead of {}", Integer.toHexString(cmd),
						cls.getName(), old.getName());
		} catch (NoSuchFieldException e) {
			// a handler without its own INCOMMAND_ID is only a base or a sender
		} catch (Throwable e) {
			CommandDispatcher.logger.warn("Cannot register command class {}: {}", className, e.toString());
		}
	}
}
