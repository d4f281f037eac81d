package dev.renvaro.android.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.Boolean
import kotlin.Int
import kotlin.Long
import kotlin.String
import kotlin.Suppress
import kotlin.Unit
import kotlin.collections.List
import kotlin.collections.MutableList
import kotlin.collections.Set
import kotlin.collections.mutableListOf
import kotlin.reflect.KClass
import kotlin.text.StringBuilder
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RenvaRoDao_Impl(
  __db: RoomDatabase,
) : RenvaRoDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfGameRegistration: EntityInsertAdapter<GameRegistration>

  private val __insertAdapterOfBackupRecord: EntityInsertAdapter<BackupRecord>

  private val __deleteAdapterOfBackupRecord: EntityDeleteOrUpdateAdapter<BackupRecord>

  private val __deleteAdapterOfGameRegistration: EntityDeleteOrUpdateAdapter<GameRegistration>
  init {
    this.__db = __db
    this.__insertAdapterOfGameRegistration = object : EntityInsertAdapter<GameRegistration>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `game_registrations` (`gameSaveId`,`expectedGameCode`,`displayName`,`documentUri`,`lastUploadedHash`,`lastAppliedHash`,`lastBackupPath`,`enabled`,`accountId`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GameRegistration) {
        statement.bindText(1, entity.gameSaveId)
        statement.bindText(2, entity.expectedGameCode)
        statement.bindText(3, entity.displayName)
        statement.bindText(4, entity.documentUri)
        val _tmpLastUploadedHash: String? = entity.lastUploadedHash
        if (_tmpLastUploadedHash == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLastUploadedHash)
        }
        val _tmpLastAppliedHash: String? = entity.lastAppliedHash
        if (_tmpLastAppliedHash == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLastAppliedHash)
        }
        val _tmpLastBackupPath: String? = entity.lastBackupPath
        if (_tmpLastBackupPath == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastBackupPath)
        }
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindText(9, entity.accountId)
      }
    }
    this.__insertAdapterOfBackupRecord = object : EntityInsertAdapter<BackupRecord>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `backups` (`id`,`gameSaveId`,`syncRunId`,`path`,`sha256`,`createdAtEpochMs`,`accountId`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BackupRecord) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.gameSaveId)
        statement.bindText(3, entity.syncRunId)
        statement.bindText(4, entity.path)
        statement.bindText(5, entity.sha256)
        statement.bindLong(6, entity.createdAtEpochMs)
        statement.bindText(7, entity.accountId)
      }
    }
    this.__deleteAdapterOfBackupRecord = object : EntityDeleteOrUpdateAdapter<BackupRecord>() {
      protected override fun createQuery(): String = "DELETE FROM `backups` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BackupRecord) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__deleteAdapterOfGameRegistration = object :
        EntityDeleteOrUpdateAdapter<GameRegistration>() {
      protected override fun createQuery(): String =
          "DELETE FROM `game_registrations` WHERE `gameSaveId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GameRegistration) {
        statement.bindText(1, entity.gameSaveId)
      }
    }
  }

  public override suspend fun save(game: GameRegistration): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfGameRegistration.insert(_connection, game)
  }

  public override suspend fun addBackup(record: BackupRecord): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfBackupRecord.insertAndReturnId(_connection, record)
    _result
  }

  public override suspend fun deleteBackup(record: BackupRecord): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfBackupRecord.handle(_connection, record)
  }

  public override suspend fun delete(game: GameRegistration): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfGameRegistration.handle(_connection, game)
  }

  public override fun observeGames(accountId: String): Flow<List<GameRegistration>> {
    val _sql: String = "SELECT * FROM game_registrations WHERE accountId = ? ORDER BY displayName"
    return createFlow(__db, false, arrayOf("game_registrations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _columnIndexOfGameSaveId: Int = getColumnIndexOrThrow(_stmt, "gameSaveId")
        val _columnIndexOfExpectedGameCode: Int = getColumnIndexOrThrow(_stmt, "expectedGameCode")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDocumentUri: Int = getColumnIndexOrThrow(_stmt, "documentUri")
        val _columnIndexOfLastUploadedHash: Int = getColumnIndexOrThrow(_stmt, "lastUploadedHash")
        val _columnIndexOfLastAppliedHash: Int = getColumnIndexOrThrow(_stmt, "lastAppliedHash")
        val _columnIndexOfLastBackupPath: Int = getColumnIndexOrThrow(_stmt, "lastBackupPath")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _result: MutableList<GameRegistration> = mutableListOf()
        while (_stmt.step()) {
          val _item: GameRegistration
          val _tmpGameSaveId: String
          _tmpGameSaveId = _stmt.getText(_columnIndexOfGameSaveId)
          val _tmpExpectedGameCode: String
          _tmpExpectedGameCode = _stmt.getText(_columnIndexOfExpectedGameCode)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDocumentUri: String
          _tmpDocumentUri = _stmt.getText(_columnIndexOfDocumentUri)
          val _tmpLastUploadedHash: String?
          if (_stmt.isNull(_columnIndexOfLastUploadedHash)) {
            _tmpLastUploadedHash = null
          } else {
            _tmpLastUploadedHash = _stmt.getText(_columnIndexOfLastUploadedHash)
          }
          val _tmpLastAppliedHash: String?
          if (_stmt.isNull(_columnIndexOfLastAppliedHash)) {
            _tmpLastAppliedHash = null
          } else {
            _tmpLastAppliedHash = _stmt.getText(_columnIndexOfLastAppliedHash)
          }
          val _tmpLastBackupPath: String?
          if (_stmt.isNull(_columnIndexOfLastBackupPath)) {
            _tmpLastBackupPath = null
          } else {
            _tmpLastBackupPath = _stmt.getText(_columnIndexOfLastBackupPath)
          }
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          _item = GameRegistration(_tmpGameSaveId, _tmpExpectedGameCode, _tmpDisplayName, _tmpDocumentUri, _tmpLastUploadedHash, _tmpLastAppliedHash, _tmpLastBackupPath, _tmpEnabled, _tmpAccountId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun game(id: String): GameRegistration? {
    val _sql: String = "SELECT * FROM game_registrations WHERE gameSaveId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfGameSaveId: Int = getColumnIndexOrThrow(_stmt, "gameSaveId")
        val _columnIndexOfExpectedGameCode: Int = getColumnIndexOrThrow(_stmt, "expectedGameCode")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDocumentUri: Int = getColumnIndexOrThrow(_stmt, "documentUri")
        val _columnIndexOfLastUploadedHash: Int = getColumnIndexOrThrow(_stmt, "lastUploadedHash")
        val _columnIndexOfLastAppliedHash: Int = getColumnIndexOrThrow(_stmt, "lastAppliedHash")
        val _columnIndexOfLastBackupPath: Int = getColumnIndexOrThrow(_stmt, "lastBackupPath")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _result: GameRegistration?
        if (_stmt.step()) {
          val _tmpGameSaveId: String
          _tmpGameSaveId = _stmt.getText(_columnIndexOfGameSaveId)
          val _tmpExpectedGameCode: String
          _tmpExpectedGameCode = _stmt.getText(_columnIndexOfExpectedGameCode)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDocumentUri: String
          _tmpDocumentUri = _stmt.getText(_columnIndexOfDocumentUri)
          val _tmpLastUploadedHash: String?
          if (_stmt.isNull(_columnIndexOfLastUploadedHash)) {
            _tmpLastUploadedHash = null
          } else {
            _tmpLastUploadedHash = _stmt.getText(_columnIndexOfLastUploadedHash)
          }
          val _tmpLastAppliedHash: String?
          if (_stmt.isNull(_columnIndexOfLastAppliedHash)) {
            _tmpLastAppliedHash = null
          } else {
            _tmpLastAppliedHash = _stmt.getText(_columnIndexOfLastAppliedHash)
          }
          val _tmpLastBackupPath: String?
          if (_stmt.isNull(_columnIndexOfLastBackupPath)) {
            _tmpLastBackupPath = null
          } else {
            _tmpLastBackupPath = _stmt.getText(_columnIndexOfLastBackupPath)
          }
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          _result = GameRegistration(_tmpGameSaveId, _tmpExpectedGameCode, _tmpDisplayName, _tmpDocumentUri, _tmpLastUploadedHash, _tmpLastAppliedHash, _tmpLastBackupPath, _tmpEnabled, _tmpAccountId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun enabledLinkedGames(accountId: String): List<GameRegistration> {
    val _sql: String = "SELECT * FROM game_registrations WHERE accountId = ? AND enabled"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _columnIndexOfGameSaveId: Int = getColumnIndexOrThrow(_stmt, "gameSaveId")
        val _columnIndexOfExpectedGameCode: Int = getColumnIndexOrThrow(_stmt, "expectedGameCode")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDocumentUri: Int = getColumnIndexOrThrow(_stmt, "documentUri")
        val _columnIndexOfLastUploadedHash: Int = getColumnIndexOrThrow(_stmt, "lastUploadedHash")
        val _columnIndexOfLastAppliedHash: Int = getColumnIndexOrThrow(_stmt, "lastAppliedHash")
        val _columnIndexOfLastBackupPath: Int = getColumnIndexOrThrow(_stmt, "lastBackupPath")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _result: MutableList<GameRegistration> = mutableListOf()
        while (_stmt.step()) {
          val _item: GameRegistration
          val _tmpGameSaveId: String
          _tmpGameSaveId = _stmt.getText(_columnIndexOfGameSaveId)
          val _tmpExpectedGameCode: String
          _tmpExpectedGameCode = _stmt.getText(_columnIndexOfExpectedGameCode)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDocumentUri: String
          _tmpDocumentUri = _stmt.getText(_columnIndexOfDocumentUri)
          val _tmpLastUploadedHash: String?
          if (_stmt.isNull(_columnIndexOfLastUploadedHash)) {
            _tmpLastUploadedHash = null
          } else {
            _tmpLastUploadedHash = _stmt.getText(_columnIndexOfLastUploadedHash)
          }
          val _tmpLastAppliedHash: String?
          if (_stmt.isNull(_columnIndexOfLastAppliedHash)) {
            _tmpLastAppliedHash = null
          } else {
            _tmpLastAppliedHash = _stmt.getText(_columnIndexOfLastAppliedHash)
          }
          val _tmpLastBackupPath: String?
          if (_stmt.isNull(_columnIndexOfLastBackupPath)) {
            _tmpLastBackupPath = null
          } else {
            _tmpLastBackupPath = _stmt.getText(_columnIndexOfLastBackupPath)
          }
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          _item = GameRegistration(_tmpGameSaveId, _tmpExpectedGameCode, _tmpDisplayName, _tmpDocumentUri, _tmpLastUploadedHash, _tmpLastAppliedHash, _tmpLastBackupPath, _tmpEnabled, _tmpAccountId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun backups(gameId: String): List<BackupRecord> {
    val _sql: String = "SELECT * FROM backups WHERE gameSaveId = ? ORDER BY createdAtEpochMs DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gameId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGameSaveId: Int = getColumnIndexOrThrow(_stmt, "gameSaveId")
        val _columnIndexOfSyncRunId: Int = getColumnIndexOrThrow(_stmt, "syncRunId")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _result: MutableList<BackupRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: BackupRecord
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGameSaveId: String
          _tmpGameSaveId = _stmt.getText(_columnIndexOfGameSaveId)
          val _tmpSyncRunId: String
          _tmpSyncRunId = _stmt.getText(_columnIndexOfSyncRunId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          _item = BackupRecord(_tmpId, _tmpGameSaveId, _tmpSyncRunId, _tmpPath, _tmpSha256, _tmpCreatedAtEpochMs, _tmpAccountId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeBackups(accountId: String): Flow<List<BackupRecord>> {
    val _sql: String = "SELECT * FROM backups WHERE accountId = ? ORDER BY createdAtEpochMs DESC"
    return createFlow(__db, false, arrayOf("backups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGameSaveId: Int = getColumnIndexOrThrow(_stmt, "gameSaveId")
        val _columnIndexOfSyncRunId: Int = getColumnIndexOrThrow(_stmt, "syncRunId")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _result: MutableList<BackupRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: BackupRecord
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGameSaveId: String
          _tmpGameSaveId = _stmt.getText(_columnIndexOfGameSaveId)
          val _tmpSyncRunId: String
          _tmpSyncRunId = _stmt.getText(_columnIndexOfSyncRunId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          _item = BackupRecord(_tmpId, _tmpGameSaveId, _tmpSyncRunId, _tmpPath, _tmpSha256, _tmpCreatedAtEpochMs, _tmpAccountId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markApplied(
    id: String,
    source: String,
    applied: String,
    backup: String,
  ) {
    val _sql: String =
        "UPDATE game_registrations SET lastUploadedHash = ?, lastAppliedHash = ?, lastBackupPath = ? WHERE gameSaveId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, applied)
        _argIndex = 3
        _stmt.bindText(_argIndex, backup)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun claimLegacyGames(
    accountId: String,
    gameIds: Set<String>,
    legacyId: String,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE game_registrations SET accountId = ? WHERE accountId = ? AND accountId != ? AND gameSaveId IN (")
    val _inputSize: Int = gameIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, legacyId)
        _argIndex = 3
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 4
        for (_item: String in gameIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun claimLegacyBackups(
    accountId: String,
    gameIds: Set<String>,
    legacyId: String,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE backups SET accountId = ? WHERE accountId = ? AND accountId != ? AND gameSaveId IN (")
    val _inputSize: Int = gameIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, legacyId)
        _argIndex = 3
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 4
        for (_item: String in gameIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
