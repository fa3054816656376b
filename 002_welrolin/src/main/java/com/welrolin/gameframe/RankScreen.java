package com.welrolin.gameframe;

import javax.microedition.lcdui.Graphics;

/**
 * The rank table kept in RMS, best first; the right soft key goes back to the menu.
 */
public class RankScreen extends BackScreen {

    private int[] rank;

    public RankScreen(GameFrameMIDlet midlet) {
        super(midlet);
        rank = midlet.loadRank();
    }

    public void render(Graphics g) {
        clearScreen(g, 0xFFFFFF, 0);
        drawTextAtY(g, "RANK", 30);
        for (int i = 0; i < GameFrameMIDlet.RANK_PLACES; i++) {
            drawTextAtY(g, (i + 1) + ".   " + (i < rank.length ? String.valueOf(rank[i]) : "-"), 80 + i * 30);
        }
    }
}
