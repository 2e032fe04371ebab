/*
 * A Context whose databases live in a given directory instead of the app's own, so that the index
 * sits beside the cached files.
 */
package org.chromium.arc.apkcacheprovider.db;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

public class ExternalDatabaseContext extends ContextWrapper {
  private final File mDatabaseDir;

  public ExternalDatabaseContext(Context base, File databaseDir) {
    super(base);
    mDatabaseDir = databaseDir;
  }

  @Override
  public File getDatabasePath(String name) {
    return new File(mDatabaseDir, name);
  }
}
