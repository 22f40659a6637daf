/*
 * Room entity for one row of a rally's control card, holding four nullable text columns, a lock
 * flag for each, a timestamp and a disabled flag.
 */
package com.melvania.controlecard.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import java.util.Date

/**
 * The column names rally_id, row and is_disabled must match the DAO queries, which use them as raw
 * SQL.
 */
@Entity(
    tableName = "control_card_table",
    foreignKeys = [ForeignKey(
        entity = Rally::class,
        parentColumns = ["id"],
        childColumns = ["rally_id"],
        onDelete = ForeignKey.CASCADE
    )]
)
/**
 * Each card belongs to a rally through rallyId; deleting that rally deletes its cards by cascade,
 * and timestamp is stored through Converters.
 */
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
    @ColumnInfo(name = "rally_id")
    val rallyId: Long,
    @ColumnInfo(name = "is_disabled")
    val isDisabled: Boolean = false
)
