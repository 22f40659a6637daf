package com.melvania.controlecard.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * The column names rallyId, row and isDisabled must match the DAO queries, which use them as raw
 * SQL.
 */
@Entity(tableName = "control_cards")
data class ControlCard(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val timestamp: Date,
    val row: Int,
    val col1: String? = null,
    val col2: String? = null,
    val col3: String? = null,
    val col4: String? = null,
    val col1Locked: Boolean = false,
    val col2Locked: Boolean = false,
    val col3Locked: Boolean = false,
    val col4Locked: Boolean = false,
    val rallyId: Long,
    val isDisabled: Boolean = false
)
