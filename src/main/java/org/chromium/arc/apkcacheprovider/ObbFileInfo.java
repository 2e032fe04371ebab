/*
 * Holds an OBB file's version and database file id, and converts the version to and from the JSON
 * attributes stored on a FileEntry and from the file name. A value of -1 means the version is
 * unknown throughout.
 */
package org.chromium.arc.apkcacheprovider;

import android.util.Log;

import java.util.Scanner;

import org.chromium.arc.apkcacheprovider.db.FileEntry;
import org.json.JSONException;
import org.json.JSONObject;

/** Contains information about APK expansion file (aka OBB file). */
class ObbFileInfo {
  private static final String TAG = ObbFileInfo.class.getName();

  private final int mVersion;
  private final long mFileId;

  int getVersion() {
    return mVersion;
  }

  long getFileId() {
    return mFileId;
  }

  ObbFileInfo(int version, long fileId) {
    this.mVersion = version;
    this.mFileId = fileId;
  }

  static ObbFileInfo createObbFileInfo(FileEntry fileEntry) {
    if (fileEntry == null) {
      // A null entry gives version -1 with file id 0.
      return new ObbFileInfo(-1, 0);
    }
    return new ObbFileInfo(extractObbVersion(fileEntry), fileEntry.getId());
  }

  private static int extractObbVersion(FileEntry fileEntry) {
    try {
      // getJSONObject throws JSONException when the key is missing or is not an object; that
      // exception is caught below and also yields -1.
      if (fileEntry.getAttributes() == null
          || new JSONObject(fileEntry.getAttributes()).getJSONObject("attributes") == null) {
        return -1;
      }
      return new JSONObject(fileEntry.getAttributes()).getJSONObject("attributes")
          .getInt("obb_version");
    } catch (JSONException e) {
      Log.e(TAG, "Failed to parse attributes", e);
    }
    return -1;
  }

  /**
   * For example, 3 becomes {"attributes":{"obb_version":3}}, the shape that extractObbVersion
   * reads back.
   */
  static String getAttributesString(int obbVersion) {
    JSONObject rootObj = new JSONObject();
    JSONObject attrObj = new JSONObject();
    try {
      attrObj.put("obb_version", obbVersion);
      rootObj.put("attributes", attrObj);
      return rootObj.toString();
    } catch (JSONException e) {
      Log.wtf(TAG, "Failed to create attributes JSON", e);
    }
    return null;
  }

  static int extractObbVersionFromFileName(String path) {
    // Splits on dots and returns the first piece that parses as an int. For example,
    // "main.12.pkg.obb" gives 12, and a name with no such piece falls through to -1.
    try (Scanner scanner = new Scanner(path).useDelimiter("\\.")) {
      while (scanner.hasNext()) {
        if (scanner.hasNextInt()) {
          return scanner.nextInt();
        } else {
          scanner.next();
        }
      }
    }
    Log.e(TAG, "Obb file " + path + " has wrong name.");
    return -1;
  }

}
