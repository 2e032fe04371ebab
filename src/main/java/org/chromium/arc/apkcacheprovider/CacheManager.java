/*
 * Keeps a cache of app package files, base APKs plus attachment files such as OBB main and patch
 * files, in CACHE_DIR, with a Room index of file entries and the upload sessions that created
 * them. A writer opens a session (status 1), reserves a base APK entry and then attachments for
 * the same version, streams each file's bytes through a pipe opened in "w" mode, and closes the
 * session (status 2). Readers only get files whose session is closed. EligibilityFetcher gives
 * each package a priority, with Integer.MIN_VALUE meaning the package is not cached at all. A
 * fixed byte budget bounds the cache, and making room evicts base APKs of other packages together
 * with their attachments.
 */
package org.chromium.arc.apkcacheprovider;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import androidx.room.Room;

import com.android.internal.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.chromium.arc.apkcacheprovider.db.ApkCacheDatabase;
import org.chromium.arc.apkcacheprovider.db.ExternalDatabaseContext;
import org.chromium.arc.apkcacheprovider.db.FileEntry;
import org.chromium.arc.apkcacheprovider.db.Session;

/** This class manages the underlying database and the directory for the cache. */
class CacheManager {
    private static final String TAG = CacheManager.class.getCanonicalName();
    /**
     * Both the cache files and the index database live under this directory.
     */
    @VisibleForTesting static final String CACHE_DIR = "/var/run/arc/apkcache";

    @VisibleForTesting static final String DATABASE_NAME = "index.db";

    /**
     * Used to build ApkFileInfo objects and a default EligibilityFetcher.
     */
    private final Context mContext;
    /**
     * Maps file entry ids to files on disk, so every FileEntry id is also the name under which its
     * file is looked up.
     */
    private CacheDirectory mCacheDirectory;
    /**
     * Built with allowMainThreadQueries, so every DAO call in this class runs synchronously on the
     * calling thread.
     */
    private ApkCacheDatabase mApkCacheDatabase;

    /**
     * Not final so tests can swap it in, and it is asked on every lookup, reservation and open.
     */
    private EligibilityFetcher mEligibilityFetcher;

    // The most recently started streaming task, exposed so that tests can wait for it.
    @VisibleForTesting FileStreamingAsyncTask mFileStreamingTask;

    /**
     * The database and the CacheDirectory are built over the same File, which keeps the index and
     * the files in one place.
     */
    CacheManager(Context context) {
        final File cacheDir = new File(CACHE_DIR);
        mEligibilityFetcher = new EligibilityFetcher(context);
        mContext = context;
        // The database is created in CACHE_DIR through ExternalDatabaseContext.
        mApkCacheDatabase =
                Room.databaseBuilder(new ExternalDatabaseContext(context, cacheDir), ApkCacheDatabase.class, DATABASE_NAME)
                        .allowMainThreadQueries()
                        .build();

        mCacheDirectory = new CacheDirectory(cacheDir);
    }

    /** Returns the current time, taken from a UTC calendar. */
    static Date getCurrentTime() {
        // Calendar.getTime returns an absolute instant, so the UTC zone does not change the value,
        // only how the calendar would format fields.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        return cal.getTime();
    }

    /**
     * Result of getPackageInfo; accessTime is the formatted latest access time across the base APK
     * and its chosen OBB files.
     */
    static class CachedPackageInfo {
        final ApkFileInfo apkFileInfo;
        final ObbFileInfo obbMainInfo;
        final ObbFileInfo obbPatchInfo;
        final String accessTime;

