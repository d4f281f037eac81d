/*
 * Defines the Room database that holds game registrations and backup records at schema version 2,
 * and builds it with the single migration from version 1.
 */
package dev.renvaro.android.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Written into accountId for rows that existed before the column was added; BackupRecord also uses
 * it as its default.
 */
internal const val LEGACY_ACCOUNT_ID = "__legacy__"

@Database(entities = [GameRegistration::class, BackupRecord::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): RenvaRoDao

    companion object {
        // Adds the accountId column to both tables, tagging existing rows with the legacy account.
        internal val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite requires a DEFAULT when ALTER TABLE adds a NOT NULL column, so existing
                // rows receive the legacy tag.
                database.execSQL(
                    "ALTER TABLE game_registrations ADD COLUMN accountId TEXT NOT NULL DEFAULT '$LEGACY_ACCOUNT_ID'"
                )
                database.execSQL(
                    "ALTER TABLE backups ADD COLUMN accountId TEXT NOT NULL DEFAULT '$LEGACY_ACCOUNT_ID'"
                )
            }
        }

        /**
         * Opening a version 1 file fails if MIGRATION_1_2 is not registered, because no
         * destructive fallback is set.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "renvaro.db")
                .addMigrations(MIGRATION_1_2)
                .build()
    }
}
