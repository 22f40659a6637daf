/*
 * Room data access for control card rows: reads come back as Flows that re-emit whenever the table
 * changes, and writes are suspend functions. The range calls work on one rally's rows, selected by
 * their row number.
 */
package com.melvania.controlecard.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.melvania.controlecard.data.ControlCard
import kotlinx.coroutines.flow.Flow

@Dao
interface ControlCardDao {
    @Query("SELECT * FROM control_card_table WHERE rally_id = :rallyId ORDER BY row")
    fun getControlCardsByRallyId(rallyId: Long): Flow<List<ControlCard>>

    @Query("SELECT * FROM control_card_table WHERE id = :controlCardId")
    fun getControlCardById(controlCardId: Long): Flow<ControlCard?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(controlCard: ControlCard): Long

    @Update
    suspend fun update(controlCard: ControlCard)

    @Delete
    suspend fun delete(controlCard: ControlCard)

    /**
     * BETWEEN is inclusive, so startRow 3 and endRow 5 disables rows 3, 4 and 5; a start above the
     * end matches nothing.
     */
    @Query("UPDATE control_card_table SET is_disabled = 1 WHERE rally_id = :rallyId AND row BETWEEN :startRow AND :endRow")
    suspend fun disableRowRange(rallyId: Long, startRow: Int, endRow: Int)

    @Query("SELECT * FROM control_card_table WHERE rally_id = :rallyId AND row BETWEEN :startRow AND :endRow ORDER BY row")
    suspend fun getRowsInRange(rallyId: Long, startRow: Int, endRow: Int): List<ControlCard>
}
