package protocol;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

import app.net.AcceptedConnection;
import app.net.DeviceStandIn;
import app.net.Packet;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

public class PacketBuilderTest {
	public static class Rec implements ProtocolRecord {
		public short rc; public short a; public int b; public long c; public byte d; public byte[] id;
		public String name; public String text; public byte[] blob; public Item[] list; public short[] fixed;
	}

	public static class Item {
		public byte[] idBytes; public short x;
	}

	public static class Info {
		public short devType = 0x102; public byte[] devId = { 1, 2, 3, 4, 5, 6, 7, 8 }; public String devName = "srv";
	}

	static final String SPEC = "R2<rc>I2<a>I4<b>I8<c>D1<d>D8<id>S32<name>S0<text>V2<blob>X4A0<list>[D8<idBytes>I2<x>]A3<fixed>[I2]";

	@Test
	public void buildsAPacketAndParsesItBackFieldByField() throws Exception {
		Item i1 = new Item(); i1.idBytes = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }; i1.x = 7;
		Item i2 = new Item(); i2.idBytes = new byte[] { 9, 9, 9, 9, 9, 9, 9, 9 }; i2.x = -3;
		byte[] id = { (byte) 0xAA, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77 };
		Packet p = new PacketBuilder(SPEC).build(0x0301, 0, (short) -2, 123456, 1L << 40, (byte) 5, id, "rx-name",
				"a=1\\b=2\\", new byte[] { 9, 8, 7 }, 0, new Item[] { i1, i2 }, new short[] { 10, 20, 30 });
		byte[] wire = p.toBytes();
		ByteBuffer bb = ByteBuffer.wrap(wire);
		assertEquals("preamble", 0x1b24b2b3, bb.getInt());
		bb.position(14);
		assertEquals("length", wire.length - 16, bb.getShort());
		assertEquals(0x0301, bb.getShort());
		assertEquals(0, bb.getShort());
		assertEquals(-2, bb.getShort());
		assertEquals(123456, bb.getInt());
		assertEquals(1L << 40, bb.getLong());
		assertEquals(5, bb.get());
		byte[] d8 = new byte[8]; bb.get(d8);
		assertArrayEquals(id, d8);
		byte[] s32 = new byte[32]; bb.get(s32);
		assertArrayEquals(Arrays.copyOf("rx-name".getBytes(), 32), s32);
		assertEquals(8, bb.getShort());
		bb.position(bb.position() + 8);
		assertEquals("V2 length", 3, bb.getShort());
		bb.position(bb.position() + 3);
		assertEquals("X4", 0, bb.getInt());
		assertEquals("A0 count", 2, bb.getShort());
		assertEquals(wire.length, bb.position() + 2 * 10 + 3 * 2);

		Packet back = new Packet();
		assertEquals(0, back.parse(wire, 0, wire.length));
		assertEquals(0x0301, back.getCmd());
		Rec r = (Rec) new PacketBuilder(SPEC, Rec.class).parse(back);
		assertEquals(0, r.rc); assertEquals(-2, r.a); assertEquals(123456, r.b); assertEquals(1L << 40, r.c); assertEquals(5, r.d);
		assertArrayEquals(id, r.id);
		assertEquals("rx-name", r.name);
		assertEquals("a=1\\b=2\\", r.text);
		assertArrayEquals(new byte[] { 9, 8, 7 }, r.blob);
		assertEquals(2, r.list.length);
		assertArrayEquals(i1.idBytes, r.list[0].idBytes);
		assertEquals(-3, r.list[1].x);
		assertArrayEquals(new short[] { 10, 20, 30 }, r.fixed);
		PacketBuilder.Fields f = (PacketBuilder.Fields) new PacketBuilder(SPEC).parse(back);
		assertEquals("rx-name", f.get("name"));
	}

	@Test
	public void fieldRules() throws Exception {
		// fixed-size fields are cut or zero-padded; a hex id string fills an id field; V2 takes its length value
		Packet p = new PacketBuilder("S4D8D8V2").build(0x10, "abcdefgh", new byte[] { 1 }, "0102030405060708", new byte[] { 1, 2, 3, 4 }, 2);
		assertArrayEquals(new byte[] { 0, 0x10, 'a', 'b', 'c', 'd', 1, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 2, 1, 2 },
				Arrays.copyOf(p.getData(), p.getLength()));
		// a bean value fills the remaining named fields (the way 0x201 is built from the server's info)
		p = new PacketBuilder("R2<rc>I2<devType>D8<devId>S4<devName>").build(0x201, 0, new Info());
		assertArrayEquals(new byte[] { 2, 1, 0, 0, 1, 2, 1, 2, 3, 4, 5, 6, 7, 8, 's', 'r', 'v', 0 }, Arrays.copyOf(p.getData(), p.getLength()));
		// a string is read up to its first NUL
		p = new PacketBuilder("D6").build(0x10, new byte[] { 'a', 'b', 0, 'c', 0, 0 });
		assertEquals("ab", ((PacketBuilder.Fields) new PacketBuilder("S6<s>").parse(p)).get("s"));
		// a value that does not fit gives no packet; a short packet does not parse
		assertNull(new PacketBuilder("I4").build(0x10, "not a number"));
		try {
			new PacketBuilder("I4<a>I4<b>", Rec.class).parse(new PacketBuilder("I4").build(0x10, 1));
			fail("short packet parsed");
		} catch (PacketException expected) {
		}
	}

	/** The heartbeat handler (0x218) driven through the command table, on a real device connection. */
	@Test
	public void dispatcherRunsTheHeartbeatHandler() throws Exception {
		ServerFixture.start();
		byte[] id = { 0x7e, 0x57, 'n', 'e', 't', 0, 0, 9 };
		try (DeviceStandIn dev = new DeviceStandIn(9110, null, id)) {
			dev.handshake(0, DeviceStandIn.TX, "tnet-tx9");
			assertNotNull(dev.await(0x202, 5000));
			AcceptedConnection conn = ServerMain.getConnectionRegistry().getConnections().stream()
					.filter(c -> "7E576E6574000009".equals(c.getConnectedDeviceId())).findFirst().get();
			DeviceBase2 device = (DeviceBase2) conn.getConnectedDevice();
			CommandDispatcher dispatcher = new CommandDispatcher("TEST");

			device.setPowerOn(false);
			Packet reply = dispatcher.dispatch(new PacketBuilder("I4I8").build(0x218, 77, 5L), conn);
			assertEquals(0x219, reply.getCmd());
			PacketBuilder.Fields f = (PacketBuilder.Fields) new PacketBuilder("R2<rc>I4<sequence>I8<localTime>").parse(reply);
			assertEquals(0, ((Number) f.get("rc")).intValue());
			assertEquals(77, f.get("sequence"));
			assertTrue("heartbeat marks the device powered", device.isPowerOn());

			assertNull("short heartbeat", dispatcher.dispatch(new PacketBuilder("I4").build(0x218, 77), conn));
			assertNull("unknown command", dispatcher.dispatch(new PacketBuilder("I4").build(0x7ff0, 1), conn));
			device.setPowerOn(false);
			assertEquals(com.obterel.KX.manager.main.ResultCode.SUCCESS,
					dispatcher.dispatchResponse(new PacketBuilder("R2I4I8").build(0x219, 0, 77, 5L), conn));
			assertTrue("a heartbeat reply marks it powered too", device.isPowerOn());
		}
	}
}
