// Stand-in for the AltBeacon library: a beacon identifier. A number (decimal or 0x hex) reads as
// an int and prints in decimal; anything else, such as a UUID, prints lower-cased.
package org.altbeacon.beacon;

import java.util.regex.Pattern;

public class Identifier {
    private static final Pattern HEX = Pattern.compile("^0x[0-9A-Fa-f]+$");
    private static final Pattern DECIMAL = Pattern.compile("^[0-9]+$");

    private final String text;
    private final Long number;

    private Identifier(String text, Long number) {
        this.text = text;
        this.number = number;
    }

    /** Parses an identifier. */
    public static Identifier parse(String s) {
        if (HEX.matcher(s).matches()) {
            return new Identifier(s, Long.parseLong(s.substring(2), 16));
        }
        if (DECIMAL.matcher(s).matches()) {
            return new Identifier(s, Long.parseLong(s));
        }
        return new Identifier(s.toLowerCase(), null);
    }

    /** The identifier as an int. */
    public int toInt() {
        if (number == null) {
            throw new UnsupportedOperationException("not a number: " + text);
        }
        return number.intValue();
    }

    @Override
    public String toString() {
        return number == null ? text : String.valueOf(number);
    }
}
