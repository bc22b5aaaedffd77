/*
 * Callbacks the state machine parser makes at message start, size computation and completion.
 */
package app.net;

import java.util.List;

public interface ParseHandler {

    void onStart();

    int onComplete(List<ParsedSegment> segments);

    public int computeMatchSize(int matchSize, List<ParsedSegment> segments);
}
