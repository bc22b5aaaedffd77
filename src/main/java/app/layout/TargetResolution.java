/*
 * Turns the two screen ids shown on a receiver's ports into target device ids, using the layout's
 * groupings and an optional map from screen id to device ids. resolveTargetIds decides each port
 * independently. The constructor then reduces the two ports to one shared target id and one shared
 * grouping when they agree. A port whose screen id is -1 is never examined.
 */
package app.layout;

import encoding.StringUtils2;

import java.util.Iterator;
import java.util.Map;

public class TargetResolution {
	protected WallSession session;
	public String[] ids;
    Grouping[] groups = new Grouping[2];
    public String target;
    public Grouping group;

    public TargetResolution(WallSession session, int[] screen_ids, Layout layout, String[] deviceIds) {
        this.session = session;
        ids = deviceIds;
        resolveGroups(screen_ids, layout);
    }

    /**
     * 
     * @param screen_ids 端口0和端口1对应的screenId，未使用时为-1
     * @param layout 用于查找分组的布局
     * @param deviceMap：<ScreenN+,[DeviceId]>
     * @return 没有任何匹配时返回null
     */
    public static String[] resolveTargetIds(int[] screen_ids, Layout layout, Map<Integer, String[]> deviceMap) {
        String[] resolved  = new String[2];
        boolean  valid = false;
        for (int i = 0; i < 2; i++) {
           int screenId = screen_ids[i];
           if (screenId != -1) {
               boolean 	matched = false;
               Grouping targetGroup = layout.findGrouping(screenId);
               String[]    targets = null;
               // A screen in no grouping is matched only by its own key in deviceMap and takes the
               // first id there; without a map it stays unmatched.
               if (targetGroup == null) {
            	   matched = ((deviceMap != null) && (deviceMap.containsKey(screenId)));
            	   if(matched){
					   String[] idPorts = deviceMap.get(screenId);
					   if((idPorts != null) && (idPorts.length > 0)){
							resolved[i] = idPorts[0];
					   }
				   }
				   
               } else {
                   int idx = targetGroup.indexOfMember(screenId);
                   if (idx != -1) {
                       // Type 1 groupings pick by position, where idx is the screen's place in the
                       // grouping. An entry with several ids matches only if slot idx is
                       // non-empty. For example, members [5,6,7] and screen 6 give idx 1, and {5:
                       // ["A","B"]} resolves to "B". A single-id entry matches only under the
                       // screen's own key.
                       if (targetGroup.groupingType == 1) {
                           if (deviceMap != null) {
                               for (Map.Entry<Integer, String[]> entry : deviceMap.entrySet()) {
                                   Integer mapId = entry.getKey();
                                   if (targetGroup.containsMember(mapId)) {
                                       targets = entry.getValue();
                                       if (targets != null && targets.length > 1) {
                                           for (int j = 0; j < targets.length; j++) {
                                               if (StringUtils2.isEmpty(targets[j])) {
                                                   continue;
                                               }
                                               if (idx == j) {
                                                   matched = true;
                                                   break;
                                               }
                                           }
                                       } else {
                                           matched = (screenId == mapId);
                                       }
                                       if (matched) {
                                           break;
                                       }
                                   }
                               }
                           } else {
                               // Without a map, the grouping's own targetIds are used and the port
                               // counts as matched.
                               targets = targetGroup.targetIds;
                               matched = true;
                           }
                           // A single id serves every member; otherwise the id at idx is used, and
                           // a list shorter than idx+1 leaves the port without an id.
                           if (matched && (targets != null) && (targets.length > 0)) {
                               if (targets.length == 1) {
                                   resolved[i] = targets[0];
                               } else if (targets.length > idx) {
                                   resolved[i] = targets[idx];
                               }
                           }
                       } else {
                           // Other grouping types take the first map entry whose key is any member
                           // of the grouping, in the map's iteration order, then use the first
                           // non-empty id from it.
                           if (deviceMap != null) {
                               Iterator<Map.Entry<Integer, String[]>> iterator = deviceMap.entrySet().iterator();
                               while (iterator.hasNext()) {
                                   Map.Entry<Integer, String[]> entry = iterator.next();
                                   Integer mapId = entry.getKey();
                                   if (targetGroup.containsMember(mapId)) {
                                       targets = entry.getValue();
                                       matched = true;
                                       break;
                                   }
                               }
                           } else {
                               targets = targetGroup.targetIds;
                               matched = true;
                           }
                           if (matched && (targets != null) && (targets.length > 0)) {
                               resolved[i] = targets[0];
                               if (StringUtils2.isEmpty(resolved[i]) && targets.length > 1) {
                                   for (int j = 1; j < targets.length; j++) {
                                       if (!StringUtils2.isEmpty(targets[j])) {
                                           resolved[i] = targets[j];
                                           break;
                                       }
                                   }
                               }
                           }
                       }
                   }
               }
               // A matched port with no usable id becomes the empty string, so it still counts as
               // resolved; an unmatched port is null. The whole result is null only when neither
               // port matched.
               if (matched) {
                   if (resolved[i] == null) {
                       resolved[i] = "";
                   }
                   valid = true;
               } else {
                   resolved[i] = null;
               }
           }
        }
        if(valid){
        	return resolved;
        }else{
        	return null;
        }
    }

    public void resolveGroups(int[] screen_idx, Layout layout) {
        for (int i = 0; i < 2; i++) {
            int screenId = screen_idx[i];
            if (screenId != -1) {
                groups[i] = layout.findGrouping(screenId);
            }
        }
        // ids must be the two-element array from resolveTargetIds. One null id or two equal ids
        // give a shared target, and two different ids give none. For example, ["A", null] yields
        // "A", but ["", "A"] yields null.
        if (ids[0] == null || ids[1] == null || ids[0].equals(ids[1])) {
            target = (ids[0] == null) ? ids[1] : ids[0];
        } else {
            target = null;
        }
        // The grouping is reduced the same way, comparing by identity.
        if (groups[0] == null || groups[1] == null || groups[0] == groups[1]) {
            group = (groups[0] == null) ? groups[1] : groups[0];
        } else {
            group = null;
        }
    }

    public boolean hasTarget() {
        return (target != null);
    }

    public boolean hasGroup() {
        return (group != null);
    }

    /**
     * True only for grid-page sessions whose ports share a grouping.
     */
    public boolean isDirectGroup() {
        return ((session instanceof GridPageLayout) && hasGroup());
    }
}
