/*
 * Holds one video wall's configuration: bezel gaps, grid dimensions, scale mode, boundless
 * settings, the saved layouts and which layout is current. It is read from a comma-separated
 * config string or from JSON. obtainSession lazily creates one WallSession per instance, which
 * supplies the WallController. applyLayoutRequest sets currentLayoutId, and buildScreenDescriptor
 * later reads that value to find each screen's grouping, so a request must be applied before
 * descriptors reflect it.
 */
package app.layout;

import com.obterel.KX.manager.devices.Device;
import encoding.BeanFactory;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * boundless模式，在设置开关的时候，prev值为0则赋值为1
 */

public class WallParams {
	public int bezelX;
    public int bezelY;
    public int dimensionX;
    public int dimensionY;
    public int scaleMode = 0;
    private boolean boundlessSwitch = false;
    private int boundlessMode = 0;
    private boolean loginFlag = false;

    public int paramType = 0;
    
    public BezelConfig[] screens;

    public int defaultLayoutId = 0;
    
    /**
     * Field initializers run in order, so this starts at defaultLayoutId's initial 0, and later
     * changes to defaultLayoutId are not followed. Values in use: -2 for the inline tempLayout, -1
     * for the generated default layout, and any other value is an id searched in layouts.
     */
    private int currentLayoutId = defaultLayoutId;
    public void setCurrentLayoutId(int layoutId){
    	currentLayoutId = layoutId;
    }
    
    public int getCurrentLayoutId(){
    	return currentLayoutId;
    }
    
    private OperationSet layoutRequest = null;
    public Layout[] layouts;

    @JsonIgnore
	public Layout tempLayout = null;

    private WallSession session = null;

    /**
     * Writes fields in the order parseConfigString reads them; for example, bezels 10,10, a 3x3
     * grid and scale 0 give "10,10,3,3,0".
     */
    public String toConfigString() {
        return String.format("%d,%d,%d,%d,%d",
                bezelX, bezelY, dimensionX, dimensionY, scaleMode);
    }

    public String toJson() {
        return BeanFactory.serialize(this);
    }

    public WallParams() {
    }

    public WallParams(int dimensionX, int dimensionY) {
        this.dimensionX = dimensionX;
        this.dimensionY = dimensionY;
    }

    /**
     * Copies the geometry, paramType, boundless mode and login flag only. boundlessSwitch,
     * screens, layouts and both layout ids keep their defaults, and the copy builds its own
     * session on first use.
     */
    public WallParams(WallParams other) {
        bezelX = other.bezelX;
        bezelY = other.bezelY;
        dimensionX = other.dimensionX;
        dimensionY = other.dimensionY;
        scaleMode = other.scaleMode;
        paramType = other.paramType;
        boundlessMode = other.boundlessMode;
        loginFlag = other.loginFlag;
        session = null;
    }

    public boolean getBoundlessSwitch() {
        return boundlessSwitch;
    }

    /**
     * Turning on keeps a non-zero mode and lifts 0 to 1. Turning off clears the mode, so off then
     * on yields 1 even if the mode was 3 before.
     */
    public void setBoundlessSwitch(boolean sw) {
        if (sw) {
            if (boundlessMode == 0) {
                boundlessMode = 1;
            }
        } else {
            boundlessMode = 0;
        }
        this.boundlessSwitch = sw;
    }

    /**
     * Reports 0 while the switch is off, whatever mode is stored; isBoundlessEnabled reads the
     * stored mode directly instead.
     */
    public int getBoundlessMode() {
        if (this.boundlessSwitch) {
            return boundlessMode;
        } else {
            return 0;
        }
    }

    /**
     * Any positive mode turns the switch on, so getBoundlessMode and isBoundlessEnabled agree;
     * 0 leaves the switch as it was.
     */
    public void setBoundlessMode(int boundlessMode) {
        this.boundlessMode = boundlessMode;
        if (boundlessMode > 0) {
            this.boundlessSwitch = true;
        }
    }

    public boolean getLoginFlag() {
        return loginFlag;
    }

    public void setLoginFlag(boolean loginFlag) {
        this.loginFlag = loginFlag;
    }

    public WallController buildController(String[] screen_ids) {
        WallSession session = obtainSession();
        session.applyScreenIds(screen_ids);
        return session.getController();
    }

    /**
     * paramType 0 gets a GridPageLayout and any other value a plain WallSession; the first call
     * fixes the kind for the life of this object.
     */
    public WallSession obtainSession() {
        if (session == null) {
            if (paramType == 0) {
                session = new GridPageLayout(this);
            } else {
                session = new WallSession(this);
            }
        }
        return session;
    }

    public static WallParams fromConfigString(String config) {
        WallParams params = new WallParams();
        params.parseConfigString(config);
        return params;
    }

    /**
     * A leading brace selects JSON; anything else, including an empty string, goes through the
     * comma parser. A null argument throws on startsWith.
     */
    public static WallParams parse(String configOrJson) {
        if (configOrJson.startsWith("{")) {
            return BeanFactory.deserialize(WallParams.class, configOrJson);
        } else {
            return WallParams.fromConfigString(configOrJson);
        }
    }

    
    /**
     * 功能：记录布局请求并设置当前布局id
     * @param switchData
     */
	public void applyLayoutRequest(OperationSet switchData) {
        layoutRequest = switchData;
        Layout layout = null;
        if (switchData.layout != null) {
            layout = switchData.layout;
            setCurrentLayoutId(-2);
            tempLayout = switchData.layout;
        } else {
            // A negative id skips the lookup, and an id absent from layouts makes getLayout return
            // null; both fall back to defaultLayoutId. When layouts is null, getLayout returns a
            // generated layout, so any non-negative id is kept.
            if (switchData.layoutId >= 0) {
                layout = getLayout(switchData.layoutId);
            }
            if (layout == null) {
                setCurrentLayoutId(defaultLayoutId);
            } else {
                setCurrentLayoutId(switchData.layoutId);
            }
            
        }
    }

