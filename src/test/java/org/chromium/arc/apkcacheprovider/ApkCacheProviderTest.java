/*
 * Drives the cache provider through a ContentResolver, as an installer would. The tests make
 * call() requests for sessions, reservations and deletions, query ready files and package
 * descriptions, and open files for writing and reading, including by legacy file name. setUp
 * creates the cache directory, gives the policy provider priorities for five packages, and pauses
 * the AsyncTask executor, so write() must close its stream and then run the queued streaming task.
 * tearDown deletes the cache so each test starts empty. Assertions read the provider's
 * CacheManager through its ForTesting methods. The same methods back-date sessions and access
 * times to steer expiry and eviction.
 */
package org.chromium.arc.apkcacheprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.android.server.arc.metrics.ArcMetricsService;
import com.android.server.arc.metrics.IArcMetricsService;
import com.google.android.apps.work.clouddpc.arc.PolicyProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;

/** Calls, queries and file opens of the provider, through a ContentResolver as an installer. */
@RunWith(RobolectricTestRunner.class)
public class ApkCacheProviderTest {
  private static final Uri URI = Uri.parse("content://" + ApkCacheProvider.AUTHORITY);
  private static final String RESULT = ApkCacheProvider.RESULT;
  private static final String PKG = "com.example.app";
  private static final String OTHER = "com.example.other";
  private static final String LOW_OLD = "com.example.low.old";
  private static final String LOW_NEW = "com.example.low.new";
  private static final String LOWEST = "com.example.lowest";
  private static final String LEGACY = "legacy_play_store";
  private static final String BASE = "play.apk.base";
  private static final String MAIN = "play.obb.main";
  private static final byte[] BYTES = "apk bytes".getBytes();
  /**
   * 2^20 bytes, so 700 * MB is 734,003,200 bytes; used with long arithmetic to keep sizes above 2
   * GB from overflowing.
   */
  private static final long MB = 1L << 20;

  private final PausedExecutorService mExecutor = new PausedExecutorService();
  /**
   * Assigned in setUp, after the policy provider is registered.
   */
  private ContentResolver mResolver;

  @Before
  public void setUp() {
    // Creates the parent directories too; the provider keeps its index file here.
    new File(CacheManager.CACHE_DIR).mkdirs();
    PolicyProvider policy =
        Robolectric.setupContentProvider(PolicyProvider.class, PolicyProvider.AUTHORITY);
    // PKG and OTHER get 100, the two LOW packages get 50 and LOWEST gets 10. A package missing
    // from the map gets no priority, and reserving one returns 0.
    policy.setPolicy(true, List.of(),
        Map.of(PKG, 100, OTHER, 100, LOW_OLD, 50, LOW_NEW, 50, LOWEST, 10));
    // The pipe is a file here: the streaming task runs once the writer has closed its side.
    ShadowPausedAsyncTask.overrideExecutor(mExecutor);
    mResolver = RuntimeEnvironment.getApplication().getContentResolver();
  }

  @After
  public void tearDown() {
    File cacheDir = new File(CacheManager.CACHE_DIR);
    new CacheDirectory(cacheDir).deleteCache();
    cacheDir.delete();
    cacheDir.getParentFile().delete();
  }

