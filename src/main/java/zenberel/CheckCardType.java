/*
 * Reads a hex-encoded record by skipping two length-prefixed fields to reach one character, then
 * classifies it. '1', '2' or '4' gives false, '3', '5' or 'E' gives true, and any other character
 * also gives false. Text that is not hex or is too short throws.
 */
package zenberel;

public class CheckCardType {
    public static boolean check(String track2) {

        // The one-byte length sits at hex characters 4 and 5; for "05" this gives 5.
        int length1 = Integer.parseInt(track2.substring(4, 6), 16);

        int number = 4;
        // Hex string: a length of n bytes spans n << 1 characters
        int length2_index = number + 2 + (length1 << 1) + 2;
        int length2 = Integer.parseInt(track2.substring(length2_index, length2_index + 2), 16);
        // Continuing the example, a length2 of 3 gives 18 + 2 + 6 = 26.
        int service_code_index = length2_index + 2 + (length2 << 1);
        // The character read is a fixed 113 characters past that index, here 139.
        int last_two = service_code_index + 113;
        char service_code_digit = track2.charAt(last_two);
        if ('1' == service_code_digit ||
                '2' == service_code_digit || '4' == service_code_digit) {
            return false;
        }
        else if ('3' == service_code_digit ||
                '5' == service_code_digit || 'E' == service_code_digit) {
            return true;
        }
        return false;
    }
}
