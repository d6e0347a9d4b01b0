/*
 * Reads fileFlags2 on every character fetch, so changing it between calls changes the order.
 * compare skips spaces, hands aligned digit runs to compareDigitRuns, and otherwise compares one
 * char at a time, reading any position past a string's end as char 0.
 */
package my.adbanner;

/**
 * Natural order: spaces are skipped and digit runs compare by value. Bit 0x1000 of fileFlags2
 * first maps chars '0'..'~' through charTable; bit 0x100000 sorts '/' before every other char.
 */
public abstract class NaturalStringOrder {
    private static char[] charTable = {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
            '0', '1', '2', '3', '4', '5', '6', 'K', 'L', 'M',
            'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
            'X', 'Y', 'Z', '[', '\\', ']', '^', '_', '`', 'a',
            'b', 'c', 'd', '7', '8', '9', ':', ';', '<', 'e',
            'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
            'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y',
            'z', '{', '|', '}', '~', '=', '>', '?', '@',
        };

    private static char rawCharOrNul(String s, int index) {
        if (index >= s.length()) return 0;
        return s.charAt(index);
    }

    /**
     * Chars from '0' through '~' are replaced by the charTable entry at their offset from '0'; all
     * others pass through unchanged.
     */
    private static char mappedChar(String s, int index) {
        if (index >= s.length()) return 0;
        char c = s.charAt(index);
        return (c < '0' || c > '~') ? c : charTable[c - '0'];
    }

    private static char pickChar(String s, int index) {
        if ((MainActivity.fileFlags2&0x1000)!=0)
            return mappedChar(s, index);
        else
            return rawCharOrNul(s, index);
    }

    public static int compare(String str1, String str2) {
        int idx1 = 0;
        int idx2 = 0;

        while (true) {
            char c1 = pickChar(str1, idx1);
            char c2 = pickChar(str2, idx2);

            // Each side skips its own spaces, so "a b" and "ab" compare equal.
            while (Character.isSpaceChar(c1)) {
                idx1++;
                c1 = pickChar(str1, idx1);
            }
            while (Character.isSpaceChar(c2)) {
                idx2++;
                c2 = pickChar(str2, idx2);
            }

            // Digit runs are compared by value first: for "x9" against "x10", the run "9" ends
            // while "10" goes on, so the result is -1. Runs of equal value give 0 and fall through
            // to the char compare.
            if (isDigitChar(c1) && isDigitChar(c2)) {
                int ndigit = compareDigitRuns(str1.substring(idx1), str2.substring(idx2));
                if (ndigit != 0)
                    return ndigit;
            }

            if (c1 == 0 && c2 == 0) return 0;

            int diff;
            // With this flag, '/' sorts before everything, end of string included, so "a/b" sorts
            // before "a".
            if ((MainActivity.fileFlags2&0x100000)!=0) {
                if (c1 == '/' && c2 != '/')
                    diff = -1;
                else if (c1 != '/' && c2 == '/')
                    diff = 1;
                else if (c1 < c2)
                    diff = -1;
                else if (c1 > c2)
                    diff = 1;
                else
                    diff = 0;
            } else {
                if (c1 < c2)
                    diff = -1;
                else if (c1 > c2)
                    diff = 1;
                else
                    diff = 0;
            }
            if (diff != 0) return diff;
            idx1++;
            idx2++;
        }
    }

    /**
     * A longer run is larger; for runs of equal length the first differing digit decides. Leading
     * zeros count toward length, so "010" is above "9".
     */
    private static int compareDigitRuns(String str1, String str2) {
        int idx1 = 0;
        int idx2 = 0;
        int ndiff = 0;

        while (true) {
            char c1 = pickChar(str1, idx1);
            char c2 = pickChar(str2, idx2);

            if (!isDigitChar(c1) && !isDigitChar(c2))
                return ndiff;

            if (!isDigitChar(c1))
                return -1;
            if (!isDigitChar(c2))
                return 1;

            if (c1 < c2) {
                if (ndiff == 0) ndiff = -1;
            } else if (c1 > c2) {
                if (ndiff == 0) ndiff = 1;
            } else if (c1 == 0 && c2 == 0) {
                return ndiff;
            }

            idx1++;
            idx2++;
        }
    }

    /**
     * With flag 0x1000, 'A' through 'J' count as digits and any other char below 0x80 does not;
     * wider chars fall back to Character.isDigit, as do all chars without the flag.
     */
    private static boolean isDigitChar(char c) {
        if ((MainActivity.fileFlags2&0x1000)!=0) {
            if (c > '@' && c < 'K')
                return true;
            if (c < 0x80)
                return false;
        }
        return Character.isDigit(c);
    }
}
