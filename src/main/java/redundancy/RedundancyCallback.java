/*
 * Declares mode constants 0 to 3 and the reset, mode and active queries that an implementation
 * provides.
 */
package redundancy;

public abstract interface RedundancyCallback {
    public static final int MODE_NONE = 0;
    int MODE_ACTIVE = 1;
    int MODE_STANDBY = 2;
    int MODE_WORKING = 3;

    void reset();

    int getMode();

    boolean isActive();
}
