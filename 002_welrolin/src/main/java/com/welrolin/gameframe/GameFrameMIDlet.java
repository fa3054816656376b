package com.welrolin.gameframe;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A MIDlet that shows one Screen at a time on its full-screen canvas. The canvas ticks the current
 * screen's update() every 100 ms, repaints it after requestRedraw(), draws its soft-key labels while
 * showSoftKeys is set and hands keys on unless input is blocked. The menu is the first screen.
 */
public abstract class GameFrameMIDlet extends MIDlet {

    /**
     * Places kept in the rank table, best first.
     */
    public static final int RANK_PLACES = 5;

    private static final String RANK_STORE = "rank";

    public Canvas canvas;

    private volatile Screen screen = null;

    public GameFrameMIDlet() {
        canvas = new FrameCanvas();
    }

    /**
     * Makes next the current screen; the one it replaces releases its resources.
     */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) {
            old.releaseResources();
        }
        next.requestRedraw();
    }

    public abstract void showMenu();

    public abstract void resumeGame();

    public abstract void startNewGame();

    public abstract void showRank();

    public abstract void showGuide();

    public abstract void showAbout();

    public void exit() {
        try {
            destroyApp(true);
        } catch (Exception e) {
        }
        notifyDestroyed();
    }

    /**
     * Keeps a game's final score in the rank table, after the equal or better ones, and shows the
     * rank screen.
     */
    public void checkScore(int score) {
        int[] rank = loadRank();
        int place = 0;
        while (place < rank.length && rank[place] >= score) {
            place++;
        }
        if (place < RANK_PLACES) {
            int[] kept = new int[Math.min(rank.length + 1, RANK_PLACES)];
            for (int i = 0; i < kept.length; i++) {
                kept[i] = i < place ? rank[i] : i == place ? score : rank[i - 1];
            }
            saveRank(kept);
        }
        showRank();
    }

    /**
     * The rank table from RMS, best first: record i + 1 holds place i as text.
     */
    public int[] loadRank() {
        int[] rank = new int[0];
        try {
            RecordStore store = RecordStore.openRecordStore(RANK_STORE, true);
            rank = new int[store.getNumRecords()];
            for (int i = 0; i < rank.length; i++) {
                rank[i] = Integer.parseInt(new String(store.getRecord(i + 1)));
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return rank;
    }

    private void saveRank(int[] rank) {
        try {
            RecordStore store = RecordStore.openRecordStore(RANK_STORE, true);
            for (int i = 0; i < rank.length; i++) {
                byte[] bytes = String.valueOf(rank[i]).getBytes();
                if (i < store.getNumRecords()) {
                    store.setRecord(i + 1, bytes, 0, bytes.length);
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private class FrameCanvas extends Canvas implements Runnable {
        private Thread ticker = null;

        FrameCanvas() {
            setFullScreenMode(true);
        }

        protected void showNotify() {
            if (screen == null) {
                showMenu();
            }
            if (ticker == null) {
                ticker = new Thread(this);
                ticker.start();
            }
        }

        public void run() {
            while (true) {
                Screen current = screen;
                current.update();
                if (current.redrawRequested) {
                    current.redrawRequested = false;
                    repaint();
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }

        protected void paint(Graphics g) {
            Screen current = screen;
            current.render(g);
            if (current.showSoftKeys) {
                g.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
                g.setColor(0xFFFFFF);
                g.drawString(current.softKeyLabels[0], 2, Screen.HEIGHT - 2, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString(current.softKeyLabels[1], Screen.WIDTH - 2, Screen.HEIGHT - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }

        protected void keyPressed(int keyCode) {
            Screen current = screen;
            if (!current.isInputBlocked()) {
                current.onKeyPressed(keyCode);
            }
        }

        protected void keyReleased(int keyCode) {
            Screen current = screen;
            if (!current.isInputBlocked()) {
                current.onKeyReleased(keyCode);
            }
        }
    }
}