    public OperationSet getLayoutRequest() {
        return layoutRequest;
    }
    /**
     * For paramType 0 the members are numbered 1 to dimensionX*dimensionY, for example 1..9 for a
     * 3x3 grid; otherwise they are the configured screen ids. All members go into one grouping of
     * type 2 in layout -1.
     */
    public Layout createDefaultLayout() {
    	int[] members = new int[0];
        if (paramType == 0) {
            members = new int[dimensionX * dimensionY];
            for (int i = 0; i < members.length; i++) {
                members[i] = i + 1;
            }
        } else if (screens != null && screens.length > 0) {
            members = new int[screens.length];
            for (int i = 0; i < screens.length; i++) {
                members[i] = screens[i].id;
            }
        }
        Grouping grouping = new Grouping(2, members);
        Layout defLayout = new Layout(-1, "DefaultLayout", new Grouping[] { grouping });
        return defLayout;
    }
    
    /**
     * Null or empty input yields bezels 10,10, a 3x3 grid and scale 0. Fewer than four fields
     * throws ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
     * The fifth field, scale, is optional.
     */
    public void parseConfigString(String bx_by_dx_dy_scale) {
        if (bx_by_dx_dy_scale == null || bx_by_dx_dy_scale.length() <= 0) {
            bezelX = 10;
            bezelY = 10;
            dimensionX = 3;
            dimensionY = 3;
            scaleMode = 0;
        } else {
            String parts[] = bx_by_dx_dy_scale.split(",");
            bezelX = Integer.valueOf(parts[0]);
            bezelY = Integer.valueOf(parts[1]);
            dimensionX = Integer.valueOf(parts[2]);
            dimensionY = Integer.valueOf(parts[3]);
            if (parts.length > 4) {
                this.scaleMode = Integer.valueOf(parts[4]);
            } else {
                this.scaleMode = 0;
            }
        }
    }

    @JsonIgnore
    public Layout getDefaultLayout() {
        return getLayout(defaultLayoutId);
    }

    /**
     * Id -1, or no saved layouts, returns a freshly built default on each call. Otherwise it runs
     * a linear search by layoutId and returns null when nothing matches.
     */
    public Layout getLayout(int layoutId) {
        if (layoutId == -1 || layouts == null) {
            return createDefaultLayout();
        }
        for (int i = 0; i < layouts.length; i++) {
            Layout layout = layouts[i];
            if (layout.layoutId == layoutId) {
                return layout;
            }
        }
        return null;
    }

    public DisplayTarget buildScreenDescriptor(Device monitor, int screenId, String label) {
        DisplayTarget screenDesc = new DisplayTarget(monitor, screenId);
        screenDesc.label = label;
        screenDesc.layoutId = currentLayoutId;
        System.err.println(" TvwallParams: calcVwScreenDescriptor: screenDesc.layoutId = "+screenDesc.layoutId);
        // Id -1 leaves the descriptor without a layout or grouping; -2 uses tempLayout, and any
        // other id is looked up.
        if (screenDesc.layoutId != -1) {
            if (screenDesc.layoutId == -2) {
                screenDesc.layout = tempLayout;
            } else {
                screenDesc.layout = getLayout(screenDesc.layoutId);
            }
            if (screenDesc.layout != null) {
                Grouping[] groupings = screenDesc.layout.grouping;
                boolean found = false;
                // Stops at the first grouping, in array order, that lists screenId and records
                // that grouping, its index and the screen's position in it. A screen in no
                // grouping keeps the descriptor's defaults.
                for (int i = 0; i < groupings.length && !found; i++) {
                    Grouping g = groupings[i];
                    if (g != null && g.members.length > 0) {
                        for (int j = 0; j < g.members.length; j++) {
                            if (g.members[j] == screenId) {
                                screenDesc.grouping = g;
                                screenDesc.groupIndex = i;
                                screenDesc.memberIndex = j;
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return screenDesc;
    }

    /**
     * Layout arrays are compared by reference, so the same array means no change even if its
     * contents were edited. Different arrays are compared only on the layout picked by
     * switchData.layoutId, via differsFrom.
     */
    public boolean hasChanged(WallParams other, OperationSet switchData) {
        if (switchData == null) {
            return false;
        } else if (other == null) {
            return true;
        } else if (this.dimensionX != other.dimensionX || this.dimensionY != other.dimensionY) {
            return true;
        } else if (this.layouts != other.layouts) {
            if (this.layouts == null || other.layouts == null) {
                return true;
            }
            Layout thisLayout = this.getLayout(switchData.layoutId);
            Layout otherLayout = other.getLayout(switchData.layoutId);
            if (otherLayout == null || thisLayout == null) {
                return true;
            }
            return thisLayout.differsFrom(otherLayout);
        } else {
            return false;
        }
    }

    @JsonIgnore
    public boolean isBoundlessEnabled() {
        return (boundlessMode > 0);
    }

}
