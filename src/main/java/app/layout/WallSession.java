/*
 * Ties the wall's configured screens to receiver ports. loadScreens turns BezelConfig entries into
 * DisplayCell objects. applyScreenIds gives each cell a port string and builds targetMap from each
 * receiver id to the screen ids on its two ports; WallController later walks that map. One
 * controller is created lazily per session, and EDID change events resize the matching cell.
 */
package app.layout;

import app.event.EdidChangeEvent;
import geometry.Region;
import geometry.SessionState;
import com.obterel.KX.manager.devices.HostPort;
import com.obterel.KX.manager.devices.RxDevice;
import com.google.common.eventbus.Subscribe;
import encoding.StringUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WallSession implements LayoutLookup {
    public static final int MODE_OFF = 0;
    public static final int MODE_ON  = 1;

    protected List<DisplayCell> screens = new ArrayList<DisplayCell>();
    protected 	 Map<String,int[]> targetMap;
    protected 	            int mode = MODE_ON;
    protected            boolean active = false;
    protected         WallParams params;
    private 	WallController controller = null;
    public WallSession() { }

    public WallSession(WallParams params) {
        this.params = params;
        loadScreens(params.screens);
    }

    public DisplayCell findScreen(int screenId) {
        for (int i = 0; i < screens.size(); i++) {
        	DisplayCell screen = screens.get(i);
            if (screen.getIndex() == screenId)
                return screen;
        }
        return null;
    }

    /**
     * config must not be null. Null entries are skipped, so list positions can differ from config
     * positions. The return value is always 0.
     */
    public int loadScreens(BezelConfig[] config) {
        int count = config.length;
        screens = new ArrayList<DisplayCell>(count);
        for (int i = 0; i < count; i++) {
            BezelConfig  bezel = config[i];
            if (bezel != null) {
                DisplayCell cell = new DisplayCell(this, bezel);
                screens.add(cell);
            }
        }
        return 0;
    }

    /**
     * Pairs cells and strings by position and stops at the shorter list, replacing any earlier
     * map. For example, three cells and two strings map only the first two cells.
     */
    public void applyScreenIds(String[] screenIds) {
        targetMap = new HashMap<String, int[]>();
        for (int i = 0; i < screens.size(); i++) {
            if (i >= screenIds.length) {
                return;
            }
            DisplayCell screen = screens.get(i);
            screen.configure(screenIds[i]);
            mapScreenId(screenIds[i], screen.getIndex(), targetMap);
        }
    }

    /**
     * Synchronized EventBus handler that compares receivers by identity and resizes only the first
     * cell showing the event's receiver, then returns.
     */
    @Subscribe
    public synchronized void onDeviceEvent(EdidChangeEvent event) {
    	DisplayCell cell;
    	RxDevice rx;
        for (int i = 0; i < screens.size(); i++) {
            cell = screens.get(i);
            if (cell == null) {
                continue;
            }
            rx = cell.getDevice();
            
            if(rx == null){
            	continue;
            }
            
            
            if (rx == event.getReceiver()) {
                cell.applyMonitorSize();
                return;
            }
        }
    }

    /**
     * Returns a list position, not a screen id, or -1 when absent; getPortMappings uses it to turn
     * mapped screen ids into positions.
     */
    public int indexOfScreen(int screenId) {
        for (int i = 0; i < screens.size(); i++) {
            if (screens.get(i).getIndex() == screenId)
                return i;
        }
        return -1;
    }

    public Map<String, int[]> getTargetMap() {
        return targetMap;
    }

    @Override
    public Region layoutFor(int screenAddr) {
        return findScreen(screenAddr);
    }

    public WallController getController() {
        if (controller == null) {
            controller = new WallController(this);
        }
        return controller;
    }

    /**
     * Empty strings, an empty host, or a port outside 0..1 are ignored. Each host owns one array
     * initialised to [-1, -1]. For example, port 1 mapped alone to screen 7 gives [-1, 7], and a
     * repeated port overwrites the earlier index.
     */
    public static void mapScreenId(String devicePort, int index, Map<String,int[]> map) {
        if (StringUtils2.isEmpty(devicePort)) 
            return;
        
        HostPort port = new HostPort(devicePort);
        if (StringUtils2.isEmpty(port.host) ||
                port.port < 0 || port.port > 1)
             {
            return;
        }
        int ids[] = map.get(port.host);
        if (ids == null) {
            ids = new int[] { -1, -1 };
            map.put(port.host, ids);
        }
        ids[port.port] = index;
    }

    /**
     * Stores array positions rather than screen ids, for the first topLeft strings only; -1 or a
     * value past the end means all. For example, five strings with topLeft 3 map positions 0 to 2.
     */
    public static Map<String,int[]> buildTargetMap(String[] screenIds, int topLeft) {
        Map<String,int[]> map = new HashMap<String, int[]>();
        if (topLeft == -1 || topLeft > screenIds.length) {
            topLeft = screenIds.length;
        }
        for (int i = 0; i < topLeft; i++) {
            WallSession.mapScreenId(screenIds[i], i, map);
        }
        return map;
    }

    public WallParams getParams() {
        return params;
    }

    public WallParams buildParams(Grouping groupingAt, int[] selected, SessionState[] viewPort)
    {
        return null;
    }

    public TargetResolution resolveTargets(int[]           screen_ids,
                                            Layout 					layout,
                                         Map<Integer,String[]> remapping)
    {
        return ResolvedTargets.create(this, screen_ids, layout, remapping);
    }
}