        CachedPackageInfo(ApkFileInfo apkFileInfo,
                          ObbFileInfo obbMainInfo,
                          ObbFileInfo obbPatchInfo,
                          String accessTime) {
            this.apkFileInfo = apkFileInfo;
            this.obbMainInfo = obbMainInfo;
            this.obbPatchInfo = obbPatchInfo;
            this.accessTime = accessTime;
        }
    }
    /**
     * Returns null when the package is ineligible, has no base entry, its latest base entry's
     * session is not closed, or the base file is gone from disk; otherwise it picks the latest
     * base APK and the highest-version main and patch OBB of closed sessions for that base's
     * version.
     */
    CachedPackageInfo getPackageInfo(String packageName) {
        int priority = mEligibilityFetcher.getCachePriority(packageName);
        if (priority == Integer.MIN_VALUE) {
            Log.d(TAG, "The app is not eligible for caching " + packageName);
            return null;
        }

        FileEntry baseEntry = mApkCacheDatabase.fileDao()
                                  .findLatestBaseApkByPackage(packageName);
        if (baseEntry == null) {
            Log.d(TAG, "Base apk for " + packageName + " is not in the cache");
            return null;
        }
        // Like every other read path, files of a session that is not closed yet are not offered.
        if (getSessionStatus(baseEntry.getSessionId()) != 2) {
            Log.d(TAG, "Base apk for " + packageName + " is in a session that is not closed");
            return null;
        }

        // getFileById may return null, which is handled like a missing file.
        File file = mCacheDirectory.getFileById(baseEntry.getId());
        if (file == null || !file.exists()) {
            Log.d(TAG, "The file " + packageName + ".apk is not in the cache");
            return null;
        }
        Log.d(TAG, "The file " + packageName + ".apk was found in the cache");

        ApkFileInfo apkFileInfo;
        try {
            // The file can vanish between the exists check and this read, hence the catch below.
            apkFileInfo = ApkFileInfo.getApkFileInfo(mContext, file, baseEntry.getId());
        } catch (FileNotFoundException e) {
            // The file disappeared from the cache.
            Log.d(TAG, "File disappeared from the cache.");
            return null;
        }
        // The access time is threaded through both OBB lookups so it ends as the maximum of the
        // three; for example base at 10:00, main at 10:05 and no patch gives 10:05.
        Pair<Date, ObbFileInfo> lastMain =
                getLatestObbFile(baseEntry.getAccessTime(), packageName,
                                 baseEntry.getVersionCode(), "play.obb.main");
        Pair<Date, ObbFileInfo> lastPatch =
                getLatestObbFile(lastMain.first, packageName,
                                 baseEntry.getVersionCode(), "play.obb.patch");

        String accessTimeStr = ApkCacheProvider.formatAccessTime(lastPatch.first);
        return new CachedPackageInfo(apkFileInfo, lastMain.second, lastPatch.second, accessTimeStr);
    }

    /**
     * Among entries of the given type for this package and version in closed sessions, takes the
     * one whose ObbFileInfo has the highest version; with no match it returns
     * createObbFileInfo(null) and the incoming time unchanged.
     */
    private Pair<Date, ObbFileInfo>
    getLatestObbFile(Date accessTime, String packageName, long versionCode, String type) {
        Optional<Pair<FileEntry, ObbFileInfo>> latest =
            mApkCacheDatabase.fileDao()
                 .findAllByPackageAndVersionAndType(packageName, versionCode, type)
                 .stream()
                 .filter(e -> getSessionStatus(e.getSessionId()) == 2)
                 .map(e -> Pair.create(e, ObbFileInfo.createObbFileInfo(e)))
                 .max(Comparator.comparing(e -> e.second.getVersion()));
        ObbFileInfo info;
        if (latest.isPresent()) {
            info = latest.get().second;
            accessTime = maxTime(accessTime, latest.get().first.getAccessTime());
        } else {
            info = ObbFileInfo.createObbFileInfo(null);
        }
        return Pair.create(accessTime, info);
    }

    /**
     * On equal times the first argument is returned, which makes no difference to the value.
     */
    private Date maxTime(Date date1, Date date2) {
        if (date1.getTime() < date2.getTime()) return date2;
        return date1;
    }

    @VisibleForTesting
    void setEligibilityFetcherForTest(EligibilityFetcher eligibilityFetcher) {
        // Passing null restores a fresh default fetcher, so tests can undo their override.
        if (eligibilityFetcher == null) {
            mEligibilityFetcher = new EligibilityFetcher(mContext);
        } else {
            mEligibilityFetcher = eligibilityFetcher;
        }
    }

    /**
     * Deletes active sessions that have been open for more than 10 minutes.
     */
    void removeExpiredSessions() {
        // Only status 1 (active) sessions are checked; each expired one is removed with all its
        // file entries through deleteSession.
        try {
            mApkCacheDatabase.sessionDao()
                             .findAllWithStatus(1)
                             .forEach(s -> {
                                 // The current time is read per session, in milliseconds; for a
                                 // session started 11 minutes ago duration is 660000, above
                                 // 600000, so it is deleted, while exactly 10 minutes is kept.
                                 long duration = getCurrentTime().getTime() - s.getTimestamp().getTime();
                                 Log.d(TAG, "Session " + s + " active time " + duration);
                                 if (duration > 10 * 60 * 1000) {
                                     deleteSession(s.getId());
                                 }
                             });

        } catch (SQLiteException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Database cannot be accessed", e);
            // A database failure here drops the whole cache directory through deleteCache.
            mCacheDirectory.deleteCache();
        }
    }

