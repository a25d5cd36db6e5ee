/*
 * Holds an immutable width and height with an optional text label. The private constructor lets
 * the four preset sizes carry labels.
 */
package com.google.a;

public class g {
    private int avY;
    private String z;
    private int avX;
    public static final g avT = new g(320, 50, "320x50_mb");
    public static final g avV = new g(468, 60, "468x60_as");
    public static final g avW = new g(728, 90, "728x90_as");
    public static final g avU = new g(300, 250, "300x250_as");

    private g(int width, int height, String label) {
        this.avX = width;
        this.avY = height;
        this.z = label;
    }

    /**
     * Sizes built here have a null label, so toString returns null for them.
     */
    public g(int width, int height) {
        this(width, height, null);
    }

    public int getHeight() {
        return this.avY;
    }

    public int getWidth() {
        return this.avX;
    }

    @Override
    public String toString() {
        return this.z;
    }
}
