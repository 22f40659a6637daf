/*
 * Concrete database class behind AppDatabase: it creates, drops, opens and validates the two
 * tables and supplies the DAOs. Room calls createOpenDelegate when opening the file: a new file
 * goes through createAllTables, while an upgrade runs the registered migrations and then
 * onValidateSchema. onValidateSchema compares the live table shapes with the expected ones, so a
 * migration that leaves a column missing or mistyped fails with an Expected/Found message. The
 * invalidation tracker and clearAllTables name the same two tables, so observers hear of writes to
 * either table and clearing covers both.
 */
package com.melvania.controlecard

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.melvania.controlecard.dao.ControlCardDao
import com.melvania.controlecard.dao.ControlCardDao_Impl
import com.melvania.controlecard.dao.RallyDao
import com.melvania.controlecard.dao.RallyDao_Impl
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * lazy builds each DAO on its first request and then returns that same object for the life of
   * this database instance.
   */
  private val _rallyDao: Lazy<RallyDao> = lazy {
    RallyDao_Impl(this)
  }

  private val _controlCardDao: Lazy<ControlCardDao> = lazy {
    ControlCardDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 5 here must equal the @Database version; the first string is also written into
    // room_master_table below, so a later open can tell whether the file was made for this schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5, "06f73986af59db23adae16670b989ece", "e540bf5a6ab3977ebf899916ba5801a1") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rally_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rally_code` TEXT NOT NULL, `rally_name` TEXT NOT NULL, `eq_number` INTEGER NOT NULL, `is_finalized` INTEGER NOT NULL, `eq_id` INTEGER NOT NULL, `kaart_id` INTEGER NOT NULL, `kaart_nummer` INTEGER NOT NULL)")
        // rally_id references rally_table.id with ON DELETE CASCADE, so deleting a rally removes
        // its cards, but only while foreign keys are enabled (see onOpen).
        connection.execSQL("CREATE TABLE IF NOT EXISTS `control_card_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `row` INTEGER NOT NULL, `col1` TEXT, `col2` TEXT, `col3` TEXT, `col4` TEXT, `col1Locked` INTEGER NOT NULL, `col2Locked` INTEGER NOT NULL, `col3Locked` INTEGER NOT NULL, `col4Locked` INTEGER NOT NULL, `rally_id` INTEGER NOT NULL, `is_disabled` INTEGER NOT NULL, FOREIGN KEY(`rally_id`) REFERENCES `rally_table`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps a single hash row even if this runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '06f73986af59db23adae16670b989ece')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `rally_table`")
        // Only the two entity tables are dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `control_card_table`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRallyTable: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, notNull, primary-key position (1 for the first key column,
        // 0 for columns outside the key), default value and origin.
        _columnsRallyTable.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRallyTable.put("rally_code", TableInfo.Column("rally_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRallyTable.put("rally_name", TableInfo.Column("rally_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRallyTable.put("eq_number", TableInfo.Column("eq_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRallyTable.put("is_finalized", TableInfo.Column("is_finalized", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRallyTable.put("eq_id", TableInfo.Column("eq_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRallyTable.put("kaart_id", TableInfo.Column("kaart_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRallyTable.put("kaart_nummer", TableInfo.Column("kaart_nummer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRallyTable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRallyTable: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRallyTable: TableInfo = TableInfo("rally_table", _columnsRallyTable, _foreignKeysRallyTable, _indicesRallyTable)
        // Reads the table's actual columns, keys and indices from the open file; a file where
        // MIGRATION_4_5 never added kaart_nummer would differ from the expected info here.
        val _existingRallyTable: TableInfo = TableInfo.read(connection, "rally_table")
        // The first mismatch returns at once, so control_card_table is not checked when
        // rally_table already fails.
        if (!_infoRallyTable.equals(_existingRallyTable)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |rally_table(com.melvania.controlecard.data.Rally).
              | Expected:
              |""".trimMargin() + _infoRallyTable + """
              |
              | Found:
              |""".trimMargin() + _existingRallyTable)
        }
        val _columnsControlCardTable: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsControlCardTable.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlCardTable.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlCardTable.put("row", TableInfo.Column("row", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // col1 to col4 are the only columns with notNull false, matching the plain TEXT columns in
        // the CREATE TABLE above.
        _columnsControlCardTable.put("col1", TableInfo.Column("col1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlCardTable.put("col2", TableInfo.Column("col2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlCardTable.put("col3", TableInfo.Column("col3", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlCardTable.put("col4", TableInfo.Column("col4", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlCardTable.put("col1Locked", TableInfo.Column("col1Locked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlCardTable.put("col2Locked", TableInfo.Column("col2Locked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlCardTable.put("col3Locked", TableInfo.Column("col3Locked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlCardTable.put("col4Locked", TableInfo.Column("col4Locked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlCardTable.put("rally_id", TableInfo.Column("rally_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlCardTable.put("is_disabled", TableInfo.Column("is_disabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysControlCardTable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Arguments are referenced table, on-delete action, on-update action, local columns and
        // referenced columns, mirroring the FOREIGN KEY clause in createAllTables.
        _foreignKeysControlCardTable.add(TableInfo.ForeignKey("rally_table", "CASCADE", "NO ACTION", listOf("rally_id"), listOf("id")))
        val _indicesControlCardTable: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoControlCardTable: TableInfo = TableInfo("control_card_table", _columnsControlCardTable, _foreignKeysControlCardTable, _indicesControlCardTable)
        val _existingControlCardTable: TableInfo = TableInfo.read(connection, "control_card_table")
        if (!_infoControlCardTable.equals(_existingControlCardTable)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |control_card_table(com.melvania.controlecard.data.ControlCard).
              | Expected:
              |""".trimMargin() + _infoControlCardTable + """
              |
              | Found:
              |""".trimMargin() + _existingControlCardTable)
        }
        // Reached only when both tables match their expected shape.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Passing both table names lets queries observing either table be re-run after writes to it;
    // there are no shadow or view tables to map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "rally_table", "control_card_table")
  }

  public override fun clearAllTables() {
    // true signals that the schema has foreign keys, so clearing both tables does not fail on the
    // reference from control_card_table to rally_table.
    super.performClear(true, "rally_table", "control_card_table")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps each DAO to the converter classes its implementation needs, so Room can check that
    // those converters were supplied to the builder.
    _typeConvertersMap.put(RallyDao::class, RallyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ControlCardDao::class, ControlCardDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs or auto-migrations are declared; upgrades rely only on the Migration
   * objects registered in getDatabase.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the lazily built DAO held by this database object.
   */
  public override fun rallyDao(): RallyDao = _rallyDao.value

  public override fun controlCardDao(): ControlCardDao = _controlCardDao.value
}
