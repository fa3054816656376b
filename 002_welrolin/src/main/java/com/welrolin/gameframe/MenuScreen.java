/*
 * Runs the main menu of six items. UP and DOWN move current over the shown items; fire or the left
 * soft key calls the midlet method for the item under the cursor. Item 0, resume, is shown only
 * while inGame and canResume are both set; the other five always are. isShown applies that one
 * rule to both the key handling and the drawing. render lays the shown items out 30 pixels apart
 * from y 110, as text or as images, with the optional cursor image beside the current one.
 */
package com.welrolin.gameframe;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main menu: resume, new game, rank, guide, about and exit. UP and DOWN move over the items and
 * fire runs the current one. Resume shows only while a game is in progress and can resume.
 */
public class MenuScreen extends Screen {

    private static final String[] itemTexts = { "RESUME", "NEW GAME", "RANK", "GUIDE", "ABOUT", "EXIT" };

    public boolean inGame = false;

    public boolean canResume = false;

    /**
     * Draws the items as text instead of itemImages.
     */
    public boolean useTextItems = false;

    /**
     * Draws cursorImage at cursorX beside the current item.
     */
    public boolean useCursor = false;

    public int cursorX = 0;

    public Image bannerImage;

    public Image cursorImage;

    public Image[] itemImages = new Image[itemTexts.length];

    /**
     * Starts on item 1, new game, which is always shown.
     */
    private int current = 1;

    public MenuScreen(GameFrameMIDlet midlet) {
        super(midlet);
        unblockInput();
    }

    private boolean isShown(int item) {
        return item != 0 || (inGame && canResume);
    }

    public void onKeyPressed(int keyCode) {
        switch (keyCode) {
        case -1:
        case -2:
            do {
                // UP (-1) adds length - 1, one step back modulo 6: from 1 with resume hidden it
                // skips 0 and wraps to 5. The loop always ends, since items 1 to 5 are always
                // shown.
                current = (current + (keyCode == -1 ? itemTexts.length - 1 : 1)) % itemTexts.length;
            } while (!isShown(current));
            requestRedraw();
            break;
        case -5:
        case -6:
            switch (current) {
            case 0:
                midlet.resumeGame();
                break;
            case 1:
                midlet.startNewGame();
                break;
            case 2:
                midlet.showRank();
                break;
            case 3:
                midlet.showGuide();
                break;
            case 4:
                midlet.showAbout();
                break;
            case 5:
                midlet.exit();
                break;
            }
            break;
        }
    }

    public void render(Graphics g) {
        clearScreen(g, 0xFFFFFF, 0);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, drawX, drawY + HEIGHT - backgroundImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        if (bannerImage != null) {
            drawImageAtY(g, bannerImage, 20);
        }

        // Hidden items take no row, so with resume hidden, new game is drawn at y 110.
        int y = 110;
        for (int i = 0; i < itemTexts.length; i++) {
            if (!isShown(i)) {
                continue;
            }
            if (useTextItems) {
                // Only the text path uses this colour: yellow for the current item, white for the
                // rest.
                g.setColor(i == current ? 0xFFFF00 : 0xFFFFFF);
                drawTextAtY(g, itemTexts[i], y);
            } else if (itemImages[i] != null) {
                drawImageAtY(g, itemImages[i], y);
            }
            if (useCursor && i == current && cursorImage != null) {
                g.drawImage(cursorImage, drawX + cursorX, drawY + y, Graphics.LEFT | Graphics.TOP);
            }
            y += 30;
        }
    }
}
