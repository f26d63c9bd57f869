package com.belrerix.vokacom.util;

import java.util.Locale;

/**
 * Distances for display: whole metres below a kilometre, else kilometres with one decimal.
 */
public class UnitCalculator {
    public static String getString(double meters) {
        if (meters < 1000) {
            return Math.round(meters) + " m";
        }
        return String.format(Locale.US, "%.1f km", meters / 1000);
    }
}
