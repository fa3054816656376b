package com.welrolin.gameframe;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen of a GameFrameMIDlet: it draws itself in render, steps in update and takes the keys.
 * Screens draw for a 240x320 display.
 */
public abstract class Screen {

    public static final int WIDTH = 240;

    public static final int HEIGHT = 320;

    /**
     * The MIDlet of the last screen made; every screen belongs to the one MIDlet.
     */
    public static GameFrameMIDlet midlet;

    /**
     * Shared by all screens, so an image loaded once serves every screen that draws it.
     */
    public static Image backgroundImage;

    /**
     * Input is blocked for the whole MIDlet: a screen that blocks it before switching leaves the
     * next screen to unblock it.
     */
    private static boolean inputBlocked = false;

    public boolean showSoftKeys = false;

    public String[] softKeyLabels = { "", "" };

    /**
     * Top left of the 240x320 drawing area on the canvas.
     */
    public int drawX = 0;

    public int drawY = 0;

    /**
     * Where drawCentered put its last image.
     */
    public int centeredX;

    public int centeredY;

    boolean redrawRequested = false;

    public Screen(GameFrameMIDlet midlet) {
        Screen.midlet = midlet;
    }

    /**
     * Returns null when the image cannot be loaded.
     */
    public Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills the screen with backgroundColour and leaves textColour as the current colour.
     */
    public void clearScreen(Graphics g, int textColour, int backgroundColour) {
        g.setColor(backgroundColour);
        g.fillRect(drawX, drawY, WIDTH, HEIGHT);
        g.setColor(textColour);
    }

    public void drawTextAtY(Graphics g, String text, int y) {
        g.drawString(text, drawX + WIDTH / 2, drawY + y, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawImageAtY(Graphics g, Image image, int y) {
        g.drawImage(image, drawX + WIDTH / 2, drawY + y, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawCentered(Graphics g, Image image) {
        centeredX = drawX + (WIDTH - image.getWidth()) / 2;
        centeredY = drawY + (HEIGHT - image.getHeight()) / 2;
        g.drawImage(image, centeredX, centeredY, Graphics.LEFT | Graphics.TOP);
    }

    public void requestRedraw() {
        redrawRequested = true;
    }

    public void blockInput() {
        inputBlocked = true;
    }

    public void unblockInput() {
        inputBlocked = false;
    }

    public boolean isInputBlocked() {
        return inputBlocked;
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public abstract void render(Graphics g);

    public void update() {
    }

    public void releaseResources() {
    }
}
