/*
 * Declares the Room database with a rally table and a control card table at schema version 5, and
 * hands out one shared instance per process. getDatabase builds it once from the application
 * context with four step migrations. Each migration adds NOT NULL columns with DEFAULT 0, so rows
 * already in the file stay valid. Room chains the steps, so a version 2 file runs 2→3, then 3→4,
 * then 4→5. A stored version with no registered path to 5 makes Room drop and recreate the tables,
 * losing their rows.
 */
package com.melvania.controlecard

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.melvania.controlecard.dao.ControlCardDao
import com.melvania.controlecard.dao.RallyDao
import com.melvania.controlecard.data.ControlCard
import com.melvania.controlecard.data.Converters
import com.melvania.controlecard.data.Rally

/**
 * The version must equal the end of the last migration; raising it without adding a matching
 * Migration sends existing users down the destructive fallback.
 */
@Database(entities = [Rally::class, ControlCard::class], version = 5, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun rallyDao(): RallyDao
    abstract fun controlCardDao(): ControlCardDao

    companion object {
        /**
         * Volatile makes the write inside the synchronized block visible to the lock-free read
         * done by other threads.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // DEFAULT 0 fills every existing row, which the NOT NULL constraint requires when
                // a column is added to a table that already has data.
                database.execSQL("ALTER TABLE rally_table ADD COLUMN is_finalized INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE control_card_table ADD COLUMN is_disabled INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite's ALTER TABLE adds one column per statement, so the four lock flags take
                // four statements.
                database.execSQL("ALTER TABLE control_card_table ADD COLUMN col1Locked INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE control_card_table ADD COLUMN col2Locked INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE control_card_table ADD COLUMN col3Locked INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE control_card_table ADD COLUMN col4Locked INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE rally_table ADD COLUMN eq_id INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE rally_table ADD COLUMN kaart_id INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE rally_table ADD COLUMN kaart_nummer INTEGER NOT NULL DEFAULT 0")
            }
        }


        fun getDatabase(context: Context): AppDatabase {
            // Double-checked: the unlocked read is the fast path, and the block re-checks INSTANCE,
            // so two racing first callers share one database.
            return INSTANCE ?: synchronized(this) {
                // synchronized and let are inline, so this return leaves getDatabase itself and
                // hands the winner's instance to a thread that waited on the lock.
                INSTANCE?.let { return it }
                // applicationContext keeps the long-lived singleton from holding on to an Activity
                // or other short-lived context passed in.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "control_card_database"
                )
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_3_4)
                    .addMigrations(MIGRATION_4_5)
                    .fallbackToDestructiveMigration()
                    .build()
                // Assigned before leaving the lock so every later caller takes the unlocked fast
                // path.
                INSTANCE = instance
                instance
            }
        }
    }
}
