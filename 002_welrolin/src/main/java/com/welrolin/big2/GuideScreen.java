/*
 * Shows a four-page guide drawn from six picture and caption pairs: pages 0 and 1 hold one pair,
 * pages 2 and 3 hold two. -5 or -6 turns the page; on the last page the soft keys read BACK, and
 * -7 or -5 returns to the menu. The handled flag keeps one press from both reaching the last page
 * and leaving it.
 */
package com.welrolin.big2;

import com.welrolin.gameframe.GameFrameMIDlet;
import com.welrolin.gameframe.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GuideScreen extends Screen {

    Image[] pictureImages = new Image[6];

    Image[] wordImages = new Image[6];

    /**
     * Current page, 0 to 3.
     */
    private int step = 0;

    private int i = 0;
    private boolean handled;

    public GuideScreen(GameFrameMIDlet midlet) {
        super(midlet);
        for (i = 0; i < 6; i++)
            pictureImages[i] = loadImage(new StringBuffer().append("/imgs/guide/p").append(i).append(".png").toString());

        for (i = 0; i < 6; i++)
            wordImages[i] = loadImage(new StringBuffer().append("/imgs/guide/w").append(i).append(".png").toString());

        showSoftKeys = true;
        softKeyLabels[0] = "NEXT";
        softKeyLabels[1] = "";

        step = 0;

        unblockInput();
    }

    public void onKeyPressed(int keyCode) {
        // handled records that this press was used, so the -5 press that moves to the last page
        // cannot also leave it at once.
        handled = false;
        if (keyCode == -6 || keyCode == -5) {
            // Steps 0 and 1 just advance; moving from 2 to 3 also changes the soft keys to BACK.
            if (step < 2) {
                handled = true;
                step++;
                requestRedraw();
            } else if (step == 2) {
                handled = true;
                softKeyLabels[0] = "";
                softKeyLabels[1] = "BACK";
                step++;
                requestRedraw();
            }
        }
        // -6 does not leave the last page; only -7 or -5 do.
        if (!handled && (keyCode == -7 || keyCode == -5)) {
            if (step == 3) {
                handled = true;
                requestRedraw();
                // Input is blocked before switching so later presses are ignored.
                blockInput();
                midlet.showMenu();
            }
        }

    }

    public void onKeyReleased(int keyCode) {
    }

    public void render(Graphics g) {
        super.clearScreen(g, 0xffffff, 0);

        // Pairs start at y 5 and y 116, each caption 1 px below its picture.
        switch (step) {
        case 0:
            drawImageAtY(g, pictureImages[0], 5);
            drawImageAtY(g, wordImages[0], 5 + pictureImages[0].getHeight() + 1);

            break;
        case 1:
            drawImageAtY(g, pictureImages[1], 5);
            drawImageAtY(g, wordImages[1], 5 + pictureImages[1].getHeight() + 1);

            break;
        case 2:
            drawImageAtY(g, pictureImages[2], 5);
            drawImageAtY(g, wordImages[2], 5 + pictureImages[2].getHeight() + 1);

            drawImageAtY(g, pictureImages[3], 116);
            drawImageAtY(g, wordImages[3], 116 + pictureImages[3].getHeight() + 1);

            break;
        case 3:
            drawImageAtY(g, pictureImages[4], 5);
            drawImageAtY(g, wordImages[4], 5 + pictureImages[4].getHeight() + 1);

            drawImageAtY(g, pictureImages[5], 116);
            drawImageAtY(g, wordImages[5], 116 + pictureImages[5].getHeight() + 1);

            break;
        }

    }

    public void update() {
    }
}
