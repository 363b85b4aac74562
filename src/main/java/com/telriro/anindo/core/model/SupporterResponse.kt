package com.telriro.anindo.core.model

/**
 * The supporters API answer. status is "success" for live data and "offline" for the last saved
 * copy or, with none saved, the fallback goal.
 */
data class SupporterResponse(
    val status: String,
    val creator: String,
    val trakteerUrl: String,
    val goal: DonationGoal,
    val totalSupporters: Int,
    val supporters: List<Supporter>
)
