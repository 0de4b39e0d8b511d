package com.galdafen.av

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// Remembers each checked file (path, last modified, SHA-256) so that a rescan need not hash it again
class ScanDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "scan_cache.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE files (path TEXT PRIMARY KEY, last_modified INTEGER, hash TEXT)")
    }

    /**
     * Bumping the version drops every cached hash, with no migration, so the next scan hashes
     * every file again.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS files")
        onCreate(db)
    }

    // The stored hash, if the file hasn't changed since it was recorded
    fun getFileHash(path: String, lastModified: Long): String? =
        readableDatabase.rawQuery(
            "SELECT hash FROM files WHERE path = ? AND last_modified = ?",
            arrayOf(path, lastModified.toString())
        ).use { if (it.moveToFirst()) it.getString(0) else null }

    fun updateFileRecord(path: String, lastModified: Long, hash: String) {
        val values = ContentValues().apply {
            put("path", path)
            put("last_modified", lastModified)
            put("hash", hash)
        }
        // The path key keeps one row per path, so a rehashed file replaces its older timestamp and
        // hash.
        writableDatabase.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
