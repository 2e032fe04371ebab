/*
 * The host's entry to the cache. The provider creates the CacheManager and hands each call, query
 * and file open straight to it; the legacy Play Store paths name files by package and file name
 * instead of by id. Every package lookup is reported to the system metrics service as a cache hit
 * or miss.
 */
package org.chromium.arc.apkcacheprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.android.server.arc.metrics.IArcMetricsService;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.chromium.arc.apkcacheprovider.db.FileEntry;

public class ApkCacheProvider extends ContentProvider {
  private static final String TAG = ApkCacheProvider.class.getSimpleName();

  static final String AUTHORITY = "org.chromium.arc.apkcacheprovider";
  /** The name under which the system metrics service is registered. */
  static final String METRICS_SERVICE = "arc_metrics";
  /** The key of CacheManager's answer in the Bundle that call returns. */
  static final String RESULT = "result";

  /**
   * Column order must match the row that query builds for each file: id, package, version, type,
   * attributes, size, hash.
   */
  private static final String[] FILE_COLUMNS =
      {"id", "package_name", "version_code", "type", "attributes", "size", "hash"};
  /**
   * Column order must match the row built in queryPackage; on a miss the cursor still carries
   * these columns, only with no rows.
   */
  private static final String[] PACKAGE_COLUMNS = {"version_code", "derived_apk_id",
      "certificate_hash", "obb_main_version", "obb_patch_version", "access_time"};

  /**
   * Set once in onCreate; every call, query and file open below goes through it.
   */
  CacheManager mCacheManager;

  /**
   * Only builds the CacheManager from the provider's context; returning true tells the system the
   * provider loaded.
   */
  @Override
  public boolean onCreate() {
    mCacheManager = new CacheManager(getContext());
    return true;
  }

  /** Formats an access time in UTC, for example 2026-12-17T10:05:00.000Z. */
  static String formatAccessTime(Date accessTime) {
    // A new formatter per call, since SimpleDateFormat holds mutable state and provider methods
    // can run on several binder threads at once; Locale.US keeps the digits ASCII whatever the
    // device locale.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    // Without the UTC zone the literal 'Z' would be printed after local time and mislabel it.
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(accessTime);
  }

