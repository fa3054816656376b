package com.welrolin.gameframe;

import javax.microedition.lcdui.Graphics;

/**
 * Says what the game is; the right soft key goes back to the menu.
 */
public class AboutScreen extends BackScreen {

    public AboutScreen(GameFrameMIDlet midlet) {
        super(midlet);
    }

    public void render(Graphics g) {
        clearScreen(g, 0xFFFFFF, 0);
        drawTextAtY(g, "ABOUT", 30);
        drawTextAtY(g, "BIG2", 100);
        drawTextAtY(g, "The Big Two card game", 130);
        drawTextAtY(g, "against three computer seats", 160);
    }
}
