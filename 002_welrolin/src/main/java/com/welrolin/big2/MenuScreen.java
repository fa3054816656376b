/*
 * Sets up the framework menu with text items, a cursor at x 45, title and cursor images, and
 * images for items 1 to 5. Index 0 is left unset, and a background is loaded only when none exists
 * yet.
 */
package com.welrolin.big2;

import com.welrolin.gameframe.GameFrameMIDlet;

public class MenuScreen extends com.welrolin.gameframe.MenuScreen {

    public MenuScreen(GameFrameMIDlet midlet) {
        super(midlet);
        inGame = false;

        canResume = true;

        useTextItems = true;

        // initialize the main menu
        useCursor = true;
        cursorX = 45;
        if(backgroundImage == null){
            backgroundImage = loadImage("/imgs/bg.png");
        }
        bannerImage = loadImage("/imgs/menu/Title.png");
        cursorImage = loadImage("/imgs/menu/select_point.png");

        // set these images for the appropriate menu items
        for (int i = 0; i < 5; i++)
            itemImages[i + 1] = loadImage("/imgs/menu/menu" + i + ".png");
    }
}
