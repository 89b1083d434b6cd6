/*
 * Loads device-specific reader settings from an encoded string, either the bundled z.cfg resource
 * via loadDefaults or a string passed straight to parse. parse Base64-decodes the string and
 * decrypts it with a fixed key. It rejects the string when its minimum API version exceeds
 * SwiperController's version or its date is earlier than the loaded version, then checks the MD5
 * of the inner payload and decrypts that payload with a key built from the date. The resulting
 * JSON holds, per setting, entries keyed by manufacturer and model lists, and getDeviceValue picks
 * the entry matching this device. The five fields are shared state: the version from one
 * successful parse gates the next.
 */
package com.bbpos.swiper;

import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SettingsLoader {
  /**
   * Upper-cased with a fixed locale so hasValue and matchesModel compare the same way whatever the
   * device locale is.
   */
  private static final String MANUFACTURER = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);
  private static final String MODEL = Build.MODEL.toUpperCase(Locale.ENGLISH);
  private static final int DEFAULT_DETECTOR_MODE = DetectorMode.DEFAULT;

  /**
   * Holds the JSON "version" string of the last applied settings; empty means none applied yet,
   * which makes checkVersionDate skip its comparison.
   */
  private String version = "";
  private int setting1 = 0;
  private boolean setting2 = false;
  private int setting3 = DEFAULT_DETECTOR_MODE;
  private int setting4 = 0;

  public SettingsLoader() {
  }

  final int getSetting1() {
    return setting1;
  }

  final boolean isSetting2() {
    return setting2;
  }

  final int getSetting3() {
    return setting3;
  }

  final int getSetting4() {
    return setting4;
  }

  final void loadDefaults() {
    // Reset first so version is empty and the bundled file is accepted whatever its date.
    version = "";
    setting1 = 0;
    setting2 = false;
    setting3 = DEFAULT_DETECTOR_MODE;
    setting4 = 0;
    StringBuilder data = new StringBuilder();
    try {
      InputStream input = getClass().getResourceAsStream("/com/bbpos/swiper/z.cfg");
      BufferedReader buff = new BufferedReader(new InputStreamReader(input));
      String line;
      // Lines are joined without separators, so line breaks in the resource never reach the Base64
      // decoder.
      while ((line = buff.readLine()) != null)
        data.append(line);
      buff.close();
    } catch (Exception e) {
      // Any exception while reading, including one caused by a missing resource, is rethrown as
      // this one.
      throw new IllegalArgumentException("Failed to read default settings file");
    }
    parse(data.toString());
  }

  // Decoded layout: [8, 13) minimum API version, [13, 25) version date,
  // [25, 57) MD5 of the payload, [57, end) encrypted payload.
  final void parse(String settings) {
    // The length test applies to the encoded text; null or shorter input falls through to the
    // throw at the end.
    if (settings != null && settings.length() >= 57) {
      String decoded = new String(CryptoUtil.decrypt(buildKey(new int[] { 4, 3, 3 }),
          Base64.decode(settings, Base64.NO_PADDING)));
      if (decoded.length() == 0)
        throw new IllegalArgumentException("Failed to parse settings, unknown format");
      // All fixed offsets below index into the trimmed text, not the raw decrypted one.
      String data = decoded.trim();
      checkMinimumApiVersion(data);
      // Both checks run before any field changes, so a rejected string leaves the current settings
      // untouched; the date returned by checkVersionDate also seeds the payload key.
      String json = decryptSettings(data, checkVersionDate(data));
      // A snapshot is taken because fields are assigned one at a time below, so a JSON failure
      // part way through can be rolled back.
      String oldVersion = version;
      int oldSetting1 = setting1;
      boolean oldSetting2 = setting2;
      int oldSetting3 = setting3;
      int oldSetting4 = setting4;
      try {
        JSONObject object = new JSONObject(json);
        version = object.getString("version");
        int value = getDeviceValue(object, "setting1");
        // -100 is getDeviceValue's no-match result, mapped to 0 here and again for setting4.
        setting1 = value == -100 ? 0 : value;
        // Only an explicit 1 enables it; no match gives false.
        setting2 = getDeviceValue(object, "setting2") == 1;
        value = getDeviceValue(object, "setting3");
        // Values 1 to 4 select a DetectorMode; anything else, including no match (-100), gives
        // DEFAULT.
        setting3 = value == 1 ? DetectorMode.FIRST
            : value == 2 ? DetectorMode.SECOND
            : value == 3 ? DetectorMode.THIRD
            : value == 4 ? DetectorMode.FOURTH : DetectorMode.DEFAULT;
        value = getDeviceValue(object, "setting4");
        setting4 = value == -100 ? 0 : value;
        return;
      } catch (Exception e) {
        // Keep the previous settings when the new ones cannot be applied
        version = oldVersion;
        setting1 = oldSetting1;
        setting2 = oldSetting2;
        setting3 = oldSetting3;
        setting4 = oldSetting4;
        throw new IllegalArgumentException("Failed to parse settings");
      }
    }
    throw new IllegalArgumentException("Settings is null");
  }

  private static String checkMinimumApiVersion(String data) {
    // Takes five characters, e.g. "2.0.5", which must split into exactly three numeric parts;
    // Integer.parseInt's NumberFormatException is itself an IllegalArgumentException.
    String minimumVersion = data.substring(8, 13);
    if (minimumVersion == null || minimumVersion.length() == 0)
      throw new IllegalArgumentException("Failed to parse settings, invalid API minimum supported version");
    String[] s = minimumVersion.split("\\.");
    if (s == null || s.length != 3)
      throw new IllegalArgumentException("Failed to parse settings, invalid API minimum supported version");
    int[] settingVersion = new int[3];
    for (int i = 0; i < 3; i++)
      settingVersion[i] = Integer.parseInt(s[i]);
    s = SwiperController.getSwiperAPIVersion().split("\\.");
    if (s == null || s.length != 3)
      throw new IllegalArgumentException("Failed to parse settings, invalid API minimum supported version");
    int[] swiperAPIVersion = new int[3];
    for (int i = 0; i < 3; i++)
      swiperAPIVersion[i] = Integer.parseInt(s[i]);
    // Example: API 2.1.0 against minimum 2.0.5 passes because the second part, 1, exceeds 0.
    if (!isVersionSupported(swiperAPIVersion, settingVersion))
      throw new IllegalArgumentException("Minimum supported API version is larger then current API version");
    return minimumVersion;
  }

  private String checkVersionDate(String data) {
    String settingsDate = data.substring(13, 25);
    if (settingsDate == null || settingsDate.length() == 0)
      throw new IllegalArgumentException("Failed to parse settings, invalid version format");
    // An empty version, as after loadDefaults resets it, skips the date comparison entirely.
    if (version != null && version.length() != 0) {
      // kk is hour of day 1-24; the same pattern parses both the header date and the stored
      // version, so the JSON version must use this twelve-digit form.
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddkkmm", Locale.ENGLISH);
      Date settingsTime;
      try {
        settingsTime = format.parse(settingsDate);
      }
      catch (ParseException e) {
        throw new IllegalArgumentException("Failed to parse settings, invalid version format");
      }
      Date currentDate;
      try {
        currentDate = format.parse(version);
      }
      catch (ParseException e) {
        throw new IllegalArgumentException("Failed to parse settings, invalid version format");
      }
      // Only strictly older settings are rejected; a date equal to the current version is
      // accepted, so reloading the same settings works.
      if (settingsTime.before(currentDate))
        throw new IllegalArgumentException("Failed to parse settings, newer version is detected");
    }
    return settingsDate;
  }

  private static String decryptSettings(String data, String date) {
    // The hash covers the still-encrypted payload bytes and is compared as hex without regard to
    // case.
    String hash = data.substring(25, 57);
    String payload = data.substring(57);
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException("Failed to parse settings, failed to calculate hash value");
    }
    byte[] md5 = md.digest(CryptoUtil.toBytes(payload));
    if (!CryptoUtil.toHex(md5).equalsIgnoreCase(hash))
      throw new IllegalArgumentException("Failed to parse settings, invalid hash value");
    // The payload is decrypted with the date key only after the hash matches.
    String settings = new String(CryptoUtil.decrypt(buildKeyFromDate(date), CryptoUtil.toBytes(payload)));
    if (settings.length() == 0)
      throw new IllegalArgumentException("Failed to parse settings, unable to decrypt");
    return settings;
  }

  private static boolean isVersionSupported(int[] currentVersion, int[] minimumSupportedVersion) {
    // Compares part by part from the most significant; the first differing part decides, and equal
    // versions count as supported.
    for (int i = 0; i < 3; i++) {
      if (currentVersion[i] < minimumSupportedVersion[i])
        return false;
      if (currentVersion[i] > minimumSupportedVersion[i])
        return true;
    }
    return true;
  }

  /**
   * Fills bytes 0-7 from even counters 0-14 shifted by key[2] plus key[1], and bytes 15 down to 8
   * from the same counters shifted by key[1] plus key[0]; the byte cast keeps only the low eight
   * bits.
   */
  private static byte[] buildKey(int[] key) {
    byte[] ret = new byte[16];
    int i = 0;
    for (i = 0; i < 16; i += 2)
      ret[i / 2] = (byte) ((i << key[2]) | (i + key[1]));
    for (i = 0; i < 16; i += 2)
      ret[15 - (i / 2)] = (byte) ((i << key[1]) | (i + key[0]));
    return ret;
  }

  // Key parameters are the digits at positions 4, 6, 8 and 10 of the version date
  private static byte[] buildKeyFromDate(String date) {
    byte[] ret = new byte[16];
    int[] key = new int[4];
    int i = 4;
    // For the twelve-character date the loop visits 4, 6, 8 and 10, filling key[0] to key[3] with
    // one digit each.
    while (i < date.length()) {
      key[(i - 4) / 2] = Integer.parseInt(date.substring(i, i + 1));
      i += 2;
    }
    // Same construction as buildKey, with shift key[0] and offset key[1] for bytes 0-7, and shift
    // key[3] and offset key[2] for bytes 15 down to 8.
    for (i = 0; i < 16; i += 2)
      ret[i / 2] = (byte) ((i << key[0]) | (i + key[1]));
    for (i = 0; i < 16; i += 2)
      ret[15 - (i / 2)] = (byte) ((i << key[3]) | (i + key[2]));
    return ret;
  }

  // Returns the value configured for this device's manufacturer and model, or -100 if none applies
  private static int getDeviceValue(JSONObject json, String tag) throws JSONException {
    if (tag.length() == 0)
      throw new JSONException("json == null || tag == null || tag.length() == 0");

    JSONArray arrayTemp = json.getJSONArray(tag);
    JSONObject jsonObj;
    // Entries are tried in order; the first whose manufacturer and model lists match and that
    // carries a value wins.
    for (int i = 0; i < arrayTemp.length() && (jsonObj = arrayTemp.getJSONObject(i)) != null; i++) {
      JSONArray manufacturers = jsonObj.has("manuf") ? jsonObj.getJSONArray("manuf") : null;
      JSONArray models = jsonObj.has("model") ? jsonObj.getJSONArray("model") : null;
      // An entry lacking either array ends the whole search, so later entries are never consulted.
      if (manufacturers == null || models == null)
        break;
      // An empty manufacturer list matches any device.
      if (hasValue(manufacturers) || manufacturers.length() == 0) {
        int j = 0;
        JSONObject modelObj;
        JSONArray list;
        // Model objects are scanned until one lacks a list; an empty list matches any model.
        while (j < models.length()
            && (list = (modelObj = models.getJSONObject(j)).has("list") ? modelObj.getJSONArray("list") : null) != null) {
          if (!matchesModel(list) && list.length() != 0) {
            j++;
            continue;
          }
          if (modelObj.has("value"))
            return modelObj.getInt("value");
          // A matching model object without a value ends this entry's scan, and the search moves
          // on to the next entry.
          break;
        }
      }
    }
    return -100;
  }

  private static boolean hasValue(JSONArray array) throws JSONException {
    for (int i = 0; i < array.length(); i++) {
      if (!array.isNull(i)) {
        // Matches on equality or when the entry is a substring of the device manufacturer, e.g.
        // entry "ABC" matches "ABCD"; null entries are skipped.
        String manuf = array.getString(i).toUpperCase(Locale.US);
        if (manuf.equalsIgnoreCase(MANUFACTURER) || MANUFACTURER.contains(manuf))
          return true;
      }
    }
    return false;
  }

  private static boolean matchesModel(JSONArray array) throws JSONException {
    for (int i = 0; i < array.length(); i++) {
      if (!array.isNull(i)) {
        // Same substring rule as hasValue, applied to the device model.
        String model = array.getString(i).toUpperCase(Locale.US);
        if (model.equalsIgnoreCase(MODEL) || MODEL.contains(model))
          return true;
      }
    }
    return false;
  }
}
