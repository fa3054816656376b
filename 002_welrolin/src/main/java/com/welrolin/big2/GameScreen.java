/*
 * Draws and drives the table for the four-seat card game held in the shared Game. The constructor
 * loads every image (LoadingThread runs it off the UI thread) and sets loaded last, and
 * LoadingScreen then calls resetRound to start a round. onKeyPressed handles phases 6 to 8 itself
 * (score page, give-up prompt, game over) and forwards every other key to game.handleInput. render
 * draws the score page for phases 6 to 8 and the table otherwise, and update flips blinkOn for the
 * cursors. formatNumber and drawDigits share the sb, c and n fields to draw numbers from digit
 * strip images.
 */
package com.welrolin.big2;

import com.welrolin.eng.Card;
import com.welrolin.eng.Combination;
import com.welrolin.eng.Game;
import com.welrolin.gameframe.GameFrameMIDlet;
import com.welrolin.gameframe.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Screen {

    /**
     * Per-seat table positions: rowY and handX place played combinations, and passX and passY
     * place each seat's pass image.
     */
    private static final int[] rowY = { 151, 140, 118, 129 };
    private static final int[] handX = { 47, 63, 52, 35 };

    private static final int[] passX = { 170, 178, 91, 8 };
    private static final int[] passY = { 207, 94, 94, 94 };

    /**
     * Score-page offsets per seat; headDx and headDy only cover opponents 1 to 3.
     */
    private static final int[] avatarX = { 57, 176, 57, 176 };
    private static final int[] avatarY = { 80, 80, 200, 200 };

    private static final int[] headDx = { 122, 2, 122 };
    private static final int[] headDy = { 2, 122, 122 };
    /**
     * Static flag polled by LoadingScreen: true once a constructor has loaded everything, false
     * after releaseResources or when play returns to the select screen.
     */
    public static boolean loaded = false;
    Image scoreBackgroundImage;// 背景

    Image littlePokerImage;// 剩余牌数下的展示

    Image giveUpImage;// 是否放弃

    Image[][] pokerImages = new Image[4][13];// 牌

    Image[] headImages = new Image[8];// 头像

    Image[][] pointImages = new Image[2][4];// 亮灯与灭灯

    Image[] numberImages = new Image[3];// 分数

    Image[] symbolImages = new Image[2];

    Image[] wordImages = new Image[3];
    Image[] passImages = new Image[2];

    private boolean giveUpSelected = false;

    private Game game = null;

    private boolean blinkOn = true;

    /**
     * Scratch fields reused by render's loops; the helpers touch only n, so calling them inside
     * render leaves i, k and m intact.
     */
    int i;

    int j;

    int k;

    int h;

    int l;

    int m;

    int n;

    Card card;

    Combination combination;

    /**
     * Output buffer of formatNumber, overwritten on each call, so each result must be drawn before
     * the next call; widths above 7 do not fit.
     */
    char c[] = new char[7];

    StringBuffer sb = new StringBuffer();

    /**
     * Counts update calls toward the next blink toggle.
     */
    int timer = 0;

    public GameScreen(GameFrameMIDlet midlet) {
        super(midlet);
        scoreBackgroundImage = loadImage("/imgs/backgroud-score.png");
        passImages[0] = loadImage("/imgs/pass_b.png");
        passImages[1] = loadImage("/imgs/pass_w.png");
        littlePokerImage = loadImage("/imgs/little_poker.png");
        giveUpImage = loadImage("/imgs/give_up.png");
        wordImages[0] = loadImage("/imgs/win_word.png");
        wordImages[1] = loadImage("/imgs/lose_word.png");
        wordImages[2] = loadImage("/imgs/Gameover.png");
        for (i = 0; i < 2; i++)
            symbolImages[i] = loadImage(new StringBuffer().append("/imgs/symbol").append(i).append(".png").toString());

        for (i = 0; i < 3; i++)
            numberImages[i] = loadImage(new StringBuffer().append("/imgs/numble").append(i).append(".png").toString());

        for (i = 0; i < 4; i++)
            for (k = 0; k < 13; k++)
                pokerImages[i][k] = loadImage(new StringBuffer().append("/imgs/Poker/poker").append(i).append(k).append(".png").toString());

        for (i = 0; i < 8; i++)
            headImages[i] = loadImage(new StringBuffer().append("/imgs/select/Head0").append(i).append(".png").toString());

        for (i = 0; i < 2; i++)
            for (k = 0; k < 4; k++)
                pointImages[i][k] = loadImage(new StringBuffer().append("/imgs/point").append(i).append("").append(k).append(".png").toString());

        // Same Game instance that SelectScreen filled with the opponents' heads.
        game = ((BIG2MIDlet) Screen.midlet).game;

        // Set only after every image is loaded, so LoadingScreen cannot switch to a half-built
        // screen.
        loaded = true;
    }

    /**
     * Clears the blink counter and give-up choice, hides soft keys and starts a new game before
     * input is allowed again.
     */
    public void resetRound() {
        timer = 0;
        giveUpSelected = false;
        showSoftKeys = false;
        softKeyLabels[0] = "OK";
        softKeyLabels[1] = "";
        game.startGame();

        unblockInput();
    }

    public void onKeyPressed(int keyCode) {
        // Phase 8 sends seat 0's chips to checkScore on -5 or -6; phase 6 goes to game over if
        // seat 0 has no chips left, else to the give-up prompt.
        switch (game.phase) {
        case 8:// 游戏结束判断
            if (keyCode == -5 || keyCode == -6) {
                midlet.checkScore(game.getSeat(0).chips);
            }
            break;
        case 6:
            if (keyCode == -5 || keyCode == -6) {
                if (game.getSeat(0).chips <= 0) {
                    game.phase = 8;
                } else {
                    game.phase = 7;
                    softKeyLabels[0] = "SELECT";
                }
            }
            break;
        case 7:// 是否放弃
            switch (keyCode) {
            case -6:
            case -5:
                // Confirming with "give up" highlighted ends the match.
                if (giveUpSelected) {
                    softKeyLabels[0] = "OK";
                    game.phase = 8;
                    return;
                }
                boolean backToSelect = false;

                showSoftKeys = false;

                // Any opponent with no chips left ends the run: loaded is cleared and the select
                // screen opens; otherwise the confirm key goes to handleInput.
                for (int i = 1; i < 4; i++) {
                    if (game.getSeat(i).chips <= 0) {
                        backToSelect = true;

                        loaded = false;
                        ((BIG2MIDlet) midlet).showSelect();
                        break;
                    }
                }
                if (!backToSelect) {
                    game.handleInput(keyCode);
                }
                break;
            // Both keys simply swap the highlight between the two choices.
            case -4:
            case -3:
                giveUpSelected = !giveUpSelected;
                break;
            default:
                break;
            }
            break;
        default:
            game.handleInput(keyCode);
        }
    }

    public void onKeyReleased(int keyCode) {
    }

    public void render(Graphics g) {
        super.clearScreen(g, 0xffffff, 24096);

        switch (game.phase) {
        case 6:
        case 7:// 是否放弃
        case 8:// 游戏结束判断
            // 显示背景图像
            g.setColor(24096);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.drawImage(scoreBackgroundImage, 3, 13, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xffffff);

            if (!showSoftKeys) {
                showSoftKeys = true;
            }

            // For each seat: head for opponents, symbol 0 for the current seat, earned chips in 4
            // digits (strip 1 for the current seat, else 2), and chips in 5 digits.
            for (i = 0; i < 4; i++) {
                if (i != 0) {
                    // Seat 0 has no head here; opponent i uses the head stored in
                    // opponentHeads[i - 1].
                    g.drawImage(headImages[game.opponentHeads[i - 1]], 3 + headDx[i - 1], 13 + headDy[i - 1], Graphics.LEFT | Graphics.TOP);
                }
                g.drawImage(symbolImages[game.currentSeat == i ? 0 : 1], avatarX[i] + 3, avatarY[i] + 13, Graphics.LEFT | Graphics.TOP);

                drawDigits(g, game.currentSeat == i ? 1 : 2, formatNumber(game.getSeat(i).earned, 4), avatarX[i] + 3 + 10 + 1, avatarY[i] + 13);
                // 显示剩余钱数
                drawDigits(g, 1, formatNumber(game.getSeat(i).chips, 5), 3 + avatarX[i] + 1, 13 + avatarY[i] + 20);
            }

            switch (game.phase) {
            case 7:
                drawCentered(g, giveUpImage);

                g.setColor(0xff0000);

                // Red box on the left choice when giving up is selected, on the right otherwise,
                // relative to centeredX and centeredY.
                if (giveUpSelected) {
                    g.drawRect(centeredX + 5, centeredY + 27, 36, 16);
                } else {
                    g.drawRect(centeredX + 127, centeredY + 27, 36, 16);
                }
                break;
            case 8:
                drawCentered(g, wordImages[2]);
                break;
            }

            break;
        default:
            // 显示背景
            g.setColor(0x000000);
            g.fillRect(0, 0, WIDTH, 99);
            g.drawImage(backgroundImage, 0, 99, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xffffff);
            // 显示每个玩家剩余牌数
            for (i = 0; i < 4; i++) {
                if (game.getSeat(i).isComputer()) {
                    m = game.getSeat(i).cardCount();
                    h = 85 * (4 - i - 1);
                    // Only seats 1 to 3 can take this branch, since i - 1 indexes opponentHeads.
                    g.drawImage(headImages[game.opponentHeads[i - 1]], 9 + h, 2, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(pointImages[i == game.currentSeat ? 1 : 0][i], 1 + h, 33, Graphics.LEFT | Graphics.TOP);

                    // 显示小纸牌图片
                    g.drawImage(littlePokerImage, 9 + h, 71, Graphics.LEFT | Graphics.TOP);
                    // 显示每个玩家剩余牌数
                    drawDigits(g, 1, formatNumber(m, 2), 9 + h + 32, 78);

                } else {
                    // A non-computer seat's light goes at a fixed spot near the bottom right.
                    g.drawImage(pointImages[i == game.currentSeat ? 1 : 0][i], 226, 306, Graphics.LEFT | Graphics.TOP);
                }
            }

            // 显示玩家的牌
            for (i = 0; i < game.played.size(); i++) {
                j = (game.leader + i) % 4;
                combination = (Combination) game.played.elementAt(i);
                // Type -1 entries draw nothing.
                if (combination.getType() == -1)
                    continue;
                m = combination.size();
                // Cards sit 14 px apart; for seats other than 1 the row ends at handX + 40, e.g.
                // seat 0 with 3 cards gives l = 19 and cards at 59, 73, 87; seat 1 starts at handX
                // + 40.
                l = handX[j] + (j != 1 ? -1 : 0) * (m - 1) * 14;
                for (k = 0; k < m; k++) {
                    card = combination.getCard(k);
                    g.drawImage(pokerImages[card.getSuit()][card.getRank()], l + k * 14 + 40, rowY[j], Graphics.LEFT | Graphics.TOP);
                }

            }

            // 显示每个玩家手中牌
            for (i = 3; i > -1; i--) {
                if (!game.getSeat(i).isComputer()) {
                    m = game.getSeat(i).cardCount();
                    for (k = 0; k < m; k++) {
                        card = game.getSeat(i).getCard(k);
                        g.drawImage(pokerImages[card.getSuit()][card.getRank()], 5 + k * 14 // x
                                , i == 0 ? 234 - (card.isFlagged() ? 10 : 0) : (3 - i) * 15, // y
                                Graphics.LEFT | Graphics.TOP);

                        // Two nested rectangles give a 2 px blinking border around the selected
                        // card while the game is not waiting.
                        if (!game.waiting && game.selected == k && blinkOn) {
                            g.setColor(255);
                            g.drawRect(4 + k * 14, 233 - (card.isFlagged() ? 10 : 0), 57, 86);
                            g.drawRect(5 + k * 14, 234 - (card.isFlagged() ? 10 : 0), 56, 85);
                            g.setColor(0xffffff);
                        }
                    }

                    // From phase 2 a pass image follows the hand; selected equal to the card count
                    // means the pass image is selected, boxed while the current seat is human and
                    // this seat has not passed.
                    if (game.phase >= 2) {
                        g.drawImage(passImages[0], passX[i], passY[i], Graphics.LEFT | Graphics.TOP);

                        if (!game.getSeat(i).isPassed()) {
                            if (!game.getCurrentSeat().isComputer()) {
                                if (m == game.selected && m > 0) {
                                    g.setColor(255);
                                    if (blinkOn) {
                                        g.drawRect(passX[i], passY[i], passImages[0].getWidth() - 1, passImages[0].getHeight() - 1);
                                    }
                                }
                            }
                        }
                    }
                }

                // Any seat that has passed, computer or not, gets the second pass image.
                if (game.getSeat(i).isPassed()) {
                    g.drawImage(passImages[1], passX[i], passY[i], Graphics.LEFT | Graphics.TOP);
                }
            }

            // Phase 5 shows the lose word when the current seat is a computer, else the win word.
            if(game.phase == 5){
               drawCentered(g, wordImages[game.getCurrentSeat().isComputer()?1:0]) ;
            }
            
            
        }
    }

    /**
     * Pads with width zeros and keeps the last width characters: 300 at width 5 gives "00000300",
     * then "00300"; 123456 at width 5 gives "23456". Slots past width are spaces.
     */
    private char[] formatNumber(int number, int width) {

        sb.delete(0, sb.length());
        for (n = c.length; n > 0; n--) {
            c[n - 1] = ' ';
        }
        for (n = 0; n < width; n++) {
            sb.append("0");
        }
        sb.append(number);
        sb.getChars(sb.length() - width, sb.length(), c, 0);
        return c;
    }

    /**
     * Each non-space digit is clipped to a 10 x 10 cell at x + 11 * n, and the strip is shifted
     * left by digit * 10 so only that digit shows, e.g. '7' shifts it 70 px.
     */
    private void drawDigits(Graphics g, int arrayIndex, char numberChar[], int x, int y) {
        for (n = 0; n < numberChar.length; n++) {
            if (numberChar[n] != ' ') {
                g.setClip(drawX + x + 11 * n, drawY + y, 10, 10);

                g.drawImage(numberImages[arrayIndex], drawX + x + 11 * n - (numberChar[n] - 0x30) * 10, drawY + y, Graphics.LEFT | Graphics.TOP);// 0x30是数字'0'的UNICODE码，0-9的码是连续的
            }

        }

        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, WIDTH, HEIGHT);
    }

    /**
     * blinkOn flips on every third call; a redraw is requested on every call.
     */
    public void update() {
        if (++timer >= 3) {
            blinkOn = !blinkOn;
            timer = 0;
        }
        requestRedraw();
    }

    /**
     * Drops the images and clears loaded so LoadingScreen will not switch to this instance.
     */
    public void releaseResources() {
        scoreBackgroundImage = null;
        littlePokerImage = null;
        giveUpImage = null;
        pokerImages = null;
        headImages = null;
        pointImages = null;
        numberImages = null;
        symbolImages = null;
        wordImages = null;
        passImages = null;
        loaded = false;
    }
}
