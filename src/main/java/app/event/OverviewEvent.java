/*
 * A fixed-code event carrying named CountsMarker overviews, which toMap adds under "overview". The
 * first pair is always stored, even when it is null. Further pairs come from the varargs list;
 * addOverview chains extra pairs afterwards.
 */
package app.event;

import com.obterel.KX.manager.main.CountsMarker;

import java.util.HashMap;
import java.util.Map;

public class OverviewEvent extends BaseEvent {
    private Map<String, CountsMarker> overviews = new HashMap<String, CountsMarker>();

    public OverviewEvent()
    {
        super(4245, "1");
    }

    public OverviewEvent(final String firstKey,
                         final CountsMarker firstOverview,
         /* key1, view1, key2, view2, ... */
                         Object...keyViewPairs) {
        this();

        overviews.put(firstKey, firstOverview);

        // Reads key/value pairs two at a time and skips null values. For example,
        // ("a",v1,"b",null,"c") stores a→v1, skips b, and ignores the unpaired "c", since the loop
        // stops when i=4 is no longer below 4. A non-String key causes a ClassCastException.
        if(keyViewPairs != null && keyViewPairs.length >= 2) {
            for(int i = 0; i < keyViewPairs.length - 1;) {
                String key = (String) keyViewPairs[i++];
                CountsMarker view = (CountsMarker) keyViewPairs[i++];
                if(view != null) {
                    overviews.put(key, view);
                }
            }
        }
    }

    public OverviewEvent addOverview(String key,
                                     CountsMarker overview) {
        overviews.put(key, overview);
        return this;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put("overview", overviews);
        return map;
    }

    public int overviewCount()
    {
        return overviews.size();
    }
}
