/*
 * The Room index of the cache: file entries and the sessions that wrote them.
 */
package org.chromium.arc.apkcacheprovider.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = {FileEntry.class, Session.class}, version = 1, exportSchema = false)
@TypeConverters(TimestampConverter.class)
public abstract class ApkCacheDatabase extends RoomDatabase {
  public abstract FileEntryDao fileDao();

  public abstract SessionDao sessionDao();
}
