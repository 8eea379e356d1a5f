/*
 * Runs the app as a MIDlet with one live instance kept in a static field, which getInstance
 * returns. The main canvas is shown on start, and setOverlay switches between that canvas and one
 * other Displayable. The screen byte records which of the two is showing, and both startApp and
 * setOverlay read it. shutdown stops the canvas loop, resets the scene manager and tells the
 * platform the MIDlet is finished.
 */
package com.obtario.plurk.core;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.SceneManager;

public class ZenithMIDlet extends MIDlet {
    public static ZenithMIDlet getInstance() {
        return instance;
    }

    private static ZenithMIDlet instance;

    private MainCanvas canvas;

    private byte screen;

    public ZenithMIDlet() {
        // The static instance is set during construction, so getInstance returns null until the
        // platform builds the MIDlet.
        instance = this;
        screen = MAIN_SCREEN;
        canvas = new MainCanvas();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopLoop();
        SceneManager.getInstance().reset();
        canvas = null;
    }

    public void pauseApp() {
    }

    public void startApp() {
        // The canvas is set only while the main screen is active, so resuming while an overlay is
        // up leaves the overlay as it was.
        if (screen == ZenithMIDlet.MAIN_SCREEN) {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public static void shutdown() {
        // Teardown runs first, then the platform is notified, and only then is the static
        // reference cleared; later getInstance calls return null.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * From the main screen, any Displayable replaces the canvas. From the overlay, a non-null
     * argument is ignored, so overlays cannot be stacked.
     */
    public final void setOverlay(Displayable dis) {
        if (screen == ZenithMIDlet.MAIN_SCREEN) {
            screen = ZenithMIDlet.ALT_SCREEN;
            Display.getDisplay(this).setCurrent(dis);
        } else {
            // only a null overlay switches back to the main canvas
            if (dis != null) {
                return;
            }
            screen = ZenithMIDlet.MAIN_SCREEN;
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    private static final byte MAIN_SCREEN                 = 0;

    private static final byte ALT_SCREEN                  = 1;
}
