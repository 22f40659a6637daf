/*
 * Forwards rally reads and writes to the RallyDao given at construction, exposing list queries as
 * properties and single lookups as Flow-returning methods.
 */
package com.melvania.controlecard.repository

import com.melvania.controlecard.dao.RallyDao
import com.melvania.controlecard.data.Rally
import com.melvania.controlecard.data.RallyWithControlCards
import kotlinx.coroutines.flow.Flow

class RallyRepository(private val rallyDao: RallyDao) {
    
    /**
     * Both list properties are read from the DAO once, at construction, so every access returns
     * the same Flow instance.
     */
    val allRallies: Flow<List<Rally>> = rallyDao.getAllRallies()
    val allRalliesWithControlCards: Flow<List<RallyWithControlCards>> = rallyDao.getAllRalliesWithControlCards()
    
    /**
     * Returns the DAO's Long unchanged.
     */
    suspend fun insert(rally: Rally): Long {
        return rallyDao.insert(rally)
    }
    
    suspend fun update(rally: Rally) {
        rallyDao.update(rally)
    }
    
    suspend fun delete(rally: Rally) {
        rallyDao.delete(rally)
    }
    
    fun getRallyById(id: Long): Flow<Rally?> {
        return rallyDao.getRallyById(id)
    }
    
    fun getRallyWithControlCards(id: Long): Flow<RallyWithControlCards?> {
        return rallyDao.getRallyWithControlCards(id)
    }
}
