/*
 * Defines the integer command codes carried in packets, plus a small set of subcommand values, as
 * constants on an interface. Interface fields are implicitly public, static and final.
 * AbstractCommand implements this interface, so every command class can name the codes without
 * qualification. AbstractCommand.isResponse sorts a code by its lowest bit: odd means response and
 * even means request. Nearly every command value here is even, so isResponse reports them as
 * requests.
 */
package protocol;

public interface CommandCodes {


	
	/**
	 * Declaration order does not follow value order here or elsewhere: 850 is listed before 768.
	 * Code that needs a range must compare values rather than rely on listing order.
	 */
	public static final int CMD_REQRX_LOGIN			= 850;
	public static final int CMD_LOGIN				= 768;
	public static final int CMD_LOGOUT				= 770;
	
	/**
	 * The two heartbeat codes are separate values, 536 and 552, so each needs its own match.
	 */
	public static final int CMD_HEARTBEAT			= 536;
	public static final int CMD_HEARTBEAT_FAST		= 552;
	
	/**
	 * This block holds values from 512 to 604, except CMDMR_RX_MONITORSTMAP_inTVWALL. Its value,
	 * 836, lies among the 8xx codes further down.
	 */
	public static final int		CMD_HANDSHAKE				= 512;
	public static final int		CMD_GET_PROPERTIES			= 514;
	public static final int		CMD_SET_PROPERTIES			= 532;
	public static final int		CMD_GET_OTHER_DEVICE_PROPERTIES = 546;
	public static final int		CMD_SET_OTHER_DEVICES_PROPERTIES = 548;
	public static final int		CMD_REBOOT_DEVICE			= 560;
	public static final int		CMD_UPGRADE_DEVICE			= 564;
	
	public static final int		CMD_CONNECT_TARGET			= 568;
	public static final int		CMD_CONNECT_PRESET			= 570;
	public static final int	 	CMD_DISCONNECT_TARGET 		= 574;
	public static final int		CMD_DISCONNECT_PRESET		= 576;
	public static final int	 	CMD_RX_EDID_REPORT 			= 584;
	public static final int 	CMD_CONNECT_MULTIVIEW		= 592;
	public static final int 	CMD_DISCONNECT_MULTIVIEW	= 594;
	public static final int 	CMD_DEVICE_CONTROL			= 596;
	public static final int		CMD_GENERAL_GROUPACTION		= 598;
	public static final int		CMD_CONNECT_TVWALL			= 600;
	public static final int		CMD_ADJUST_TVWALL_POSITION	= 602;
	public static final int		CMD_RX_GROUP_LOGIN			= 616;
	public static final int		CMDMR_RX_MONITORSTMAP_inTVWALL = 836;
	public static final int		CMD_CONNECT_VIDEOWALL_EXT	= 604;

	
	/**
	 * Codes from 774 to 798 continue the 7xx series begun by the login codes above.
	 */
	public static final int		CMD_GET_AVAIL_TARGETS		= 774;
	public static final int		CMD_GET_AVAIL_PRESETS		= 776;
	public static final int		CMD_GET_TX_PERMISSIONS		= 778;

	public static final int		CMD_SET_USER_PREFERENCES	= 780;

	
	public static final int		CMD_SET_FAVORITE			= 782;
	
	
	public static final int		CMD_GET_RX_LIST				= 784;
	public static final int		CMD_KILL_RX_SESSIONS		= 786;
	public static final int		CMD_GET_RX_LOGINUSERS		= 788;
	public static final int		CMD_GET_AVAIL_VMCNS			= 790;
	public static final int		CMD_GET_RX_CONNECTIONS		= 792;
	
	public static final int		CMD_GET_TX_CONNECTIONS		= 794;
	public static final int		CMD_GET_TX_AESKEYS			= 796;
	/**
	 * CMDRM_TARGET_ACTIVES_REQUEST is 798 and CMDMR_TARGET_ACTIVES_ACCESS is 832, so the pair is
	 * not adjacent in value.
	 */
	public static final int		CMDRM_TARGET_ACTIVES_REQUEST   = 798;
	public static final int 	CMDMR_TARGET_ACTIVES_ACCESS   = 832;
	
	
	/**
	 * Codes 822 to 838 fill the gaps between the 8xx codes declared elsewhere in the interface.
	 */
	public static final int 	CMDRM_MR_REQ_DEVICEDATA_336		= 822;
	public static final int     CMDRM_MR_SAVE_DEVICEDATA_338     = 824;
	public static final int		CMDRM_MR_WORKINGMODE_CHANGED	= 826;
	
	public static final int     CMDRM_MR_CONNECT_STATUS    = 830;
	public static final int 	CMDMR_MR_REQ_PREVIEW_342	= 834;
	public static final int		CMD_MR_SHOW_MONITOR_ID_346		= 838;
	
	public static final int		CMD_LOGIN_EXT				= 816;
	public static final int		CMD_LOGOUT_EXT				= 818;   
	
	public static final int		CMD_SET_USER_PREFERENCES_EXT= 828;
	
	public static final int		CMDRM_LOGIN_SESSION				= 848;
	/**
	 * Codes from 1024 up step by two like the rest, so each stays even and isResponse returns
	 * false for it.
	 */
	public static final int		CMD_SYNC_REQUEST				= 1024;
	
	public static final int		CMD_FULL_DBCOPY					= 1026;
	public static final int		CMD_FULL_DBCOPY_FINISHED		= 1028;
	public static final int		CMD_EVENT						= 1030;
	public static final int		CMD_SENDFILE					= 1032;
	
	

