package com.valnetia.roamreaderunifiedapi.constants;

import java.util.Locale;

/**
 * Device types supported by this SDK
 */
public enum DeviceType {
    G4x("G4x/G5x"),
    G2x("G2x/G3x"),
    RP100x("RP100x/RP150x", "RP10", "RP15"),
    RP170c("RP170c", "RP170C"),
    RP350x("RP3xx", "RP35"),
    RP750x("RP7xx", "RP75"),
    UNKNOWN("Unknown"),
    RP450c("RP4xx", "RP45");

    private String displayName = null;
    private String[] hardwareTypeKeywords = null;

    /**
     * Keywords are uppercased once here with Locale.US, so matching is case-insensitive and does
     * not depend on the default locale. Types given no keywords never match.
     */
    DeviceType (String displayName, String... keywords) {
        this.displayName = displayName;
        hardwareTypeKeywords = new String[keywords.length];
        for (int i = keywords.length - 1; i >= 0; i--) {
            hardwareTypeKeywords[i] = keywords[i].toUpperCase(Locale.US);
        }
    }

    /**
     * Get the display name for the given device type. This should show the end user
     *
     * @return the device type display name
     */
    public final String getDisplayName () {
        return displayName;
    }

    /**
     * Determines if a specific hardware type string matches this device type or not.
     *
     * @param hardwareType the hardware type string
     * @return true if matched false otherwise
     */
    public final boolean matchesHardwareType (String hardwareType) {
        // This is a substring test on the uppercased input. For example, "rp350x" becomes
        // "RP350X", which contains "RP35" and so matches RP350x. Null gives false.
        if (hardwareType != null && (hardwareType = hardwareType.toUpperCase(Locale.US)) != null) {
            for (String hardwareTypeKeyword : hardwareTypeKeywords) {
                if (hardwareType.contains(hardwareTypeKeyword)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Needs the exact, case-sensitive constant name. Anything else, null included, yields UNKNOWN.
     */
    public static DeviceType getEnum(String value) {
        try {
            return DeviceType.valueOf(value);
        } catch (Exception e) {
            return DeviceType.UNKNOWN;
        }
    }
}