    /**
     * Returns the new session id, or null when blocked by another active session or when the
     * database fails.
     */
    Long openSession(String source, String attributes) {
        try {
            List<Session> activeSessions = mApkCacheDatabase.sessionDao()
                                               .findAllWithStatus(1);
            // Play requests ignore other active play sessions.
            // If any session from a source that is not play is active, all requests will be
            // rejected until that session is closed or deleted.
            if (source.equals("legacy_play_store")) {
                // For example, with one active legacy_play_store session, a new legacy_play_store
                // request filters it out and proceeds, while a request from any other source sees
                // it and is refused.
                activeSessions = activeSessions.stream()
                                     .filter(s -> !s.getSource().equals("legacy_play_store"))
                                     .collect(Collectors.toList());
            }
            if (!activeSessions.isEmpty()) {
                Log.w(TAG, "Cannot open session for " + source);
                return null;
            }

            Session session = new Session();
            session.setSource(source);
            session.setTimestamp(getCurrentTime());
            session.setAttributes(attributes);
            // Status 1 marks the session active: its files can be written but not read.
            session.setStatus(1);

            long sessionId = mApkCacheDatabase.sessionDao().insert(session);
            // The row is read back to confirm the insert and to return the id stored in it.
            session = mApkCacheDatabase.sessionDao().findById(sessionId);
            if (session == null) {
                Log.e(TAG, "Failed to create session for " + source);
                return null;
            }
            Log.i(TAG, "Created session: " + session);
            return session.getId();
        } catch (SQLiteException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Database cannot be accessed", e);
            mCacheDirectory.deleteCache();
        }
        return null;
    }

    /**
     * Returns 1 on success and 0 otherwise; setting status 2 is what makes the session's files
     * readable through openFile and getReadyToUseFiles.
     */
    int closeSession(long sessionId) {
        try {
            Session session = mApkCacheDatabase.sessionDao().findById(sessionId);
            if (session == null) {
                Log.e(TAG, "Session id " + sessionId + " does not exist");
                return 0;
            }
            if (mApkCacheDatabase.sessionDao().updateStatus(session.getId(), 2) == 0) {
                Log.e(TAG, "Failed to close session: " + session);
                return 0;
            }
            Log.i(TAG, "Closed session: " + sessionId);
        } catch (SQLiteException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Database cannot be accessed", e);
            return 0;
        }
        return 1;
    }

    /**
     * Removes every file entry recorded for the session, row and disk file, then the session row,
     * and returns 1 even if some of those file deletions reported failure.
     */
    int deleteSession(long sessionId) {
        try {
            Session session = mApkCacheDatabase.sessionDao().findById(sessionId);
            if (session == null) {
                Log.e(TAG, "Session id " + sessionId + " does not exist");
                return 0;
            }
            for (FileEntry file : mApkCacheDatabase.fileDao().findAllBySession(sessionId)) {
                deleteFileEntry(file);
            }
            mApkCacheDatabase.sessionDao().delete(session);
            Log.i(TAG, "Deleted session: " + sessionId);
        } catch (SQLiteException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Database cannot be accessed", e);
            return 0;
        }
        return 1;
    }

    /**
     * @returns success of removing file from the database and the directory.
     */
    int deleteFileEntry(FileEntry file) {
        if (file == null) {
            return 0;
        }
        int result = 1;
        try {
            if (mApkCacheDatabase.fileDao().delete(file) == 0) {
                Log.e(TAG, "Failed to remove file from database: " + file.getId());
                result = 0;
            }
            if (mCacheDirectory.deleteFileById(file.getId())) {
                Log.i(TAG, "Deleted file " + file.getId());
            } else {
                Log.e(TAG, "Failed to delete file " + file.getId());
                result = 0;
            }
        } catch (SQLiteException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Database cannot be accessed", e);
            result = 0;
        }
        return result != 0 ? 1 : 0;
    }

