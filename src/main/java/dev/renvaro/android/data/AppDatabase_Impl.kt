package dev.renvaro.android.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _renvaRoDao: Lazy<RenvaRoDao> = lazy {
    RenvaRoDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "5cc18d82cea5d66f2deffbdab59c1fe7", "2a620ffccce27f44920b35f1fd4e745c") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `game_registrations` (`gameSaveId` TEXT NOT NULL, `expectedGameCode` TEXT NOT NULL, `displayName` TEXT NOT NULL, `documentUri` TEXT NOT NULL, `lastUploadedHash` TEXT, `lastAppliedHash` TEXT, `lastBackupPath` TEXT, `enabled` INTEGER NOT NULL, `accountId` TEXT NOT NULL, PRIMARY KEY(`gameSaveId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `backups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `gameSaveId` TEXT NOT NULL, `syncRunId` TEXT NOT NULL, `path` TEXT NOT NULL, `sha256` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `accountId` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_backups_gameSaveId` ON `backups` (`gameSaveId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_backups_syncRunId` ON `backups` (`syncRunId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5cc18d82cea5d66f2deffbdab59c1fe7')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `game_registrations`")
        connection.execSQL("DROP TABLE IF EXISTS `backups`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsGameRegistrations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGameRegistrations.put("gameSaveId", TableInfo.Column("gameSaveId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameRegistrations.put("expectedGameCode", TableInfo.Column("expectedGameCode",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameRegistrations.put("displayName", TableInfo.Column("displayName", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameRegistrations.put("documentUri", TableInfo.Column("documentUri", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameRegistrations.put("lastUploadedHash", TableInfo.Column("lastUploadedHash",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameRegistrations.put("lastAppliedHash", TableInfo.Column("lastAppliedHash", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameRegistrations.put("lastBackupPath", TableInfo.Column("lastBackupPath", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameRegistrations.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameRegistrations.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGameRegistrations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGameRegistrations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGameRegistrations: TableInfo = TableInfo("game_registrations",
            _columnsGameRegistrations, _foreignKeysGameRegistrations, _indicesGameRegistrations)
        val _existingGameRegistrations: TableInfo = read(connection, "game_registrations")
        if (!_infoGameRegistrations.equals(_existingGameRegistrations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |game_registrations(dev.renvaro.android.data.GameRegistration).
              | Expected:
              |""".trimMargin() + _infoGameRegistrations + """
              |
              | Found:
              |""".trimMargin() + _existingGameRegistrations)
        }
        val _columnsBackups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBackups.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBackups.put("gameSaveId", TableInfo.Column("gameSaveId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBackups.put("syncRunId", TableInfo.Column("syncRunId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBackups.put("path", TableInfo.Column("path", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBackups.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBackups.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackups.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBackups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBackups: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBackups.add(TableInfo.Index("index_backups_gameSaveId", false,
            listOf("gameSaveId"), listOf("ASC")))
        _indicesBackups.add(TableInfo.Index("index_backups_syncRunId", false, listOf("syncRunId"),
            listOf("ASC")))
        val _infoBackups: TableInfo = TableInfo("backups", _columnsBackups, _foreignKeysBackups,
            _indicesBackups)
        val _existingBackups: TableInfo = read(connection, "backups")
        if (!_infoBackups.equals(_existingBackups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |backups(dev.renvaro.android.data.BackupRecord).
              | Expected:
              |""".trimMargin() + _infoBackups + """
              |
              | Found:
              |""".trimMargin() + _existingBackups)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "game_registrations", "backups")
  }

  public override fun clearAllTables() {
    super.performClear(false, "game_registrations", "backups")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RenvaRoDao::class, RenvaRoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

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

  public override fun dao(): RenvaRoDao = _renvaRoDao.value
}
