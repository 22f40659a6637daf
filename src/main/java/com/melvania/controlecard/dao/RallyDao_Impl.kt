/*
 * Stores and reads Rally rows of rally_table through Room, in the same shape as the control-card
 * DAO. There are flows for all rallies, for one rally, and for rallies with their cards; writes go
 * through the adapters inside performSuspending. The joined reads run one flow over both tables:
 * they read the rallies first, then call withControlCards for each rally on the same connection,
 * reusing ControlCardDao_Impl.readControlCards. A change to either table therefore makes them emit
 * again.
 */
package com.melvania.controlecard.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.melvania.controlecard.data.Rally
import com.melvania.controlecard.data.RallyWithControlCards
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class RallyDao_Impl(
  __db: RoomDatabase,
) : RallyDao {
  private val __db: RoomDatabase = __db

  /**
   * As with cards, an id of 0 becomes NULL through nullif, and the database assigns a new id,
   * which is then returned.
   */
  private val __insertAdapterOfRally: EntityInsertAdapter<Rally> = object : EntityInsertAdapter<Rally>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `rally_table` (`id`,`rally_code`,`rally_name`,`eq_number`,`is_finalized`,`eq_id`,`kaart_id`,`kaart_nummer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Rally) {
      bindRally(statement, entity)
    }
  }

  private val __deleteAdapterOfRally: EntityDeleteOrUpdateAdapter<Rally> = object : EntityDeleteOrUpdateAdapter<Rally>() {
    protected override fun createQuery(): String = "DELETE FROM `rally_table` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Rally) {
      statement.bindLong(1, entity.id)
    }
  }

  private val __updateAdapterOfRally: EntityDeleteOrUpdateAdapter<Rally> = object : EntityDeleteOrUpdateAdapter<Rally>() {
    // Positions 1 to 8 carry the new values and position 9 carries the id to match.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `rally_table` SET `id` = ?,`rally_code` = ?,`rally_name` = ?,`eq_number` = ?,`is_finalized` = ?,`eq_id` = ?,`kaart_id` = ?,`kaart_nummer` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Rally) {
      bindRally(statement, entity)
      statement.bindLong(9, entity.id)
    }
  }

  public override fun getAllRallies(): Flow<List<Rally>> {
    // Sorted by code as text, so "Q1" comes before "R26" whatever order the rallies were inserted
    // in.
    val _sql: String = "SELECT * FROM rally_table ORDER BY rally_code"
    return createFlow(__db, false, arrayOf("rally_table")) { _connection ->
      _connection.prepare(_sql).use { _stmt -> readRallies(_stmt) }
    }
  }

  public override fun getRallyById(rallyId: Long): Flow<Rally?> {
    val _sql: String = "SELECT * FROM rally_table WHERE id = ?"
    return createFlow(__db, false, arrayOf("rally_table")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, rallyId)
        readRallies(_stmt).firstOrNull()
      }
    }
  }

  public override fun getRallyWithControlCards(rallyId: Long): Flow<RallyWithControlCards?> {
    val _sql: String = "SELECT * FROM rally_table WHERE id = ?"
    // The first flag runs the rally query and each card query in one transaction. Both table names
    // are listed so that a change to a card also re-emits the joined result.
    return createFlow(__db, true, arrayOf("control_card_table", "rally_table")) { _connection ->
      val _rallies: List<Rally> = _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, rallyId)
        readRallies(_stmt)
      }
      // An unknown id gives an empty list, so the flow emits null.
      _rallies.map { withControlCards(_connection, it) }.firstOrNull()
    }
  }

  public override fun getAllRalliesWithControlCards(): Flow<List<RallyWithControlCards>> {
    // Unlike getAllRallies, this query has no ORDER BY.
    val _sql: String = "SELECT * FROM rally_table"
    return createFlow(__db, true, arrayOf("control_card_table", "rally_table")) { _connection ->
      val _rallies: List<Rally> = _connection.prepare(_sql).use { _stmt -> readRallies(_stmt) }
      _rallies.map { withControlCards(_connection, it) }
    }
  }

  public override suspend fun insert(rally: Rally): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRally.insertAndReturnId(_connection, rally)
  }

  public override suspend fun update(rally: Rally): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfRally.handle(_connection, rally)
  }

  public override suspend fun delete(rally: Rally): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfRally.handle(_connection, rally)
  }

  /**
   * Loads the rally's cards by rally_id, in the order SQLite returns them.
   */
  private fun withControlCards(_connection: SQLiteConnection, _rally: Rally): RallyWithControlCards {
    val _sql: String = "SELECT * FROM `control_card_table` WHERE `rally_id` = ?"
    return _connection.prepare(_sql).use { _stmt ->
      _stmt.bindLong(1, _rally.id)
      // readControlCards is internal, so this class can call it from the same module; it reads
      // every card row the statement returns.
      RallyWithControlCards(_rally, ControlCardDao_Impl.readControlCards(_stmt))
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * Binds every column in entity order (1 to 8), as the insert and the update both list them.
     */
    private fun bindRally(statement: SQLiteStatement, entity: Rally) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.rallyCode)
      statement.bindText(3, entity.rallyName)
      // Int fields are widened to Long for binding and narrowed with toInt when read back.
      statement.bindLong(4, entity.eqNumber.toLong())
      statement.bindLong(5, if (entity.isFinalized) 1L else 0L)
      statement.bindLong(6, entity.eqId.toLong())
      statement.bindLong(7, entity.kaartId.toLong())
      statement.bindLong(8, entity.kaartNumber.toLong())
    }

    /**
     * getText is called without a null check, matching the non-null rally_code and rally_name
     * fields of Rally.
     */
    private fun readRallies(_stmt: SQLiteStatement): List<Rally> {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRallyCode: Int = getColumnIndexOrThrow(_stmt, "rally_code")
      val _columnIndexOfRallyName: Int = getColumnIndexOrThrow(_stmt, "rally_name")
      val _columnIndexOfEqNumber: Int = getColumnIndexOrThrow(_stmt, "eq_number")
      val _columnIndexOfIsFinalized: Int = getColumnIndexOrThrow(_stmt, "is_finalized")
      val _columnIndexOfEqId: Int = getColumnIndexOrThrow(_stmt, "eq_id")
      val _columnIndexOfKaartId: Int = getColumnIndexOrThrow(_stmt, "kaart_id")
      // The column name kaart_nummer differs from the property kaartNumber. The insert, the update
      // and this read all spell it the same way, and they must stay matched.
      val _columnIndexOfKaartNumber: Int = getColumnIndexOrThrow(_stmt, "kaart_nummer")
      val _result: MutableList<Rally> = mutableListOf()
      while (_stmt.step()) {
        _result.add(Rally(
          id = _stmt.getLong(_columnIndexOfId),
          rallyCode = _stmt.getText(_columnIndexOfRallyCode),
          rallyName = _stmt.getText(_columnIndexOfRallyName),
          eqNumber = _stmt.getLong(_columnIndexOfEqNumber).toInt(),
          isFinalized = _stmt.getLong(_columnIndexOfIsFinalized).toInt() != 0,
          eqId = _stmt.getLong(_columnIndexOfEqId).toInt(),
          kaartId = _stmt.getLong(_columnIndexOfKaartId).toInt(),
          kaartNumber = _stmt.getLong(_columnIndexOfKaartNumber).toInt(),
        ))
      }
      return _result
    }
  }
}
