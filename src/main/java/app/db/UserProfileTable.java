/*
 * Defines the per-user profile table: one row per user, tied to the user-basic id and deleted
 * along with that user, holding account state flags and user preferences. The DEFAULT_ constants
 * are spliced into the SQL DEFAULT clauses of their columns, so the values in the schema match the
 * public constants. Schema version 8 is paired with ProfileSchemaMigration as upgrader. The _INDEX
 * constants give each column's position in COLUMNS, which follows COLUMN_DEFS order.
 */
package app.db;

/**
 * 資料庫中每一個table的定義
 *
 */

//*********************************************************************************
public class UserProfileTable
//*********************************************************************************
{
    //*******************************************************************************
    public static final String TABLE_NAME = "KeTableUserProfile";
    //*******************************************************************************
    public static final int VERSION = 8;
    // *******************************************************************************
    public static final String DEFAULT_LANGUAGE = "en";
    /**
     * This constant becomes "DEFAULT 2" on prefWelcome, and each DEFAULT_ int here is concatenated
     * into its column's definition in the same way.
     */
    public static final int DEFAULT_WELCOME = 2;
    public static final int DEFAULT_LOGOUT_TIME = 30;
    public static final int DEFAULT_HOTKEY = 0;
    /**
     * Goes into prefScreenBlanker's definition; prefLogoutTime, prefTagDuration and
     * prefCckmLogoutTime take their own constants of the same value 30, so each can change on its
     * own.
     */
    public static final int DEFAULT_SCREEN_BLANKER_TIME = 30;
    public static final int DEFAULT_TAG_DURATION = 30;
    public static final int DEFAULT_CCKM_LOGOUT_TIME = 30;
    /**
     * Shared by two columns, prefHotkeyMode and prefMRWorkSpaceHotkey, so changing it changes both
     * defaults.
     */
    public static final int DEFAULT_HOTKEY_MODE = 0;
    public static final String DEFAULT_EMPTY_STRING = "";
    //*******************************************************************************
    public static final String COLUMN_DEFS[] =
    {
        "userId","INT", "NOT NULL REFERENCES " + UserBasicTable.TABLE_NAME +"("+
        UserBasicTable.COLUMNS[UserBasicTable.USER_ID_INDEX].name + ") ON DELETE CASCADE","",
        "userDisable","BOOLEAN","DEFAULT false","",
        "userExpire","INT","DEFAULT 0","",
        "passwordExpireEnable","BOOLEAN","DEFAULT false","",
        "passwrodExpire","INT","DEFAULT 0","",
        "userStatus","INT","DEFAULT 0","",
        "authType","INT","DEFAULT 0","",

        //user pref
        "prefLanguage","VARCHAR(32)","DEFAULT '"+DEFAULT_LANGUAGE+"'","",
        "prefWelcome","INT","DEFAULT "+DEFAULT_WELCOME,"",
        "prefLogoutTime","INT","DEFAULT "+DEFAULT_LOGOUT_TIME,"",
        "prefScreenBlanker", "INT", "DEFAULT "+ DEFAULT_SCREEN_BLANKER_TIME,"",
        "prefHotkey", "INT", "DEFAULT "+ DEFAULT_HOTKEY,"",
        "prefCckmLogoutTime", "INT", "DEFAULT "+ DEFAULT_CCKM_LOGOUT_TIME,"",
        "openWizard", "BOOLEAN", "DEFAULT true","",
        "prefTagDuration", "INT", "DEFAULT "+ DEFAULT_TAG_DURATION,"",
        "usbAudioTxId", "VARCHAR(32)", "","",
        "loginAccessPresetId", "VARCHAR(32)", "","",
        "prefHotkeyMode","INT","DEFAULT "+ DEFAULT_HOTKEY_MODE,"",
        "prefDashboardArrangement","VARCHAR(32)","","",
        "prefMRWorkSpaceHotkey","INT","DEFAULT "+ DEFAULT_HOTKEY_MODE,"",
    };
    //*******************************************************************************
    public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
    //*******************************************************************************
    private static final SchemaUpgrade UPGRADER = new ProfileSchemaMigration();
        //*******************************************************************************
    public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, null, VERSION, UPGRADER);
    //*******************************************************************************
    public static final int USER_ID_INDEX = 0;
    //*******************************************************************************
    public static final int USER_DISABLE_INDEX = 1;
    //*******************************************************************************
    public static final int USER_EXPIRE_INDEX = 2;
    //*******************************************************************************
    public static final int PASSWORD_EXPIRE_ENABLE_INDEX = 3;
    //*******************************************************************************
    public static final int PASSWORD_EXPIRE_INDEX = 4;
    //*******************************************************************************
    public static final int USER_STATUS_INDEX = 5;
    //*******************************************************************************
    public static final int AUTH_TYPE_INDEX = 6;
    // *******************************************************************************
    public static final int PREF_LANGUAGE_INDEX = 7;
    /**
     * Positions from 7 onward are the preference columns; each constant must equal the column's
     * place, counted from 0, among the four-string groups of COLUMN_DEFS.
     */
    public static final int PREF_WELCOME_INDEX = 8;
    public static final int PREF_LOGOUT_TIME_INDEX = 9;
    public static final int PREF_SCREEN_BLANKER_INDEX = 10;
    public static final int PREF_HOTKEY_INDEX = 11;
    public static final int PREF_CCKM_LOGOUT_TIME_INDEX = 12;
    /**
     * openWizard is a BOOLEAN column defaulting to true, so its row slot holds a Boolean, unlike
     * the integer preferences around it.
     */
    public static final int OPEN_WIZARD_INDEX = 13;
    public static final int PREF_TAG_DURATION_INDEX = 14;
    /**
     * This index and the next one are VARCHAR(32) columns with no DEFAULT clause.
     */
    public static final int USB_AUDIO_TX_ID_INDEX = 15;
    public static final int LOGIN_ACCESS_PRESET_ID_INDEX = 16;
    public static final int PREF_HOTKEY_MODE_INDEX = 17;
    public static final int PREF_DASHBOARD_ARRANGEMENT_INDEX = 18;
    /**
     * The highest index is 19, so COLUMNS has twenty entries, and a column appended to COLUMN_DEFS
     * takes index 20.
     */
    public static final int PREF_MR_WORKSPACE_HOTKEY_INDEX = 19;
}
