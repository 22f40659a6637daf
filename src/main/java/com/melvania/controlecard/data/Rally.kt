package com.melvania.controlecard.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only the id is unique; nothing here stops two rallies from sharing a rallyCode.
 */
@Entity(tableName = "rallies")
data class Rally(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val rallyCode: String,
    val rallyName: String,
    val eqNumber: Int,
    val isFinalized: Boolean = false,
    val eqId: Int,
    val kaartId: Int,
    val kaartNumber: Int
)
