package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.uns.FILE_VersionInfo;
import com.landicorp.uns.result;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Version of one file on the reader or in an update package: the file name is the first word of
 * the version text and the version its last word, so "CTRL-RP750 P 2.3.1" names CTRL-RP750 at
 * version 2.3.1.
 */
public final class FileVersionInfo implements Serializable {
    private final String name;
    private final String version;

    private FileVersionInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * Null for a null or blank field. Zero padding is dropped.
     */
    public static FileVersionInfo newInstance(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.replace('\0', ' ').trim();
        if (trimmed.length() == 0) {
            return null;
        }
        String[] words = trimmed.split("\\s+");
        return new FileVersionInfo(words[0], words.length > 1 ? words[words.length - 1] : "");
    }

    /**
     * From the version text of a file in an update package; null when the file could not be read.
     */
    public static FileVersionInfo newInstance(FILE_VersionInfo info) {
        if (info == null || info.result != result.SUCCESS) {
            return null;
        }
        return newInstance(info.version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public boolean namePortionMatches(FileVersionInfo other) {
        return other != null && name.equalsIgnoreCase(other.name);
    }

    public boolean isNewerThan(FileVersionInfo other) {
        return other == null || compareVersions(version, other.version) > 0;
    }

    private static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String l = i < left.length ? left[i] : "";
            String r = i < right.length ? right[i] : "";
            int c;
            if (l.matches("\\d+") && r.matches("\\d+")) {
                c = new BigInteger(l).compareTo(new BigInteger(r));
            } else {
                c = l.compareToIgnoreCase(r);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * JSON object text with the name and the version.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
