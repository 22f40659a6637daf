package com.melvania.controlecard.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only the id is unique; nothing here stops two rallies from sharing a rallyCode.
 */
@Entity(tableName = "rally_table")
data class Rally(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "rally_code")
    val rallyCode: String,
    @ColumnInfo(name = "rally_name")
    val rallyName: String,
    @ColumnInfo(name = "eq_number")
    val eqNumber: Int,
    @ColumnInfo(name = "is_finalized")
    val isFinalized: Boolean = false,
    @ColumnInfo(name = "eq_id")
    val eqId: Int,
    @ColumnInfo(name = "kaart_id")
    val kaartId: Int,
    @ColumnInfo(name = "kaart_nummer")
    val kaartNumber: Int
)
