/*
 * Plays short MIDI cues by index through javax.microedition.media players: going by Game and Seat,
 * 0 for a dealt or played card, 1 for a pass, 2 for a human win and 3 for a computer win. All four
 * players are built and prefetched once in the constructor, and each play stops the previous cue
 * before starting the next.
 */
package com.welrolin.eng;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

    private boolean enabled = true;
    private int current = -1;
    private int pendingLoopCount = -1;

    private Player[] players;

    public SoundPlayer() {
		players = new Player[4];

	String[] names = new String[] {
	    "/sound/Get.mid",
	    "/sound/Pon.mid",
	    "/sound/User_win.mid",
	    "/sound/Computer_win.mid"
	};

	for (int i = players.length; i > 0; i--)
	{
	    players[i - 1] = createPlayer(names[i - 1], 1);
	}
    }

    public void play(int code, int loopCount) {
		if (!enabled) {
		    stop();
		}
		else {
		    if(loopCount == 0) loopCount = -1;
		    // Stopping the current cue first lets only one cue play at a time.
		    stop();
		    pendingLoopCount = loopCount;
		    current = code;
			startCurrent();
		}
    }

    private void startCurrent() {
		try {
		    players[current].start();
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }

    public boolean stop() {
        if (current == -1) return false;
		if (players[current] != null) {
		    try {
				players[current].stop();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		return true;
	}

    /**
     * Returns null when the player cannot be built; stop checks for this and startCurrent catches
     * the failure.
     */
    private Player createPlayer(String soundFileName, int loopCount) {
		Player player = null;
		try {
		    player = Manager.createPlayer(this.getClass().getResourceAsStream(soundFileName), "audio/midi");
		    player.setLoopCount(loopCount);
		    player.prefetch();
		} catch (Exception e) {
	}
	return player;
    }
}
