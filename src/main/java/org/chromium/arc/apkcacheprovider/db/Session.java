/*
 * One row of the sessions table: an upload session opened by a source, with its start time and
 * status (1 active, 2 closed).
 */
package org.chromium.arc.apkcacheprovider.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "sessions")
public class Session {
  /**
   * An id of 0 is bound through nullif(?, 0) on insert, so SQLite assigns the next id.
   */
  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = "id")
  private long mId;

  @ColumnInfo(name = "source")
  private String mSource;

  /**
   * Nullable; stored as INTEGER through TimestampConverter and can be changed later with
   * SessionDao.updateTimestamp.
   */
  @ColumnInfo(name = "timestamp")
  private Date mTimestamp;

  @ColumnInfo(name = "attributes")
  private String mAttributes;

  /**
   * Kept as a plain int; the DAO filters and updates sessions by this value.
   */
  @ColumnInfo(name = "status")
  private int mStatus;

  public long getId() {
    return mId;
  }

  public void setId(long id) {
    mId = id;
  }

  public String getSource() {
    return mSource;
  }

  public void setSource(String source) {
    mSource = source;
  }

  public Date getTimestamp() {
    return mTimestamp;
  }

  public void setTimestamp(Date timestamp) {
    mTimestamp = timestamp;
  }

  public String getAttributes() {
    return mAttributes;
  }

  public void setAttributes(String attributes) {
    mAttributes = attributes;
  }

  public int getStatus() {
    return mStatus;
  }

  public void setStatus(int status) {
    mStatus = status;
  }

  /**
   * Leaves out the timestamp and attributes.
   */
  @Override
  public String toString() {
    return "Session{id=" + mId + ", source=" + mSource + ", status=" + mStatus + "}";
  }
}
