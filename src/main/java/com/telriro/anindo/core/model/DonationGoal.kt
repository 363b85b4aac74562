/*
 * Holds a donation goal's amounts, stored percentage, priced unit and Trakteer link; the companion
 * supplies a default instance.
 */
package com.telriro.anindo.core.model

import com.telriro.anindo.core.branding.AppBranding

data class DonationGoal(
    val title: String,
    val description: String,
    val targetAmount: Double,
    val currentAmount: Double,
    val percentage: Int,
    val unitName: String,
    val unitPrice: Double,
    val unitIcon: String,
    val trakteerUrl: String
) {
    companion object {
        /**
         * Texts come from AppBranding; percentage is stored, not derived: 0 of 100000 gives 0, and
         * at 10000 per unit the target is 10 units.
         */
        val DEFAULT = DonationGoal(
            title = AppBranding.operasionalGoalTitle,
            description = AppBranding.operasionalGoalDescription,
            targetAmount = 100000.0,
            currentAmount = 0.0,
            percentage = 0,
            unitName = "Kopi",
            unitPrice = 10000.0,
            unitIcon = "https://cdn.trakteer.id/images/mix/coffee.png",
            trakteerUrl = "https://trakteer.id/creator-example"
        )
    }
}
