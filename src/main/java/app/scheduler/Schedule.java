/*
 * Holds one schedule of connect and disconnect actions over a set of preset ids, and builds the up
 * to two ScheduledTask objects that carry them out. refresh does its work only while status is 0:
 * it fills the display name, marks the schedule active, makes a one-time routine end on its start
 * date, and enables each action when its time parses. Each task receives this schedule as its
 * listener; onTaskChanged recomputes the earliest trigger and the finished status, and asks the
 * scheduler to reschedule when either moved.
 */
package app.scheduler;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.main.ServerMain;
import encoding.StringUtils2;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Schedule implements Comparable, ScheduleListener
{
	public static final String SCHEDULENAME_MULTIPRO = "Multiple Profiles";

	/**
	 * Status 0 means not yet refreshed; refresh sets it to 1 and markFinished sets it to 3.
	 */
	private static final int STATUS_ACTIVE = 1;
	private static final int STATUS_FINISHED = 3;
	private static final int ROUTINE_ONCE = 0;
	private static final int ROUTINE_DAILY = 1;
	private static final int ROUTINE_WEEKLY = 2;
	@SuppressWarnings("unused")
	private static final int ROUTINE_CUSTOM = 3;

	public int SchdIndex;
	public String PresetIds[];
	private String presetName;
	public String StartDate;
	public String EndDate;
	public int Day;
	/**
	 * A parsable ShutdownTime enables the connect action, applyAction(1), and a parsable
	 * RestartTime enables the disconnect action, applyAction(3).
	 */
	public String ShutdownTime;
	public String RestartTime;
	public int RoutineType;
	public int Every;

	private long createTime;
	private String createUser;
	/**
	 * Holds the last code passed to applyAction: 1 for connect, 3 for disconnect, or 0 before any.
	 */
	private int lastAction = 0;
	private boolean connectEnabled;
	private boolean disconnectEnabled;
	private int status = 0;
	private long nextTrigger;
	/**
	 * Slot 0 holds the connect task and slot 1 the disconnect task. createActions fills them and
	 * takeActions empties them.
	 */
	private ScheduledTask[] actions = new ScheduledTask[2];

	@JsonProperty("PresetName")
	public String getPresetName()
	{
		// The name is computed only when none is set, then cached. One id takes the device name
		// and several ids give the multi-profile name. With no ids, or an unknown single id, the
		// field is returned as it is, possibly null.
		if (presetName == null || presetName.isEmpty())
		{
			if (PresetIds != null && PresetIds.length > 0)
			{
				if (PresetIds.length == 1)
				{
					String id = PresetIds[0];
					if (id != null)
					{
						Device p = ServerMain.getDeviceManager().getPreset(id);
						if (p != null)
						{
							presetName = p.getName();
						}
					}
				}
				else
				{
					presetName = SCHEDULENAME_MULTIPRO;
				}
			}
		}
		return presetName;

	}

	public void setPresetName(String name)
	{
		this.presetName = name;
	}

	public Schedule()
	{
		// Status stays 0, so the first refresh does its full work.
		this.createTime = System.currentTimeMillis();
	}

	@JsonIgnore
	public void setCreateUser(String createUser)
	{
		this.createUser = createUser;
	}

	@JsonIgnore
	public long getCreateTime()
	{
		return createTime;
	}

	@JsonIgnore
	public String getCreateUser()
	{
		return createUser;
	}

	public int getStatus()
	{
		return status;
	}

	public boolean isFinished()
	{
		return status == STATUS_FINISHED;
	}

	public long getNextTrigger()
	{
		return nextTrigger;
	}

	@Override
	public void onTaskChanged(ScheduledTask task)
	{
		// Both methods are called before the test, so the finished status is updated even when the
		// trigger changed.
		boolean n = hasNewTrigger();
		boolean m = updateFinished();
		if (n || m)
		{
			ServerMain.getTaskScheduler().reschedule(this);
		}
	}

	public boolean hasNewTrigger()
	{
		long oldNext = nextTrigger;

		// Take the earliest non-zero trigger time of all actions
		nextTrigger = 0;
		for (int i = 0; i < actions.length; ++i)
		{
			if (actions[i] == null)
			{
				continue;
			}
			long next = actions[i].getNextTime();
			// Zero means the task has no further run and is skipped; the difference test keeps the
			// smaller time, so 5000 and 3000 give 3000.
			if (next != 0 && (nextTrigger == 0 || nextTrigger - next > 0))
			{
				nextTrigger = next;
			}
		}

		// A trigger that appears, disappears or moves counts as new; two zeros count as unchanged.
		if (oldNext == 0 && nextTrigger == 0)
		{
			return false;
		}
		else if (oldNext == 0 || nextTrigger == 0)
		{
			return true;
		}

		return oldNext != nextTrigger;
	}

	public Schedule(Integer schdIndex, Integer RoutineType, String StartDate, String EndDate, String ShutdownTime, String RestartTime, Integer Day, Integer Every, String createUser, Long createTime)
	{
		// The boxed arguments are unboxed, so a null in any of them throws NullPointerException.
		this(schdIndex.intValue(), RoutineType.intValue(), StartDate, EndDate, ShutdownTime, RestartTime, Day.intValue(), Every.intValue(), createUser, createTime.longValue());
	}

	public static boolean isValidTime(String s)
	{
		// A dash counts as an empty value, which leaves the action disabled.
		if (s == null || s.isEmpty() || s.equals("-"))
		{
			return false;
		}
		try
		{
			ScheduledTask.TIME_FORMAT.parse(s);
			return true;
		}
		catch (ParseException e)
		{
			return false;
		}
	}

	public Schedule(int schdIndex, int RoutineType, String StartDate, String EndDate, String ShutdownTime, String RestartTime, int Day, int Every, String createUser, long createTime)
	{
		this.SchdIndex = schdIndex;
		// Ids start null, so refresh leaves the name unset until setPresetIds looks it up.
		this.PresetIds = null;
		this.StartDate = StartDate;
		this.RoutineType = RoutineType;
		this.EndDate = EndDate;
		this.Day = Day;

		this.ShutdownTime = ShutdownTime;
		this.RestartTime = RestartTime;
		this.Every = Every;

		this.createUser = createUser;
		this.createTime = createTime;
		refresh();
	}

	public ScheduledTask[] createActions()
	{
		ScheduledTask[] actions = new ScheduledTask[2];
		int index = 0;

		refresh();
		if (connectEnabled)
		{
			// The connect task is kept only when it is neither cancelled nor expired. A kept task
			// goes both into slot 0 and into the returned array.
			ScheduledTask c = ScheduledTask.create(this, 0, new Runnable()
			{
				@Override
				public void run()
				{
					System.out.println("Do connect schedule");
					applyAction(1);
				}
			});
			if (!c.isCancelled() && !c.isExpired())
			{
				this.actions[0] = c;
				if (c != null)
				{
					actions[index++] = c;
				}
			}
		}
		if (disconnectEnabled)
		{
			ScheduledTask d = ScheduledTask.create(this, 1, new Runnable()
			{
				@Override
				public void run()
				{
					System.out.println("Do disconnectschedule");
					applyAction(3);
				}
			});
			if (!d.isCancelled() && !d.isExpired())
			{
				this.actions[1] = d;
				if (d != null)
				{
					actions[index++] = d;
				}
			}
		}
		// The returned array is trimmed to the kept tasks and may be empty; the field keeps its
		// two slots.
		if (index < actions.length)
		{
			actions = Arrays.copyOf(actions, index);
		}

		return actions;
	}

	public ScheduledTask[] takeActions()
	{
		// Both slots are left null afterwards. Unlike createActions, the result is not trimmed and
		// may hold null entries.
		ScheduledTask[] actions = new ScheduledTask[2];
		int index = 0;
		for (int i = 0; i < this.actions.length; ++i)
		{
			if (this.actions[i] == null)
			{
				continue;
			}
			actions[index++] = this.actions[i];
			this.actions[i] = null;
		}
		return actions;
	}

	public void refresh()
	{
		// Because of the status check, the name, EndDate and enabled flags are fixed at the first
		// refresh; later time changes are not picked up here.
		if (status == 0)
		{
			String presetId = getPrimaryPresetId();
			if (presetId != null)
			{
				Device d = ServerMain.getDeviceManager().getPreset(presetId);
				if (d != null)
				{
					presetName = d.getName();
				}
			}

			// Several ids replace any device name with the multi-profile name.
			if (PresetIds != null && PresetIds.length > 1)
			{
				presetName = SCHEDULENAME_MULTIPRO;
			}

			status = STATUS_ACTIVE;

			if (RoutineType == ROUTINE_ONCE)
			{
				EndDate = StartDate;
			}

			connectEnabled = isValidTime(ShutdownTime);
			disconnectEnabled = isValidTime(RestartTime);
		}
	}

	@JsonIgnore
	public boolean isExpired()
	{
		// A schedule with neither action enabled counts as expired. With no end date it never
		// expires; otherwise it expires at 23:59 on EndDate.
		refresh();
		if (!disconnectEnabled && !connectEnabled)
		{
			return true;
		}
		if (StringUtils2.isEmpty(EndDate))
		{
			return false;
		}
		Calendar now = Calendar.getInstance();
		return ScheduledTask.toCalendar(EndDate, "23:59").compareTo(now) <= 0;
	}

	@JsonIgnore
	public boolean isAllFinished()
	{
		// A missing action counts as finished, so a schedule with no tasks is all finished.
		if (actions[0] != null && !actions[0].isFinished())
		{
			return false;
		}
		if (actions[1] != null && !actions[1].isFinished())
		{
			return false;
		}
		return true;
	}

	@JsonIgnore
	public void markFinished()
	{
		status = STATUS_FINISHED;
	}

	public boolean updateFinished()
	{
		// A finished status is never reset here; the return value tells whether this call changed
		// the status.
		if (status == STATUS_FINISHED)
		{
			return false;
		}
		int old = status;
		if (isAllFinished())
		{
			markFinished();
		}
		return status != old;
	}

	public int compareSchedule(Schedule other)
	{
		if (this == other)
		{
			return 0;
		}

		// Unfinished schedules come first. When both are finished, or the triggers are equal,
		// hashCode decides, and the result is never 0 for distinct objects.
		if (isFinished() && !other.isFinished())
		{
			return 1;
		}
		else if (!isFinished() && other.isFinished())
		{
			return -1;
		}
		else if (isFinished() || nextTrigger == other.nextTrigger)
		{
			return hashCode() > other.hashCode() ? 1 : -1;
		}

		// A zero trigger sorts before any set trigger; otherwise earlier times come first, so 1000
		// comes before 2000.
		if (nextTrigger == 0)
		{
			return -1;
		}
		else if (other.nextTrigger == 0)
		{
			return 1;
		}
		else
		{
			return nextTrigger > other.nextTrigger ? 1 : -1;
		}
	}

	public int getLastAction()
	{
		return lastAction;
	}

	public void setLastAction(int action)
	{
	}

	public String[] getPresetIds()
	{
		// Never returns null. A non-empty field array is returned as it is, so writes into it
		// reach the schedule.
		if (PresetIds != null && PresetIds.length > 0)
		{
			return PresetIds;
		}
		return new String[0];
	}

	public void setPresetIds(String[] ids)
	{
		// Empty and duplicate ids are dropped, keeping the first-seen order. No ids sets the name
		// "N/A" and several set the multi-profile name. A single id is looked up on the device
		// list only once refresh has run.
		PresetIds = distinctIds(ids);
		String presetId = null;
		int c = PresetIds.length;
		if (c == 1)
		{
			presetId = PresetIds[0];
		}
		else if (c < 1)
		{
			presetName = "N/A";
		}
		else
		{
			presetName = SCHEDULENAME_MULTIPRO;
		}

		if (status != 0 && presetId != null)
		{
			Device p = ServerMain.getDeviceManager().getPreset(presetId);
			if (p != null)
			{
				presetName = p.getName();
			}
		}
	}

	public boolean containsPreset(String presetId)
	{
		if (StringUtils2.isEmpty(presetId))
		{
			return false;
		}

		String[] ids = getPresetIds();
		for (String id : ids)
		{
			if (presetId.equals(id))
			{
				return true;
			}
		}
		return false;
	}

	public boolean addPreset(String presetId)
	{
		// Empty or already present ids are refused. Otherwise the id is appended through
		// setPresetIds, which also updates the name.
		if (StringUtils2.isEmpty(presetId) || containsPreset(presetId))
		{
			return false;
		}

		String[] old = getPresetIds();
		String[] copy = Arrays.copyOf(old, old.length + 1);
		copy[old.length] = presetId;
		setPresetIds(copy);
		return true;
	}

	public boolean removePreset(String presetId)
	{
		if (StringUtils2.isEmpty(presetId))
		{
			return false;
		}

		String[] old = getPresetIds();
		if (old.length == 0)
		{
			return false;
		}

		// All ids except matches are copied; if nothing was dropped, the id was absent and false
		// is returned.
		int index = 0;
		String[] copy = new String[old.length];
		for (String id : old)
		{
			if (!presetId.equals(id))
			{
				copy[index++] = id;
			}
		}

		if (index == old.length)
		{
			return false;
		}

		setPresetIds(Arrays.copyOf(copy, index));
		return true;
	}

	// Remembers the action and applies it to every preset of this schedule
	private void applyAction(int action)
	{
		String[] ids = getPresetIds();
		// With no ids, nothing runs and lastAction stays as it was.
		if (ids.length == 0)
		{
			return;
		}
		lastAction = action;

		for (String id : ids)
		{
			if (StringUtils2.isEmpty(id))
			{
				continue;
			}
			// The device list receives the schedule, each non-empty id and the action code.
			ServerMain.getDeviceManager().sendByCode(this, id, action);
		}
		ServerMain.getTaskScheduler().saveSchedule(this);
	}

	private String getPrimaryPresetId()
	{
		if (PresetIds != null && PresetIds.length == 1)
		{
			return PresetIds[0];
		}
		return null;
	}

	private static String[] distinctIds(String[] ids)
	{
		if (ids == null || ids.length == 0)
		{
			return new String[0];
		}
		// The LinkedHashSet drops duplicates while keeping first-seen order.
		Set<String> values = new LinkedHashSet<String>();
		for (String id : ids)
		{
			if (!StringUtils2.isEmpty(id))
			{
				values.add(id);
			}
		}
		return values.toArray(new String[0]);
	}

	@Override
	public int compareTo(Object o)
	{
		// The cast is unchecked, so a non-Schedule argument throws ClassCastException.
		return compareSchedule((Schedule)o);
	}
}
