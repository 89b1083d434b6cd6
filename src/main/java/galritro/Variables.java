/*
 * Holds the fixed texts, screen positions and card-scheme identifiers used when driving the
 * reader's display, plus one helper that pads messages with spaces. The constants are static and
 * package-visible or protected. MSR_DATA_READ is built from createSpaces once, when the class
 * initializes.
 */
package galritro;

public class Variables {
    /**
     * Builds the padding by repeated concatenation; zero or a negative count gives an empty
     * string.
     */
    public static String createSpaces(int num) {
        String spaces = "";
        for (int i=1; i<=num; i++) {
            spaces += " ";
        }
        return spaces;
    }

    // Dongle display messages constants
    protected static final String CLEAR_SCREEN = "Clear Screen";
    protected static final String ENABLE_BACK_LIGHT = "Enable Back Light";
    protected static final String GENERATE_BEEP_SOUND = "Generate Beep Sound";
    protected static final String MSR_MESSAGE1_PIN_PROMPT = "AMOUNT ";
    protected static final String AMOUNT_EXCEEDED_7DIGITS = "AMOUNT:              ";
    protected static final String MSR_MESSAGE2_PIN_PROMPT = "PRESS ENTER TO";
    /**
     * Runs once at class initialization, inserting 23 spaces after the first line and 5 after the
     * second, so the segments land where the display expects them.
     */
    protected static final String MSR_DATA_READ = "SWIPED SUCCESSFULLY" + createSpaces(23) + "PRESS ANY KEY TO" + createSpaces(5) + "EXIT TO HOME SCREEN";
    protected static final String IND_CURRENCY = "INR ";

    // Initial row, column of LCD screen.
    protected static final int RI_LCD_COUNT = 9;
    /**
     * Row and column numbers start at 1, not 0.
     */
    protected static final int RI_LCD_ROW1 = 1, RI_LCD_ROW3 = 3;
    protected static final int RI_LCD_COL1 = 1;
    protected static final String DONGLE_KEY_ALIAS_STRING = ",dongleKeyAlias|";

    protected static final String ROAM_KEY_ALIAS = "ROAM1";
    /**
     * Each value is a ten-hex-digit registered provider identifier, the first five bytes of an EMV
     * application ID, and is matched by position to the scheme name declared in the block below.
     */
    protected static final String AMEX_AID = "A000000025";
    protected static final String RUPAY_AID = "A000000524";
    protected static final String DINERS_AID = "A000000152";
    protected static final String MASTER_MAESTRO_AID = "A000000004";
    protected static final String VISA_AID = "A000000003";
    protected static final String JCB_AID = "A000000065";

    protected static final String AMEX = "AMERICAN EXPRESS";
    protected static final String RUPAY = "RUPAY";
    protected static final String DINERS = "DINERS";
    protected static final String MASTER_CARD = "MASTERCARD";
    protected static final String MAESTRO = "MAESTRO";
    protected static final String VISA = "VISA";
    protected static final String JCB = "JCB";
}
