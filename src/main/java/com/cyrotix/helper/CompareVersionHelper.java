/*
 * Holds a dotted version string and orders it against another by splitting both on dots and
 * comparing the parts as integers from left to right.
 */
package com.cyrotix.helper;

/**
 * A dotted version such as "1.10.0", compared number by number; missing parts count as 0, so
 * "1.3" equals "1.3.0".
 */
public class CompareVersionHelper implements Comparable<CompareVersionHelper> {

    private final String version;

    public CompareVersionHelper(String version) {
        this.version = version;
    }

    public String get() {
        return version;
    }

    @Override
    public int compareTo(CompareVersionHelper other) {
        String[] parts = version.split("\\.");
        String[] otherParts = other.version.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // A side with no part left reads 0, so "1.10" against "1.9.2" is decided at 10 > 9; a
            // part that is not a number makes parseInt throw.
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (part != otherPart) {
                return Integer.compare(part, otherPart);
            }
        }
        return 0;
    }
}
