/*
 * Case sensitivity for text comparison, each constant tied to the integer code used by the engine.
 */
package com.e1c.dbeng.jdbc.internal;

public enum DbCollationMode {

    // Case-insensitive
    CASE_INSENSITIVE(0),

    // Case-sensitive
    CASE_SENSITIVE(1);

    private final int value;
    DbCollationMode(int value) { this.value = value; }
    public int getValue() { return value; }

    /**
     * Maps an engine code back to a constant; any code other than 0 or 1 is rejected with
     * IllegalArgumentException.
     */
    public static DbCollationMode fromValue(int value) {
        switch (value) {
            case 0:
                return CASE_INSENSITIVE;
            case 1:
                return CASE_SENSITIVE;
            default:
                throw new IllegalArgumentException();
        }
    }

}
