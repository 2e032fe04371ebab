/*
 * Stand-in for the device-policy app's provider, which is not part of this project. It answers the
 * three questions EligibilityFetcher asks (is caching enabled, which apps are force-installed, what
 * priority a package has) from a policy its caller sets. Without priorities it acts as an older
 * policy app and refuses the priority query.
 */
package com.google.android.apps.work.clouddpc.arc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PolicyProvider extends ContentProvider {
  public static final String AUTHORITY = "com.google.android.apps.work.clouddpc.arc.provider";

  private boolean mEnabled;
  private List<String> mForceInstallApps = Collections.emptyList();
  private Map<String, Integer> mPriorities;

  /** Sets the policy; null priorities make the priority query unsupported. */
  public void setPolicy(boolean enabled, List<String> forceInstallApps,
      Map<String, Integer> priorities) {
    mEnabled = enabled;
    mForceInstallApps = forceInstallApps;
    mPriorities = priorities;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(projection);
    switch (uri.getLastPathSegment()) {
      case "apk_cache_enabled":
        cursor.addRow(new Object[] {mEnabled ? 1 : 0});
        return cursor;
      case "force_app_list":
        for (String packageName : mForceInstallApps) {
          cursor.addRow(new Object[] {packageName});
        }
        return cursor;
      case "cache_priority":
        if (mPriorities == null) {
          throw new UnsupportedOperationException("cache_priority");
        }
        // The only selection asked is "package_name=?".
        Integer priority = mPriorities.get(selectionArgs[0]);
        if (priority != null) {
          cursor.addRow(new Object[] {priority});
        }
        return cursor;
      default:
        return null;
    }
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
