/*
 * Example client, run by the README's start command and left out of the tests. It does the host's
 * part (the device's cache directory, the policy app's stand-in, what the cached APK holds, and
 * the streaming task run once the writer has closed its side), then works the cache through a
 * ContentResolver as an installer would, printing each answer.
 */
package org.chromium.arc.apkcacheprovider;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.google.android.apps.work.clouddpc.arc.PolicyProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ApkCacheExample {
  /**
   * Authority of the cache provider; every call, query and file open below is made against this
   * base URI.
   */
  private static final Uri URI = Uri.parse("content://org.chromium.arc.apkcacheprovider");
  private static final String PKG = "com.example.app";

  /**
   * Holds the provider's AsyncTask work until runAll is called, so the streaming from a written
   * file runs only when the test lets it.
   */
  private final PausedExecutorService mExecutor = new PausedExecutorService();
  private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

  /**
   * Prints the "result" value of every reply, so the output follows each step of the session in
   * order.
   */
  private Bundle call(String method, Bundle extras) {
    Bundle result = mResolver.call(URI, method, null, extras);
    System.out.println(method + " -> " + result.get("result"));
    return result;
  }

  /**
   * Every reservation is for version 3 with a size of 5, matching the five bytes of "APK.." and
   * "OBB..". The base APK passes null type and attributes.
   */
  private long reserve(String method, long sessionId, String type, String attributes) {
    Bundle extras = new Bundle();
    extras.putString("package_name", PKG);
    extras.putLong("version_code", 3);
    extras.putLong("size", 5);
    extras.putLong("session_id", sessionId);
    extras.putString("type", type);
    extras.putString("attributes", attributes);
    return call(method, extras).getLong("result");
  }

  private void write(long id, String text) throws Exception {
    Uri uri = Uri.withAppendedPath(URI, "files/" + id);
    try (OutputStream out =
        new ParcelFileDescriptor.AutoCloseOutputStream(mResolver.openFileDescriptor(uri, "w"))) {
      out.write(text.getBytes());
    }
    // The stream is closed first, so the queued task sees the finished content before it runs.
    mExecutor.runAll();
    System.out.println("wrote \"" + text + "\" to " + uri);
  }

  private void print(Uri uri) {
    try (Cursor cursor = mResolver.query(uri, null, null, null, null)) {
      // Dumps every row of the query result to standard output.
      System.out.println(uri + " -> " + DatabaseUtils.dumpCursorToString(cursor));
    }
  }

  @Test
  public void run() throws Exception {
    // The cache directory must exist before the provider opens its index inside it.
    File cacheDir = new File(CacheManager.CACHE_DIR);
    cacheDir.mkdirs();
    // Caching is enabled, the force-install list is empty, and PKG gets priority 100, which makes
    // its reservations eligible.
    Robolectric.setupContentProvider(PolicyProvider.class, PolicyProvider.AUTHORITY)
        .setPolicy(true, List.of(), Map.of(PKG, 100));
    // Must be in place before the first write; otherwise the streaming task would not wait for
    // runAll.
    ShadowPausedAsyncTask.overrideExecutor(mExecutor);

    Bundle source = new Bundle();
    source.putString("source", "installer");
    long sessionId = call("open_session", source).getLong("result");
    long apk = reserve("reserve_base_apk", sessionId, null, null);
    write(apk, "APK..");
    // The attachment uses the same session and version 3, so the base APK reserved just before is
    // the one it belongs to.
    long obb = reserve("reserve_attachment", sessionId, "play.obb.main",
        ObbFileInfo.getAttributesString(3));
    write(obb, "OBB..");
    Bundle session = new Bundle();
    session.putLong("session_id", sessionId);
    // The files query below lists only files of closed sessions, so the session is closed before
    // the lookup.
    call("close_session", session);
    call("get_session_status", session);

    print(URI.buildUpon().appendPath("files").appendQueryParameter("package_name", PKG)
        .appendQueryParameter("version_code", "3").appendQueryParameter("type", "play.apk.base")
        .build());

    // Robolectric can't collect an APK's signatures: the host tells what the cached file holds.
    PackageInfo info = new PackageInfo();
    // versionCode 3 matches the version that was reserved and written.
    info.versionCode = 3;
    info.applicationInfo = new ApplicationInfo();
    info.signatures = new Signature[] {new Signature("0102")};
    // The package manager entry is keyed by the absolute path of the cached file for this id.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(
        new CacheDirectory(cacheDir).getFileById(apk).getAbsolutePath(), info);
    print(Uri.withAppendedPath(URI, "packages/" + PKG));

    // The APK is read back by its file name under the package path, not by its id.
    Uri apkUri = Uri.withAppendedPath(URI, "packages/" + PKG + "/" + PKG + ".apk");
    try (InputStream in =
        new ParcelFileDescriptor.AutoCloseInputStream(mResolver.openFileDescriptor(apkUri, "r"))) {
      System.out.println("read " + apkUri + " -> \"" + new String(in.readAllBytes()) + "\"");
    }

    // File.delete fails on a directory that is not empty, so the parent is removed only if nothing
    // else is left in it.
    new CacheDirectory(cacheDir).deleteCache();
    cacheDir.delete();
    cacheDir.getParentFile().delete();
  }
}
