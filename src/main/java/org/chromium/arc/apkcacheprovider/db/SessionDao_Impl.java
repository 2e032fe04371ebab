/*
 * Room's generated implementation of SessionDao, kept as source like FileEntryDao_Impl: stores and
 * reads the sessions table, with the timestamp carried through TimestampConverter.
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
 * Each write runs in its own transaction on the shared RoomDatabase; reads go through pooled
 * RoomSQLiteQuery objects that are released after use.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SessionDao_Impl implements SessionDao {
  private final RoomDatabase __db;

  // The adapters and shared statements are built once in the constructor and reused for every
  // call.
  private final EntityInsertionAdapter __insertionAdapterOfSession;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSession;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTimestamp;

  public SessionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSession = new EntityInsertionAdapter<Session>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT makes a duplicate id fail with an exception instead of replacing the
        // row; nullif(?, 0) turns an id of 0 into NULL so SQLite picks a new id, while a Session
        // carrying id 7 keeps 7.
        return "INSERT OR ABORT INTO `sessions`(`id`,`source`,`timestamp`,`attributes`,`status`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Session value) {
        // Bind positions 1 to 5 follow the column list in the query above; reordering either side
        // shifts values into the wrong columns.
        stmt.bindLong(1, value.getId());
        // bindString does not take null, so each null field goes through bindNull instead.
        if (value.getSource() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSource());
        }
        final Long _tmp;
        // TimestampConverter turns the Date into a Long; a null result is stored as NULL.
        _tmp = TimestampConverter.toTimestamp(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getAttributes() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAttributes());
        }
        stmt.bindLong(5, value.getStatus());
      }
    };
    this.__deletionAdapterOfSession = new EntityDeletionOrUpdateAdapter<Session>(__db) {
      @Override
      public String createQuery() {
        // Only the id is matched; every other field of the passed Session is ignored.
        return "DELETE FROM `sessions` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Session value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // A SharedSQLiteStatement compiles its SQL once and hands out the same statement, so acquire
    // and release must pair, which is why release sits in finally.
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE sessions SET status = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE sessions SET timestamp = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(Session entity) {
    // The transaction commits only if setTransactionSuccessful is reached, so an aborted insert
    // rolls back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfSession.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Session entity) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted: 0 when no session has that id, 1 otherwise.
      _total +=__deletionAdapterOfSession.handle(entity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateStatus(long id, int status) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
    int _argIndex = 1;
    __db.beginTransaction();
    try {
      // status binds to the first ? and id to the second, following the order in the SQL, not the
      // method's parameter order.
      _stmt.bindLong(_argIndex, status);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  @Override
  public int updateTimestamp(long id, Date timestamp) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTimestamp.acquire();
    int _argIndex = 1;
    __db.beginTransaction();
    try {
      final Long _tmp;
      _tmp = TimestampConverter.toTimestamp(timestamp);
      // A null Date binds NULL, clearing the stored timestamp.
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTimestamp.release(_stmt);
    }
  }

  @Override
  public Session findById(long id) {
    final String _sql = "SELECT * FROM sessions WHERE id = ? LIMIT 1";
    // The 1 is the count of bind arguments; the query object comes from Room's pool and goes back
    // to it in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are found by name, so their order in the table does not matter; a missing column
      // throws IllegalArgumentException.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final Session _result;
      // No row gives null; LIMIT 1 means at most one row is read.
      if(_cursor.moveToFirst()) {
        _result = new Session();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _result.setSource(_tmpSource);
        final Date _tmpTimestamp;
        final Long _tmp;
        // isNull is checked first so a NULL column becomes a null Date rather than whatever
        // getLong returns for NULL.
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _tmpTimestamp = TimestampConverter.fromTimestamp(_tmp);
        _result.setTimestamp(_tmpTimestamp);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _result.setAttributes(_tmpAttributes);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _result.setStatus(_tmpStatus);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to the pool even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Session> findAllWithStatus(int status) {
    final String _sql = "SELECT * FROM sessions WHERE status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, status);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      // Sized to the row count; with no match the list is empty, never null.
      final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Session _item;
        _item = new Session();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _item.setSource(_tmpSource);
        final Date _tmpTimestamp;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _tmpTimestamp = TimestampConverter.fromTimestamp(_tmp);
        _item.setTimestamp(_tmpTimestamp);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _item.setAttributes(_tmpAttributes);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
