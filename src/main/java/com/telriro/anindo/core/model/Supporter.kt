package com.telriro.anindo.core.model

/** One entry of the supporter wall: who gave, how many units, and their message. */
data class Supporter(
    val id: String,
    val name: String,
    val avatar: String,
    val message: String,
    val unitName: String,
    val unitIcon: String,
    val quantity: Int,
    val amount: Double,
    val createdAt: String
)
