/*
 * Forwards each control-card operation to the ControlCardDao given at construction, adding no
 * logic of its own. Writes and the row-range calls are suspend functions, while the two lookups
 * return Flow streams that callers collect.
 */
package com.melvania.controlecard.repository

import com.melvania.controlecard.dao.ControlCardDao
import com.melvania.controlecard.data.ControlCard
import kotlinx.coroutines.flow.Flow

class ControlCardRepository(private val controlCardDao: ControlCardDao) {
    
    suspend fun insert(controlCard: ControlCard): Long {
        return controlCardDao.insert(controlCard)
    }
    
    suspend fun update(controlCard: ControlCard) {
        controlCardDao.update(controlCard)
    }
    
    suspend fun delete(controlCard: ControlCard) {
        controlCardDao.delete(controlCard)
    }
    
    fun getControlCardsByRallyId(rallyId: Long): Flow<List<ControlCard>> {
        return controlCardDao.getControlCardsByRallyId(rallyId)
    }
    
    fun getControlCardById(id: Long): Flow<ControlCard?> {
        return controlCardDao.getControlCardById(id)
    }
    
    /**
     * The rally id and both row bounds reach the DAO unchanged, so any rule on their order or
     * inclusiveness is the DAO's.
     */
    suspend fun disableRowRange(rallyId: Long, startRow: Int, endRow: Int) {
        controlCardDao.disableRowRange(rallyId, startRow, endRow)
    }
    
    suspend fun getRowsInRange(rallyId: Long, startRow: Int, endRow: Int): List<ControlCard> {
        return controlCardDao.getRowsInRange(rallyId, startRow, endRow)
    }
}
