/*
 * Stand-in for the Nokia UI API under MicroEmulator (the Nokia classes are
 * not served): Nokia tones, the game's fallback when MMAPI cannot play.
 * There is no tone device here, so each call prints one line on standard output.
 */
package com.nokia.mid.sound;

public class Sound {

    int length;

    public Sound(byte[] data, int type) {
        length = data.length;
        System.out.println("sound " + length + " bytes, type " + type);
    }

    /**
     * Only prints; Nokia's Sound plays the tone.
     */
    public void play(int loop) {
        System.out.println("sound play " + length + " bytes, " + loop + " time(s)");
    }

    public void stop() {
        System.out.println("sound stop");
    }
}
