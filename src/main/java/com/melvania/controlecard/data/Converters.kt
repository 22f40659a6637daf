/*
 * Lets Room store Date values as epoch milliseconds in a Long column; null stays null both ways.
 */
package com.melvania.controlecard.data

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time
}
