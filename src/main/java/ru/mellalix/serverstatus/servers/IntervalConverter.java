/*
 * Converts whole minutes to milliseconds and back, truncating partial minutes.
 */
package ru.mellalix.serverstatus.servers;

public class IntervalConverter {

    public static int toMillis(int min) {
        return min*1000*60;
    }

    public static int toMinutes(int ms) {
        return ms/1000/60;
    }
}
