/*
 * Wraps a string so it can serve as a map or set key matched without regard to letter case.
 * toString gives back the original text unchanged.
 */
package com.e1c.dbeng.jdbc.internal.util;

import java.util.Locale;

/**
 * A string key whose equals and hashCode ignore letter case.
 */
public final class CaseInsensitiveString {

    private final String value;

    public CaseInsensitiveString(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CaseInsensitiveString
            && value.equalsIgnoreCase(((CaseInsensitiveString) obj).value);
    }

    @Override
    public int hashCode() {
        // Upper- then lower-casing with Locale.ROOT makes keys that equalsIgnoreCase matches, such
        // as Name and NAME, hash alike.
        return value.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
