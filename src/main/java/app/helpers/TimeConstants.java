/*
 * Shared update interval of 12 hours, which is 43,200,000 ms.
 */
package app.helpers;

public abstract class TimeConstants {
    public static final Integer UPDATE_INTERVAL_MS = 1000 * 60 * 60 * 12;
}
