package com.telriro.anindo.core.model

/**
 * The supporters API answer. status is "success" for live or cached data and "offline" when
 * only the fallback goal could be had.
 */
data class SupporterResponse(
    val status: String,
    val creator: String,
    val trakteerUrl: String,
    val goal: DonationGoal,
    val totalSupporters: Int,
    val supporters: List<Supporter>
)
