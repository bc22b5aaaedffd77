/*
 * Builds and parses packets from a field spec such as "R2<rc>S32<sessionId>A0<list>[D8<id>]".
 * Each field is <Tag><size>[<name>][[subspec]], starting right after the 2-byte command:
 * I2/I4/I8 signed big-endian numbers, R2 a result code, D1 a byte, Dn n raw bytes, Sn a NUL padded
 * string (S0: u16 length then text), V2/V4 and B2/B4 bytes after a 2/4-byte length, Xn n reserved
 * zero bytes, A0[..] a u16 count then that many items, An[..] exactly n items, On[..] one nested
 * record. Named fields are bound through FieldBinding (getter/setter or public field).
 *
 * Build takes one value per non-X field in order; a V or B field also takes a following Number as
 * its length (0 = whole array). When a value is a bean rather than a plain value, that field and
 * all later ones are read from the bean. Missing values are written as zeros. Parse fills the
 * bound record, a new instance of the bound class, or a Fields map when nothing is bound.
 */
package protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import app.net.Packet;

import com.obterel.KX.manager.main.ResultCode;

public class PacketBuilder {
	private static final Logger logger = Log.getLogger(PacketBuilder.class);

	/** Largest data part (command included) of one frame: the peer reads 4096-byte frames. */
	public static final int MAX_DATA = 4096 - Packet.HEADER_LENGTH;

	/** The record a parse fills when no class or record is bound. */
	public static class Fields extends LinkedHashMap<String, Object> implements ProtocolRecord {
		private static final long serialVersionUID = 1L;
	}

	private static final class Entry {
		final FieldBinding binding;
		final String subSpec;
		final Map<Class<?>, PacketBuilder> subBuilders = new ConcurrentHashMap<Class<?>, PacketBuilder>();

		Entry(FieldBinding binding, String subSpec) {
			this.binding = binding;
			this.subSpec = subSpec;
		}
	}

	private final String spec;
	private final List<Entry> entries = new ArrayList<Entry>();
	private final Class<?> paramClass;
	private final ProtocolRecord target;
	private final boolean raw;
	private int linkId;
	private String remoteAddr;

	public PacketBuilder(String spec) {
		this(spec, null, null, false);
	}

	public PacketBuilder(String spec, Class<?> paramClass) {
		this(spec, paramClass, null, false);
	}

	public PacketBuilder(String spec, ProtocolRecord target) {
		this(spec, target == null ? null : target.getClass(), target, false);
	}

	/**
	 * raw: parse(byte[], int) reads the fields from the first byte, the bytes having no command.
	 */
	public PacketBuilder(String spec, ProtocolRecord target, boolean raw) {
		this(spec, target == null ? null : target.getClass(), target, raw);
	}

	private PacketBuilder(String spec, Class<?> paramClass, ProtocolRecord target, boolean raw) {
		if (spec == null)
			throw new ConfigException("No packet format");
		this.spec = spec;
		this.paramClass = paramClass;
		this.target = target;
		this.raw = raw;
		compile(spec);
	}

	private void compile(String s) {
		int i = 0;
		final int n = s.length();
		while (i < n) {
			char type = s.charAt(i++);
			if (Character.isWhitespace(type))
				continue;
			if ("IRDSVBXAO".indexOf(type) < 0)
				throw new ConfigException("Unknown tag '" + type + "' in " + s);
			int j = i;
			while (j < n && Character.isDigit(s.charAt(j)))
				j++;
			if (j == i)
				throw new ConfigException("No size after tag '" + type + "' in " + s);
			int size = Integer.parseInt(s.substring(i, j));
			i = j;
			String name = null;
			if (i < n && s.charAt(i) == '<') {
				int k = s.indexOf('>', i);
				if (k < 0)
					throw new ConfigException("Unclosed field name in " + s);
				name = s.substring(i + 1, k);
				i = k + 1;
			}
			String sub = null;
			if (i < n && s.charAt(i) == '[') {
				int depth = 0, k = i;
				for (; k < n; k++) {
					if (s.charAt(k) == '[')
						depth++;
					else if (s.charAt(k) == ']' && --depth == 0)
						break;
				}
				if (k >= n)
					throw new ConfigException("Unbalanced brackets in " + s);
				sub = s.substring(i + 1, k);
				i = k + 1;
			}
			if ((type == 'A' || type == 'O') && sub == null)
				throw new ConfigException("Tag " + type + " needs a [subspec] in " + s);
			entries.add(new Entry(new FieldBinding(type, size, name, paramClass, sub), sub));
		}
	}

