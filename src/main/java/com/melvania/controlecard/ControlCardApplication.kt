/*
 * Holds one lazily opened database and a repository built over each of its DAOs, so code reaching
 * the Application shares the same instances.
 */
package com.melvania.controlecard

import android.app.Application
import com.melvania.controlecard.repository.ControlCardRepository
import com.melvania.controlecard.repository.RallyRepository

class ControlCardApplication : Application() {
    // Lazy initialization: We only create these when needed
    val database by lazy { AppDatabase.getDatabase(this) }

    /**
     * The first access to either repository also forces database, which calls getDatabase with
     * this Application as the context.
     */
    val rallyRepository by lazy {
        RallyRepository(database.rallyDao())
    }

    val controlCardRepository by lazy {
        ControlCardRepository(database.controlCardDao())
    }
}
