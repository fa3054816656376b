/*
 * Builds the GameScreen off the UI thread after a 100 ms sleep on the caller's thread, storing it
 * in the midlet for LoadingScreen to poll.
 */
package com.welrolin.big2;

public class LoadingThread implements Runnable {
    Thread thread;

    LoadingScreen loadingScreen;

    public LoadingThread(LoadingScreen loadingScreen) {

        this.loadingScreen = loadingScreen;
        thread = new Thread(this);
        try {
            Thread.sleep(100l);
        } catch (Exception e) {
        }
        thread.start();
    }

    public void run() {
        loadingScreen.big2Midlet.gameScreen = new GameScreen(LoadingScreen.midlet);
    }
}
