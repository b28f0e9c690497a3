/*
 * Holds the chat log shown on screen: add appends a line or picture and repaints, and the
 * full-screen canvas paints the log from the bottom up and passes key presses to the controller.
 */
package com.ebuddy.messenger;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiManager {

    private static final UiManager instance = new UiManager();

    /** Lines (String) and pictures (Image), oldest first. */
    final Vector                   items    = new Vector();

    private final Canvas           canvas   = new Canvas() {

        protected final void paint(Graphics g) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
            int y = getHeight();
            // Newest sits at the bottom: with a height of 100 and a 20-pixel font, five lines fill
            // the screen, and an item whose top falls above 0 is still drawn, cut off, and ends
            // the loop.
            for (int i = items.size() - 1; i >= 0 && y > 0; i--) {
                Object item = items.elementAt(i);
                if (item instanceof Image) {
                    y -= ((Image) item).getHeight();
                    g.drawImage((Image) item, 0, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    y -= g.getFont().getHeight();
                    g.drawString((String) item, 0, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        protected final void keyPressed(int keyCode) {
            // Fire counts only for a negative code, so a positive code is never asked for its game
            // action and stays a typed character.
            AppMIDlet.getInstance().controller.keyPressed(keyCode, keyCode < 0 && getGameAction(keyCode) == FIRE);
        }
    };

    private UiManager() {
        canvas.setFullScreenMode(true);
    }

    public static UiManager getInstance() {
        return instance;
    }

    public final Canvas getCanvas() {
        return canvas;
    }

    public final void add(Object item) {
        items.addElement(item);
        canvas.repaint();
    }
}