    /**
     * Returns the stored status, or 0 when the session is missing or the database fails, so
     * callers comparing against 1 or 2 treat those cases as neither active nor closed.
     */
    int getSessionStatus(long sessionId) {
        try {
            Session session = mApkCacheDatabase.sessionDao().findById(sessionId);
            if (session == null) {
                Log.e(TAG, "Session id " + sessionId + " does not exist");
                return 0;
            }
            return session.getStatus();
        } catch (SQLiteException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Database cannot be accessed", e);
        }
        return 0;
    }

    @VisibleForTesting
    void updateSessionTimestampForTesting(long sessionId, Date newTimestamp) {
        // Test helper, used to make a session look old enough for removeExpiredSessions.
        Session session = mApkCacheDatabase.sessionDao().findById(sessionId);
        if (session == null) {
            Log.e(TAG, "Session id " + sessionId + " does not exist");
            return;
        }
        mApkCacheDatabase.sessionDao().updateTimestamp(session.getId(), newTimestamp);
    }

    /**
     * Returns the new entry id, or 0 when ineligible, when cleanup or space checks fail, or on a
     * database error.
     */
    long reserveBaseApk(String packageName, long versionCode,
                        String attributes, long size, long sessionId) {
        int priority = mEligibilityFetcher.getCachePriority(packageName);
        if (priority == Integer.MIN_VALUE) {
            Log.d(TAG, "The app is not eligible for caching " + packageName);
            return 0;
        }
        Log.i(TAG, packageName + " has cache priority " + priority);
        try {
            // Delete base apk from cache if exists with this version.
            FileEntry oldBaseEntry = getBaseApk(packageName, versionCode);
            if (oldBaseEntry != null) {
                deleteBaseApkWithDependencies(oldBaseEntry);
            }
            // Remove extra versions of base apk.
            if (!removeExtraVersions(packageName, versionCode)) {
                Log.e(TAG, "Failed to remove extra versions for " + packageName);
                return 0;
            }
            FileEntry newApkEntry = insertFileEntry(packageName, versionCode, "play.apk.base",
                    attributes, size, priority, sessionId);
            if (newApkEntry == null)  return 0;
            return newApkEntry.getId();
        } catch (SQLiteException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Database cannot be accessed", e);
        }
        return 0;
    }

    /**
     * Returns the new entry id, -1 when ineligible, without a matching base APK, or when it does
     * not fit, and 0 when a database exception is caught.
     */
    long reserveAttachment(String packageName, long versionCode,
                           String attributes, long size, String type, long sessionId) {
        int priority = mEligibilityFetcher.getCachePriority(packageName);
        if (priority == Integer.MIN_VALUE) {
            Log.d(TAG, "The app is not eligible for caching " + packageName);
            return -1;
        }
        Log.i(TAG, packageName + " has cache priority " + priority);
        try {
            // Check that a base apk is available for this version. Otherwise don't reserve the
            // attachment.
            if (getBaseApk(packageName, versionCode) == null) {
                Log.e(TAG, "Attempting to reserve file for not cached package " + packageName);
                return -1;
            }

            FileEntry newFileEntry = insertFileEntry(packageName, versionCode, type,
                    attributes, size, priority, sessionId);
            if (newFileEntry == null) return -1;
            return newFileEntry.getId();
        } catch (SQLiteException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Database cannot be accessed", e);
        }
        return 0;
    }

    /**
     * Makes room first, which may evict other packages, then inserts an entry stamped with the
     * current access time and no hash, and returns the stored row or null.
     */
    private FileEntry insertFileEntry(String packageName,
                                      long versionCode,
                                      String type,
                                      String attributes,
                                      long size,
                                      int priority,
                                      long sessionId) {
        if (!tryFitFileIntoCache(packageName, versionCode, size, priority)) {
            Log.w(TAG, "Cannot fit file " + type + " for package " + packageName + " into cache");
            return null;
        }

        FileEntry newFileEntry = new FileEntry();
        newFileEntry.setPackageName(packageName);
        newFileEntry.setVersionCode(versionCode);
        newFileEntry.setAttributes(attributes);
        newFileEntry.setAccessTime(getCurrentTime());
        newFileEntry.setHash(null);
        newFileEntry.setType(type);
        newFileEntry.setSize(size);
        newFileEntry.setPriority(priority);
        newFileEntry.setSessionId(sessionId);
        long entryId;
        try {
            entryId = mApkCacheDatabase.fileDao().insert(newFileEntry);
        } catch (SQLiteException | IllegalArgumentException | IllegalStateException exc) {
            Log.i(TAG, "Failed to insert file entry for " + packageName, exc);
            // A failed insert drops the whole cache directory, so the index and the files are not
            // left disagreeing.
            mCacheDirectory.deleteCache();
            return null;
        }
        // An id of 0 or below is treated as a failed insert.
        if (entryId <= 0) {
            Log.i(TAG, "Failed to insert file entry for " + packageName);
            return null;
        }

        // Read back so the caller gets the id and fields as stored.
        return mApkCacheDatabase.fileDao().findById(entryId);
    }

