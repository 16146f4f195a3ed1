// Stand-in for Amazon's In-App Purchasing SDK (not rebuilt): where a user's purchase updates go on from.
package com.amazon.inapp.purchasing;

public class Offset {

    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String value;

    private Offset(String value) {
        this.value = value;
    }

    public static Offset fromString(String value) {
        return new Offset(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
