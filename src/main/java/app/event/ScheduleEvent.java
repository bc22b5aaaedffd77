package app.event;

import com.obterel.KX.manager.devices.BaseEntity;

import app.scheduler.Schedule;

import java.util.Map;

/**
 * An event about a schedule, keyed by its SchdIndex as a decimal string, optionally keeping the
 * previous schedule. toMap adds the new schedule under "schedule".
 */
public class ScheduleEvent extends BaseEvent implements EntityHolder {
    private Schedule schedule;
    private Schedule oldSchedule;

    /**
     * @param eventCode - event code
     * @param schedule - new schedule
     * @param old - old schedule
     */
    public ScheduleEvent(int eventCode, Schedule schedule, Schedule old)
    {
        this(eventCode, schedule);
        this.oldSchedule = old;
    }

    public ScheduleEvent(int eventCode, Schedule schedule)
    {
        super(eventCode, Integer.toString(schedule.SchdIndex));
        this.schedule = schedule;
    }


    public Schedule getSchedule()
    {
        return schedule;
    }

    public Schedule getOldSchedule()
    {
        return oldSchedule;
    }

    @Override
    public Map<String, Object> toMap()
    {
        Map<String, Object> map = super.toMap();

        if(schedule != null)
        {
            map.put("schedule", getSchedule());
        }
        return map;
    }

    /**
     * Builds a new BaseEntity on every call from the index, the preset name and an empty third
     * value, so two calls never return the same instance.
     */
    @Override
    public BaseEntity getEntity() {
        return new BaseEntity(
                schedule.SchdIndex+"",
                schedule.getPresetName(),
                "");
    }

}
