/*
 * Queries of the sessions table; Room's generated SessionDao_Impl runs them.
 */
package org.chromium.arc.apkcacheprovider.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.Date;
import java.util.List;

@Dao
public interface SessionDao {
  /**
   * Returns the row id SQLite assigned.
   */
  @Insert
  long insert(Session entity);

  @Delete
  int delete(Session entity);

  @Query("SELECT * FROM sessions WHERE id = :id LIMIT 1")
  Session findById(long id);

  /**
   * Returns an empty list, not null, when nothing matches.
   */
  @Query("SELECT * FROM sessions WHERE status = :status")
  List<Session> findAllWithStatus(int status);

  /**
   * Both updates return the number of rows changed, 0 when the id is absent.
   */
  @Query("UPDATE sessions SET status = :status WHERE id = :id")
  int updateStatus(long id, int status);

  @Query("UPDATE sessions SET timestamp = :timestamp WHERE id = :id")
  int updateTimestamp(long id, Date timestamp);
}
