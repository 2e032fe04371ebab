/*
 * One row of the file_entries table: a cached file, base APK or attachment, of one package version,
 * written in one session. Its id also names the file on disk.
 */
package org.chromium.arc.apkcacheprovider.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "file_entries")
public class FileEntry {
  /**
   * With autoGenerate, an entity inserted with id 0 gets the next id from SQLite; until then 0
   * means the entry is not stored yet.
   */
  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = "id")
  private long mId;

  @ColumnInfo(name = "package_name")
  private String mPackageName;

  @ColumnInfo(name = "version_code")
  private long mVersionCode;

  /**
   * The base APK is stored as play.apk.base, which the DAO queries match literally; every other
   * type counts as an attachment.
   */
  @ColumnInfo(name = "type")
  private String mType;

  @ColumnInfo(name = "attributes")
  private String mAttributes;

  @ColumnInfo(name = "size")
  private long mSize;

  @ColumnInfo(name = "hash")
  private String mHash;

  /**
   * Nullable; stored as INTEGER through TimestampConverter, and the DAO orders base APKs by it.
   */
  @ColumnInfo(name = "access_time")
  private Date mAccessTime;

  /**
   * The DAO compares it with a threshold, splitting entries into those above it and those at or
   * below it.
   */
  @ColumnInfo(name = "priority")
  private int mPriority;

  /**
   * Refers to sessions.id, but no foreign key is declared, so the database neither checks it nor
   * cascades deletes.
   */
  @ColumnInfo(name = "session_id")
  private long mSessionId;

  public long getId() {
    return mId;
  }

  public void setId(long id) {
    mId = id;
  }

  public String getPackageName() {
    return mPackageName;
  }

  public void setPackageName(String packageName) {
    mPackageName = packageName;
  }

  public long getVersionCode() {
    return mVersionCode;
  }

  public void setVersionCode(long versionCode) {
    mVersionCode = versionCode;
  }

  public String getType() {
    return mType;
  }

  public void setType(String type) {
    mType = type;
  }

  public String getAttributes() {
    return mAttributes;
  }

  public void setAttributes(String attributes) {
    mAttributes = attributes;
  }

  public long getSize() {
    return mSize;
  }

  public void setSize(long size) {
    mSize = size;
  }

  public String getHash() {
    return mHash;
  }

  public void setHash(String hash) {
    mHash = hash;
  }

  public Date getAccessTime() {
    return mAccessTime;
  }

  public void setAccessTime(Date accessTime) {
    mAccessTime = accessTime;
  }

  public int getPriority() {
    return mPriority;
  }

  public void setPriority(int priority) {
    mPriority = priority;
  }

  public long getSessionId() {
    return mSessionId;
  }

  public void setSessionId(long sessionId) {
    mSessionId = sessionId;
  }

  /**
   * Leaves out attributes, size, hash, access time and priority.
   */
  @Override
  public String toString() {
    return "FileEntry{id=" + mId + ", package=" + mPackageName + ", version=" + mVersionCode
        + ", type=" + mType + ", session=" + mSessionId + "}";
  }
}
