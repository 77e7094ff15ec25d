/*
 * Stand-in for the Nokia UI API under MicroEmulator (the Nokia classes are
 * not served): DirectGraphics over MicroEmulator's Graphics. Pixels are
 * ARGB 4444 shorts; drawPixels turns and flips them as asked (rotation in
 * degrees, counter-clockwise, after the flips) and draws them through an
 * RGB image, so that alpha blends; getPixels reads back the mutable image
 * that the Graphics draws on. MicroEmulator's Graphics is reached by
 * reflection: the MIDlet's class loader holds its own copies of the
 * emulator's classes, so a cast to them would fail.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    static final int FLIP_HORIZONTAL = 0x2000;
    static final int FLIP_VERTICAL = 0x4000;
    static final int TYPE_USHORT_4444_ARGB = 4444;

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new HostGraphics(graphics);
    }

    static class HostGraphics implements DirectGraphics {

        Graphics graphics;

        HostGraphics(Graphics graphics) {
            this.graphics = graphics;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            int rotation = (manipulation & 0xfff) % 360;
            boolean turned = rotation == 90 || rotation == 270;
            int outWidth = turned ? height : width;
            int outHeight = turned ? width : height;
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int pixel = pixels[offset + row * scanlength + col];
                    int colour = expand(pixel);
                    if (!transparency) {
                        colour |= 0xff000000;
                    }
                    int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                    int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                    int dx;
                    int dy;
                    if (rotation == 90) {
                        dx = sy;
                        dy = width - 1 - sx;
                    } else if (rotation == 180) {
                        dx = width - 1 - sx;
                        dy = height - 1 - sy;
                    } else if (rotation == 270) {
                        dx = height - 1 - sy;
                        dy = sx;
                    } else {
                        dx = sx;
                        dy = sy;
                    }
                    argb[dy * outWidth + dx] = colour;
                }
            }
            graphics.drawImage(Image.createRGBImage(argb, outWidth, outHeight, true), x, y,
                    Graphics.TOP | Graphics.LEFT);
        }

        public void getPixels(short[] pixels, int offset, int scanlength,
                int x, int y, int width, int height, int format) {
            int[] argb = new int[width * height];
            ((Image) host("getImage")).getRGB(argb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int colour = argb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short) ((colour >>> 16 & 0xf000)
                            | (colour >> 12 & 0xf00) | (colour >> 8 & 0xf0) | (colour >> 4 & 0xf));
                }
            }
        }

        public int getNativePixelFormat() {
            return TYPE_USHORT_4444_ARGB;
        }

        public void setARGBColor(int argbColor) {
            graphics.setColor(argbColor & 0xffffff);
            Object awt = host("getGraphics");
            if (awt instanceof Graphics2D) {
                ((Graphics2D) awt).setColor(new Color(argbColor, true));
            }
        }

        // MicroEmulator's J2SEDisplayGraphics: getImage() (the mutable image), getGraphics() (AWT)
        Object host(String method) {
            try {
                return graphics.getClass().getMethod(method).invoke(graphics);
            } catch (Exception e) {
                return null;
            }
        }

        static int expand(int pixel) {
            return (pixel & 0xf000) * 0x11000 | (pixel & 0xf00) * 0x1100
                    | (pixel & 0xf0) * 0x110 | (pixel & 0xf) * 0x11;
        }
    }
}
