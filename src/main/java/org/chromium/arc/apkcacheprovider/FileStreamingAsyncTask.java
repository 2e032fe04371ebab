/*
 * Runs in the background to drain the read side of a pipe into a cache file, hashing the bytes
 * with SHA-256 as they pass and then storing the hash on the file's database entry. The FileEntry
 * supplies the id, the expected size and the session id. After the copy, whatever its outcome, the
 * task closes the entry's session if that session's source is the legacy one. All database access
 * goes through the shared database's DAOs, and every database error is logged rather than thrown.
 */
package org.chromium.arc.apkcacheprovider;

import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.chromium.arc.apkcacheprovider.db.ApkCacheDatabase;
import org.chromium.arc.apkcacheprovider.db.FileEntry;
import org.chromium.arc.apkcacheprovider.db.Session;

class FileStreamingAsyncTask extends AsyncTask<Void, Void, Void> {

  private static final String TAG = FileStreamingAsyncTask.class.getName();

  private final ParcelFileDescriptor readSide;
  private final File outFile;
  private final ApkCacheDatabase apkCacheDatabase;
  private final FileEntry fileEntry;

  FileStreamingAsyncTask(
      ParcelFileDescriptor readSide,
      File outFile,
      ApkCacheDatabase apkCacheDatabase,
      FileEntry fileEntry) {
    this.readSide = readSide;
    this.outFile = outFile;
    this.apkCacheDatabase = apkCacheDatabase;
    this.fileEntry = fileEntry;
  }

  @Override
  protected Void doInBackground(Void... params) {
    // Closing this stream also closes readSide, so the descriptor is released on every path out of
    // the method.
    try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(readSide)) {
      if (!outFile.exists()) {
        outFile.createNewFile();
      }

      // FileOutputStream truncates an existing file, so earlier contents are replaced rather than
      // appended to.
      try (OutputStream out = new FileOutputStream(outFile)) {
        MessageDigest sha256 = null;
        try {
          sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
          Log.wtf(TAG, "SHA-256 does not exist", e);
        }
        if (sha256 == null) {
          // Without a digest nothing is copied, but the finally block still runs.
          return null;
        }
        sha256.reset();
        int len;
        int total_size = 0;
        byte[] buff = new byte[32 * 1024];
        // The loop reads 32 KiB at a time and stops at end of stream, when read returns -1.
        while ((len = in.read(buff)) > 0) {
          out.write(buff, 0, len);
          sha256.update(buff, 0, len);
          total_size += len;
        }
        out.flush();
        // The result is URL-safe Base64 with no padding or line breaks, so a 32-byte digest
        // becomes 43 characters.
        String hash = Base64.encodeToString(
            sha256.digest(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        Log.i(TAG, "Hash of file " + fileEntry.getId() + ": " + hash);
        // A size mismatch is only logged; the hash is stored anyway.
        if (fileEntry.getSize() != total_size) {
          Log.e(TAG, "Wrong size of file: " + total_size + ", expected " + fileEntry.getSize());
        }
        try {
          // A result of 0 from updateHash is logged as a failure to update this entry.
          if (apkCacheDatabase.fileDao().updateHash(fileEntry.getId(), hash) == 0) {
            Log.e(TAG, "Failed to update hash for " + fileEntry.getId());
          }
        } catch (SQLiteException | IllegalStateException e) {
          Log.e(TAG, "Error occurred while updating hash for " + fileEntry.getId(), e);
        }
      }
    } catch (IOException e) {
      Log.e(TAG, "Failed to stream file", e);
    } finally {
      // Runs after success, after an IOException and after the early return when no digest is
      // available.
      closeLegacySessionIfNeeded();
    }
    return null;
  }

  private void closeLegacySessionIfNeeded() {
    Session session;
    try {
      session = apkCacheDatabase.sessionDao().findById(fileEntry.getSessionId());
    } catch (SQLiteException | IllegalStateException e) {
      Log.e(TAG, "Error occurred while finding the session by id", e);
      return;
    }
    // A missing session is logged and left alone.
    if (session == null) {
      Log.wtf(TAG, "Session " + fileEntry.getSessionId() + " does not exist");
      return;
    }
    // Only sessions with this exact source string are closed here; others are left for other code.
    if (session.getSource().equals("legacy_play_store")) {
      boolean updated;
      try {
        // Sets the status to 2 and counts it as done only if exactly one row changed.
        updated = apkCacheDatabase.sessionDao().updateStatus(session.getId(), 2) == 1;
      } catch (SQLiteException | IllegalStateException e) {
        Log.e(TAG, "Error occurred while updating session status", e);
        return;
      }
      if (updated) {
        Log.i(TAG, "Closed legacy session: " + session);
      } else {
        Log.wtf(TAG, "Cannot close legacy session: " + session);
      }
    }
  }
}
