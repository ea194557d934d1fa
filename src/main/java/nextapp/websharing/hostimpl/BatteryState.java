/*
 * Shares the latest battery readings through static fields that any class can read.
 */
package nextapp.websharing.hostimpl;

/**
 * The last battery state reported by ACTION_BATTERY_CHANGED, written by SharingService.
 */
public class BatteryState {

    public static int scale;
    public static int level;
    public static boolean plugged;
}
