/*
 * Shows a flashing "Loading..." while LoadingThread builds the GameScreen. The constructor starts
 * that thread, and update polls until the screen exists and is loaded, then resets the round and
 * switches to it.
 */
package com.welrolin.big2;

import com.welrolin.gameframe.Screen;

import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends Screen {
    LoadingThread loader = null;
    BIG2MIDlet big2Midlet;
    int colorR = 255;
    int colorG = 255;
    int colorB = 255;

    public LoadingScreen(BIG2MIDlet midlet) {
        super(midlet);
        big2Midlet = midlet;
        loader = new LoadingThread(this);
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public void render(Graphics g) {
        super.clearScreen(g, 0xFFFFFF, 0x5e20);
        // Colour cycles each render: white, then (0,255,255), (0,0,255), black, and back to white.
        g.setColor(colorR, colorG, colorB);
        if (colorR == 255) {
            colorR = 0;
        } else if (colorG == 255) {
            colorG = 0;
        } else if (colorB == 255) {
            colorB = 0;
        } else {
            colorR = 255;
            colorG = 255;
            colorB = 255;
        }
        drawTextAtY(g, "Loading...", 155);
    }

    public void update() {
        requestRedraw();
        // the loader thread sets the flag before the screen is stored in the midlet
        if (big2Midlet.gameScreen!=null&&GameScreen.loaded) {
            big2Midlet.gameScreen.resetRound();
            big2Midlet.setScreen(big2Midlet.gameScreen);
        }
    }
}