    /**
     * Checks to see if a new package file with passed parameters can fit into the cache.
     * If space is needed, lower priority packages are evicted.
     *
     * @return Returns true if the file fits into the cache.
     */
    private boolean tryFitFileIntoCache(
            String packageName, long versionCode, long fileSize, int priority) {
        // The budget is 2147483648 bytes (2^31) minus what getHighPrioritySize reports for this
        // priority, which the eviction loop below never frees.
        Log.i(TAG, "Trying to fit file into cache: " + fileSize);
        long availableSpace = 2147483648L -
                mApkCacheDatabase.fileDao().getHighPrioritySize(priority);
        // For example, with 1000000000 bytes held at higher priority, 1147483648 bytes remain and
        // any single file above that is refused.
        if (fileSize > availableSpace) {
            Log.i(TAG, "The file is even larger than total available size of the cache");
            return false;
        }
        // Entries of this same package and version are skipped during eviction, so they plus the
        // new file must fit within the budget on their own.
        long packageSize =
                mApkCacheDatabase.fileDao().getPackageSize(packageName, versionCode) + fileSize;
        if (packageSize > availableSpace) {
            Log.i(TAG, "The package cannot fit into cache with this file");
            return false;
        }
        // If the same or lower priority usage plus the new file is within the budget nothing is
        // evicted; with 1000000000 bytes used and a 200000000 byte file against 1147483648,
        // eviction is needed.
        if (mApkCacheDatabase.fileDao().getSameOrLowPrioritySize(priority) + fileSize <= availableSpace) {
            Log.i(TAG, "No need to remove any file");
            return true;
        }

        // We need to remove other files in order to fit the file
        for (FileEntry lru : mApkCacheDatabase.fileDao().getLowPriorityBaseApkOrderByPriorityAscTimeAsc(priority)) {
            // Skips the package version being filled so a reservation never evicts its own base
            // APK or attachments.
            if (lru.getPackageName().equals(packageName) && lru.getVersionCode() == versionCode) {
                continue;
            }
            // Do not delete Files in active sessions.
            Session activeSession = mApkCacheDatabase.sessionDao().findById(lru.getSessionId());
            // Files still being written in an active session are never evicted.
            if (activeSession != null && activeSession.getStatus() == 1) {
                continue;
            }
            // A count of 0 means nothing was removed, so further progress is unlikely and the fit
            // fails.
            if (deleteBaseApkWithDependencies(lru) == 0) {
                return false;
            }
            Log.i(TAG, "Removed LRU package " + lru);
            // Usage is re-queried after each eviction so the loop stops as soon as the file fits.
            if (mApkCacheDatabase.fileDao().getSameOrLowPrioritySize(priority) + fileSize <= availableSpace) {
                return true;
            }
        }
        Log.wtf(TAG, "Should never reach here");
        return false;
    }

    /**
     * Removes extra versions for this package, keeping only the most recently used version
     * other than the one being installed.
     * @param newVersion version being installed.
     * @return false if failed to remove any of them.
     */
    private boolean removeExtraVersions(String packageName, long newVersion) {
        // Excludes the version being installed, then treats the list as oldest first; with other
        // versions A, B, C in that order, A and B are removed and C is kept.
        List<FileEntry> fileEntries = mApkCacheDatabase.fileDao().findAllBaseApkByPackageOrderByTimeAsc(packageName)
                            .stream()
                            .filter(e -> e.getVersionCode() != newVersion)
                            .collect(Collectors.toList());
        int numVersions = fileEntries.size();
        if (numVersions > 1) {
            final int numToRemove = numVersions - 1;
            for (int i = 0; i < numToRemove; ++i) {
                FileEntry baseApk = fileEntries.get(i);
                if (deleteBaseApkWithDependencies(baseApk) == 0) {
                    Log.e(TAG, "Failed to remove extra version " + baseApk.getVersionCode() +
                            " for " + packageName);
                    return false;
                }
                Log.i(TAG,
                        "Removed extra version " + baseApk.getVersionCode() + " for " + packageName);
            }
        }
        return true;
    }

