/*
 * Stand-in for the Nokia UI API under MicroEmulator (the Nokia classes are
 * not served): a Canvas over the whole screen, so that every key, the soft
 * keys included (-6 left, -7 right), reaches the game.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
