/*
 * Reads the version, the derived-APK id and the signing-certificate hash from one APK file. It
 * keeps them, together with a caller-supplied file id, in an immutable value object.
 * getApkFileInfo asks PackageManager to parse the archive with its signatures and meta-data. The
 * derived id falls back to -1 when absent, and the hash is null when there is no signature. The first
 * signature is hashed with SHA-1 into unpadded, URL-safe Base64. When a testing instance has been
 * set, its values replace parsing entirely, and only the file id comes from the caller.
 */
package org.chromium.arc.apkcacheprovider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.android.internal.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Collects info about one APK file.
 */
public class ApkFileInfo {
  private static final String TAG = ApkFileInfo.class.getSimpleName();
  private static ApkFileInfo sTestApkFileInfo = null;

  private final long mFileId;
  private final int mVersion;
  private final int mDerivedApkId;
  private final String mCertificateHash;

  public static ApkFileInfo getApkFileInfo(final Context context, final File apkFile,
                                           final long fileId) throws FileNotFoundException {
    // The test instance supplies every field except the file id, so the given file is never read.
    if (sTestApkFileInfo != null) {
      return new ApkFileInfo(sTestApkFileInfo.getVersion(), sTestApkFileInfo.getDerivedApkId(),
          sTestApkFileInfo.getCertificateHash(), fileId);
    }
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(),
        PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
    // A null result, from a missing or unparseable archive, is reported as FileNotFoundException.
    if (packageArchiveInfo == null) {
      throw new FileNotFoundException(apkFile.getAbsolutePath() + " is not found.");
    }
    int version = packageArchiveInfo.versionCode;
    // -1 marks an APK with no metadata or no derived-id entry; getInt returns the same default
    // when the key is absent.
    int derivedApkId = -1;
    if (packageArchiveInfo.applicationInfo.metaData != null) {
      derivedApkId = packageArchiveInfo.applicationInfo.metaData.getInt(
          "com.android.vending.derived.apk.id", -1);
    }
    String certificateHash = null;
    Signature[] signatures = packageArchiveInfo.signatures;
    if (signatures != null  && signatures.length != 0) {
      // Only the first signature is hashed, so any further signers do not affect the result.
      certificateHash = sha1(signatures[0].toByteArray());
    }
    return new ApkFileInfo(version, derivedApkId, certificateHash, fileId);
  }

  protected ApkFileInfo(int version, int derivedApkId, String certificateHash, long fileId) {
    mVersion = version;
    mDerivedApkId = derivedApkId;
    mCertificateHash = certificateHash;
    mFileId = fileId;
  }

  /** @return The app version */
  public int getVersion() {
    return mVersion;
  }

  /** @return Marker for derived APKs */
  public int getDerivedApkId() {
    return mDerivedApkId;
  }

  /** @return SHA1 hash of the signature in base64 */
  public String getCertificateHash() {
    return mCertificateHash;
  }

  /** @return ID for the file. */
  public long getFileId() {
    return mFileId;
  }

  @VisibleForTesting
  static void setTestingInstance(ApkFileInfo testInstance) {
    sTestApkFileInfo = testInstance;
  }

  private static String sha1(byte[] toHash) {
    final MessageDigest sha1;
    try {
      sha1 = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      Log.wtf(TAG, "Algorithm SHA1 was not found.");
      return "";
    }

    // A 20-byte SHA-1 digest becomes 27 characters: no trailing '=', '-' and '_' in place of '+'
    // and '/', and no line breaks.
    final int flags = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;
    sha1.update(toHash);
    return Base64.encodeToString(sha1.digest(), flags);
  }
}
