/*
 * Groups schedule entries under a day label; movieList and dramaList return the same list as
 * animeList.
 */
package com.telriro.anindo.core.model

data class DailySchedule(
    val day: String,
    val animeList: List<ScheduleAnime> = emptyList()
) {
    constructor(day: String, dramaList: List<ScheduleAnime>, isDrama: Boolean = true) : this(day, dramaList)

    val movieList: List<ScheduleAnime>
        get() = animeList

    val dramaList: List<ScheduleAnime>
        get() = animeList
}
