package com.welrolin.gameframe;

/**
 * A screen that only shows something: the right soft key, or fire, goes back to the menu.
 */
abstract class BackScreen extends Screen {

    BackScreen(GameFrameMIDlet midlet) {
        super(midlet);
        showSoftKeys = true;
        softKeyLabels[0] = "";
        softKeyLabels[1] = "BACK";
        unblockInput();
    }

    public void onKeyPressed(int keyCode) {
        if (keyCode == -7 || keyCode == -5) {
            midlet.showMenu();
        }
    }
}
