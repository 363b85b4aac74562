/*
 * Models the schedule screen as exactly one of loading, a list of daily schedules, or an error
 * message.
 */
package com.telriro.anindo.ui.screens.schedule

import com.telriro.anindo.core.model.DailySchedule

sealed class ScheduleUiState {
    object Loading : ScheduleUiState()
    data class Success(val schedules: List<DailySchedule>) : ScheduleUiState()
    data class Error(val message: String) : ScheduleUiState()
}
