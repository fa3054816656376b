/*
 * Lets the player choose three of eight heads as opponents. The constructor clears every earlier
 * pick. Key presses move a cursor over a 3-column grid and toggle picks, keeping opponentHeads
 * compact and in pick order. After the third pick, input is blocked and ready is set, and update
 * waits a few frames before applying chips and opening the loading screen.
 */
package com.welrolin.big2;

import com.welrolin.eng.Game;
import com.welrolin.gameframe.GameFrameMIDlet;
import com.welrolin.gameframe.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectScreen extends Screen {

    private Game game = null;

    Image titleImage;

    Image wordImage;

    Image[] headImages = new Image[8];

    /**
     * Three columns and three rows; the last row holds two heads.
     */
    private static final int[] columnX = { 17, 91, 165, 17, 91, 165, 17, 91 };

    private static final int[] rowY = { 60, 60, 60, 140, 140, 140, 220, 220 };

    boolean ready = false;

    int i;

    int cursor;

    /**
     * Update calls counted since the third pick.
     */
    int delayTime;

    public SelectScreen(GameFrameMIDlet midlet) {
        super(midlet);

        game = ((BIG2MIDlet) Screen.midlet).game;

        titleImage = loadImage("/imgs/select/select_player_title.png");
        wordImage = loadImage("/imgs/select/select_player_word.png");

        for (i = 0; i < headImages.length; i++)
            headImages[i] = loadImage(new StringBuffer().append("/imgs/select/Head0").append(i).append(".png").toString());

        // Every visit clears all picks: pickedHeads marks the chosen heads, and opponentHeads lists
        // them in pick order with -1 for an empty slot.
        for (i = 0; i < game.pickedHeads.length; i++)
            game.pickedHeads[i] = false;

        for (i = 0; i < game.opponentHeads.length; i++)
            game.opponentHeads[i] = -1;

        cursor = 0;
        ready = false;

        showSoftKeys = true;
        softKeyLabels[0] = "SELECT";
        softKeyLabels[1] = "";

        unblockInput();
    }

    public void onKeyPressed(int keyCode) {
        if (isInputBlocked()) {
            return;
        }
        int k;
        switch (keyCode) {
        case -5:
        case -6:
            // k counts slots scanned up to the empty slot just filled, so k == 3 means the third
            // slot was taken; e.g. {4, 1, -1} picking 6 gives k = 3.
            k = 0;
            game.pickedHeads[cursor] = !game.pickedHeads[cursor];
            requestRedraw();
            if (game.pickedHeads[cursor]) {
                for (i = 0; i < game.opponentHeads.length; i++) {
                    k++;

                    if (game.opponentHeads[i] == -1) {
                        game.opponentHeads[i] = (byte) cursor;
                        break;
                    }
                }

                // Blocking input stops further toggles while update waits.
                if (k == 3) {
                    blockInput();
                    ready = true;
                    delayTime = 0;
                }
            } else {
                // Clears the unpicked head's slot, then moves the rest forward in order: {4, 1, 6}
                // unpicking 1 becomes {4, -1, 6}, then {4, 6, -1}; k restarts at 0 as the write
                // index.
                byte temp[] = new byte[3];
                for (i = 0; i < game.opponentHeads.length; i++) {
                    if (game.opponentHeads[i] == cursor) {
                        game.opponentHeads[i] = -1;
                    }
                    temp[i] = -1;
                }

                for (i = 0; i < temp.length; i++) {
                    if (game.opponentHeads[i] != -1) {
                        temp[k++] = game.opponentHeads[i];
                    }
                }
                game.opponentHeads = temp;
            }
            break;
        // Steps of 1 move along a row and steps of 3 move to the same column one row away,
        // wrapping mod 8; e.g. 6 + 3 gives 1.
        case -4:
            cursor = (cursor + 1) % 8;
            break;
        case -3:
            cursor = (cursor + 8 - 1) % 8;
            break;
        case -2:
            cursor = (cursor + 3) % 8;
            break;
        case -1:
            cursor = (cursor + 8 - 3) % 8;
            break;
        }
        requestRedraw();
    }

    public void onKeyReleased(int keyCode) {
    }

    public void render(Graphics g) {

        super.clearScreen(g, 16777215, 24096);
        drawImageAtY(g, titleImage, 16);

        for (i = 0; i < 8; i++) {
            g.drawImage(headImages[i], columnX[i], rowY[i], Graphics.LEFT | Graphics.TOP);

            // Red frame on the cursor cell; a picked head gets wordImage centred in its 60 x 73
            // cell.
            if (cursor == i) {
                g.setColor(0xff0000);
                g.drawRect(columnX[i] - 1, rowY[i] - 1, 60, 73);
            }

            if (game.pickedHeads[i]) {
                g.drawImage(wordImage, columnX[i] + (60 - wordImage.getWidth()) / 2, rowY[i] + (73 - wordImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public void update() {
        // ready sets delayTime to 0, and it rises after each check, so this fires on the fourth
        // update and never again.
        if (ready && delayTime == 3) {
            // The chips come from the final picks, applied before the loading screen builds
            // GameScreen.
            game.applyHeadChips();
            ((BIG2MIDlet) midlet).showLoading();

            requestRedraw();
        }
        if (ready) {
            delayTime++;
        }
    }

    public void releaseResources() {
        titleImage = null;
        wordImage = null;

        headImages = null;
    }
}
