/*
 * Stand-in for the Nokia UI API under MicroEmulator (the Nokia classes are
 * not served): the phone's lights and vibra. There is no such device here,
 * so each call prints one line on standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int light, int level) {
        System.out.println("lights " + light + " " + level);
    }

    /**
     * Only prints; Nokia's starts the vibra.
     */
    public static void startVibra(int frequency, long duration) {
        System.out.println("vibra " + frequency + " " + duration);
    }

    public static void stopVibra() {
        System.out.println("vibra stop");
    }
}
