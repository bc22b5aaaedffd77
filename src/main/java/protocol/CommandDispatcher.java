/*
 * Routes packets by command number to handler classes held in a static map. It creates a fresh
 * handler per packet, so parsed state is never shared between packets. Requests go through handle;
 * replies are routed to the handler of the command one below and go through execute.
 */
package protocol;

import app.net.ConnectionEvents;
import app.net.Packet;

import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.messages.commands.LoginCommand;
import com.sun.jersey.core.spi.scanning.PackageNamesScanner;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class CommandDispatcher {
	static final Logger logger = Log.getLogger(CommandDispatcher.class);
	private static int warned = 0;
	static final String packageNames = LoginCommand.class.getPackage().getName();
	static final ClassLoader classLoader = LoginCommand.class.getClassLoader();
	private static final PackageNamesScanner scanner = new PackageNamesScanner(
			new String[]{packageNames}
			);

	/**
	 * Keyed by command number; it is read but not written in this class, so it must be filled
	 * before dispatch is used.
	 */
	static final Map<Integer, Class<? extends PacketHandler2>> handlers = 
			new HashMap<Integer, Class<? extends PacketHandler2>>();
	/**
	 * Counts logged unknown commands; with warned at 0 it keeps each command at 1, which
	 * suppresses repeat log lines.
	 */
	private static final Map<Integer, Integer> invalidCounts = 
			new HashMap<Integer, Integer>();

	static {
		scanPackages();
	}

	private String name = "";

	public CommandDispatcher(final String name) {
		this.name = name;
	}

	private static void scanPackages() {

		scanner.scan(new MethodLockB());
	}

	private PacketHandler2 createHandler(final int cmd, final Packet packet, final ConnectionEvents connection) {
		PacketHandler2 ret = null;
		if (ret == null) {
			Class<? extends PacketHandler2> cls = handlers.get(cmd);
			if (cls != null) {
				try {
					ret = cls.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				if (ret != null) {
					ret.setConnection(connection);
				}
			}
		}
		return ret;
	}

	public Packet dispatch(final Packet packet, final ConnectionEvents connection) {
		final int cmd = packet.getCmd();
		PacketHandler2 handler = this.createHandler(cmd, packet, connection);
		if (handler != null) {
			return handler.handle(packet, connection);
		}

		// unknown commands are logged only once unless warnings are enabled
		int num = 0;
		if (invalidCounts.containsKey(cmd)) {
			num = invalidCounts.get(cmd);
		}
		// Example: the first packet with an unknown cmd 0x99 finds no count, so it logs and stores
		// 1; the next one finds 1 and, with warned at 0, logs nothing.
		if (num == 0 || warned != 0) {
			logger.debug("Invalid message id: 0x{}", Integer.toHexString(packet.getCmd()));
			if (num == 0)
				invalidCounts.put(cmd, ++num);
		}

		return null;
	}

	public ResultCode dispatchResponse(final Packet packet, final ConnectionEvents connection) {
		// Reply commands are one above their request, so a reply with cmd 0x201 runs the handler
		// registered for 0x200; without a handler the result is FAIL.
		final PacketHandler2 handler = this.createHandler(packet.getCmd() - 1, packet, connection);
		if (handler != null) {
			return handler.execute(packet, connection);
		}

		logger.debug("Response of command 0x{} is ignored", Integer.toHexString(packet.getCmd() - 1));
		return ResultCode.FAIL;
	}

}
