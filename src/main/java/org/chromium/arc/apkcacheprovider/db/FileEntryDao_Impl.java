/*
 * Stores and reads the file_entries table of a Room database. Each row is one FileEntry with ten
 * columns, and a Date access_time is carried as a nullable long through TimestampConverter in both
 * directions. Writes open a transaction on the shared RoomDatabase, mark it successful only after
 * the statement returns, and end it in finally, so a throwing statement rolls back. Reads bind
 * their arguments into a pooled RoomSQLiteQuery, resolve column positions by name, and copy every
 * column of each row into a fresh FileEntry. Every cursor, pooled query and shared statement is
 * closed or released in finally, so it goes back to Room even when a query throws.
 */
package org.chromium.arc.apkcacheprovider.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The adapter fields below are declared with raw types, which is what makes the unchecked warning
 * suppression necessary.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FileEntryDao_Impl implements FileEntryDao {
  // Every statement and query in this class runs through this one database, including the
  // transactions opened by the write methods.
  private final RoomDatabase __db;

  // Binds a FileEntry into the INSERT built by createQuery. Only insert uses it.
  private final EntityInsertionAdapter __insertionAdapterOfFileEntry;

  // Deletes by primary key only; no other field of the passed entity takes part in matching.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfFileEntry;

  // A reusable compiled UPDATE. Each call to acquire must be matched by a release, which
  // updateAccessTime does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfUpdateAccessTime;

  // The same acquire-and-release contract as the access-time statement, used only by updateHash.
  private final SharedSQLiteStatement __preparedStmtOfUpdateHash;

  // Only builds the adapters and shared statements; nothing runs against the database here.
  public FileEntryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFileEntry = new EntityInsertionAdapter<FileEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL, so an entity whose id was never set is not stored
        // with the literal key 0, and any other id is inserted as given. Under OR ABORT a
        // constraint conflict aborts this statement, and the exception leaves insert before the
        // transaction is marked successful.
        return "INSERT OR ABORT INTO `file_entries`(`id`,`package_name`,`version_code`,`type`,`attributes`,`size`,`hash`,`access_time`,`priority`,`session_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileEntry value) {
        stmt.bindLong(1, value.getId());
        // On Android, bindString rejects a null value, so each nullable string is bound through
        // bindNull instead and stored as SQL NULL.
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        // version_code is a primitive long, so it always binds a number and is never NULL.
        stmt.bindLong(3, value.getVersionCode());
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getType());
        }
        if (value.getAttributes() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAttributes());
        }
        stmt.bindLong(6, value.getSize());
        if (value.getHash() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getHash());
        }
        final Long _tmp;
        // The Date goes through TimestampConverter. A null Long from the converter is stored as
        // NULL rather than a number, and the readers below map that NULL back through the
        // converter.
        _tmp = TimestampConverter.toTimestamp(value.getAccessTime());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp);
        }
        // The int priority widens to long for binding. The comparisons in the priority queries
        // work on this stored value.
        stmt.bindLong(9, value.getPriority());
        stmt.bindLong(10, value.getSessionId());
      }
    };
    this.__deletionAdapterOfFileEntry = new EntityDeletionOrUpdateAdapter<FileEntry>(__db) {
      @Override
      public String createQuery() {
        // Only the id placeholder is bound, so a FileEntry whose other fields are stale still
        // deletes the row with its id.
        return "DELETE FROM `file_entries` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileEntry value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfUpdateAccessTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new timestamp and 2 is the id; updateAccessTime binds them in that
        // order.
        final String _query = "UPDATE file_entries SET access_time = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateHash = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new hash and 2 is the row id. A null hash clears the column.
        final String _query = "UPDATE file_entries SET hash = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Returns the row id that insertAndReturnId reports for the new row. When the id was 0, this is
  // the key the table assigned, which callers need in order to address the row later.
  @Override
  public long insert(FileEntry entity) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFileEntry.insertAndReturnId(entity);
      // Marking success must come after the insert and before endTransaction. If insertAndReturnId
      // throws, this line is skipped and endTransaction rolls the transaction back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns how many rows were removed. That is 0 when no row has the entity's id, and at most 1
  // otherwise, because the match is on id.
  @Override
  public int delete(FileEntry entity) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle reports the affected row count for this one entity, which is added into the running
      // total.
      _total +=__deletionAdapterOfFileEntry.handle(entity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows changed: 1 when a row with this id exists, 0 when none does.
  // Passing null stores NULL, so the readers later return a null access time.
  @Override
  public int updateAccessTime(long id, Date accessTime) {
    // The shared statement is taken before the transaction starts and given back only after the
    // transaction ends, so one compiled statement serves every call.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAccessTime.acquire();
    int _argIndex = 1;
    __db.beginTransaction();
    try {
      final Long _tmp;
      // The same conversion the insert path uses, so updated values are read back the same way as
      // inserted ones.
      _tmp = TimestampConverter.toTimestamp(accessTime);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp);
      }
      // Placeholder 2 is the WHERE id value.
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      // executeUpdateDelete returns the count of changed rows, which becomes the method's result.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after endTransaction, so the statement is free again before the next caller
      // acquires it.
      __preparedStmtOfUpdateAccessTime.release(_stmt);
    }
  }

  // Overwrites only the hash column of one row and returns the changed-row count, 0 or 1 as with
  // updateAccessTime.
  @Override
  public int updateHash(long id, String hash) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateHash.acquire();
    int _argIndex = 1;
    __db.beginTransaction();
    try {
      // A null hash is bound as NULL, which clears any stored hash instead of failing the bind.
      if (hash == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, hash);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      // The count comes back before the commit. The commit happens in finally, after
      // setTransactionSuccessful.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateHash.release(_stmt);
    }
  }

  // Returns the row with this id, or null when there is none. LIMIT 1 stops the scan at the first
  // match.
  @Override
  public FileEntry findById(long id) {
    final String _sql = "SELECT * FROM file_entries WHERE id = ? LIMIT 1";
    // Takes a pooled query object sized for one argument. It must be released after the cursor
    // closes, as the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Reads run without an explicit transaction, unlike the writes above.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved by name once, before any row is read. getColumnIndexOrThrow
      // throws if a column is missing, so a renamed column fails here and not on a later getter.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
      final int _cursorIndexOfVersionCode = _cursor.getColumnIndexOrThrow("version_code");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfAccessTime = _cursor.getColumnIndexOrThrow("access_time");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      final FileEntry _result;
      // moveToFirst is false when nothing matched, and that is the only path to a null result.
      if(_cursor.moveToFirst()) {
        _result = new FileEntry();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpPackageName;
        // getString returns null for a NULL column, so the nullable string fields round-trip a
        // null. The primitive getLong and getInt calls have no null form.
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _result.setPackageName(_tmpPackageName);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        _result.setVersionCode(_tmpVersionCode);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _result.setAttributes(_tmpAttributes);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _result.setSize(_tmpSize);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _result.setHash(_tmpHash);
        final Date _tmpAccessTime;
        final Long _tmp;
        // getLong alone cannot tell NULL from a stored 0, so the isNull check keeps a missing
        // access time as a null Long before conversion.
        if (_cursor.isNull(_cursorIndexOfAccessTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAccessTime);
        }
        _tmpAccessTime = TimestampConverter.fromTimestamp(_tmp);
        _result.setAccessTime(_tmpAccessTime);
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        _result.setPriority(_tmpPriority);
        final long _tmpSessionId;
        _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
        _result.setSessionId(_tmpSessionId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed first, then the query object goes back to Room's pool. Both happen
      // even if a getter threw.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every entry with this session id and an empty list when there are none. With no ORDER
  // BY, the row order is whatever SQLite yields.
  @Override
  public List<FileEntry> findAllBySession(long sessionId) {
    final String _sql = "SELECT * FROM file_entries WHERE session_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
      final int _cursorIndexOfVersionCode = _cursor.getColumnIndexOrThrow("version_code");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfAccessTime = _cursor.getColumnIndexOrThrow("access_time");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      // The list is presized to the cursor's row count, so adding rows never grows it.
      final List<FileEntry> _result = new ArrayList<FileEntry>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once and
      // ends the loop after the last.
      while(_cursor.moveToNext()) {
        final FileEntry _item;
        _item = new FileEntry();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.setPackageName(_tmpPackageName);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        _item.setVersionCode(_tmpVersionCode);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _item.setAttributes(_tmpAttributes);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        final Date _tmpAccessTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfAccessTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAccessTime);
        }
        _tmpAccessTime = TimestampConverter.fromTimestamp(_tmp);
        _item.setAccessTime(_tmpAccessTime);
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        _item.setPriority(_tmpPriority);
        final long _tmpSessionId;
        _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
        _item.setSessionId(_tmpSessionId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns entries matching all three values. A null packageName or type is bound as NULL, and in
  // SQL "= NULL" never matches, so either null yields an empty list, not rows whose column is
  // NULL.
  @Override
  public List<FileEntry> findAllByPackageAndVersionAndType(String packageName, long versionCode,
      String type) {
    final String _sql = "SELECT * FROM file_entries WHERE package_name = ? AND version_code = ? AND type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Binding a null argument as NULL keeps the query from throwing, even though it then matches
    // nothing.
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, versionCode);
    _argIndex = 3;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    // The query runs with all three placeholders bound in order: package, version, type.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
      final int _cursorIndexOfVersionCode = _cursor.getColumnIndexOrThrow("version_code");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfAccessTime = _cursor.getColumnIndexOrThrow("access_time");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      final List<FileEntry> _result = new ArrayList<FileEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FileEntry _item;
        _item = new FileEntry();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.setPackageName(_tmpPackageName);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        _item.setVersionCode(_tmpVersionCode);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _item.setAttributes(_tmpAttributes);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        final Date _tmpAccessTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfAccessTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAccessTime);
        }
        _tmpAccessTime = TimestampConverter.fromTimestamp(_tmp);
        _item.setAccessTime(_tmpAccessTime);
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        _item.setPriority(_tmpPriority);
        final long _tmpSessionId;
        _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
        _item.setSessionId(_tmpSessionId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Picks the base-APK row of this package with the greatest access_time. SQLite sorts NULL below
  // every value, so rows without an access time come last under DESC and are returned only when no
  // row has a time. Between equal times, the row returned is not fixed.
  @Override
  public FileEntry findLatestBaseApkByPackage(String packageName) {
    // The type is fixed in the SQL, so this query only sees base-APK rows, whatever other types
    // exist.
    final String _sql = "SELECT * FROM file_entries WHERE package_name = ? AND type = \"play.apk.base\" ORDER BY access_time DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
      final int _cursorIndexOfVersionCode = _cursor.getColumnIndexOrThrow("version_code");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfAccessTime = _cursor.getColumnIndexOrThrow("access_time");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      final FileEntry _result;
      // No base-APK row for the package leaves the cursor empty, and the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new FileEntry();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _result.setPackageName(_tmpPackageName);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        _result.setVersionCode(_tmpVersionCode);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _result.setAttributes(_tmpAttributes);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _result.setSize(_tmpSize);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _result.setHash(_tmpHash);
        final Date _tmpAccessTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfAccessTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAccessTime);
        }
        _tmpAccessTime = TimestampConverter.fromTimestamp(_tmp);
        _result.setAccessTime(_tmpAccessTime);
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        _result.setPriority(_tmpPriority);
        final long _tmpSessionId;
        _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
        _result.setSessionId(_tmpSessionId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds the base-APK row for one package and version. If several rows match, LIMIT 1 returns one
  // of them with no ordering to decide which.
  @Override
  public FileEntry findBaseApkByPackageAndVersion(String packageName, long versionCode) {
    final String _sql = "SELECT * FROM file_entries WHERE package_name = ? AND version_code = ? AND type = \"play.apk.base\" LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    // The version is bound as a long, so it compares against the stored version_code by value.
    _statement.bindLong(_argIndex, versionCode);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
      final int _cursorIndexOfVersionCode = _cursor.getColumnIndexOrThrow("version_code");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfAccessTime = _cursor.getColumnIndexOrThrow("access_time");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      final FileEntry _result;
      // A missing version returns null here even when other versions of the package are stored.
      // findLatestBaseApkByPackage covers that case.
      if(_cursor.moveToFirst()) {
        _result = new FileEntry();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _result.setPackageName(_tmpPackageName);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        _result.setVersionCode(_tmpVersionCode);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _result.setAttributes(_tmpAttributes);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _result.setSize(_tmpSize);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _result.setHash(_tmpHash);
        final Date _tmpAccessTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfAccessTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAccessTime);
        }
        _tmpAccessTime = TimestampConverter.fromTimestamp(_tmp);
        _result.setAccessTime(_tmpAccessTime);
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        _result.setPriority(_tmpPriority);
        final long _tmpSessionId;
        _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
        _result.setSessionId(_tmpSessionId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists all base-APK rows of the package, oldest access_time first. Under ASC, rows with a NULL
  // access time sort ahead of every dated row.
  @Override
  public List<FileEntry> findAllBaseApkByPackageOrderByTimeAsc(String packageName) {
    final String _sql = "SELECT * FROM file_entries WHERE package_name = ? AND type = \"play.apk.base\" ORDER BY access_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
      final int _cursorIndexOfVersionCode = _cursor.getColumnIndexOrThrow("version_code");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfAccessTime = _cursor.getColumnIndexOrThrow("access_time");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      // An unknown package, or a null name, leaves this list empty instead of returning null.
      final List<FileEntry> _result = new ArrayList<FileEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FileEntry _item;
        _item = new FileEntry();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.setPackageName(_tmpPackageName);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        _item.setVersionCode(_tmpVersionCode);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _item.setAttributes(_tmpAttributes);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        final Date _tmpAccessTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfAccessTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAccessTime);
        }
        _tmpAccessTime = TimestampConverter.fromTimestamp(_tmp);
        _item.setAccessTime(_tmpAccessTime);
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        _item.setPriority(_tmpPriority);
        final long _tmpSessionId;
        _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
        _item.setSessionId(_tmpSessionId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Selects base-APK rows of every package whose priority is at or below the argument, ordered by
  // priority and then oldest access first. Example with argument 2: rows (p1, t=9), (p2, t=1),
  // (p1, t=5), (p3, t=0) come back as (p1, t=5), (p1, t=9), (p2, t=1); p3 is left out.
  @Override
  public List<FileEntry> getLowPriorityBaseApkOrderByPriorityAscTimeAsc(int priority) {
    final String _sql = "SELECT * FROM file_entries WHERE type = \"play.apk.base\" AND priority <= ? ORDER BY priority ASC, access_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int argument is widened to long for binding. The comparison is inclusive, so rows at
    // exactly this priority are returned.
    _statement.bindLong(_argIndex, priority);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
      final int _cursorIndexOfVersionCode = _cursor.getColumnIndexOrThrow("version_code");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfAccessTime = _cursor.getColumnIndexOrThrow("access_time");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      final List<FileEntry> _result = new ArrayList<FileEntry>(_cursor.getCount());
      // Rows arrive already sorted by the query, so the list keeps that order and callers can walk
      // it front to back.
      while(_cursor.moveToNext()) {
        final FileEntry _item;
        _item = new FileEntry();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.setPackageName(_tmpPackageName);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        _item.setVersionCode(_tmpVersionCode);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _item.setAttributes(_tmpAttributes);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        final Date _tmpAccessTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfAccessTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAccessTime);
        }
        _tmpAccessTime = TimestampConverter.fromTimestamp(_tmp);
        _item.setAccessTime(_tmpAccessTime);
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        _item.setPriority(_tmpPriority);
        final long _tmpSessionId;
        _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
        _item.setSessionId(_tmpSessionId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the non-base rows for one package and version. A row whose type is NULL is left out as
  // well, because "NULL != value" is not true in SQL.
  @Override
  public List<FileEntry> findAttachmentsByPackageAndVersion(String packageName, long versionCode) {
    final String _sql = "SELECT * FROM file_entries WHERE package_name = ? AND version_code = ? AND type != \"play.apk.base\"";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    // Placeholder 2 is the version. Placeholder 1 was bound as NULL for a null package, which
    // again matches nothing.
    _statement.bindLong(_argIndex, versionCode);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
      final int _cursorIndexOfVersionCode = _cursor.getColumnIndexOrThrow("version_code");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfAccessTime = _cursor.getColumnIndexOrThrow("access_time");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      final List<FileEntry> _result = new ArrayList<FileEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FileEntry _item;
        _item = new FileEntry();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.setPackageName(_tmpPackageName);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        _item.setVersionCode(_tmpVersionCode);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _item.setAttributes(_tmpAttributes);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        final Date _tmpAccessTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfAccessTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAccessTime);
        }
        _tmpAccessTime = TimestampConverter.fromTimestamp(_tmp);
        _item.setAccessTime(_tmpAccessTime);
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        _item.setPriority(_tmpPriority);
        final long _tmpSessionId;
        _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
        _item.setSessionId(_tmpSessionId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Sums size over every row of this package and version, base APK and other types together. The
  // aggregate always yields one row, and when nothing matches SUM is NULL, which getLong reads as
  // 0. Example: sizes 100 and 40 give 140; no rows gives 0.
  @Override
  public long getPackageSize(String packageName, long versionCode) {
    final String _sql = "SELECT SUM(size) FROM file_entries WHERE package_name = ? AND version_code = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, versionCode);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        // Column 0 is the only column, the SUM.
        _result = _cursor.getLong(0);
      } else {
        // Taken only if the cursor has no row at all, with the same 0 as an empty sum.
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Sums size over rows whose priority is strictly greater than the argument, across all packages
  // and types. Together with getSameOrLowPrioritySize it splits the rows at the same point.
  // Example: sizes 10 (p1), 20 (p2), 30 (p3) with argument 2 give 30 here.
  @Override
  public long getHighPrioritySize(int priority) {
    final String _sql = "SELECT SUM(size) FROM file_entries WHERE priority > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, priority);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        // A NULL sum, when no row is above the threshold, is read by getLong as 0.
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The inclusive complement of getHighPrioritySize. For the same rows and argument 2 it gives 10
  // + 20 = 30, and the two results add up to the 60 total of every row with a non-null priority.
  @Override
  public long getSameOrLowPrioritySize(int priority) {
    final String _sql = "SELECT SUM(size) FROM file_entries WHERE priority <= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, priority);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        // As in the other sums, an empty match comes back as 0, not null, since the return type is
        // a primitive long.
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
