package com.valnetia.roamreaderunifiedapi.data;

import java.util.Locale;

/**
 * An EMV application: as configured on the terminal (RID, PIX, version, label and flags) or as
 * listed by the card (AID, flag, label). Equal when the AIDs are equal, so a set holds each AID
 * once.
 */
public class ApplicationIdentifier {
    private final String aid;
    private final String applicationVersion;
    private final String label;
    private final String selectionFlag;
    private final String priority;

    /**
     * An application the reader found on the card; flag is its priority byte.
     */
    public ApplicationIdentifier(String aid, String flag, String label) {
        this(aid, "", "0000", label, "00", flag);
    }

    /**
     * An application supported by the terminal. The label is hex text; selectionFlag is 00 for
     * exact and 01 for partial AID match.
     */
    public ApplicationIdentifier(String rid, String pix, String applicationVersion, String label,
                                 String selectionFlag, String priority) {
        this.aid = rid + pix;
        this.applicationVersion = applicationVersion;
        this.label = label;
        this.selectionFlag = selectionFlag;
        this.priority = priority;
    }

    public final String getAID() {
        return aid;
    }

    public final String getLabel() {
        return label;
    }

    public final String getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * Entry of the AID list command: AID length byte, AID, application version (2 bytes),
     * selection flag, priority, label length byte, label.
     */
    public final String getFormattedString() {
        return String.format(Locale.US, "%02X%s%s%s%s%02X%s", aid.length() / 2, aid, applicationVersion,
                selectionFlag, priority, label.length() / 2, label);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof ApplicationIdentifier && aid.equalsIgnoreCase(((ApplicationIdentifier) object).aid);
    }

    @Override
    public int hashCode() {
        return aid.toUpperCase(Locale.US).hashCode();
    }

    /**
     * "aid,label,priority".
     */
    @Override
    public String toString() {
        return aid + "," + label + "," + priority;
    }
}
