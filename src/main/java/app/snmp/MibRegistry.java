/*
 * The manager's MIB under 1.3.6.1.4.1.21317.1.2.6.3.1 (OidRegistry.BASE_OID + ".1"):
 *   .1.N.0        manager scalars (1 name, 2 description, 3 version, 4 licence, 5 admin name,
 *                 6 session timeout, 7 beeper, 8 boundless switching focus, 9 CCKM logout
 *                 timeout, 10 CLI mode, 11 RFID login, 12 RX push/pull login, 13 alert sound,
 *                 14 popup alert, 15 RX ids without login)
 *   .2.1.C.R      transmitter table, .3.1.C.R receiver table, R = row number: columns 1 last
 *                 event, 2 model, 3 name, 4 channels, 5 video ports, 6 users, 7 IP address,
 *                 8 firmware version, 9 location, 10 status, then the writable properties at
 *                 their own column numbers.
 * The registries map each scalar OID and each column OID (without row) to its object, for the
 * change and lookup listeners.
 */
package app.snmp;

import app.event.OidRegistry;

import com.obterel.KX.manager.devices.DeviceBase2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public final class MibRegistry {
	public static final String ROOT_OID = OidRegistry.BASE_OID + ".1";
	public static final String SCALARS_OID = ROOT_OID + ".1";
	public static final String TX_ENTRY_OID = ROOT_OID + ".2.1";
	public static final String RX_ENTRY_OID = ROOT_OID + ".3.1";

	private static final Map<String, Scalar> scalars = new LinkedHashMap<String, Scalar>();
	private static final Map<String, RowColumn> deviceColumns = new ConcurrentHashMap<String, RowColumn>();
	private static final Map<String, TableColumnObject> alarmColumns = new ConcurrentHashMap<String, TableColumnObject>();
	private static final Map<String, TableColumnObject> sensorColumns = new ConcurrentHashMap<String, TableColumnObject>();
	private static final Map<String, TableColumnObject> thresholdColumns = new ConcurrentHashMap<String, TableColumnObject>();
	private static final Map<String, TableColumnObject> timerColumns = new ConcurrentHashMap<String, TableColumnObject>();
	private static final RowColumn[] transmitterColumns;
	private static final RowColumn[] rxDeviceColumns;
	public static final int transmitterColumnCount;
	public static final int rxDeviceColumnCount;

	static {
		Scalar[] s = { new ManagerNameSetting(), new ManagerDescriptionSetting(), new VersionObject(), new LicenseInfoObject(),
				new AdminNameProperty(), new SessionTimeoutSetting(), new BeeperSetting(), new BoundlessSwitchingFocusSetting(),
				new CckmLogoutTimeoutSetting(), new CliModeSetting(), new RfidLoginSetting(), new RxPushPullLoginSetting(),
				new AlertSoundProperty(), new PopupAlertProperty(), new LoginNotRequiredRxIdsProperty() };
		for (int i = 0; i < s.length; i++)
			scalars.put(SCALARS_OID + "." + (i + 1) + ".0", s[i]);

		transmitterColumns = buildColumns(TX_ENTRY_OID, new EdidProperty(), new VideoMCastProperty(), new AudioMCastProperty(),
				new OccupyTimeoutProperty(), new PortOSProperty(), new VideoTypeObject(), new ColorDepthProperty(),
				new BandwidthLimitProperty(), new VideoQtyProperty(), new BgRefreshProperty());
		rxDeviceColumns = buildColumns(RX_ENTRY_OID, new TxVideoIpProperty(), new TxAudioIpProperty(), new TxUsbIpProperty(),
				new TxRsIpProperty(), new RxVmProperty(), new UsbSecureProperty());
		transmitterColumnCount = transmitterColumns.length;
		rxDeviceColumnCount = rxDeviceColumns.length;
	}

	private MibRegistry() {
	}

	/**
	 * The common columns followed by the table's own writable ones, sorted by column number, each
	 * registered under entryOid.column.
	 */
	private static RowColumn[] buildColumns(String entryOid, RowColumn... own) {
		List<RowColumn> cols = new ArrayList<RowColumn>();
		ManagedObject[] objects = { new LastEventObject(), new ModelNameObject(), new DeviceNameObject(), new ChannelCountObject(),
				new PortCountObject(), new UserCountObject() };
		for (ManagedObject mo : objects)
			cols.add(objectColumn(entryOid, mo.index, mo));
		cols.add(deviceColumn(7, SMIConstants.SYNTAX_OCTET_STRING, new DeviceValue() {
			public Variable get(DeviceBase2 d) {
				return new OctetString(d.getIpStr() == null ? "" : d.getIpStr());
			}
		}));
		cols.add(deviceColumn(8, SMIConstants.SYNTAX_OCTET_STRING, new DeviceValue() {
			public Variable get(DeviceBase2 d) {
				return new OctetString(d.getFwVersion() == null ? "" : d.getFwVersion());
			}
		}));
		cols.add(new LocationProperty());
		// The location holds column 9, so the status object is shown at 10.
		cols.add(objectColumn(entryOid, 10, new StatusObject()));
		cols.addAll(Arrays.asList(own));
		cols.sort(new Comparator<RowColumn>() {
			public int compare(RowColumn a, RowColumn b) {
				return Integer.compare(a.index, b.index);
			}
		});
		for (RowColumn c : cols)
			deviceColumns.put(entryOid + "." + c.index, c);
		return cols.toArray(new RowColumn[0]);
	}

	interface DeviceValue {
		Variable get(DeviceBase2 device);
	}

	private static RowColumn deviceColumn(int index, int syntax, final DeviceValue value) {
		RowColumn c = new RowColumn() {
			@Override
			public Variable getValue(DeviceTableRow row) {
				return value.get(row.device);
			}
		};
		c.index = index;
		c.syntax = syntax;
		return c;
	}

	private static RowColumn objectColumn(String entryOid, int index, final ManagedObject mo) {
		RowColumn c = new RowColumn() {
			@Override
			public Variable getValue(DeviceTableRow row) {
				return mo.getValue((SnmpRequest) row);
			}
		};
		c.index = index;
		c.syntax = mo.syntax;
		c.access = (mo.access != null) ? mo.access : MOAccessImpl.ACCESS_READ_ONLY;
		Tables.getObjectMap().put(entryOid + "." + index, mo);
		return c;
	}

	/**
	 * The scalar's current value, or the empty value of its syntax when it cannot be read.
	 */
	static Variable readScalar(Scalar scalar) {
		try {
			Variable v = scalar.read();
			if (v != null)
				return v;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return AbstractVariable.createFromSyntax(scalar.syntax);
	}

	public static Map<String, Scalar> getScalars() {
		return scalars;
	}

	public static Map<String, RowColumn> getDeviceColumns() {
		return deviceColumns;
	}

	public static RowColumn[] getTransmitterColumns() {
		return transmitterColumns;
	}

	public static RowColumn[] getRxDeviceColumns() {
		return rxDeviceColumns;
	}

	public static Map<String, TableColumnObject> getAlarmColumns() {
		return alarmColumns;
	}

	public static Map<String, TableColumnObject> getSensorColumns() {
		return sensorColumns;
	}

	public static Map<String, TableColumnObject> getThresholdColumns() {
		return thresholdColumns;
	}

	public static Map<String, TableColumnObject> getTimerColumns() {
		return timerColumns;
	}
}
