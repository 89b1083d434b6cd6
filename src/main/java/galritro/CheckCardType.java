/*
 * Returns false when the character at index 1 of the track string is '1', '2' or '4', otherwise
 * true; strings shorter than two characters throw.
 */
package galritro;

public class CheckCardType {
    public static boolean check(String track2) {
        char service_code_digit = track2.charAt(1);
        return !('1' == service_code_digit ||
                '2' == service_code_digit ||
                '4' == service_code_digit);
    }
}
