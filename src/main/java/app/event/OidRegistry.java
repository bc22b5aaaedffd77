/*
 * Maps numeric event codes to dotted OID strings built under one enterprise base OID. The
 * constants are chained by string concatenation at class initialization, so BASE_OID and every
 * SUBTREE_n extend ENTERPRISE_OID, and the static block then fills a code-to-OID table under
 * SUBTREE_2 through SUBTREE_9. Callers only read that table through lookupOid, which returns the
 * full OID for a known code and null otherwise.
 */
package app.event;

import java.util.HashMap;
import java.util.Map;

public class OidRegistry {

	/**
	 * Carries a leading dot, while ENTERPRISES_OID and every constant derived from it do not, so
	 * OIDs returned by lookupOid start directly with the first arc.
	 */
	public static final String MIB2_OID = ".1.3.6.1.2.1";

	public static final String ENTERPRISES_OID = "1.3.6.1.4.1";

	/**
	 * Every constant below extends this string, so changing it shifts all public constants and
	 * every OID stored in oidByCode.
	 */
	public static final String ENTERPRISE_OID = ENTERPRISES_OID + ".21317";

	/**
	 * Evaluates to 1.3.6.1.4.1.21317.1.2.6.3; each SUBTREE_n appends one more arc, so SUBTREE_2 is
	 * that value plus .2.
	 */
	public static final String BASE_OID = ENTERPRISE_OID + ".1.2.6.3";

	/**
	 * SUBTREE_1 only builds the public SUBTREE_1_x constants below; no table entry sits under it.
	 */
	private static final String SUBTREE_1 = BASE_OID + ".1";

	private static final String SUBTREE_2 = BASE_OID + ".2";

	private static final String SUBTREE_3 = BASE_OID + ".3";

	private static final String SUBTREE_4 = BASE_OID + ".4";

	private static final String SUBTREE_5 = BASE_OID + ".5";

	private static final String SUBTREE_6 = BASE_OID + ".6";

	private static final String SUBTREE_7 = BASE_OID + ".7";

	private static final String SUBTREE_8 = BASE_OID + ".8";

	private static final String SUBTREE_9 = BASE_OID + ".9";

	/**
	 * Public children of SUBTREE_1; for example SUBTREE_1_3 is BASE_OID plus .1.3. None of them
	 * can be reached through lookupOid.
	 */
	public static final String SUBTREE_1_1 = SUBTREE_1 + ".1";

	public static final String SUBTREE_1_2 = SUBTREE_1 + ".2";

	public static final String SUBTREE_1_3 = SUBTREE_1 + ".3";

	public static final String SUBTREE_1_4 = SUBTREE_1 + ".4";

	public static final String SUBTREE_1_5 = SUBTREE_1 + ".5";

