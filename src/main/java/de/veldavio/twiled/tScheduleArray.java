/*
 * Collects schedule lines parsed by tSchedule into a list indexed by their Line.
 */
package de.veldavio.twiled;

import java.util.ArrayList;

/**
 * The schedule entries; FrgSchedule's list adapter holds this same list, so it is only changed in
 * place. Each entry stands at the index of its Line.
 */
class tScheduleArray {
    ArrayList<tSchedule> scheduleArray = new ArrayList<>();

    void clear() {
        scheduleArray.clear();
    }

    public boolean setString(String s) {
        tSchedule schedule = new tSchedule();
        if (!schedule.setString(s) || schedule.Line < 0)
            return false;
        while (scheduleArray.size() <= schedule.Line)
            scheduleArray.add(null);
        scheduleArray.set(schedule.Line, schedule);
        return true;
    }
}
