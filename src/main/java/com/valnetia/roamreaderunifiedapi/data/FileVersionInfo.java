package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.uns.FILE_VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Version of one file on the reader or in an update package. The reader reports each file as a
 * fixed-width text field: the file name in the first 21 characters, a type flag ('P' for a
 * parameter file), then the version.
 */
public final class FileVersionInfo implements Serializable {
    private static final int NAME_LENGTH = 21;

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
        String fileName = trimmed.substring(0, Math.min(NAME_LENGTH, trimmed.length())).trim();
        String fileVersion = trimmed.length() > NAME_LENGTH + 1 ? trimmed.substring(NAME_LENGTH + 1).trim() : "";
        return new FileVersionInfo(fileName, fileVersion);
    }

    /**
     * From the version block of a file in an update package; null when there is none.
     */
    public static FileVersionInfo newInstance(FILE_VersionInfo info) {
        if (info == null) {
            return null;
        }
        return newInstance(info.toString());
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
        return other == null || version.compareToIgnoreCase(other.version) > 0;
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