	// Event code -> OID
	private static Map<Integer, String> oidByCode;
	static {
		// Populated only here during class initialization and not modified afterwards by the shown
		// code, so lookupOid only ever reads it. Each code is put once; a repeated key would
		// silently replace the earlier OID, because HashMap.put overwrites.
		oidByCode = new HashMap<Integer, String>();
		// Each entry spells out its own suffix rather than computing it from the code, so a new
		// code needs an explicit line. For example, 257 maps to SUBTREE_2 plus .6001, giving
		// 1.3.6.1.4.1.21317.1.2.6.3.2.6001.
		oidByCode.put(Integer.valueOf(257), SUBTREE_2 + ".6001");
		oidByCode.put(Integer.valueOf(258), SUBTREE_2 + ".6002");
		oidByCode.put(Integer.valueOf(259), SUBTREE_2 + ".6003");
		oidByCode.put(Integer.valueOf(260), SUBTREE_2 + ".6004");
		oidByCode.put(Integer.valueOf(261), SUBTREE_2 + ".6005");
		oidByCode.put(Integer.valueOf(262), SUBTREE_2 + ".6006");
		oidByCode.put(Integer.valueOf(263), SUBTREE_2 + ".6007");
		oidByCode.put(Integer.valueOf(264), SUBTREE_2 + ".6008");
		oidByCode.put(Integer.valueOf(265), SUBTREE_2 + ".6009");
		oidByCode.put(Integer.valueOf(266), SUBTREE_2 + ".6010");
		oidByCode.put(Integer.valueOf(267), SUBTREE_2 + ".6011");
		oidByCode.put(Integer.valueOf(268), SUBTREE_2 + ".6012");
		oidByCode.put(Integer.valueOf(269), SUBTREE_2 + ".6013");
		oidByCode.put(Integer.valueOf(270), SUBTREE_2 + ".6014");
		// Suffixes skip values here: 276 takes .6023 and 282 takes .6025, so neither the codes nor
		// the suffixes form a continuous run.
		oidByCode.put(Integer.valueOf(276), SUBTREE_2 + ".6023");
		oidByCode.put(Integer.valueOf(282), SUBTREE_2 + ".6025");
		oidByCode.put(Integer.valueOf(283), SUBTREE_2 + ".6026");
		oidByCode.put(Integer.valueOf(284), SUBTREE_2 + ".6027");
		oidByCode.put(Integer.valueOf(285), SUBTREE_2 + ".6028");
		oidByCode.put(Integer.valueOf(320), SUBTREE_2 + ".6029");
		oidByCode.put(Integer.valueOf(321), SUBTREE_2 + ".6030");
		oidByCode.put(Integer.valueOf(322), SUBTREE_2 + ".6031");
		oidByCode.put(Integer.valueOf(323), SUBTREE_2 + ".6032");
		oidByCode.put(Integer.valueOf(324), SUBTREE_2 + ".6033");
		oidByCode.put(Integer.valueOf(325), SUBTREE_2 + ".6034");
		oidByCode.put(Integer.valueOf(326), SUBTREE_2 + ".6035");
		oidByCode.put(Integer.valueOf(327), SUBTREE_2 + ".6036");
		// Entries are not sorted by code: 304, 305 and 280 come after 327 and take .6037 to .6039.
		// The order within this block does not affect lookups; only the key matters.
		oidByCode.put(Integer.valueOf(304), SUBTREE_2 + ".6037");
		oidByCode.put(Integer.valueOf(305), SUBTREE_2 + ".6038");
		oidByCode.put(Integer.valueOf(280), SUBTREE_2 + ".6039");
		oidByCode.put(Integer.valueOf(1074), SUBTREE_2 + ".6040");
		oidByCode.put(Integer.valueOf(1075), SUBTREE_2 + ".6041");
		oidByCode.put(Integer.valueOf(12305), SUBTREE_2 + ".6042");
		oidByCode.put(Integer.valueOf(12306), SUBTREE_2 + ".6043");
		oidByCode.put(Integer.valueOf(12307), SUBTREE_2 + ".6044");
		oidByCode.put(Integer.valueOf(12337), SUBTREE_2 + ".6045");
		oidByCode.put(Integer.valueOf(12338), SUBTREE_2 + ".6046");
		oidByCode.put(Integer.valueOf(12339), SUBTREE_2 + ".6047");
		oidByCode.put(Integer.valueOf(12353), SUBTREE_2 + ".6048");
		oidByCode.put(Integer.valueOf(12354), SUBTREE_2 + ".6049");
		oidByCode.put(Integer.valueOf(12355), SUBTREE_2 + ".6050");
		oidByCode.put(Integer.valueOf(336), SUBTREE_2 + ".6051");
		oidByCode.put(Integer.valueOf(337), SUBTREE_2 + ".6052");
		// Codes from here on go under SUBTREE_3, then SUBTREE_4 to SUBTREE_9 in turn. The subtree
		// is chosen per entry and is not derived from the code's value: 1074 sits under SUBTREE_2,
		// while 1026 sits under SUBTREE_4.
		oidByCode.put(Integer.valueOf(513), SUBTREE_3 + ".6121");
		oidByCode.put(Integer.valueOf(514), SUBTREE_3 + ".6122");
		oidByCode.put(Integer.valueOf(515), SUBTREE_3 + ".6123");
		oidByCode.put(Integer.valueOf(517), SUBTREE_3 + ".6125");
		oidByCode.put(Integer.valueOf(519), SUBTREE_3 + ".6127");
		oidByCode.put(Integer.valueOf(12289), SUBTREE_3 + ".6151");
		oidByCode.put(Integer.valueOf(12290), SUBTREE_3 + ".6152");
		oidByCode.put(Integer.valueOf(12291), SUBTREE_3 + ".6153");
		oidByCode.put(Integer.valueOf(12292), SUBTREE_3 + ".6154");
		oidByCode.put(Integer.valueOf(12293), SUBTREE_3 + ".6155");
		oidByCode.put(Integer.valueOf(12294), SUBTREE_3 + ".6156");
		oidByCode.put(Integer.valueOf(2049), SUBTREE_3 + ".6161");
		oidByCode.put(Integer.valueOf(2050), SUBTREE_3 + ".6162");
		oidByCode.put(Integer.valueOf(2051), SUBTREE_3 + ".6163");
		oidByCode.put(Integer.valueOf(2056), SUBTREE_3 + ".6165");
		oidByCode.put(Integer.valueOf(2058), SUBTREE_3 + ".6166");
		oidByCode.put(Integer.valueOf(2060), SUBTREE_3 + ".6171");
		oidByCode.put(Integer.valueOf(2062), SUBTREE_3 + ".6172");
		oidByCode.put(Integer.valueOf(2065), SUBTREE_3 + ".6181");
		oidByCode.put(Integer.valueOf(2066), SUBTREE_3 + ".6182");
		oidByCode.put(Integer.valueOf(2067), SUBTREE_3 + ".6183");
		oidByCode.put(Integer.valueOf(2068), SUBTREE_3 + ".6184");
		oidByCode.put(Integer.valueOf(1026), SUBTREE_4 + ".6202");
		oidByCode.put(Integer.valueOf(1027), SUBTREE_4 + ".6203");
		oidByCode.put(Integer.valueOf(1028), SUBTREE_4 + ".6204");
		oidByCode.put(Integer.valueOf(1029), SUBTREE_4 + ".6205");
		oidByCode.put(Integer.valueOf(1030), SUBTREE_4 + ".6206");
		oidByCode.put(Integer.valueOf(1031), SUBTREE_4 + ".6207");
		oidByCode.put(Integer.valueOf(1056), SUBTREE_4 + ".6221");
		oidByCode.put(Integer.valueOf(1057), SUBTREE_4 + ".6222");
		oidByCode.put(Integer.valueOf(1058), SUBTREE_4 + ".6223");
		oidByCode.put(Integer.valueOf(1059), SUBTREE_4 + ".6224");
		oidByCode.put(Integer.valueOf(1040), SUBTREE_5 + ".6302");
		oidByCode.put(Integer.valueOf(1044), SUBTREE_5 + ".6306");
		oidByCode.put(Integer.valueOf(4098), SUBTREE_6 + ".6402");
		oidByCode.put(Integer.valueOf(4099), SUBTREE_6 + ".6403");
		oidByCode.put(Integer.valueOf(4101), SUBTREE_6 + ".6405");
		oidByCode.put(Integer.valueOf(4102), SUBTREE_6 + ".6406");
		oidByCode.put(Integer.valueOf(4105), SUBTREE_6 + ".6409");
		oidByCode.put(Integer.valueOf(4114), SUBTREE_6 + ".6412");
		oidByCode.put(Integer.valueOf(4115), SUBTREE_6 + ".6413");
		oidByCode.put(Integer.valueOf(4116), SUBTREE_6 + ".6414");
		oidByCode.put(Integer.valueOf(4117), SUBTREE_6 + ".6415");
		oidByCode.put(Integer.valueOf(4118), SUBTREE_6 + ".6416");
		oidByCode.put(Integer.valueOf(4119), SUBTREE_6 + ".6417");
		oidByCode.put(Integer.valueOf(4120), SUBTREE_6 + ".6418");
		oidByCode.put(Integer.valueOf(4128), SUBTREE_6 + ".6421");
		oidByCode.put(Integer.valueOf(4129), SUBTREE_6 + ".6422");
		oidByCode.put(Integer.valueOf(4130), SUBTREE_6 + ".6423");
		oidByCode.put(Integer.valueOf(4131), SUBTREE_6 + ".6424");
		oidByCode.put(Integer.valueOf(4247), SUBTREE_6 + ".6434");
		oidByCode.put(Integer.valueOf(4248), SUBTREE_6 + ".6435");
		oidByCode.put(Integer.valueOf(4249), SUBTREE_6 + ".6436");
		// Only two codes map under SUBTREE_7, and SUBTREE_5 above also holds just two, 1040 and
		// 1044.
		oidByCode.put(Integer.valueOf(16389), SUBTREE_7 + ".6524");
		oidByCode.put(Integer.valueOf(16390), SUBTREE_7 + ".6525");
		oidByCode.put(Integer.valueOf(8193), SUBTREE_8 + ".6601");
		oidByCode.put(Integer.valueOf(8194), SUBTREE_8 + ".6602");
		oidByCode.put(Integer.valueOf(8195), SUBTREE_8 + ".6603");
		oidByCode.put(Integer.valueOf(8197), SUBTREE_8 + ".6605");
		oidByCode.put(Integer.valueOf(8199), SUBTREE_8 + ".6607");
		oidByCode.put(Integer.valueOf(8200), SUBTREE_8 + ".6608");
		oidByCode.put(Integer.valueOf(8201), SUBTREE_8 + ".6609");
		oidByCode.put(Integer.valueOf(8202), SUBTREE_8 + ".6610");
		oidByCode.put(Integer.valueOf(8209), SUBTREE_8 + ".6621");
		oidByCode.put(Integer.valueOf(8210), SUBTREE_8 + ".6622");
		oidByCode.put(Integer.valueOf(8211), SUBTREE_8 + ".6623");
		oidByCode.put(Integer.valueOf(8225), SUBTREE_8 + ".6641");
		oidByCode.put(Integer.valueOf(8226), SUBTREE_8 + ".6642");
		oidByCode.put(Integer.valueOf(20482), SUBTREE_9 + ".6802");
		oidByCode.put(Integer.valueOf(20483), SUBTREE_9 + ".6803");
		oidByCode.put(Integer.valueOf(20484), SUBTREE_9 + ".6804");
		oidByCode.put(Integer.valueOf(20485), SUBTREE_9 + ".6805");
		oidByCode.put(Integer.valueOf(20486), SUBTREE_9 + ".6806");
		oidByCode.put(Integer.valueOf(20487), SUBTREE_9 + ".6807");
		oidByCode.put(Integer.valueOf(20488), SUBTREE_9 + ".6808");
		oidByCode.put(Integer.valueOf(20489), SUBTREE_9 + ".6809");
		oidByCode.put(Integer.valueOf(20490), SUBTREE_9 + ".6810");
		oidByCode.put(Integer.valueOf(20492), SUBTREE_9 + ".6812");
		oidByCode.put(Integer.valueOf(20493), SUBTREE_9 + ".6813");
		oidByCode.put(Integer.valueOf(20494), SUBTREE_9 + ".6814");
		// Suffixes stay consecutive from .6815 to .6820 while the codes jump: 20496, then 20501 to
		// 20503, then 20499 and 20500.
		oidByCode.put(Integer.valueOf(20496), SUBTREE_9 + ".6815");
		oidByCode.put(Integer.valueOf(20501), SUBTREE_9 + ".6816");
		oidByCode.put(Integer.valueOf(20502), SUBTREE_9 + ".6817");
		oidByCode.put(Integer.valueOf(20503), SUBTREE_9 + ".6818");
		oidByCode.put(Integer.valueOf(20499), SUBTREE_9 + ".6819");
		oidByCode.put(Integer.valueOf(20500), SUBTREE_9 + ".6820");
		oidByCode.put(Integer.valueOf(20544), SUBTREE_9 + ".6821");
		oidByCode.put(Integer.valueOf(20545), SUBTREE_9 + ".6822");
	}

	// Returns null for codes without a mapped OID
	public static String lookupOid(int code) {
		// The int is boxed to match the Integer keys. Because it can't be null, the only miss is
		// an unmapped code: for example, lookupOid(516) returns null, since 515 and 517 are listed
		// but 516 is not.
		return oidByCode.get(Integer.valueOf(code));
	}
}