    /**
     * @returns how many files were successfully deleted.
     */
    private int deleteBaseApkWithDependencies(FileEntry baseApk) {
        // Only base entries are accepted, since attachments are found from a base entry's package
        // and version.
        if (!baseApk.getType().equals("play.apk.base")) {
            Log.e(TAG, "File " + baseApk.getId() + " is not base apk but " + baseApk.getType());
            return 0;
        }
        // Removing deps for this baseApk.
        long versionCode = baseApk.getVersionCode();
        // Each attachment of the same package and version is removed before the base entry.
        List<FileEntry> attachments = mApkCacheDatabase.fileDao().findAttachmentsByPackageAndVersion(
                baseApk.getPackageName(), versionCode);
        int result = 0;
        for (FileEntry e : attachments) {
            result += deleteFileEntry(e);
        }
        // Remove the base apk last.
        result += deleteFileEntry(baseApk);
        // Counts files whose row and disk file were both removed; a base with main and patch
        // attachments gives at most 3.
        return result;
    }

    /**
     * @returns how many files were successfully deleted.
     */
    int deletePackage(String packageName, long versionCode) {
        try {
            List<FileEntry> baseApkList = versionCode == 0
                    ? mApkCacheDatabase.fileDao().findAllBaseApkByPackageOrderByTimeAsc(packageName)
                    : Collections.singletonList(
                                      mApkCacheDatabase.fileDao().findBaseApkByPackageAndVersion(
                                              packageName, versionCode));
            int result = 0;
            for (FileEntry baseApk : baseApkList) {
                // The requested version may not be in the cache.
                if (baseApk != null) {
                    result += deleteBaseApkWithDependencies(baseApk);
                }
            }
            return result;
        } catch (SQLiteException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Database cannot be accessed", e);
            return 0;
        }
    }

    /**
     * Ineligible packages look absent here, so every caller treats them as uncached; versionCode 0
     * means the latest cached base APK.
     */
    private FileEntry getBaseApk(String packageName, long versionCode) {
        int priority = mEligibilityFetcher.getCachePriority(packageName);
        if (priority == Integer.MIN_VALUE) {
            Log.d(TAG, "The app is not eligible for caching " + packageName);
            return null;
        }

        return versionCode == 0
                ? mApkCacheDatabase.fileDao().findLatestBaseApkByPackage(packageName)
                : mApkCacheDatabase.fileDao().findBaseApkByPackageAndVersion(
                        packageName, versionCode);
    }

    /**
     * @param packageName
     * @param versionCode
     * @param type base apk or one of attachments types
     * @returns list of files for package of type and version. Only returns files from closed
     *     sessions.
     */
    List<FileEntry> getReadyToUseFiles(String packageName, long versionCode, String type) {
        try {
            // Determine actual version code of this package.
            FileEntry baseApk = getBaseApk(packageName, versionCode);
            if (baseApk == null) {
                // Attachments should not be queried before base apk is queried.
                if (!"play.apk.base".equals(type)) {
                    Log.wtf(TAG, "Try to get attachments without base APK: " + packageName +
                            ", version " + versionCode);
                }
                return null;
            }
            // Attachments are looked up with the version code of the base apk.
            Stream<FileEntry> allFiles =
                    (type.equals("play.apk.base")
                                    ? Collections.singletonList(baseApk)
                                    : mApkCacheDatabase.fileDao().findAllByPackageAndVersionAndType(
                                            packageName, baseApk.getVersionCode(), type))
                            .stream();
            // getSessionStatus returns 0 for a missing session, so such files are filtered out
            // too.
            return allFiles
                    .filter(file
                            -> {
                                if (getSessionStatus(file.getSessionId())
                                        != 2) {
                                    Log.e(TAG, "Trying to get a file in not closed session " +
                                                    file.getSessionId());
                                    return false;
                                }
                                return true;
                            })
                    .collect(Collectors.toList());
        } catch (SQLiteException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Database cannot be accessed", e);
            mCacheDirectory.deleteCache();
            return null;
        }
    }

