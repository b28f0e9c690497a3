/*
 * Starts the messenger as a MIDlet: the constructor publishes the instance for Resources and
 * UiManager, startApp builds the controller once, shows the canvas and opens the stream, and
 * destroyApp aborts the open connections.
 */
package com.ebuddy.messenger;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatController;
import unnamed.ConnectionMonitor;

public final class AppMIDlet extends MIDlet {

    private static AppMIDlet instance;

    ChatController           controller;

    public AppMIDlet() {
        instance = this;
    }

    public static AppMIDlet getInstance() {
        return instance;
    }

    protected final void startApp() {
        if (controller == null) {
            // Set before the canvas is shown, so its key presses never find a null controller.
            controller = new ChatController();
            Display.getDisplay(this).setCurrent(UiManager.getInstance().getCanvas());
            controller.connect();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        ConnectionMonitor.getInstance().abortAll();
    }
}
