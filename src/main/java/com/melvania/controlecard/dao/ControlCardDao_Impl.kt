/*
 * Stores and reads ControlCard rows of control_card_table through Room. Reads come back in two
 * forms: as Room flows that run their query again whenever the table is invalidated, or as one
 * suspending query. Writes go through insert, update and delete adapters, or through a direct
 * UPDATE, and each runs inside performSuspending as a write in a transaction. The insert and
 * update adapters share bindControlCard for positions 1 to 13. Every SELECT * result becomes
 * ControlCard objects through readControlCards, which RallyDao_Impl also calls.
 */
package com.melvania.controlecard.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.melvania.controlecard.data.ControlCard
import com.melvania.controlecard.data.Converters
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ControlCardDao_Impl(
  __db: RoomDatabase,
) : ControlCardDao {
  private val __db: RoomDatabase = __db

  /**
   * nullif(?, 0) turns a bound id of 0 into NULL, so SQLite assigns a new id; insertAndReturnId
   * returns that id. A non-zero id that already exists replaces the existing row instead.
   */
  private val __insertAdapterOfControlCard: EntityInsertAdapter<ControlCard> = object : EntityInsertAdapter<ControlCard>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `control_card_table` (`id`,`timestamp`,`row`,`col1`,`col2`,`col3`,`col4`,`col1Locked`,`col2Locked`,`col3Locked`,`col4Locked`,`rally_id`,`is_disabled`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ControlCard) {
      bindControlCard(statement, entity)
    }
  }

  private val __deleteAdapterOfControlCard: EntityDeleteOrUpdateAdapter<ControlCard> = object : EntityDeleteOrUpdateAdapter<ControlCard>() {
    protected override fun createQuery(): String = "DELETE FROM `control_card_table` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ControlCard) {
      statement.bindLong(1, entity.id)
    }
  }

  private val __updateAdapterOfControlCard: EntityDeleteOrUpdateAdapter<ControlCard> = object : EntityDeleteOrUpdateAdapter<ControlCard>() {
    // The new values fill positions 1 to 13 and the WHERE id sits at 14. Because the id is also
    // written at 1, the row keeps its id. When no row has that id, nothing changes.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `control_card_table` SET `id` = ?,`timestamp` = ?,`row` = ?,`col1` = ?,`col2` = ?,`col3` = ?,`col4` = ?,`col1Locked` = ?,`col2Locked` = ?,`col3Locked` = ?,`col4Locked` = ?,`rally_id` = ?,`is_disabled` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ControlCard) {
      bindControlCard(statement, entity)
      // This position must follow the 13 SET bindings, since the WHERE placeholder comes last in
      // the statement.
      statement.bindLong(14, entity.id)
    }
  }

  public override fun getControlCardsByRallyId(rallyId: Long): Flow<List<ControlCard>> {
    val _sql: String = "SELECT * FROM control_card_table WHERE rally_id = ? ORDER BY row"
    // The flow re-runs this query whenever control_card_table changes, so each write to a card
    // makes every observer receive a new list sorted by row.
    return createFlow(__db, false, arrayOf("control_card_table")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, rallyId)
        readControlCards(_stmt)
      }
    }
  }

  public override fun getControlCardById(controlCardId: Long): Flow<ControlCard?> {
    val _sql: String = "SELECT * FROM control_card_table WHERE id = ?"
    return createFlow(__db, false, arrayOf("control_card_table")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, controlCardId)
        // id is the key, so at most one row comes back; an unknown id emits null.
        readControlCards(_stmt).firstOrNull()
      }
    }
  }

  public override suspend fun insert(controlCard: ControlCard): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfControlCard.insertAndReturnId(_connection, controlCard)
  }

  public override suspend fun update(controlCard: ControlCard): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfControlCard.handle(_connection, controlCard)
  }

  public override suspend fun delete(controlCard: ControlCard): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfControlCard.handle(_connection, controlCard)
  }

  /**
   * BETWEEN includes both ends, so rows 5 to 8 mark 5, 6, 7 and 8. A start above the end, such as
   * 9 to 4, matches nothing. Only rows that already exist are changed; this statement creates
   * none.
   */
  public override suspend fun disableRowRange(rallyId: Long, startRow: Int, endRow: Int): Unit {
    val _sql: String = "UPDATE control_card_table SET is_disabled = 1 WHERE rally_id = ? AND row BETWEEN ? AND ?"
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, rallyId)
        _stmt.bindLong(2, startRow.toLong())
        _stmt.bindLong(3, endRow.toLong())
        // A single step runs the UPDATE; the number of changed rows is not read.
        _stmt.step()
      }
    }
  }

  public override suspend fun getRowsInRange(rallyId: Long, startRow: Int, endRow: Int): List<ControlCard> {
    val _sql: String = "SELECT * FROM control_card_table WHERE rally_id = ? AND row BETWEEN ? AND ? ORDER BY row"
    // This read is one query, read-only and outside a transaction, unlike the writes above, which
    // pass isReadOnly false and inTransaction true.
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, rallyId)
        _stmt.bindLong(2, startRow.toLong())
        _stmt.bindLong(3, endRow.toLong())
        readControlCards(_stmt)
      }
    }
  }

  public companion object {
    private val __converters: Converters = Converters()

    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * Binds every column in entity order (1 to 13), as the insert and the update both list them.
     */
    private fun bindControlCard(statement: SQLiteStatement, entity: ControlCard) {
      statement.bindLong(1, entity.id)
      // The Date becomes epoch milliseconds through Converters. If the converter yields null, NULL
      // is bound, and readControlCards later fails on that row.
      val _tmp: Long? = __converters.dateToTimestamp(entity.timestamp)
      if (_tmp == null) statement.bindNull(2) else statement.bindLong(2, _tmp)
      statement.bindLong(3, entity.row.toLong())
      // The list index maps to positions 4 to 7; for example col3 has index 2 and is bound at 4 +
      // 2 = 6.
      listOf(entity.col1, entity.col2, entity.col3, entity.col4).forEachIndexed { _i, _value ->
        if (_value == null) statement.bindNull(4 + _i) else statement.bindText(4 + _i, _value)
      }
      // Locks fill positions 8 to 11 as 1 or 0, so col4Locked goes to 8 + 3 = 11.
      listOf(entity.col1Locked, entity.col2Locked, entity.col3Locked, entity.col4Locked).forEachIndexed { _i, _value ->
        statement.bindLong(8 + _i, if (_value) 1L else 0L)
      }
      statement.bindLong(12, entity.rallyId)
      statement.bindLong(13, if (entity.isDisabled) 1L else 0L)
    }

    /**
     * Reads every row of a SELECT * on control_card_table; RallyDao_Impl reads a rally's cards
     * through it too.
     */
    internal fun readControlCards(_stmt: SQLiteStatement): MutableList<ControlCard> {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
      val _columnIndexOfRow: Int = getColumnIndexOrThrow(_stmt, "row")
      // Both index lists keep the col1 to col4 order, so _tmpCols[0] is col1 and _tmpLocks[3] is
      // col4Locked.
      val _columnIndexOfCols: List<Int> = listOf("col1", "col2", "col3", "col4").map { getColumnIndexOrThrow(_stmt, it) }
      val _columnIndexOfLocks: List<Int> = listOf("col1Locked", "col2Locked", "col3Locked", "col4Locked").map { getColumnIndexOrThrow(_stmt, it) }
      val _columnIndexOfRallyId: Int = getColumnIndexOrThrow(_stmt, "rally_id")
      val _columnIndexOfIsDisabled: Int = getColumnIndexOrThrow(_stmt, "is_disabled")
      val _result: MutableList<ControlCard> = mutableListOf()
      while (_stmt.step()) {
        // A NULL timestamp reaches fromTimestamp as null; if that returns null, error() throws
        // IllegalStateException and the whole read fails.
        val _tmp: Long? = if (_stmt.isNull(_columnIndexOfTimestamp)) null else _stmt.getLong(_columnIndexOfTimestamp)
        val _tmpCols: List<String?> = _columnIndexOfCols.map { if (_stmt.isNull(it)) null else _stmt.getText(it) }
        // Any non-zero integer reads as true, so a stored 2 gives a locked cell.
        val _tmpLocks: List<Boolean> = _columnIndexOfLocks.map { _stmt.getLong(it).toInt() != 0 }
        _result.add(ControlCard(
          id = _stmt.getLong(_columnIndexOfId),
          timestamp = __converters.fromTimestamp(_tmp) ?: error("Expected NON-NULL 'java.util.Date', but it was NULL."),
          row = _stmt.getLong(_columnIndexOfRow).toInt(),
          col1 = _tmpCols[0],
          col2 = _tmpCols[1],
          col3 = _tmpCols[2],
          col4 = _tmpCols[3],
          col1Locked = _tmpLocks[0],
          col2Locked = _tmpLocks[1],
          col3Locked = _tmpLocks[2],
          col4Locked = _tmpLocks[3],
          rallyId = _stmt.getLong(_columnIndexOfRallyId),
          isDisabled = _stmt.getLong(_columnIndexOfIsDisabled).toInt() != 0,
        ))
      }
      return _result
    }
  }
}