    /**
     * @param mode "r" to read and "w" to write.
     * @returns ParcelFileDescriptor based on mode. Can be null even when mode is "w".
     */
    ParcelFileDescriptor openFile(long fileId, String mode) throws FileNotFoundException {
        try {
            FileEntry file = mApkCacheDatabase.fileDao().findById(fileId);
            if (file == null) {
                Log.e(TAG, "File id " + fileId + " does not exist");
                return null;
            }
            // Check cache priority here for sanity.
            int priority = mEligibilityFetcher.getCachePriority(file.getPackageName());
            if (priority == Integer.MIN_VALUE) {
                Log.d(TAG, "The app is not eligible for caching " + file.getPackageName());
                return null;
            }
            Session session = mApkCacheDatabase.sessionDao().findById(file.getSessionId());
            if (session == null) {
                Log.wtf(TAG, "Session for file " + fileId + " does not exist");
                return null;
            }
            if ("w".equals(mode)) {
                if (session.getStatus() != 1) {
                    Log.e(TAG, "Cannot write file " + fileId + " in not open session " + session.getId());
                    return null;
                }
                return openFileWrite(file);
            } else if ("r".equals(mode)) {
                if (session.getStatus() != 2) {
                    Log.e(TAG, "Cannot read file " + fileId + " in not closed session " + session.getId());
                    return null;
                }
                return openFileRead(file);
            } else {
                Log.e(TAG, "Unsupported mode: " + mode);
            }
        } catch (SQLiteException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Database cannot be accessed", e);
        }
        return null;
    }

    /**
     * Access time is bumped before opening, and a missing disk file raises FileNotFoundException
     * to the caller of openFile, since it is not caught there.
     */
    private ParcelFileDescriptor openFileRead(FileEntry file) throws FileNotFoundException {
        updateAccessTime(file);
        File cachedFile = mCacheDirectory.getFileById(file.getId());
        return ParcelFileDescriptor.open(cachedFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Returns the write end of a new pipe; the caller writes the file's bytes into it while the
     * async task drains the read end into the cache file.
     */
    private ParcelFileDescriptor openFileWrite(FileEntry file) {
        updateAccessTime(file);
        // The files directory must exist before the streaming task creates the target file.
        if (!mCacheDirectory.createOpaqueFilesDirIfNeeded()) {
            Log.wtf(TAG, "Failed to create files directory");
            return null;
        }
        File cachedFile = mCacheDirectory.getFileById(file.getId());
        ParcelFileDescriptor[] pipe;
        try {
            // A reliable pipe lets the reading side tell whether the writer closed normally or
            // with an error.
            pipe = ParcelFileDescriptor.createReliablePipe();
        } catch (IOException e) {
            Log.wtf(TAG, "Failed to create reliable pipe", e);
            return null;
        }
        ParcelFileDescriptor readFd = pipe[0];
        ParcelFileDescriptor writeFd = pipe[1];
        // Run an async task to start reading file descriptor.
        mFileStreamingTask =
                new FileStreamingAsyncTask(readFd, cachedFile, mApkCacheDatabase, file);
        mFileStreamingTask.execute();
        return writeFd;
    }

    /**
     * A zero row count is only logged; the caller still proceeds with the open.
     */
    private void updateAccessTime(FileEntry file) {
        if (mApkCacheDatabase.fileDao().updateAccessTime(file.getId(), getCurrentTime()) == 0) {
            Log.e(TAG, "Failed to update access time for file " + file.getId());
        }
    }

    @VisibleForTesting
    void updateFileEntryAccessTimeForTesting(long fileId, Date newAccessTime) {
        // Test helper used to make an entry look older for eviction order.
        FileEntry file = mApkCacheDatabase.fileDao().findById(fileId);
        if (file == null) {
            Log.e(TAG, "File " + fileId + " does not exist");
            return;
        }
        mApkCacheDatabase.fileDao().updateAccessTime(file.getId(), newAccessTime);
    }

    @VisibleForTesting
    FileEntry getFileEntryForTesting(long fileId) {
        // Test helper returning the raw row, or null when the id is absent.
        return mApkCacheDatabase.fileDao().findById(fileId);
    }
}
