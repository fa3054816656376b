/*
 * Runs the game's navigation: each show method builds a new screen and hands it to setScreen. The
 * one Game, built in the constructor, is shared with the select and game screens. startNewGame
 * resets seat 0 before opponents are chosen, and showLoading keeps the loading screen it creates
 * so it stays reachable.
 */
package com.welrolin.big2;

import com.welrolin.eng.Game;
import com.welrolin.gameframe.AboutScreen;
import com.welrolin.gameframe.GameFrameMIDlet;
import com.welrolin.gameframe.RankScreen;

import javax.microedition.lcdui.Display;

public class BIG2MIDlet extends GameFrameMIDlet {
    public GameScreen gameScreen = null;
    LoadingScreen loadingScreen = null;
    
    Game game = null;
    
    public BIG2MIDlet() {
        super();
        game = new Game(0);
    }

    public void showMenu() {
        setScreen(new MenuScreen(this));
    }

    public void resumeGame() {
    }

    public void startNewGame() {
        // Seat 0 restarts at 300 chips on every new game, before the select screen is shown.
        game.getSeat(0).chips = 300;
        showSelect();
    }

    public void showRank() {
        setScreen(new RankScreen(this));
    }

    public void showGuide() {
        setScreen(new GuideScreen(this));
    }

    public void showAbout() {
        setScreen(new AboutScreen(this));
    }

    public void showSelect() {
        setScreen(new SelectScreen(this));
    }

    public void showLoading() {
        // Stored in a field as well as shown.
        loadingScreen = new LoadingScreen(this);
        setScreen(loadingScreen);
    }
    
    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {

    }

    protected void destroyApp(boolean unconditional) {

    }
}