	/**
	 * The block from here to CMDMM_REDUNDANCY_SETTINGS spans 258 to 352 in mixed order.
	 */
	public static final int		CMD_POWER_ON_SEEKING		= 258;
	public static final int		CMD_SCAN_DEVICES			= 260;  
	public static final int	 	CMD_CONNECTION_START 		= 262;  
	public static final int	 	CMD_CONNECTION_END 			= 264;
	public static final int	 	CMD_UPDATE_LOG 				= 268;
	public static final int		CMD_CONFIG_CHANGED			= 270;
	public static final int		CMD_SESSION_EXPIRED			= 272;
	public static final int		CMD_KECONFIG_CHANGED		= 276;
	public static final int		CMD_TARGET_STATUS_CHANGED 	= 278;
	
	/**
	 * At 342, this value sits between the redundancy codes declared further down rather than
	 * beside CMD_TARGET_STATUS_CHANGED at 278.
	 */
	public static final int		CMD_TARGET_STATUS_CHANGED_MPackage = 342;
	
	public static final int		CMD_SOURCE_RX_STATUS	= 280;
	public static final int		CMD_TX_AESKEY_CHANGED		= 284;
	public static final int		CMD_SOURCE_CLIENT_STATUS	= 286;
	
	public static final int		CMDDM_HANDSHAKE_GROUP			= 288;
	
	

	public static final int		CMD_CONNECTION_START126	= 294;
	public static final int	 	CMD_CONNECTION_END128 		= 296;
	public static final int 	CMD_TX_LOCAL_PC_CHANGED = 298;

	

	
	public static final int		CMD_SET_CROSSDISPLAY	= 306;
	
	public static final int		CMD_REDUNDANCY_CHANGED = 310;
	
	
	
	
	
	/**
	 * The server and redundancy handshake codes pair a request with a response value two higher,
	 * e.g. 290 and 292, so both stay even.
	 */
	public static final int		CMD_SERVER_HANDSHAKE = 290;
	public static final int		CMD_SERVER_HANDSHAKE_RESP= 292;
	public static final int		CMDMM_REDUNDANCY_HANDSHAKE = 338;
	public static final int		CMDMM_REDUNDANCY_HANDSHAKE_RESP = 340;
	public static final int		CMDMM_REDUNDANCY_DETECT = 346;
	public static final int		CMDMM_REDUNDANCY_DETECT_RESP = 348;
	public static final int		CMDMM_REDUNDANCY_SETTINGS = 352;
	

	public static final int		CMD_REQUEST_PREVIEW		= 304;
	
	public static final int		CMD_TX_STREAM_STATES		= 320;
	
	public static final int		CMD_SET_TX_SAME_PC		= 322;
	public static final int		CMD_TX_GROUP_ACCESS			= 326;
	public static final int		CMD_SET_TARGET_RESOLUTION	= 328;
	public static final int		CMD_TX_STREAM_WITH_RESOLUTION	= 330;
	public static final int		CMD_DEVICE_NETLINK = 332;
	public static final int		CMD_DEVICE_ALARM_14E = 334;
	
	
	/**
	 * CMD_GET_DISTATUS at 524 and CMD_DEVICE_DISTATUS20E at 526 are adjacent even codes.
	 */
	public static final int		CMD_GET_DISTATUS = 524;
	public static final int		CMD_DEVICE_DISTATUS20E =   526;
	
	public static final int		CMD_DEVICE_POWERSATUS22C = 556;
	
	
	
	public static final int		CMD_TX_ALARM41C =   1052;
	
	/**
	 * At 1053, this is the only odd command value here, so AbstractCommand.isResponse returns true
	 * for it.
	 */
	public static final int		CMDMR_ALARM_List41D =  1053;
	public static final int		CMDMR_TARGET_LIST_CHANGED = 368;
	public static final int		CMDMR_PRESET_LIST_CHANGED = 370;
	public static final int		CMDMR_RX_LIST_CHANGED = 372;
	
	/**
	 * The certificate codes run from 1288 to 1300 but are declared out of value order.
	 */
	public static final int		CMD_CLIENT_IMPORT_PRIVATE_CERT	= 1296;
	public static final int		CMD_CLIENT_IMPORT_PRIVATE_KEY	= 1294;
	public static final int		CMD_CLIENT_RESTORE_PRIVATE	= 1288;
	public static final int		CMD_CLIENT_CREATE_CSR	= 1290;
	public static final int		CMD_CLIENT_RESTORE_CSR	= 1290;
	public static final int		CMD_CLIENT_IMPORT_CSR	= 1298;
	public static final int		CMD_CLIENT_GET_CSR		= 1300;
	public static final int		CMD_CLIENT_CSR_CHANGED	= 1292;
	
	
	public static final int 	CMDTM_CLIENT_KILL_SESSION 				= 644;
	
	/**
	 * Subcommand values are small and written in hex. 0x06 and 0x07 have no name here.
	 */
	public static final int 	SUBCOMMAND_UNLOCK							= 0x01;
	public static final int 	SUBCOMMAND_LOCK								= 0x02;
	public static final int 	SUBCOMMAND_MUTE								= 0x03;
	public static final int 	SUBCOMMAND_REBOOT							= 0x04;
	public static final int 	SUBCOMMAND_RESETDEFAULT						= 0x05;
	public static final int 	SUBCOMMAND_DISPLAYNAME						= 0x08;
	public static final int 	SUBCOMMAND_DISABLEOSD						= 0x09;
	public static final int 	SUBCOMMAND_BEEP								= 0x0A;
	
}
