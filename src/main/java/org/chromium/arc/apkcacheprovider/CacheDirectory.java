/*
 * Manages an on-disk cache root whose cached files live in a "files" subdirectory, each file named
 * by its numeric id. createOpaqueFilesDirIfNeeded should run before files are stored there. Files
 * are then located or removed by id through getFileById and deleteFileById. deleteCache removes
 * everything under the root but keeps the root directory itself. The static helpers only build the
 * APK name and OBB suffix expected for a package.
 */
package org.chromium.arc.apkcacheprovider;

import android.util.Log;

import java.io.File;

/**
 * Interface to a directory, in which all the cached APK and OBB files are saved.
 */
class CacheDirectory {
  private static final String TAG = CacheDirectory.class.getName();

  private final File mCacheRoot;
  private final File mCacheOpaqueFilesDir;

  /** Create object holding link to a directory with cached APK/OBB files.
   *
   * @param rootDir Root directory of the cache.
   */
  CacheDirectory(File rootDir) {
    mCacheRoot = rootDir;
    mCacheOpaqueFilesDir = new File(mCacheRoot, "files");
  }

  boolean createOpaqueFilesDirIfNeeded() {
    // A plain file occupying the path is removed first so the directory can be made; returns false
    // if that removal or mkdir fails.
    if (mCacheOpaqueFilesDir.isFile() && !mCacheOpaqueFilesDir.delete())
      return false;
    if (!mCacheOpaqueFilesDir.exists())
      return mCacheOpaqueFilesDir.mkdir();
    return true;
  }

  /** Deletes directory recursively.
   *
   * @param dir Directory.
   */
  private void deleteDir(File dir) {
    if (!dir.exists() || !dir.isDirectory())
      return;
    for (File file : dir.listFiles()) {
      if (file.isDirectory()) {
        deleteDir(file);
      } else {
        file.delete();
      }
    }
    // Runs after the loop because a directory must be empty before delete succeeds; its result is
    // ignored.
    dir.delete();
  }

  /**
   * Delete whole cache with content.
   */
  void deleteCache() {
    File[] files = mCacheRoot.listFiles();
    if (files == null) {
      Log.e(TAG, "Cache directory does not exist");
      return;
    }
    // Top-level directories are emptied recursively, while top-level files are deleted directly,
    // with each failure logged.
    for (File file : files) {
      if (file.isDirectory()) {
        deleteDir(file);
      } else if (!file.delete()) {
        Log.e(TAG, "Failed to delete " + file.getAbsolutePath());
      }
    }
    Log.w(TAG, "Deleted cache");
  }

  /**
   * @param fileId File ID which is opaque index for a file in Chrome's cache.
   * @return The file from Chrome's cache with this ID.
   */
  File getFileById(final long fileId) {
    // Ids become 16 zero-padded lowercase hex digits; for example, 255 gives 00000000000000ff, and
    // negative ids print as their two's-complement value.
    return new File(mCacheOpaqueFilesDir, String.format("%1$016x", fileId));
  }

  boolean deleteFileById(final long fileId) {
    File file = getFileById(fileId);
    // A file that is already absent counts as successfully deleted.
    return !file.exists() || file.delete();
  }

  /**
   * @param packageName Package name in Android.
   * @return Expected APK file name.
   */
  static String getApkFileNameForPackage(final String packageName) {
    return packageName + ".apk";
  }

  /**
   * @param packageName Package name in Android.
   * @return OBB file suffix.
   */
  static String getObbSuffixForPackage(final String packageName) {
    // For example, package com.example.app yields .com.example.app.obb.
    return "." + packageName + ".obb";
  }
}
