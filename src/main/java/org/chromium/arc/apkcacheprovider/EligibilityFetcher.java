/*
 * Decides whether a package's APK should be cached, and with what priority, by asking a content
 * provider three things (whether caching is enabled, which apps are force-installed, and each
 * package's priority) and by checking the package manager's system flag. Every public answer first
 * checks the enabled flag. Preinstalled system apps then always qualify with priority 200, and
 * other apps depend on the provider's answers. Each query opens and closes its own cursor, so
 * nothing is kept between calls and every call reflects the provider's current state.
 */
package org.chromium.arc.apkcacheprovider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class EligibilityFetcher {

  private static final String TAG = EligibilityFetcher.class.getName();

  private static final Uri CONTENT_FORCE_APP_LIST_URI =
      Uri.parse("content://com.google.android.apps.work.clouddpc.arc.provider/force_app_list");

  private static final Uri CONTENT_IS_APK_CACHE_ENABLED_URI =
      Uri.parse("content://com.google.android.apps.work.clouddpc.arc.provider/apk_cache_enabled");

  private static final Uri CONTENT_CACHE_PRIORITY_URI =
      Uri.parse("content://com.google.android.apps.work.clouddpc.arc.provider/cache_priority");

  private static final String[] FORCE_APP_LIST_CONTENT_PROJECTION =
      new String[] {"package_name"};

  private static final String[] APK_CACHE_ENABLED_CONTENT_PROJECTION =
      new String[] {"is_enabled"};

  private static final String[] CACHE_PRIORITY_CONTENT_PROJECTION =
      new String[] {"cache_priority"};

  private final Context mContext;

  protected EligibilityFetcher(Context context) {
    mContext = context;
  }

  /** Checks if the app should be added to the cache. */
  public boolean isEligibleForCaching(String packageName) {
    // Short-circuits, so when caching is disabled no package lookup or force-list query runs.
    return isApkCacheEnabled() && (isPreinstalled(packageName) || isForceInstallApp(packageName));
  }

  private boolean isApkCacheEnabled() {
    try (Cursor cursor =
        mContext.getContentResolver().query(
            CONTENT_IS_APK_CACHE_ENABLED_URI,
            APK_CACHE_ENABLED_CONTENT_PROJECTION,
            /* selection */ null,
            /* selectionArgs */ null,
            /* sortOrder */ null)) {
      // A null cursor, such as when the provider cannot be reached, counts as disabled.
      if (cursor == null) {
        return false;
      }
      // Only the first row matters because the loop returns on its first pass: an empty result or
      // any value other than 1 means disabled.
      while (cursor.moveToNext()) {
        return cursor.getInt(0) == 1;
      }
      return false;
    }
  }

  /** Returns true if the input is in the force app list; false otherwise */
  private boolean isForceInstallApp(String packageName) {
    try (Cursor cursor =
        mContext.getContentResolver().query(
            CONTENT_FORCE_APP_LIST_URI,
            FORCE_APP_LIST_CONTENT_PROJECTION,
            /* selection */ null,
            /* selectionArgs */ null,
            /* sortOrder */ null)) {
      if (cursor == null) {
        return false;
      }
      // Scans the whole unfiltered list. Calling equals on packageName means a null row simply
      // fails to match.
      while (cursor.moveToNext()) {
        String forceInstallApp = cursor.getString(0);
        if (packageName.equals(forceInstallApp)) {
          return true;
        }
      }
      return false;
    }
  }

  /** Returns true if {@code packageName} is a system app; false otherwise */
  private boolean isPreinstalled(String packageName) {
    ApplicationInfo appInfo;

    try {
      appInfo = mContext.getPackageManager().getApplicationInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      // A package that is not installed is never preinstalled.
      return false;
    }

    // Only FLAG_SYSTEM counts, so updated system apps also qualify.
    return appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
  }

  /** Get download priority for a package. */
  public int getCachePriority(String packageName) {
    if (!isApkCacheEnabled()) {
      // Integer.MIN_VALUE is returned in every case where the package should get no cache
      // priority.
      return Integer.MIN_VALUE;
    }

    if (isPreinstalled(packageName)) {
      // System apps get the fixed priority 200 without querying the provider.
      return 200;
    }

    String[] priorityArgs = {packageName};
    try (Cursor cursor =
        mContext.getContentResolver().query(
            CONTENT_CACHE_PRIORITY_URI,
            CACHE_PRIORITY_CONTENT_PROJECTION,
            /* selection */ "package_name=?",
            /* selectionArgs */ priorityArgs,
            /* sortOrder */ null)) {
      if (cursor == null) {
        return Integer.MIN_VALUE;
      }

      // Only the first matching row is used; no row gives MIN_VALUE.
      if (cursor.moveToFirst()) {
        return cursor.getInt(0);
      }
      return Integer.MIN_VALUE;
    } catch (UnsupportedOperationException e) {
      // When the provider rejects the priority query, eligibility decides instead. The enabled
      // flag and the system check already passed above, so in effect only force-listed apps get
      // 200 here and everything else gets MIN_VALUE.
      Log.w(TAG, "CloudDPC does not support priority");
      if (isEligibleForCaching(packageName)) {
        return 200;
      }
      return Integer.MIN_VALUE;
    }
  }
}