	public Class<?> getParamClass() {
		return paramClass;
	}

	public String getSpec() {
		return spec;
	}

	/**
	 * Remembers where the next packet comes from, for the error messages of parse.
	 */
	public void setPacketInfo(int linkId, String remoteAddr) {
		this.linkId = linkId;
		this.remoteAddr = remoteAddr;
	}

	// ---------------------------------------------------------------- build

	/**
	 * Returns null when the values do not fit the spec.
	 */
	public Packet build(int cmd, Object... values) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(cmd >> 8);
			out.write(cmd);
			writeAll(out, values == null ? new Object[0] : values);
			byte[] data = out.toByteArray();
			if (data.length > 0xFFFF)
				throw new ErrorCode("Packet too long: " + data.length);
			return new Packet(data, data.length);
		} catch (Exception e) {
			logger.warn("Cannot build packet 0x{} with {}: {}", Integer.toHexString(cmd), spec, e.toString());
			return null;
		}
	}

	public Packet buildPacket(int cmd, Object[] values) {
		return build(cmd, values);
	}

	public Packet createPacket(int cmd, Object[] values) {
		return build(cmd, values);
	}

	private synchronized void writeAll(ByteArrayOutputStream out, Object[] values) throws IOException {
		int vi = 0;
		Object bean = null;
		for (Entry e : entries) {
			FieldBinding b = e.binding;
			if (b.type == 'X') {
				out.write(new byte[b.size]);
				continue;
			}
			Object v = null;
			int len = 0;
			if (bean != null) {
				v = beanValue(e, bean);
			} else if (vi < values.length) {
				v = values[vi++];
				if (b.type != 'O' && isBean(v)) {
					bean = v;
					v = beanValue(e, bean);
				} else if ((b.type == 'V' || b.type == 'B') && vi < values.length && values[vi] instanceof Number) {
					len = ((Number) values[vi++]).intValue();
				}
			}
			writeField(out, e, v, len);
		}
	}

	private static boolean isBean(Object v) {
		return v != null && !(v instanceof Number || v instanceof String || v instanceof Boolean
				|| v instanceof Character || v instanceof Enum || v.getClass().isArray() || v instanceof Collection);
	}

	@SuppressWarnings("rawtypes")
	private Object beanValue(Entry e, Object bean) {
		FieldBinding b = e.binding;
		if (b.type == 'O') {
			Object inner = bean instanceof Map && b.fieldName != null ? ((Map) bean).get(b.fieldName) : null;
			return inner instanceof Map ? inner : bean;
		}
		if (bean instanceof Map)
			return b.fieldName == null ? null : ((Map) bean).get(b.fieldName);
		b.bindClass(bean.getClass());
		if (b.getMethod == null && b.field == null && b.type != 'A')
			return null;
		return b.readValue(bean);
	}

	private void writeField(ByteArrayOutputStream out, Entry e, Object v, int len) throws IOException {
		FieldBinding b = e.binding;
		switch (b.type) {
		case 'I':
		case 'R':
			writeNumber(out, toLong(v), b.size);
			break;
		case 'D':
			if (b.size == 1 && !(v instanceof byte[]) && !(v instanceof String))
				out.write((int) toLong(v));
			else
				out.write(fit(toBytes(v, b.size), b.size));
			break;
		case 'S': {
			byte[] text = v == null ? new byte[0] : v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
			if (b.size == 0) {
				writeNumber(out, text.length, 2);
				out.write(text);
			} else
				out.write(fit(text, b.size));
			break;
		}
		case 'V':
		case 'B': {
			byte[] bytes = v == null ? new byte[0] : toBytes(v, 0);
			if (len > 0 && len < bytes.length)
				bytes = fit(bytes, len);
			writeNumber(out, bytes.length, b.size);
			out.write(bytes);
			break;
		}
		case 'A': {
			Object[] items = toItems(v);
			int count = b.size == 0 ? items.length : b.size;
			if (b.size == 0)
				writeNumber(out, count, 2);
			for (int i = 0; i < count; i++) {
				Object item = i < items.length ? items[i] : null;
				subBuilder(e, item == null ? null : item.getClass()).writeAll(out, new Object[] { item });
			}
			break;
		}
		case 'O':
			subBuilder(e, v == null ? null : v.getClass()).writeAll(out, new Object[] { v });
			break;
		default:
			throw new ErrorCode("Unknown tag " + b.type);
		}
	}

	private static void writeNumber(ByteArrayOutputStream out, long value, int size) {
		for (int i = size - 1; i >= 0; i--)
			out.write((int) (value >> (8 * i)));
	}

	private static long toLong(Object v) {
		if (v == null)
			return 0;
		if (v instanceof Number)
			return ((Number) v).longValue();
		if (v instanceof ResultCode)
			return ((ResultCode) v).getValue();
		if (v instanceof Boolean)
			return ((Boolean) v) ? 1 : 0;
		if (v instanceof Character)
			return (Character) v;
		if (v instanceof byte[]) {
			long r = 0;
			for (byte x : (byte[]) v)
				r = (r << 8) | (x & 0xFF);
			return r;
		}
		return Long.decode(v.toString().trim());
	}

	/**
	 * Bytes of a D/V/B value. A String of 2*size hex digits is an id and is decoded as hex; other
	 * text is UTF-8. A number gives size big-endian bytes.
	 */
	private static byte[] toBytes(Object v, int size) {
		if (v == null)
			return new byte[size];
		if (v instanceof byte[])
			return (byte[]) v;
		if (v instanceof String) {
			String s = (String) v;
			if (size > 0 && s.length() == 2 * size && s.matches("[0-9a-fA-F]+")) {
				byte[] r = new byte[size];
				for (int i = 0; i < size; i++)
					r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
				return r;
			}
			return s.getBytes(StandardCharsets.UTF_8);
		}
		long n = toLong(v);
		int width = size > 0 ? size : 8;
		byte[] r = new byte[width];
		for (int i = 0; i < width; i++)
			r[width - 1 - i] = (byte) (n >> (8 * i));
		return r;
	}

	private static byte[] fit(byte[] bytes, int size) {
		if (bytes.length == size)
			return bytes;
		byte[] r = new byte[size];
		System.arraycopy(bytes, 0, r, 0, Math.min(size, bytes.length));
		return r;
	}

	private static Object[] toItems(Object v) {
		if (v == null)
			return new Object[0];
		if (v instanceof Collection)
			return ((Collection<?>) v).toArray();
		if (v.getClass().isArray()) {
			Object[] r = new Object[Array.getLength(v)];
			for (int i = 0; i < r.length; i++)
				r[i] = Array.get(v, i);
			return r;
		}
		return new Object[] { v };
	}

	private PacketBuilder subBuilder(Entry e, Class<?> itemClass) {
		Class<?> key = itemClass == null ? Object.class : itemClass;
		PacketBuilder sub = e.subBuilders.get(key);
		if (sub == null) {
			boolean record = itemClass != null && !itemClass.isPrimitive() && !itemClass.isArray()
					&& !Number.class.isAssignableFrom(itemClass) && itemClass != String.class;
			sub = new PacketBuilder(e.subSpec, record ? itemClass : null);
			e.subBuilders.put(key, sub);
		}
		return sub;
	}

	// ---------------------------------------------------------------- parse

	public ProtocolRecord parse(Packet packet) throws ErrorCode {
		byte[] data = packet.getData();
		if (data == null || data.length < 2)
			throw new PacketException("Packet has no command" + source());
		return parseBuffer(ByteBuffer.wrap(data, 2, data.length - 2), target);
	}

	/**
	 * Parses a reply; the same as parse.
	 */
	public ProtocolRecord match(Packet packet) throws ErrorCode {
		return parse(packet);
	}

	/**
	 * Parses len bytes; they start with the command unless this builder was made raw.
	 */
	public ProtocolRecord parse(byte[] bytes, int len) throws PacketException {
		int start = raw ? 0 : 2;
		if (bytes == null || len < start || len > bytes.length)
			throw new PacketException("Invalid data length " + len + source());
		return parseBuffer(ByteBuffer.wrap(bytes, start, len - start), target);
	}

	/**
	 * Parses the first tail bytes, which have no command, into the given record (or the bound one
	 * when into is null).
	 */
	public ProtocolRecord parseBytes(byte[] bytes, int tail, ProtocolRecord into) throws ErrorCode {
		if (bytes == null || tail < 0 || tail > bytes.length)
			throw new PacketException("Invalid data length " + tail + source());
		return parseBuffer(ByteBuffer.wrap(bytes, 0, tail), into != null ? into : target);
	}

	private ProtocolRecord parseBuffer(ByteBuffer buf, ProtocolRecord into) throws ErrorCode {
		try {
			Object result = read(buf, into, into != null ? into.getClass() : paramClass);
			if (result instanceof ProtocolRecord)
				return (ProtocolRecord) result;
			Fields f = new Fields();
			f.put("value", result);
			return f;
		} catch (BufferUnderflowException e) {
			throw new PacketException(e, "Packet shorter than " + spec + source());
		} catch (ErrorCode e) {
			throw e;
		} catch (Exception e) {
			throw new PacketException(e, "Cannot parse " + spec + source() + ": " + e);
		}
	}

	private String source() {
		return remoteAddr == null ? "" : " (0x" + Integer.toHexString(linkId) + " from " + remoteAddr + ")";
	}

	/**
	 * Reads this spec at the buffer position. A spec of one unnamed field stands for a plain item
	 * ([I2], [D8]) and returns its value; otherwise the fields go into into, or a new instance of
	 * cls, or a Fields map.
	 */
	private synchronized Object read(ByteBuffer buf, Object into, Class<?> cls) throws Exception {
		if (into == null && entries.size() == 1 && entries.get(0).binding.fieldName == null)
			return readField(buf, entries.get(0), null, cls);
		Object obj = into;
		if (obj == null)
			obj = (cls == null || cls == Object.class) ? new Fields() : cls.newInstance();
		for (Entry e : entries) {
			FieldBinding b = e.binding;
			if (b.type == 'O') {
				// the nested record's fields belong to the record itself (FieldBinding.readValue)
				if (obj instanceof Fields && b.fieldName != null) {
					Fields nested = new Fields();
					subBuilder(e, null).read(buf, nested, null);
					((Fields) obj).put(b.fieldName, nested);
				} else
					subBuilder(e, obj.getClass()).read(buf, obj, obj.getClass());
				continue;
			}
			Class<?> type = null;
			boolean bound = false;
			if (!(obj instanceof Fields) && b.fieldName != null) {
				b.bindClass(obj.getClass());
				bound = b.setMethod != null || b.field != null;
				if (bound)
					type = b.setMethod != null ? b.setMethod.getParameterTypes()[0] : b.field.getType();
			}
			Object v = readField(buf, e, type, null);
			if (b.type == 'X' || b.fieldName == null)
				continue;
			if (obj instanceof Fields)
				((Fields) obj).put(b.fieldName, v);
			else if (bound)
				b.writeValue(obj, coerce(v, type));
		}
		return obj;
	}

	private Object readField(ByteBuffer buf, Entry e, Class<?> type, Class<?> itemClass) throws Exception {
		FieldBinding b = e.binding;
		switch (b.type) {
		case 'I':
		case 'R':
			return b.size == 2 ? (Object) buf.getShort() : b.size == 4 ? (Object) buf.getInt() : (Object) buf.getLong();
		case 'D': {
			if (b.size == 1)
				return buf.get();
			byte[] r = new byte[b.size];
			buf.get(r);
			return r;
		}
		case 'S': {
			int n = b.size == 0 ? buf.getShort() & 0xFFFF : b.size;
			byte[] r = new byte[n];
			buf.get(r);
			int end = 0;
			while (end < n && r[end] != 0)
				end++;
			return new String(r, 0, end, StandardCharsets.UTF_8).trim();
		}
		case 'V':
		case 'B': {
			int n = b.size == 2 ? buf.getShort() & 0xFFFF : buf.getInt();
			if (n < 0 || n > buf.remaining())
				throw new PacketException("Invalid length " + n + " in " + spec + source());
			byte[] r = new byte[n];
			buf.get(r);
			return r;
		}
		case 'X':
			buf.position(buf.position() + Math.min(b.size, buf.remaining()));
			return null;
		case 'A': {
			int count = b.size == 0 ? buf.getShort() & 0xFFFF : b.size;
			Class<?> item = type != null && type.isArray() ? type.getComponentType() : itemClass;
			PacketBuilder sub = subBuilder(e, item);
			Object arr = Array.newInstance(item != null ? item : Object.class, count);
			for (int i = 0; i < count; i++)
				Array.set(arr, i, coerce(sub.read(buf, null, item), item));
			return arr;
		}
		default:
			throw new ErrorCode("Unknown tag " + b.type);
		}
	}

	/**
	 * Converts a parsed value to the type of the field it goes into: numbers between widths,
	 * raw bytes of an id to its hex text, text to bytes.
	 */
	private static Object coerce(Object v, Class<?> type) {
		if (v == null || type == null)
			return v;
		if (type.isInstance(v))
			return v;
		if (v instanceof Number) {
			Number n = (Number) v;
			if (type == short.class || type == Short.class)
				return n.shortValue();
			if (type == int.class || type == Integer.class)
				return n.intValue();
			if (type == long.class || type == Long.class)
				return n.longValue();
			if (type == byte.class || type == Byte.class)
				return n.byteValue();
			if (type == boolean.class || type == Boolean.class)
				return n.longValue() != 0;
			if (type == float.class || type == Float.class)
				return n.floatValue();
			if (type == double.class || type == Double.class)
				return n.doubleValue();
			if (type == char.class || type == Character.class)
				return (char) n.intValue();
			if (type == String.class)
				return n.toString();
			if (type == byte[].class)
				return toBytes(n, 0);
		}
		if (v instanceof byte[] && type == String.class) {
			StringBuilder sb = new StringBuilder();
			for (byte x : (byte[]) v)
				sb.append(String.format("%02X", x & 0xFF));
			return sb.toString();
		}
		if (v instanceof byte[] && type.isPrimitive())
			return coerce(toLong(v), type);
		if (v instanceof String && type == byte[].class)
			return ((String) v).getBytes(StandardCharsets.UTF_8);
		return v;
	}

	// ---------------------------------------------------------------- sending

	/**
	 * Builds the packet and sends it through sender. A packet bigger than one frame is split: the
	 * first non-empty array value is cut into slices, and each slice goes out as a packet of the same
	 * command and layout.
	 */
	public ResultCode sendResponse(PacketSender sender, int cmd, Object... values) {
		return sendPacket(sender, cmd, values);
	}

	public ResultCode sendPacket(PacketSender sender, int cmd, Object[] values) {
		Packet whole = build(cmd, values);
		if (whole == null)
			return ResultCode.FAIL;
		SequenceCounter counter = sender.getPacketAttr();
		int arrayIndex = -1;
		for (int i = 0; i < values.length && arrayIndex < 0; i++)
			if (values[i] != null && !(values[i] instanceof byte[]) && (values[i].getClass().isArray() || values[i] instanceof Collection)
					&& toItems(values[i]).length > 0)
				arrayIndex = i;
		try {
			if (whole.getLength() <= MAX_DATA || arrayIndex < 0)
				return sender.sendPacket(whole, counter.next(0), 0, 0, whole.getLength());
			Object[] items = toItems(values[arrayIndex]);
			Object[] part = values.clone();
			part[arrayIndex] = new Object[0];
			int empty = build(cmd, part).getLength();
			int perItem = Math.max(1, (whole.getLength() - empty) / Math.max(1, items.length));
			int step = Math.max(1, (MAX_DATA - empty) / perItem);
			ResultCode rc = ResultCode.SUCCESS;
			int sent = 0, index = 0;
			for (int start = 0; start < items.length;) {
				int n = Math.min(step, items.length - start);
				Packet p;
				while (true) {
					Object[] slice = new Object[n];
					System.arraycopy(items, start, slice, 0, n);
					part[arrayIndex] = slice;
					p = build(cmd, part);
					if (p == null)
						return ResultCode.FAIL;
					if (p.getLength() <= MAX_DATA || n == 1)
						break;
					n = Math.max(1, n / 2);
				}
				start += n;
				rc = sender.sendPacket(p, counter.next(items.length - start), sent, index++, whole.getLength());
				if (rc != ResultCode.SUCCESS)
					return rc;
				sent += p.getLength();
			}
			return rc;
		} catch (IOException e) {
			logger.debug("Sending 0x{} failed: {}", Integer.toHexString(cmd), e.toString());
			return ResultCode.SEND_DATA_FAIL;
		}
	}

	/**
	 * Sends len bytes of data from off as a multi-packet transfer of cmd (SequenceCounter layout).
	 * The last argument is not used.
	 */
	public static ResultCode sendData(PacketSender sender, int cmd, byte[] data, int off, int len, Object unused) {
		return sendStream(sender, cmd, new ByteArrayInputStream(data, off, len), len);
	}

	public static ResultCode sendBytes(PacketSender sender, int cmd, byte[] data, int off, int len, Object unused) {
		return sendData(sender, cmd, data, off, len, unused);
	}

	/**
	 * Reads len bytes from in and sends them in packets of the sender's chunk size. Each packet is
	 * handed to sender.sendPacket with its sequence word, the byte offset, the packet index and the
	 * total length; a result other than SUCCESS stops the transfer and is returned.
	 */
	public static ResultCode sendStream(PacketSender sender, int cmd, InputStream in, long len) {
		SequenceCounter counter = sender.getPacketAttr();
		PacketBuilder chunkFormat = new PacketBuilder(counter.getSerializationFormat());
		int prefix = counter.getTotalLengthByteCount();
		long offset = 0;
		int index = 0;
		ResultCode rc = ResultCode.SUCCESS;
		try {
			do {
				int n = (int) Math.min(counter.getChunkSize(), len - offset);
				int head = index == 0 ? prefix : 0;
				byte[] chunk = new byte[head + n];
				for (int i = 0; i < head; i++)
					chunk[i] = (byte) (len >> (8 * (head - 1 - i)));
				int got = 0;
				while (got < n) {
					int r = in.read(chunk, head + got, n - got);
					if (r < 0)
						throw new IOException("Stream ended after " + (offset + got) + " of " + len + " bytes");
					got += r;
				}
				int seq = counter.next((int) Math.min(Integer.MAX_VALUE, len - offset - n));
				Packet p = chunkFormat.build(cmd, (short) seq, chunk);
				if (p == null)
					return ResultCode.FAIL;
				rc = sender.sendPacket(p, seq, offset, index++, len);
				if (rc != ResultCode.SUCCESS)
					return rc;
				offset += n;
			} while (offset < len);
		} catch (IOException e) {
			logger.debug("Sending 0x{} failed: {}", Integer.toHexString(cmd), e.toString());
			return ResultCode.SEND_DATA_FAIL;
		}
		return rc;
	}
}
