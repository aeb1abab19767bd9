package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameController;
import unnamed.GameScreen;

public class CondorHeroMidlet extends MIDlet {

    public static CondorHeroMidlet instance;
    public static GameScreen gameCanvas;
    public static Display display;

    public CondorHeroMidlet() {
        instance = this;
        gameCanvas = new GameScreen(this);
        display = Display.getDisplay(this);
    }

    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(gameCanvas);
    }

    public void pauseApp() {
        gameCanvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * The music player is released before the MIDlet is destroyed. The instance is then set to
     * null, so a second call would throw a NullPointerException.
     */
    public static void gameExit() {
        GameController.music.releasePlayer();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