  /**
   * Answers each named method with a Bundle holding CacheManager's answer under RESULT; an unknown
   * method name returns null rather than an empty Bundle.
   */
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    Bundle result = new Bundle();
    // All three keys are read before the switch, so extras must not be null even for methods that
    // use none of them; a missing long key reads as 0 and a missing string as null.
    String packageName = extras.getString("package_name");
    long versionCode = extras.getLong("version_code");
    long sessionId = extras.getLong("session_id");
    switch (method) {
      case "open_session":
        Long newSessionId = openSession(extras.getString("source"), extras.getString("attributes"));
        // A null session id leaves the Bundle empty, so the caller finds no RESULT key instead of
        // a number.
        if (newSessionId != null) {
          result.putLong(RESULT, newSessionId);
        }
        break;
      case "close_session":
        result.putInt(RESULT, mCacheManager.closeSession(sessionId));
        break;
      case "delete_session":
        result.putInt(RESULT, mCacheManager.deleteSession(sessionId));
        break;
      case "get_session_status":
        result.putInt(RESULT, mCacheManager.getSessionStatus(sessionId));
        break;
      case "reserve_base_apk":
        // The returned id is what openFile later expects as the last path segment of the URI it
        // writes through.
        result.putLong(RESULT, mCacheManager.reserveBaseApk(packageName, versionCode,
            extras.getString("attributes"), extras.getLong("size"), sessionId));
        break;
      case "reserve_attachment":
        result.putLong(RESULT, mCacheManager.reserveAttachment(packageName, versionCode,
            extras.getString("attributes"), extras.getLong("size"), extras.getString("type"),
            sessionId));
        break;
      case "delete_package":
        result.putInt(RESULT, mCacheManager.deletePackage(packageName, versionCode));
        break;
      default:
        return null;
    }
    return result;
  }

  /**
   * Expired sessions are pruned before each new session opens, so open_session and every legacy
   * write both do this work; what counts as expired is CacheManager's rule.
   */
  private Long openSession(String source, String attributes) {
    mCacheManager.removeExpiredSessions();
    return mCacheManager.openSession(source, attributes);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Two URI shapes: packages/<name> returns one package's summary; any other path lists files
    // filtered by the package_name, version_code and type query parameters.
    List<String> segments = uri.getPathSegments();
    if (segments.size() == 2 && "packages".equals(segments.get(0))) {
      return queryPackage(segments.get(1));
    }
    // version_code must be present and numeric, or Long.parseLong throws NumberFormatException out
    // of query.
    List<FileEntry> files = mCacheManager.getReadyToUseFiles(uri.getQueryParameter("package_name"),
        Long.parseLong(uri.getQueryParameter("version_code")), uri.getQueryParameter("type"));
    // A null list is passed on as a null cursor, while an empty list gives a cursor with columns
    // and no rows.
    if (files == null) {
      return null;
    }
    MatrixCursor cursor = new MatrixCursor(FILE_COLUMNS);
    for (FileEntry file : files) {
      cursor.addRow(new Object[] {file.getId(), file.getPackageName(), file.getVersionCode(),
          file.getType(), file.getAttributes(), file.getSize(), file.getHash()});
    }
    return cursor;
  }

  private Cursor queryPackage(String packageName) {
    CacheManager.CachedPackageInfo info = mCacheManager.getPackageInfo(packageName);
    // The hit or miss is reported before the cursor is built, so the metric counts lookups, not
    // successful reads.
    reportApkCacheHit(info != null);
    MatrixCursor cursor = new MatrixCursor(PACKAGE_COLUMNS);
    if (info != null) {
      cursor.addRow(new Object[] {info.apkFileInfo.getVersion(),
          info.apkFileInfo.getDerivedApkId(), info.apkFileInfo.getCertificateHash(),
          info.obbMainInfo.getVersion(), info.obbPatchInfo.getVersion(), info.accessTime});
    }
    return cursor;
  }

  private void reportApkCacheHit(boolean hit) {
    // The service is looked up on every report; if it is not registered the report is dropped
    // without a log line.
    IArcMetricsService service =
        IArcMetricsService.Stub.asInterface(ServiceManager.getService(METRICS_SERVICE));
    if (service == null) {
      return;
    }
    try {
      service.reportApkCacheHit(hit);
    } catch (RemoteException e) {
      // A failed binder call is only logged, so a metrics failure never fails the query that
      // triggered it.
      Log.e(TAG, "Failed to report the cache hit", e);
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    List<String> segments = uri.getPathSegments();
    if (segments.size() == 3 && "packages".equals(segments.get(0))) {
      // Only the exact mode "w" writes; every other mode, including "rw" and "wt", takes the read
      // path.
      return "w".equals(mode)
          ? openLegacyFileWrite(uri, segments.get(1), segments.get(2))
          : openLegacyFileRead(segments.get(1), segments.get(2));
    }
    return mCacheManager.openFile(Long.parseLong(uri.getLastPathSegment()), mode);
  }

  /** Reserves the named file in a legacy session of its own, which closes when the copy ends. */
  private ParcelFileDescriptor openLegacyFileWrite(Uri uri, String packageName, String fileName)
      throws FileNotFoundException {
    // The session is opened before the name is examined so that whichever reservation follows can
    // attach to it.
    Long sessionId = openSession("legacy_play_store", null);
    if (sessionId == null) {
      throw new FileNotFoundException("No session for " + fileName);
    }
    long versionCode = Long.parseLong(uri.getQueryParameter("version_code"));
    long size = Long.parseLong(uri.getQueryParameter("size"));
    // A name counts as an OBB only if it ends with the package's OBB suffix and starts with main.
    // or patch.; any other name that is not the base APK name leaves fileId at 0.
    boolean isObb = fileName.endsWith(CacheDirectory.getObbSuffixForPackage(packageName));
    long fileId = 0;
    if (fileName.equals(CacheDirectory.getApkFileNameForPackage(packageName))) {
      fileId = mCacheManager.reserveBaseApk(packageName, versionCode, null, size, sessionId);
    } else if (isObb && (fileName.startsWith("main.") || fileName.startsWith("patch."))) {
      // For example, a name main.<version><suffix> becomes type play.obb.main, with attributes
      // built from the version parsed out of that name.
      String type = fileName.startsWith("main.") ? "play.obb.main" : "play.obb.patch";
      String attributes = ObbFileInfo.getAttributesString(
          ObbFileInfo.extractObbVersionFromFileName(fileName));
      fileId = mCacheManager.reserveAttachment(packageName, versionCode, attributes, size, type,
          sessionId);
    }
    // On any failed reservation, including an unrecognised name, the session just opened is
    // deleted, then the failure surfaces as FileNotFoundException.
    if (fileId <= 0) {
      mCacheManager.deleteSession(sessionId);
      throw new FileNotFoundException("Cannot reserve " + fileName);
    }
    return mCacheManager.openFile(fileId, "w");
  }

  /**
   * OBB names must carry exactly the main or patch version recorded for the package, so main.<any
   * other version><suffix> is not found; unlike queryPackage, this lookup reports no hit or miss.
   */
  private ParcelFileDescriptor openLegacyFileRead(String packageName, String fileName)
      throws FileNotFoundException {
    CacheManager.CachedPackageInfo info = mCacheManager.getPackageInfo(packageName);
    if (info == null) {
      throw new FileNotFoundException(packageName + " is not in the cache");
    }
    String obbSuffix = CacheDirectory.getObbSuffixForPackage(packageName);
    // Stays 0 when no name matches; the outcome then rests on what openFile returns for that id.
    long fileId = 0;
    if (fileName.equals(CacheDirectory.getApkFileNameForPackage(packageName))) {
      fileId = info.apkFileInfo.getFileId();
    } else if (fileName.equals("main." + info.obbMainInfo.getVersion() + obbSuffix)) {
      fileId = info.obbMainInfo.getFileId();
    } else if (fileName.equals("patch." + info.obbPatchInfo.getVersion() + obbSuffix)) {
      fileId = info.obbPatchInfo.getFileId();
    }
    ParcelFileDescriptor fd = mCacheManager.openFile(fileId, "r");
    // A null descriptor becomes FileNotFoundException, the failure openFile callers expect.
    if (fd == null) {
      throw new FileNotFoundException(fileName + " is not in the cache");
    }
    return fd;
  }

  /**
   * The remaining ContentProvider operations do nothing: no MIME type, no inserts, nothing deleted
   * or updated; all writes go through call and openFile.
   */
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
