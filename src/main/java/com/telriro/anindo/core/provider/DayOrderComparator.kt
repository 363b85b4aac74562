/*
 * Sorts schedules by where each lowercased day name sits in dayOrder.
 */
package com.telriro.anindo.core.provider

import com.telriro.anindo.core.model.DailySchedule

// Days missing from dayOrder sort last
class DayOrderComparator(val dayOrder: List<String>) : Comparator<DailySchedule> {
    override fun compare(a: DailySchedule, b: DailySchedule): Int {
        // For example, with a dayOrder of monday and tuesday, "Friday" gets 99 and sorts after
        // "Tuesday" at 1.
        val ai = dayOrder.indexOf(a.day.lowercase()).let { if (it == -1) 99 else it }
        val bi = dayOrder.indexOf(b.day.lowercase()).let { if (it == -1) 99 else it }
        return ai.compareTo(bi)
    }
}
