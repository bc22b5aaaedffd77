/*
 * TargetResolution subclass built by WallSession.resolveTargets. create resolves both ports first
 * and returns null, rather than an object, when neither port matched.
 */
package app.layout;

import java.util.Map;

public class ResolvedTargets extends TargetResolution {
	public WallParams params;
    public DisplayTarget[] descriptors;

    public ResolvedTargets(WallSession session, int[] screen_ids, Layout layout, String[] deviceIds) {
        super(session, screen_ids, layout, deviceIds);
    }

    public static ResolvedTargets create(WallSession session, int[] screen_ids, Layout layout, Map<Integer,String[]> remapping)
    {
        String[] deviceIds = resolveTargetIds(screen_ids, layout, remapping);
        return (deviceIds != null) ? new ResolvedTargets(session, screen_ids, layout, deviceIds) : null;
    }
}
