/*
 * Holds one backup schedule as a ConfigBase whose getter and setter pairs Jackson serializes:
 * password protection, target directory, routine type, start time and repeat count. The start time
 * is kept as text in the yyyy-MM-dd HH:mm form of DATE_TIME_FORMAT, and the JsonIgnore getters
 * parse it again on every call. validate checks the fields in a fixed order and returns a numeric
 * code, and it may create the backup directory along the way.
 */
package app.daemon;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import encoding.ConfigBase;
import org.codehaus.jackson.annotate.JsonIgnore;

public class BackupSettings extends ConfigBase
{
    private static final int ROUTINE_TYPE_1 = 1;
    private static final int ROUTINE_TYPE_2 = 2;
    private static final int ROUTINE_TYPE_3 = 3;
    private static final int ROUTINE_TYPE_4 = 4;
    /**
     * Shared by all instances. Its layout puts the HH:mm part at index 11, which is where getTime
     * starts reading.
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private boolean passwordEnabled = false;
    private String password = "";
    private String path = "";
    private int routineType = 1;
    private String startDateTime = "";
    private boolean unlimited = false;
    private int repeat = 0;
    /**
     * Built by the static block at the end of the class, so its path and start time reflect the
     * moment the class was loaded.
     */
    static final BackupSettings DEFAULT;

    public BackupSettings() {
        final String workingDirectory = System.getProperty("user.dir");
        this.path = workingDirectory + File.separator + "Backup";

        // Starts three minutes from now. Formatting drops the seconds, so a construction at
        // 10:15:40 yields 10:18.
        final Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.MINUTE, 3);
        this.startDateTime = formatDateTime(startDate.getTime());
    }

    public BackupSettings(final boolean passwordEnabled, final String password, final String path, final int routineType,
            final String startDateTime, final boolean unlimited, final int repeat)
    {
        this.passwordEnabled = passwordEnabled;
        this.password = password;
        this.path = path;
        this.routineType = routineType;
        this.startDateTime = startDateTime;
        this.unlimited = unlimited;
        this.repeat = repeat;
    }

    public boolean isPasswordEnable() {
        return this.passwordEnabled;
    }

    public void setPasswordEnable(final boolean passwordEnabled) {
        this.passwordEnabled = passwordEnabled;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public int getRoutineType() {
        return this.routineType;
    }

    public void setRoutineType(final int routineType) {
        this.routineType = routineType;
    }

    public String getStartDateTime() {
        return this.startDateTime;
    }

    public void setStartDateTime(final String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public boolean isUnlimited() {
        return this.unlimited;
    }

    public void setUnlimited(final boolean unlimited) {
        this.unlimited = unlimited;
    }

    public int getRepeat() {
        return this.repeat;
    }

    public void setRepeat(final int repeat) {
        this.repeat = repeat;
    }

    /**
     * JsonIgnore keeps this derived value out of the serialized settings. For the stored form,
     * index 11 is the first hour digit, so the result is HH:mm.
     */
    @JsonIgnore
    public String getTime() {
        return this.startDateTime.substring(11);
    }

    /**
     * Parses startDateTime in the default time zone and returns 1 for Sunday through 7 for
     * Saturday. Returns -1 after printing the stack trace when parsing fails.
     */
    @JsonIgnore
    public int getDayofWeek() {
        try {
            final Calendar startCal = Calendar.getInstance();
            startCal.setTime(parseDateTime(this.startDateTime));
            return startCal.get(Calendar.DAY_OF_WEEK);
        } catch (final Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Parses the same way as getDayofWeek but returns the day of month, 1 to 31, or -1 on failure.
     */
    @JsonIgnore
    public int getDayofMonth() {
        try {
            final Calendar startCal = Calendar.getInstance();
            startCal.setTime(parseDateTime(this.startDateTime));
            return startCal.get(Calendar.DATE);
        } catch (final Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds a fresh Calendar on each call, so callers may change it. Returns null when
     * startDateTime does not parse.
     */
    @JsonIgnore
    public Calendar getStartCalender() {
        try {
            final Calendar startCal = Calendar.getInstance();
            startCal.setTime(parseDateTime(this.startDateTime));
            return startCal;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0 when valid, 2 for an enabled but empty password, 3 for a repeat count outside
     * 0..999 when not unlimited, 4 for a bad start time and 1 for an unusable path. The first
     * failing check wins, so the path is checked, and possibly created, only last.
     */
    public int validate() {
        if (this.passwordEnabled && this.password.length() == 0) {
            return 2;
        }
        if (!this.unlimited && (this.repeat < 0 || this.repeat > 999)) {
            return 3;
        }
        try {
            final Calendar startDate = Calendar.getInstance();
            startDate.setTime(parseDateTime(this.startDateTime));
            final String timeString = this.getTime();
            final String[] timeSplited = timeString.split(":");
            try {
                final int hour = Integer.parseInt(timeSplited[0]);
                final int minute = Integer.parseInt(timeSplited[1]);
                // SimpleDateFormat is lenient by default, so a time such as 24:30 still parses;
                // this check on the text rejects it.
                if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                    return 4;
                }
                if (!this.isPathUsable(this.path)) {
                    return 1;
                }
            } catch (NumberFormatException e) {
                return 4;
            }
        } catch (final Exception e2) {
            return 4;
        }
        return 0;
    }

    /**
     * Accepts only a non-empty path that names an absolute directory. A missing path is created
     * with mkdirs first, yet a relative path returns false even after it was created.
     */
    private boolean isPathUsable(final String path) {
        if (path != null && path.length() >= 1) {
            File file = null;
            try {
                file = new File(path);
                if (file.exists()) {
                    if (file.isDirectory() && file.isAbsolute()) {
                        return true;
                    }
                    return false;
                }
                else {
                    if (file.mkdirs() && file.exists() && file.isDirectory() && file.isAbsolute()) {
                        return true;
                    }
                    return false;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    private static String formatDateTime(final Date date) {
        synchronized (DATE_TIME_FORMAT) {
            return DATE_TIME_FORMAT.format(date);
        }
    }

    private static Date parseDateTime(final String text) throws ParseException {
        synchronized (DATE_TIME_FORMAT) {
            return DATE_TIME_FORMAT.parse(text);
        }
    }

    static {
        // Static initializers run in textual order, so DATE_TIME_FORMAT is already set when this
        // constructor formats the start time.
        DEFAULT = new BackupSettings();
    }
}
