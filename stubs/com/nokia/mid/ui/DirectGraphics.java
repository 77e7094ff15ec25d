/*
 * Stand-in for the Nokia UI API under MicroEmulator (the Nokia classes are
 * not served): the pixel drawing that the game calls, drawn by DirectUtils.
 */
package com.nokia.mid.ui;

/**
 * Only short[] pixels; Nokia's also has int[] and byte[] forms.
 */
public interface DirectGraphics {

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength,
            int x, int y, int width, int height, int format);

    int getNativePixelFormat();

    void setARGBColor(int argbColor);
}
