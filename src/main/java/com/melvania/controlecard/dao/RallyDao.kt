/*
 * Room data access for rallies, with Flow reads that re-emit on table changes and suspend writes.
 */
package com.melvania.controlecard.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.melvania.controlecard.data.Rally
import com.melvania.controlecard.data.RallyWithControlCards
import kotlinx.coroutines.flow.Flow

@Dao
interface RallyDao {
    @Query("SELECT * FROM rally_table ORDER BY rally_code")
    fun getAllRallies(): Flow<List<Rally>>

    @Query("SELECT * FROM rally_table WHERE id = :rallyId")
    fun getRallyById(rallyId: Long): Flow<Rally?>

    /**
     * Room fills the card list with a second query, so the transaction keeps the rally and its
     * cards from one consistent read.
     */
    @Transaction
    @Query("SELECT * FROM rally_table WHERE id = :rallyId")
    fun getRallyWithControlCards(rallyId: Long): Flow<RallyWithControlCards?>

    @Transaction
    @Query("SELECT * FROM rally_table")
    fun getAllRalliesWithControlCards(): Flow<List<RallyWithControlCards>>

    /**
     * Returns the new row id; with REPLACE, an insert with an existing id overwrites that row
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rally: Rally): Long

    @Update
    suspend fun update(rally: Rally)

    @Delete
    suspend fun delete(rally: Rally)
}