  /**
   * Arguments alternate key and value. A String value is stored as a string and any other Number
   * as a long, so int literals such as 3 reach the provider as longs.
   */
  private Bundle call(String method, Object... keysAndValues) {
    Bundle extras = new Bundle();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      if (keysAndValues[i + 1] instanceof String) {
        extras.putString((String) keysAndValues[i], (String) keysAndValues[i + 1]);
      } else {
        extras.putLong((String) keysAndValues[i], ((Number) keysAndValues[i + 1]).longValue());
      }
    }
    return mResolver.call(URI, method, null, extras);
  }

  private Long openSession(String source) {
    Bundle result = call("open_session", "source", source);
    // Returns null when the reply has no result key, which is how a refused session shows up.
    return result.containsKey(RESULT) ? result.getLong(RESULT) : null;
  }

  private int sessionCall(String method, long sessionId) {
    return call(method, "session_id", sessionId).getInt(RESULT);
  }

  private long reserveBase(String packageName, long version, long size, long sessionId) {
    return call("reserve_base_apk", "package_name", packageName, "version_code", version,
        "size", size, "session_id", sessionId).getLong(RESULT);
  }

  /**
   * The attributes string is built from the OBB version, which is separate from the package's
   * version code.
   */
  private long reserveMainObb(String packageName, long version, int obbVersion, long sessionId) {
    return call("reserve_attachment", "package_name", packageName, "version_code", version,
        "size", 1, "type", MAIN, "attributes", ObbFileInfo.getAttributesString(obbVersion),
        "session_id", sessionId).getLong(RESULT);
  }

  /** Reserves a base APK in a session of its own, which is closed again. */
  private long cacheBase(String packageName, long version, long size) {
    long sessionId = openSession("installer");
    long id = reserveBase(packageName, version, size, sessionId);
    sessionCall("close_session", sessionId);
    return id;
  }

  private static Uri fileUri(long id) {
    return Uri.withAppendedPath(URI, "files/" + id);
  }

  private static Uri packageUri(String packageName) {
    return Uri.withAppendedPath(URI, "packages/" + packageName);
  }

  /**
   * version_code 3 and size 9 describe the legacy file; 9 is the length of "apk bytes".
   */
  private static Uri legacyUri(String fileName) {
    return packageUri(PKG).buildUpon().appendPath(fileName)
        .appendQueryParameter("version_code", "3").appendQueryParameter("size", "9").build();
  }

  /**
   * Looks up the on-disk file for an id through a CacheDirectory over the same cache directory.
   */
  private static File fileOf(long id) {
    return new CacheDirectory(new File(CacheManager.CACHE_DIR)).getFileById(id);
  }

  private void write(Uri uri, byte[] bytes) throws IOException {
    try (OutputStream out =
        new ParcelFileDescriptor.AutoCloseOutputStream(mResolver.openFileDescriptor(uri, "w"))) {
      out.write(bytes);
    }
    // Runs only after the try block has closed the descriptor, so the streaming task sees the
    // complete bytes.
    mExecutor.runAll();
  }

  private byte[] read(Uri uri) throws IOException {
    try (InputStream in =
        new ParcelFileDescriptor.AutoCloseInputStream(mResolver.openFileDescriptor(uri, "r"))) {
      return in.readAllBytes();
    }
  }

  /**
   * Returns null when the query returns no cursor, and otherwise the ids from column 0. Tests use
   * the null to detect an unknown package and the empty list to detect that nothing is ready yet.
   */
  private List<Long> readyFiles(String packageName, long version, String type) {
    Uri uri = URI.buildUpon().appendPath("files").appendQueryParameter("package_name", packageName)
        .appendQueryParameter("version_code", "" + version).appendQueryParameter("type", type)
        .build();
    try (Cursor cursor = mResolver.query(uri, null, null, null, null)) {
      if (cursor == null) {
        return null;
      }
      List<Long> ids = new ArrayList<>();
      while (cursor.moveToNext()) {
        ids.add(cursor.getLong(0));
      }
      return ids;
    }
  }

  private CacheManager cacheManager() {
    try (ContentProviderClient client = mResolver.acquireContentProviderClient(URI)) {
      // Reaches into the provider's field directly, which works because the test shares its
      // package.
      return ((ApkCacheProvider) client.getLocalContentProvider()).mCacheManager;
    }
  }

  /** Tells the package manager what the cached APK holds, as it can't parse one here. */
  private static void describeApk(long id) {
    PackageInfo info = new PackageInfo();
    info.versionCode = 3;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.metaData = new Bundle();
    // Shows up as derived_apk_id 7 in the package lookup.
    info.applicationInfo.metaData.putInt("com.android.vending.derived.apk.id", 7);
    // The package lookup reports the certificate hash as the SHA-1 of these three bytes.
    info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setPackageArchiveInfo(fileOf(id).getAbsolutePath(), info);
  }

  private long cacheDescribedApk(long sessionId) throws IOException {
    // The reserved size equals BYTES.length, so the write fills exactly the space that was
    // reserved.
    long id = reserveBase(PKG, 3, BYTES.length, sessionId);
    write(fileUri(id), BYTES);
    describeApk(id);
    return id;
  }

  @Test
  public void providerKeepsItsIndexInTheCacheDir() {
    assertNotNull(openSession("installer"));
    // The index file exists once the first call has gone through the provider.
    assertTrue(new File(CacheManager.CACHE_DIR, CacheManager.DATABASE_NAME).isFile());
  }

  @Test
  public void openSessionBlocksBySourceAndRemovesExpiredSessions() {
    CacheManager manager = cacheManager();
    // Two legacy sessions can coexist, but while they are live an installer session is refused.
    long play = openSession(LEGACY);
    long otherPlay = openSession(LEGACY);
    assertNull(openSession("installer"));
    manager.updateSessionTimestampForTesting(play, minutesAgo(11));
    manager.updateSessionTimestampForTesting(otherPlay, minutesAgo(11));
    // Back-dated by 11 minutes, both legacy sessions count as expired. Opening this session
    // removes them, so play's status becomes 0.
    long installer = openSession("installer");
    assertEquals(0, sessionCall("get_session_status", play));

    assertNull(openSession(LEGACY));
    // At 9 minutes the installer session still blocks; at 11 minutes it has expired. Expiry
    // therefore lies between those two ages.
    manager.updateSessionTimestampForTesting(installer, minutesAgo(9));
    assertNull(openSession("installer"));
    manager.updateSessionTimestampForTesting(installer, minutesAgo(11));
    assertNotNull(openSession(LEGACY));
    assertEquals(0, sessionCall("get_session_status", installer));
  }

  private static Date minutesAgo(int minutes) {
    // The product is taken in long: 11 minutes gives 660,000 ms.
    return new Date(System.currentTimeMillis() - minutes * 60_000L);
  }

  @Test
  public void closeAndDeleteSession() throws IOException {
    long sessionId = openSession("installer");
    long id = reserveBase(PKG, 3, BYTES.length, sessionId);
    long obb = reserveMainObb(PKG, 3, 3, sessionId);
    write(fileUri(id), BYTES);
    // Status 1 means the session is open; writing does not close it. A read open returns null
    // while the session is still open.
    assertEquals(1, sessionCall("get_session_status", sessionId));
    assertNull(mResolver.openFileDescriptor(fileUri(id), "r"));

    // Closing returns 1 and moves the status to 2. Both the base APK and the OBB then become
    // visible to the files query.
    assertEquals(1, sessionCall("close_session", sessionId));
    assertEquals(2, sessionCall("get_session_status", sessionId));
    assertEquals(List.of(id), readyFiles(PKG, 3, BASE));
    assertEquals(List.of(obb), readyFiles(PKG, 3, MAIN));

    // Deleting returns 1 and removes the files and their entries, leaving status 0. Repeating the
    // delete, or closing the session afterwards, returns 0.
    assertEquals(1, sessionCall("delete_session", sessionId));
    assertEquals(0, sessionCall("get_session_status", sessionId));
    assertFalse(fileOf(id).exists());
    assertNull(readyFiles(PKG, 3, BASE));
    assertNull(cacheManager().getFileEntryForTesting(obb));
    assertEquals(0, sessionCall("delete_session", sessionId));
    assertEquals(0, sessionCall("close_session", sessionId));
  }

  @Test
  public void reserveBaseApkReplacesTheSameVersionAndKeepsOneOtherVersion() {
    CacheManager manager = cacheManager();
    long v1 = cacheBase(PKG, 1, 5);
    // v1 is given the older access time (1000), so it is the version evicted when v3 arrives; v2
    // at 2000 is kept.
    manager.updateFileEntryAccessTimeForTesting(v1, new Date(1000));
    long v2 = cacheBase(PKG, 2, 5);
    manager.updateFileEntryAccessTimeForTesting(v2, new Date(2000));
    long v3 = cacheBase(PKG, 3, 5);
    assertNull(manager.getFileEntryForTesting(v1));
    assertNotNull(manager.getFileEntryForTesting(v2));
    assertEquals(100, manager.getFileEntryForTesting(v3).getPriority());

    // Reserving the same version again drops the earlier v3 entry in favour of a new id, and v2
    // survives once more.
    long v3Again = cacheBase(PKG, 3, 5);
    assertNull(manager.getFileEntryForTesting(v3));
    assertNotNull(manager.getFileEntryForTesting(v3Again));
    assertNotNull(manager.getFileEntryForTesting(v2));

    // 0 means refused: the unlisted package has no priority in the policy.
    assertEquals(0, cacheBase("com.example.unlisted", 1, 5));
  }

  @Test
  public void reserveBaseApkEvictsLowerPriorityLeastRecentlyUsedPackages() {
    CacheManager manager = cacheManager();
    long sessionId = openSession("installer");
    // LOW_OLD's APK (700 MB) and its OBB are cached, then LOW_NEW's APK (700 MB). Back-dating
    // makes LOW_OLD the least recently used.
    long oldApk = reserveBase(LOW_OLD, 1, 700 * MB, sessionId);
    long oldObb = reserveMainObb(LOW_OLD, 1, 1, sessionId);
    sessionCall("close_session", sessionId);
    long newApk = cacheBase(LOW_NEW, 1, 700 * MB);
    manager.updateFileEntryAccessTimeForTesting(oldApk, new Date(1000));
    manager.updateFileEntryAccessTimeForTesting(newApk, new Date(2000));
    // The least recently used of all, but still being written.
    long writing = openSession(LEGACY);
    long lowest = reserveBase(LOWEST, 1, 300 * MB, writing);

    long legacy = openSession(LEGACY);
    // Reserving 1024 MB for PKG (priority 100) evicts LOW_OLD's APK together with its OBB. LOW_NEW
    // is kept, and so is LOWEST's 300 MB file, because its session is still open.
    long apk = reserveBase(PKG, 1, 1024 * MB, legacy);
    assertTrue(apk > 0);
    assertNull(manager.getFileEntryForTesting(oldApk));
    assertNull(manager.getFileEntryForTesting(oldObb));
    assertNotNull(manager.getFileEntryForTesting(newApk));
    assertNotNull(manager.getFileEntryForTesting(lowest));

    // Higher priority files are outside a lower priority's budget and are never evicted for it.
    assertEquals(0, reserveBase(LOW_OLD, 2, 1025 * MB, legacy));
    assertNotNull(manager.getFileEntryForTesting(apk));
    assertNotNull(manager.getFileEntryForTesting(newApk));
  }

  @Test
  public void reserveAttachmentNeedsTheBaseApkOfItsVersion() {
    long sessionId = openSession("installer");
    // -1 means the attachment has no base APK of the same version in the cache; version 4 below
    // fails the same way.
    assertEquals(-1, reserveMainObb(PKG, 3, 3, sessionId));
    reserveBase(PKG, 3, 5, sessionId);
    long obb = reserveMainObb(PKG, 3, 3, sessionId);
    assertTrue(obb > 0);
    assertEquals(-1, reserveMainObb(PKG, 4, 4, sessionId));
    sessionCall("close_session", sessionId);
    assertEquals(List.of(obb), readyFiles(PKG, 3, MAIN));
  }

  @Test
  public void writtenBytesLandInTheFileWithTheirHash() throws Exception {
    long sessionId = openSession("installer");
    long id = reserveBase(PKG, 3, BYTES.length, sessionId);
    write(fileUri(id), BYTES);
    assertArrayEquals(BYTES, Files.readAllBytes(fileOf(id).toPath()));
    // SHA-256 gives 32 bytes, which URL-safe Base64 without padding writes as 43 characters.
    String hash = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(BYTES));
    assertEquals(hash, cacheManager().getFileEntryForTesting(id).getHash());
    assertEquals(1, sessionCall("get_session_status", sessionId));
  }

  @Test
  public void readyFilesComeFromClosedSessionsOnly() {
    long sessionId = openSession("installer");
    long id = reserveBase(PKG, 3, 5, sessionId);
    // An empty list rather than null: the package is known, but its session is still open.
    assertEquals(List.of(), readyFiles(PKG, 3, BASE));
    sessionCall("close_session", sessionId);
    // Version 0 matches the version-3 entry, so 0 acts as any version.
    assertEquals(List.of(id), readyFiles(PKG, 0, BASE));
    assertNull(readyFiles(OTHER, 0, BASE));
  }

  @Test
  public void readingAFileMarksItUsed() throws IOException {
    long sessionId = openSession("installer");
    long id = reserveBase(PKG, 3, BYTES.length, sessionId);
    write(fileUri(id), BYTES);
    sessionCall("close_session", sessionId);
    cacheManager().updateFileEntryAccessTimeForTesting(id, new Date(1000));
    // Access time is back-dated to 1000 ms, and reading the file pushes it past that value.
    assertArrayEquals(BYTES, read(fileUri(id)));
    assertTrue(cacheManager().getFileEntryForTesting(id).getAccessTime().getTime() > 1000);
  }

  @Test
  public void packageLookupDescribesTheCachedPackage() throws Exception {
    long sessionId = openSession("installer");
    long apk = cacheDescribedApk(sessionId);
    reserveMainObb(PKG, 3, 3, sessionId);
    long newestMain = reserveMainObb(PKG, 3, 5, sessionId);
    sessionCall("close_session", sessionId);
    cacheManager().updateFileEntryAccessTimeForTesting(apk, new Date(1000));
    // 86,400,000 ms is one day after the epoch. It is later than the APK's 1000, and the lookup
    // reports it, so access_time comes from the package's most recently used file.
    cacheManager().updateFileEntryAccessTimeForTesting(newestMain, new Date(86_400_000L));

    try (Cursor cursor = mResolver.query(packageUri(PKG), null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals(3, cursor.getInt(cursor.getColumnIndexOrThrow("version_code")));
      assertEquals(7, cursor.getInt(cursor.getColumnIndexOrThrow("derived_apk_id")));
      String hash = Base64.getUrlEncoder().withoutPadding()
          .encodeToString(MessageDigest.getInstance("SHA-1").digest(new byte[] {1, 2, 3}));
      assertEquals(hash, cursor.getString(cursor.getColumnIndexOrThrow("certificate_hash")));
      // 5 is the newer of the two main OBB versions (3 and 5); -1 stands for the absent patch OBB.
      assertEquals(5, cursor.getInt(cursor.getColumnIndexOrThrow("obb_main_version")));
      assertEquals(-1, cursor.getInt(cursor.getColumnIndexOrThrow("obb_patch_version")));
      assertEquals("1970-01-02T00:00:00.000Z",
          cursor.getString(cursor.getColumnIndexOrThrow("access_time")));
    }
    try (Cursor cursor = mResolver.query(packageUri(OTHER), null, null, null, null)) {
      // An uncached package yields an empty cursor, not null.
      assertEquals(0, cursor.getCount());
    }
  }

  @Test
  public void packageLookupSkipsFilesOfOpenSessions() throws IOException {
    long sessionId = openSession("installer");
    long apk = cacheDescribedApk(sessionId);
    reserveMainObb(PKG, 3, 3, sessionId);
    sessionCall("close_session", sessionId);
    cacheManager().updateFileEntryAccessTimeForTesting(apk, new Date(1000));

    long open = openSession("installer");
    reserveMainObb(PKG, 3, 5, open);
    try (Cursor cursor = mResolver.query(packageUri(PKG), null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      // The main OBB of version 5 sits in an open session, so the lookup still reports 3 from the
      // closed one.
      assertEquals(3, cursor.getInt(cursor.getColumnIndexOrThrow("obb_main_version")));
    }
    long newer = reserveBase(PKG, 4, BYTES.length, open);
    write(fileUri(newer), BYTES);
    describeApk(newer);
    try (Cursor cursor = mResolver.query(packageUri(PKG), null, null, null, null)) {
      // Once a newer base APK has been written and described in the open session, the lookup
      // returns no rows at all.
      assertEquals(0, cursor.getCount());
    }
  }

  @Test
  public void packageLookupsAreReportedToTheMetricsService() throws IOException {
    ArcMetricsService service = new ArcMetricsService();
    // Registers the service under the name the provider looks up, so the provider's reports land
    // in this object.
    ShadowServiceManager.addBinderService(
        ApkCacheProvider.METRICS_SERVICE, IArcMetricsService.class, service);
    long sessionId = openSession("installer");
    cacheDescribedApk(sessionId);
    sessionCall("close_session", sessionId);
    mResolver.query(packageUri(OTHER), null, null, null, null).close();
    mResolver.query(packageUri(PKG), null, null, null, null).close();
    // The OTHER lookup is a miss (false) and the PKG lookup a hit (true), recorded in query order.
    assertEquals(List.of(false, true), service.getReports());
  }

  @Test
  public void legacyFilesAreWrittenAndReadByName() throws IOException {
    // Legacy OBB names take the form "main|patch.<OBB version>.<package>.obb".
    String main = "main.3." + PKG + ".obb";
    String patch = "patch.4." + PKG + ".obb";
    write(legacyUri(PKG + ".apk"), BYTES);
    write(legacyUri(main), "main".getBytes());
    write(legacyUri(patch), "patch".getBytes());
    // Each legacy session closed itself when its copy ended.
    long apk = readyFiles(PKG, 3, BASE).get(0);
    assertEquals(1, readyFiles(PKG, 3, "play.obb.patch").size());
    describeApk(apk);

    assertArrayEquals(BYTES, read(legacyUri(PKG + ".apk")));
    assertArrayEquals("main".getBytes(), read(legacyUri(main)));
    assertArrayEquals("patch".getBytes(), read(legacyUri(patch)));
    // No main OBB of version 2 is cached, so the open fails. A name that is neither the APK nor an
    // OBB is refused for writing.
    assertThrows(FileNotFoundException.class, () -> read(legacyUri("main.2." + PKG + ".obb")));
    assertThrows(FileNotFoundException.class, () -> write(legacyUri("notes.txt"), BYTES));
    // The session opened for the refused name is gone, so it blocks nobody.
    assertNotNull(openSession("installer"));
  }

  @Test
  public void deletePackageRemovesOneVersionOrAll() {
    long sessionId = openSession("installer");
    reserveBase(PKG, 1, 5, sessionId);
    reserveMainObb(PKG, 1, 1, sessionId);
    reserveBase(PKG, 2, 5, sessionId);
    // Version 1 removes two entries, its base APK and its OBB. Version 0 then removes the one
    // entry left, the version-2 base APK, and repeating it finds nothing.
    assertEquals(2, call("delete_package", "package_name", PKG, "version_code", 1).getInt(RESULT));
    assertEquals(1, call("delete_package", "package_name", PKG, "version_code", 0).getInt(RESULT));
    assertEquals(0, call("delete_package", "package_name", PKG, "version_code", 0).getInt(RESULT));
  }
}
