/*
 * Room's generated implementation of ApkCacheDatabase, kept as source like FileEntryDao_Impl:
 * creates the file_entries and sessions tables and hands out one DAO of each kind.
 */
package org.chromium.arc.apkcacheprovider.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.room.util.TableInfo.ForeignKey;
import androidx.room.util.TableInfo.Index;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Built by Room when the database opens; each DAO is created lazily once and then shared by all
 * callers.
 */
@SuppressWarnings("unchecked")
public final class ApkCacheDatabase_Impl extends ApkCacheDatabase {
  /**
   * Both DAO fields are volatile so the unlocked fast path in the getters sees a fully built DAO
   * once another thread has published it.
   */
  private volatile FileEntryDao _fileEntryDao;

  private volatile SessionDao _sessionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) carries schema version 1, matching the @Database version; the trailing hash is
    // the schema identity Room compares with the one stored in an existing file, and a mismatch
    // makes Room refuse the file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types follow FileEntry: primitive long and int fields are NOT NULL, while the
        // Strings and the Date access_time, stored as INTEGER through TimestampConverter, may be
        // NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `file_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT, `version_code` INTEGER NOT NULL, `type` TEXT, `attributes` TEXT, `size` INTEGER NOT NULL, `hash` TEXT, `access_time` INTEGER, `priority` INTEGER NOT NULL, `session_id` INTEGER NOT NULL)");
        // Same rule for sessions: status is NOT NULL, source, timestamp and attributes nullable;
        // IF NOT EXISTS leaves an existing table untouched.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source` TEXT, `timestamp` INTEGER, `attributes` TEXT, `status` INTEGER NOT NULL)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room calls this when it rebuilds the schema destructively, so both tables and all their
        // rows go.
        _db.execSQL("DROP TABLE IF EXISTS `file_entries`");
        _db.execSQL("DROP TABLE IF EXISTS `sessions`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // User callbacks run only after Room has created the tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set before the callbacks run, so a callback
        // can already query through Room.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The expected shape must stay identical to createAllTables; after a migration the live
        // table is read back and compared, and any difference in name, type, nullability or key
        // position throws IllegalStateException.
        final HashMap<String, TableInfo.Column> _columnsFileEntries = new HashMap<String, TableInfo.Column>(10);
        // The last argument is the primary-key position: 1 for id, 0 for every column outside the
        // key.
        _columnsFileEntries.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsFileEntries.put("package_name", new TableInfo.Column("package_name", "TEXT", false, 0));
        _columnsFileEntries.put("version_code", new TableInfo.Column("version_code", "INTEGER", true, 0));
        _columnsFileEntries.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsFileEntries.put("attributes", new TableInfo.Column("attributes", "TEXT", false, 0));
        _columnsFileEntries.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
        _columnsFileEntries.put("hash", new TableInfo.Column("hash", "TEXT", false, 0));
        _columnsFileEntries.put("access_time", new TableInfo.Column("access_time", "INTEGER", false, 0));
        _columnsFileEntries.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0));
        _columnsFileEntries.put("session_id", new TableInfo.Column("session_id", "INTEGER", true, 0));
        // Empty sets: no foreign keys or indices are declared, so session_id is not checked
        // against the sessions table.
        final HashSet<TableInfo.ForeignKey> _foreignKeysFileEntries = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFileEntries = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFileEntries = new TableInfo("file_entries", _columnsFileEntries, _foreignKeysFileEntries, _indicesFileEntries);
        final TableInfo _existingFileEntries = TableInfo.read(_db, "file_entries");
        if (! _infoFileEntries.equals(_existingFileEntries)) {
          throw new IllegalStateException("Migration didn't properly handle file_entries(org.chromium.arc.apkcacheprovider.db.FileEntry).\n"
                  + " Expected:\n" + _infoFileEntries + "\n"
                  + " Found:\n" + _existingFileEntries);
        }
        final HashMap<String, TableInfo.Column> _columnsSessions = new HashMap<String, TableInfo.Column>(5);
        _columnsSessions.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSessions.put("source", new TableInfo.Column("source", "TEXT", false, 0));
        _columnsSessions.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
        _columnsSessions.put("attributes", new TableInfo.Column("attributes", "TEXT", false, 0));
        _columnsSessions.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSessions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSessions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSessions = new TableInfo("sessions", _columnsSessions, _foreignKeysSessions, _indicesSessions);
        final TableInfo _existingSessions = TableInfo.read(_db, "sessions");
        if (! _infoSessions.equals(_existingSessions)) {
          throw new IllegalStateException("Migration didn't properly handle sessions(org.chromium.arc.apkcacheprovider.db.Session).\n"
                  + " Expected:\n" + _infoSessions + "\n"
                  + " Found:\n" + _existingSessions);
        }
      }
    }, "59b722fcb60d0d16d6744745a2e3093b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both tables are watched, so Room can notify observers when either changes.
    return new InvalidationTracker(this, "file_entries","sessions");
  }

  @Override
  public void clearAllTables() {
    // Room rejects this on the main thread because it blocks on disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `file_entries`");
      _db.execSQL("DELETE FROM `sessions`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even if a delete failed; the full checkpoint moves the write-ahead log into the main
      // file before the vacuum.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so it is skipped while an outer transaction is
      // still open, for example when clearAllTables was called within one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public FileEntryDao fileDao() {
    // Double-checked locking: the common case returns without locking, and the second null check
    // under the lock keeps two racing threads from building two DAOs.
    if (_fileEntryDao != null) {
      return _fileEntryDao;
    } else {
      synchronized(this) {
        if(_fileEntryDao == null) {
          _fileEntryDao = new FileEntryDao_Impl(this);
        }
        return _fileEntryDao;
      }
    }
  }

  @Override
  public SessionDao sessionDao() {
    // Same pattern as fileDao, for the session DAO.
    if (_sessionDao != null) {
      return _sessionDao;
    } else {
      synchronized(this) {
        if(_sessionDao == null) {
          _sessionDao = new SessionDao_Impl(this);
        }
        return _sessionDao;
      }
    }
  }
}
