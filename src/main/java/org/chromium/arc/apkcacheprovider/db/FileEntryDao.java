/*
 * Queries of the file_entries table; Room's generated FileEntryDao_Impl runs them.
 */
package org.chromium.arc.apkcacheprovider.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.Date;
import java.util.List;

@Dao
public interface FileEntryDao {
  @Insert
  long insert(FileEntry entity);

  @Delete
  int delete(FileEntry entity);

  /**
   * Returns the number of rows changed, 0 when no entry has that id; updateHash behaves the same
   * way.
   */
  @Query("UPDATE file_entries SET access_time = :accessTime WHERE id = :id")
  int updateAccessTime(long id, Date accessTime);

  @Query("UPDATE file_entries SET hash = :hash WHERE id = :id")
  int updateHash(long id, String hash);

  /**
   * Room returns null when no row matches.
   */
  @Query("SELECT * FROM file_entries WHERE id = :id LIMIT 1")
  FileEntry findById(long id);

  @Query("SELECT * FROM file_entries WHERE session_id = :sessionId")
  List<FileEntry> findAllBySession(long sessionId);

  /**
   * type = :type never matches a NULL type, so a null argument yields an empty list.
   */
  @Query("SELECT * FROM file_entries WHERE package_name = :packageName"
      + " AND version_code = :versionCode AND type = :type")
  List<FileEntry> findAllByPackageAndVersionAndType(String packageName, long versionCode,
      String type);

  /**
   * SQLite sorts NULL below every value, so entries with no access time come last here and first
   * in the ASC query below.
   */
  @Query("SELECT * FROM file_entries WHERE package_name = :packageName"
      + " AND type = \"play.apk.base\" ORDER BY access_time DESC LIMIT 1")
  FileEntry findLatestBaseApkByPackage(String packageName);

  @Query("SELECT * FROM file_entries WHERE package_name = :packageName"
      + " AND version_code = :versionCode AND type = \"play.apk.base\" LIMIT 1")
  FileEntry findBaseApkByPackageAndVersion(String packageName, long versionCode);

  @Query("SELECT * FROM file_entries WHERE package_name = :packageName"
      + " AND type = \"play.apk.base\" ORDER BY access_time ASC")
  List<FileEntry> findAllBaseApkByPackageOrderByTimeAsc(String packageName);

  /**
   * Example with priority 1: all priority 0 rows come first, oldest access first, then the
   * priority 1 rows; entries above 1 are left out.
   */
  @Query("SELECT * FROM file_entries WHERE type = \"play.apk.base\" AND priority <= :priority"
      + " ORDER BY priority ASC, access_time ASC")
  List<FileEntry> getLowPriorityBaseApkOrderByPriorityAscTimeAsc(int priority);

  /**
   * != also excludes rows whose type is NULL.
   */
  @Query("SELECT * FROM file_entries WHERE package_name = :packageName"
      + " AND version_code = :versionCode AND type != \"play.apk.base\"")
  List<FileEntry> findAttachmentsByPackageAndVersion(String packageName, long versionCode);

  @Query("SELECT SUM(size) FROM file_entries WHERE package_name = :packageName"
      + " AND version_code = :versionCode")
  long getPackageSize(String packageName, long versionCode);

  /**
   * With the same threshold p, this and getSameOrLowPrioritySize split every row between them:
   * above p versus at or below p.
   */
  @Query("SELECT SUM(size) FROM file_entries WHERE priority > :priority")
  long getHighPrioritySize(int priority);

  @Query("SELECT SUM(size) FROM file_entries WHERE priority <= :priority")
  long getSameOrLowPrioritySize(int priority);
}
