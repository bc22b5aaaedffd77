/*
 * Consumer loop for EventManager's non-blocking mode: each semaphore permit stands for one queued
 * node, which this thread takes, unpacks and runs through dispatchNow on its own thread. Nodes
 * with a callback are taken before plain nodes, and the loop ends only when the thread is
 * interrupted.
 */
package app.event;

import java.util.Map;
import java.util.concurrent.TimeUnit;

class EventDispatchThread extends Thread {
    final EventManager manager;

    EventDispatchThread(EventManager mgr, String name) {
        super(name);
        this.manager = mgr;
    }

    @Override
    public void run() {
        // The five-second timeout only bounds each wait; when it runs out, the loop simply waits
        // again.
        while (true) {
            try {
                //Blocking wait
                if (manager.eventPermits.tryAcquire(5, TimeUnit.SECONDS)) {
                    //Just got a permit, see if any of (callback + event pair) or just (event) available
                    CallbackPayload<Map<String, Object>> data = null;
                    Map<String, Object> event = null;
                    if ((data = manager.pendingCallbacks.poll()) != null) { //Peel of to check if any from "CallbackPayload" queue 
                        event = data.getPayload();
                    } else { //Nothing from "CallbackPayload" queue, try the event-only queue;
                        event = manager.pendingEvents.poll(); //This can't be null since we have a permit
                    }
                    //Dispatch the event
                    if (event != null) {
                        BaseEvent baseEvent = null;
                        String sessionId = null;
                        // A node without a nolog key leaves this null, which dispatchNow treats as
                        // logged.
                        Boolean nolog = null;
                        if (event.containsKey("event")) { //make sure we don't miss anything
                            try {
                                baseEvent = (BaseEvent) event.get("event");
                                if (event.containsKey("session")) {
                                    sessionId = (String) event.get("session");
                                }
                                if (event.containsKey("nolog")) {
                                    nolog = (Boolean) event.get("nolog");
                                }

                                // The session is attached only for a non-empty id, so nodes from
                                // plain enqueue keep the event's own session fields.
                                if (sessionId != null && !sessionId.isEmpty())
                                    manager.attachSession(baseEvent, sessionId);
                                manager.dispatchNow(baseEvent, nolog);
                                if (data != null)
                                    data.invokeCallback();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        baseEvent = null;
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt during the wait ends the thread; stopDispatchThread relies on this.
                return;
            } catch (Exception ex) {
                // Any other failure is printed, and the loop goes on with the next permit.
                ex.printStackTrace();
            }
        }
    }
}
