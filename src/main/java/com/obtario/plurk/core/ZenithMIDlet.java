package com.obtario.plurk.core;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.SceneManager;

public class ZenithMIDlet extends MIDlet {
    public static ZenithMIDlet getInstance() {
        return zm;
    }

    private static ZenithMIDlet zm;

    private MainCanvas av;

    private byte screen;

    public ZenithMIDlet() {
        zm = this;
        screen = 0;
        av = new MainCanvas();
    }

    public void destroyApp(boolean unconditional) {
        av.stopLoop();
        SceneManager.getInstance().reset();
        av = null;
    }

    public void pauseApp() {
    }

    public void startApp() {
        if (screen == ZenithMIDlet.MAIN_SCREEN) {
            Display.getDisplay(this).setCurrent(av);
        }
    }

    public static void shutdown() {
        zm.destroyApp(true);
        zm.notifyDestroyed();
        zm = null;
    }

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
            Display.getDisplay(this).setCurrent(av);
        }
    }

    private static final byte MAIN_SCREEN                 = 0;

    private static final byte ALT_SCREEN                  = 1;
}
