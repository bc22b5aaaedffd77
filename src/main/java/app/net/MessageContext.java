/*
 * Registry of the packet formats the trace can decode. Each descriptor {name, class, format}
 * belongs to the command of its class (its INCOMMAND_ID when the class is present) or of the hex
 * number that ends its name (CmdTxAlarm41C, CmdDeviceDataGet_336); a format starting with the result
 * code is the reply, command + 1. The formats are turned into the field lists Message decodes.
 */
package app.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageContext {
	private static final Pattern HEX_SUFFIX = Pattern.compile("_?([0-9A-F]{3})$");
	private final Map<Integer, Map<String, ArrayList<Map<String, Object>>>> decoders = new HashMap<Integer, Map<String, ArrayList<Map<String, Object>>>>();

	public MessageContext() {
		List<Map<String, String>> descriptors = Arrays.<Map<String, String>> asList(new GetRxListRequestFormat(this),
				new GetRxListResponseFormat(this), new GetTxKeysRequestFormat(this), new GetTxKeysResponseFormat(this),
				new GetVmcnListRequestFormat(this), new GetVmcnListResponseFormat(this), new KeConfigChangedFormat(this),
				new LoginExtRequestFormat(this), new LoginExtResponseFormat(this), new LogoutExtRequestFormat(this),
				new LogoutExtResponseFormat(this), new DeviceDataGetCommand(this), new DeviceDataSetCommand(this),
				new DeviceDataSetResponse(this), new EventCommand(this), new LoginSessionRmCommand(this),
				new MrConnectStatusCommand(this), new MrReqPreviewCommand(this), new MrWorkingModeCommand(this),
				new MrWorkingModeResponse(this), new RxMonitorTvWallCommand(this), new SendFileCommand(this),
				new SyncRequestCommand(this), new TargetActivesAccessMrCommand(this), new TargetStatusChangedCommand(this),
				new TxAlarmCommand(this));
		for (Map<String, String> d : descriptors)
			register(d);
	}

	private void register(Map<String, String> descriptor) {
		int cmd = commandOf(descriptor.get("name"), descriptor.get("class"));
		if (cmd < 0)
			return;
		String format = descriptor.get("format");
		ArrayList<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		compile(format, 0, fields);
		if (fields.isEmpty())
			return;
		if ("rc".equalsIgnoreCase((String) fields.get(0).get("name")) || format.startsWith("R2"))
			cmd++;
		Map<String, ArrayList<Map<String, Object>>> forCmd = decoders.get(cmd);
		if (forCmd == null)
			decoders.put(cmd, forCmd = new HashMap<String, ArrayList<Map<String, Object>>>());
		forCmd.put(descriptor.get("name"), fields);
	}

	private static int commandOf(String name, String className) {
		try {
			return Class.forName(className, false, MessageContext.class.getClassLoader()).getField("INCOMMAND_ID")
					.getInt(null);
		} catch (Throwable e) {
			Matcher m = HEX_SUFFIX.matcher(name == null ? "" : name);
			return m.find() ? Integer.parseInt(m.group(1), 16) : -1;
		}
	}

	/**
	 * Reads fields from format at pos into fields until the end or a closing bracket, which a
	 * truncated format may lack; returns the position after it.
	 */
	private static int compile(String format, int pos, List<Map<String, Object>> fields) {
		int n = format.length();
		while (pos < n) {
			char type = format.charAt(pos++);
			if (type == ']')
				return pos;
			int start = pos;
			while (pos < n && Character.isDigit(format.charAt(pos)))
				pos++;
			Map<String, Object> field = new HashMap<String, Object>();
			field.put("type", String.valueOf(type));
			field.put("width", start == pos ? 0 : Integer.parseInt(format.substring(start, pos)));
			if (pos < n && format.charAt(pos) == '<') {
				int end = format.indexOf('>', pos);
				if (end < 0)
					end = n;
				field.put("name", format.substring(pos + 1, end));
				pos = end + 1;
			}
			if (pos < n && format.charAt(pos) == '[') {
				ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				pos = compile(format, pos + 1, items);
				field.put("arrayItem", items);
			}
			fields.add(field);
		}
		return pos;
	}

	/**
	 * The formats of cmd keyed by descriptor name, or null when none is known.
	 */
	public Map<String, ArrayList<Map<String, Object>>> getDecoder(int cmd) {
		return decoders.get(cmd);
	}
}
