/*
 * Keeps an in-memory list of schedules, loaded from the LogStore and kept sorted, together with
 * the ScheduledTask objects each schedule creates. It starts and stops all of them when a
 * LastStatusEvent arrives. Add, update and delete first register or remove tasks, then write to
 * the repository, then change the list and post a ScheduleEvent to the calling session. A daily
 * reset task and a static ResetTimer start when a task is added; the reset task stops when the
 * last task is removed. init must run before any other call, because it wires the repository,
 * session manager and bus and subscribes this object.
 */
package app.scheduler;

import it.sauronsoftware.cron4j.Scheduler;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.ManagedSession;
import com.google.common.eventbus.Subscribe;

import app.devicedb.LogStore;
import app.devicedb.ServiceException;
import app.event.EventManager;
import app.event.LastStatusEvent;
import app.event.PresetEvent;
import app.event.ScheduleEvent;
import app.user.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class ScheduleManager {
	private static final Logger log = Log.getLogger(ScheduleManager.class);
 
	public static final String NAME = "Scheduler";
	/**
	 * Identity used to open the scheduler's own login session in getSchedulerSessionId.
	 */
	public static final User SCHEDULER_USER = new User(NAME, "", "" , 0); 
	
	/**
	 * Live tasks; addTask stores only tasks not yet finished, and refreshSchedules drops those
	 * that finish.
	 */
	private List<ScheduledTask> tasks = new ArrayList<ScheduledTask>();
	private LogStore repository;
	private KxSessionManager sessionManager;
	private EventManager eventBus;
	private ManagedSession schedulerSession;
	/**
	 * Set by LastStatusEvent handling so that a repeated start or stop of the same kind does
	 * nothing.
	 */
	private boolean running = false;
	
	/**
	 * Re-sorted after every change using Schedule's natural order, so getFirstSchedule returns the
	 * lowest-ordered schedule.
	 */
	private List<Schedule> schedules = new ArrayList<Schedule>();
	private ScheduledTask dailyResetTask = ScheduledTask.atTime("23:50", new ResetCallback(this));
    /**
     * Static, so one timer is shared by every manager; it is created once, and stopTimer does not
     * stop it.
     */
    private static ResetTimer resetTimer = null;
    
	/**
	 * Called on every addTask; both checks make repeated calls harmless.
	 */
	private void startTimer() {
        if (resetTimer == null) {
        	resetTimer = new ResetTimer(this);
        	resetTimer.start();
        }
        if (!dailyResetTask.isRunning()) {
        	dailyResetTask.start(); // start refresh task 
        }        	
	}
	
	private void stopTimer() {
        if (dailyResetTask.isRunning()) {
        	dailyResetTask.stop();
        }
	}
	
    /**
     * Tasks are stopped before the list is cleared; the timers are left alone.
     */
    public void stopAllTasks() {
        // stop all scheduled tasks 
        for (ScheduledTask t : tasks) {
            t.stop();
        }
        tasks.clear();
     }
    
	/**
	 * Reuses the current session until it becomes invalid, then logs in again as SCHEDULER_USER.
	 * The schedule argument is not read.
	 */
	public String getSchedulerSessionId(Schedule srec) {
		if (schedulerSession == null || !schedulerSession.isValid()) {
			schedulerSession = sessionManager.createLoginSession(SCHEDULER_USER, "SCHEDULE", "", 0);
		}
		schedulerSession.getLoginUser().setId("1"); // fake user Id
		return schedulerSession.getId();
	}
	
	/**
	 * A load failure or a null or empty result leaves the list empty rather than keeping the old
	 * contents.
	 */
	public synchronized void reloadSchedules() {
        Schedule[] allSchdrecs;
		try {
			allSchdrecs = repository.listSchedules();
		} catch (ServiceException e) {
			e.printStackTrace();
			allSchdrecs = new Schedule[] { };
		}
        schedules.clear();
        if (allSchdrecs != null && allSchdrecs.length > 0) {
	        for (int i = 0; i < allSchdrecs.length; i++) {
	        	schedules.add(allSchdrecs[i]);
	        }      	
        }
        Collections.sort(schedules);    //Schedule implements Comparable<Schedule>
	}
	

    /**
     * Fields are assigned before register so that events delivered from the bus find the
     * collaborators set.
     */
    public void init() {
    	this.repository = ServerMain.getLogStore();
        this.sessionManager = ServerMain.getSessionManager(); 
        this.eventBus = ServerMain.getMessageBus();
        this.eventBus.register(this);
        this.stopAllTasks();
    }
    
    @Subscribe
    public void onEvent(LastStatusEvent ev) {
    	int lastStatus = ev.getCurrentStatus();
    	if (ev.getLastStatus() == lastStatus) {
    		return;
    	}
    	if (lastStatus == 2 && (!running)) {
	        this.reloadSchedules(); 
	        // Tasks are refreshed only when at least one schedule was loaded; cleanup and config
	        // start either way.
	        if (schedules != null && schedules.size() > 0) {
		        for (Schedule rec : schedules) {
		        	registerTasks(rec);
		        }
		        refreshSchedules();
	        }
	        ServerMain.scheduleDailyCleanup();
	        ServerMain.getBackupManager().startSchedule();
	        running = true;
    	} else if (lastStatus == 1 && running) {
	        this.stopAllTasks(); 
	        this.stopTimer();
	        ServerMain.cancelDailyCleanup();
	        ServerMain.getBackupManager().stopSchedule();
	        // The static ScheduledTask shutdown runs after every task and timer has been stopped.
	        ScheduledTask.shutdown();
	        running = false;
    	}
    }
    
    /**
     * The next run is computed from the current time before the finished check, so a task whose
     * time is past is dropped, yet the timer still starts.
     */
    public synchronized void addTask(ScheduledTask task) {
        task.updateNextRun(Calendar.getInstance());
        if (!task.isFinished()) {
        	tasks.add(task);
        }
        startTimer();
    }
    
    /**
     * Stops the task if it is running before removing it; removing the last task stops the daily
     * reset task.
     */
    public synchronized void removeTask(ScheduledTask task) {
    	if (task.isRunning()) {
    		task.stop();
    	}
    	tasks.remove(task);
        if (tasks.size() == 0) { // no tasks left
        	stopTimer();
        }
    }
	
	/**
	 * Returns 0 for a null schedule, an expired schedule or one with no actions. A schedule with
	 * no presets returns its action count without adding any task. Null entries are skipped but
	 * still counted: with 3 actions, one of them null, 2 tasks are added and 3 is returned.
	 */
	private int registerTasks(Schedule schd) {
        if (schd == null || schd.isExpired()) {
        	return 0;
        }
        ScheduledTask[] actions = schd.createActions();
        if (actions.length == 0) {
        	return 0;
        }
        if (schd.getPresetIds().length > 0) {
			for (int i = 0; i < actions.length; i++) {
				if (actions[i] != null) {
					// start scheduled tasks 
					addTask(actions[i]);
					actions[i].setSchedule(schd);
				}
			}
			schd.hasNewTrigger();
        }
        return actions.length;
	}
	
	/**
	 * Called by a schedule whose next trigger or finished state changed: restores the order of
	 * the list.
	 */
	public synchronized void reschedule(Schedule schd) {
		Collections.sort(schedules);
	}

	/**
	 * Removes tasks through the iterator to avoid ConcurrentModificationException. A task is
	 * dropped only when updateNextRun returns true and the task reports finished.
	 */
	final void refreshSchedules() {
        Calendar now = Calendar.getInstance();
        for (Iterator<ScheduledTask> it = tasks.iterator(); it.hasNext(); ) {
            ScheduledTask task = it.next();
            if (task.updateNextRun(now) && task.isFinished()) {
            	// remove an expired task 
            	it.remove();
            }          
        }
        for (Schedule schd: schedules) {
        	schd.updateFinished();
        }
        Collections.sort(schedules);
	}
	
	/**
	 * A null schedule is returned unchanged. Tasks are registered before the store, so a schedule
	 * with no actions fails with PARAMETERS_ERROR and nothing is written. Only schedules with
	 * presets are stored. If the insert returns null, the new tasks are removed again. The caller
	 * gets its own argument back, not the stored copy.
	 */
	public synchronized Schedule addSchedule(Schedule schd, String sessionId) throws ManagerException {
		if (schd == null) {
			return schd;
		}
		String userId = null;
		if (sessionId != null) {
			userId = sessionManager.getUserIdBySessionId(sessionId);
		}
		schd.setCreateUser(userId);
		if (registerTasks(schd) <= 0) {
			throw new ManagerException(ResultCode.PARAMETERS_ERROR);
		}
		if (schd.getPresetIds().length > 0) {
			Schedule sch2 = repository.addSchedule(schd);
			if (sch2 == null) {
				removeTasksOf(schd);
			} else {
				schedules.add(sch2); 
				Collections.sort(schedules);
				eventBus.enqueueForSession(new ScheduleEvent(2065, sch2), sessionId);
			}
		}
		return schd;
	}
		
	public synchronized Schedule updateSchedule(Schedule schd, String sessionId) throws ManagerException {
		if (schd == null) {
			return schd;
		}
		Schedule schOld = null;
		// The old schedule is matched by SchdIndex; without a match the call fails before any task
		// is registered.
		if (schd.getPresetIds().length > 0) {
			int index = schd.SchdIndex;
			for (Iterator<Schedule> it = schedules.iterator(); it.hasNext(); ) {
	            Schedule sch = it.next();
	            if (sch.SchdIndex == index) {
	            	schOld = sch;
	            	break;
	            }
			}
			if (schOld == null) {
				throw new ManagerException(ResultCode.DEVICE_NOT_FOUND);
			}
		}
		// New tasks start before the write, so the old and the new tasks run side by side until
		// the old ones are removed after a successful update.
		if (registerTasks(schd) <= 0) {
			throw new ManagerException(ResultCode.PARAMETERS_ERROR);
		}
		// A schedule without presets gets tasks only from the check above and is never written or
		// listed.
		if (schd.getPresetIds().length <= 0 || schOld == null) {
			return schd;
		}
		String userId = null;
		if (sessionId != null) {
			userId = sessionManager.getUserIdBySessionId(sessionId);
		}
		schd.setCreateUser(userId);
		Schedule sch2 = repository.updateSchedule(schd);
		if (sch2 == null) {
			removeTasksOf(schd);
		} else {
			// stop previously scheduled tasks 
			removeTasksOf(schOld);		
			schedules.remove(schOld);
			schedules.add(sch2);
			Collections.sort(schedules);
			eventBus.enqueueForSession(new ScheduleEvent(2067, sch2), sessionId);
		}
		return schd;
	}
	
	/**
	 * Removes each task returned by takeActions from the task list, skipping null entries.
	 */
	private synchronized void removeTasksOf(Schedule schd) {
        ScheduledTask[] actions = schd.takeActions();
        for (int i = 0; i < actions.length; i++) {
        	if (actions[i] != null) {
        		// stop scheduled tasks
        		removeTask(actions[i]);
        	}
        }
	}
	
	/**
	 * The repository delete runs even when no listed schedule has this index. The event is posted
	 * only when a match was found, and null is returned otherwise.
	 */
	public synchronized Schedule deleteSchedule(int index, String sessionId) {
	 	repository.deleteSchedule(index);
	 	Schedule schOld = null;
        for (Iterator<Schedule> it = schedules.iterator(); it.hasNext(); ) {
            Schedule sch = it.next();
            if (sch.SchdIndex == index) {
            	removeTasksOf(sch);  
            	schOld = sch;
            	break;
            }
        }
        if (schOld != null) {
        	schedules.remove(schOld);
        	Collections.sort(schedules);
        	eventBus.enqueueForSession(new ScheduleEvent(2066, schOld), sessionId);
        }
	 	return schOld;		
	}
	
    /**
     * Removes the preset from every schedule that holds it. Only schedules left with no presets
     * have their tasks stopped and are dropped. Those are collected first and removed after the
     * loop, so the list is not changed while it is being iterated. Returns how many schedules were
     * dropped.
     */
    private synchronized int removeSchedulesForPreset(String presetId, String sessionId) {
        List<Schedule> removedSchs = new ArrayList<Schedule>();
        for (Iterator<Schedule> it = schedules.iterator(); it.hasNext(); ) {
            Schedule sch = it.next();
            if (sch.containsPreset(presetId)) {
            	sch.removePreset(presetId);
                if (sch.getPresetIds().length == 0) { // no presets left
                	// stop scheduled tasks
                    ScheduledTask[] actions = sch.takeActions();
                    for (int i = 0; i < actions.length; i++) {
                    	if (actions[i] != null) {
                    		removeTask(actions[i]);
                    	}
                    }
                    removedSchs.add(sch);
                }
           }
        }
        if (removedSchs.size() > 0) {
	        for (Schedule sch : removedSchs) {
	        	schedules.remove(sch);
	        }
	        Collections.sort(schedules);
        }
        return removedSchs.size();
    }
    
    /**
     * Reloads from the repository first when the server is not self-working. A null presetId gives
     * an empty array, and fileName is not read.
     */
    public synchronized Schedule[] findSchedules(String presetId, String fileName) {
    	if (!ServerMain.isSelfWorking()) {
    		reloadSchedules();
    	}
    	
    	List<Schedule> items = new ArrayList<Schedule>();
    	if (presetId != null) {
	        for (Iterator<Schedule> it = schedules.iterator(); it.hasNext(); ) {
	            Schedule sch = it.next();
	            if (sch.containsPreset(presetId)) {
	            	items.add(sch);
	           }
	        }    		
    	}
        return items.toArray(new Schedule[]{});
    }
 
    @Subscribe
    public void onEvent(PresetEvent ev) {
    	// Type 2050 drops the preset from all schedules; type 2051 follows the existing note
    	// below.
    	if (ev.getEventType() == 2050) { 
    		Device preset = ev.getPreset();
    		if (preset == null) {
    			return;
    		}
    		removeSchedulesForPreset(preset.getId(), ev.getSessionId());
    	}
    	else if (ev.getEventType() == 2051) {  //name of preset changed
    		Device dev = ev.getPreset();
    		if (dev == null) { 
    			return;
    		}
    		Schedule[] schrecs = findSchedules(dev.getId(), null);
    		if (schrecs.length > 0) {
            	for (int i = 0; i < schrecs.length; i++) {
            		Schedule schd = schrecs[i];
            		// Only schedules with exactly one preset in PresetIds take the new name.
            		if (schd.PresetIds == null || schd.PresetIds.length != 1) {
            			continue; // only schedules with a single preset
            		}
            		// A schedule with a null preset name, or one already equal to the device name,
            		// is left as it is and posts no event.
            		if (schd.getPresetName() != null && !schd.getPresetName().equals(dev.getName())) {
                		schd.setPresetName(dev.getName());
            			eventBus.enqueueForSession(new ScheduleEvent(2067, schd), null);
            		}
            	}
    		}
    	}

    }	
	
	/**
	 * Throws IndexOutOfBoundsException when no schedule is held.
	 */
	public Schedule getFirstSchedule() {
		return schedules.get(0);
	}
	
	/**
	 * sessionId is not read; the list is reloaded first when the server is not self-working.
	 */
	public synchronized Schedule[] getAllSchedules(String sessionId) {
		if (!ServerMain.isSelfWorking()) {
			reloadSchedules();
		}
		return schedules.toArray(new Schedule[] {});
	}
	
	/**
	 * Re-sorts the list and posts the event under the scheduler's own session; the repository is
	 * not called here.
	 */
	public void saveSchedule(Schedule schedule) {
		String sessionId = getSchedulerSessionId(schedule);
        Collections.sort(schedules);
		eventBus.enqueueForSession(new ScheduleEvent(2068, schedule), sessionId);
	}
	
	public int getScheduleCount() {
		return schedules.size();
	}
	
}
