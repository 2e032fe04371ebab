/*
 * Stores a Date as its milliseconds since the epoch, and null as NULL.
 */
package org.chromium.arc.apkcacheprovider.db;

import androidx.room.TypeConverter;

import java.util.Date;

public class TimestampConverter {
  @TypeConverter
  public static Date fromTimestamp(Long value) {
    return value == null ? null : new Date(value);
  }

  @TypeConverter
  public static Long toTimestamp(Date date) {
    return date == null ? null : date.getTime();
  }
}
