import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Helper class used specifically to play 5 sounds that it loads from 
 * standard location
 *
 */
public class SoundPlayer {

	/**
	 * Slots follow sound_names and the soundX constants.
	 */
	private Player players[] = new Player[5];
	//Store the current playing player
	private Player current_player = null;
	//Array of sound names
	private final String[] sound_names = {
			"splash", "success", "right", "wrong", "fail" 
			};
	public final int soundSplash = 0;
	public final int soundSuccess = 1;
	public final int soundRight = 2;
	public final int soundWrong = 3;
	public final int soundFail = 4;
	
	
	/** 
	 * Initializes the SoundPlayer by loading five sounds from
	 * /audios/splash.mid, success.mid, right.mid, wrong.mid, fail.mid
	 * 
	 */
	public SoundPlayer() {
		InputStream input = null;
		String type = "audio/midi";

		for (int x = 0; x < players.length; x++) {
			try {
				input = getClass().getResourceAsStream("/audios/" + sound_names[x] + ".mid");
				// A failed load leaves the slot null. Later calls on it are caught, so that sound
				// is simply not heard.
				players[x] = Manager.createPlayer(input,type);
			}
			catch (Exception e) {
				System.out.println("setSound Fail:" + e.getMessage());
			}
		}		
	}

	public void playSound(int sound) {
		try{
		//the splash sound is dropped once any other sound is played
		if(sound != soundSplash) {
			// Once cleared, the splash can no longer be played.
			players[soundSplash] = null;
		}
		
		// The previous sound is stopped and its resources released so only one plays at a time.
		if(current_player != null) {
			try{
				current_player.stop();
			}
			catch(Exception sc){ /* junk */ }
			
			try {
				current_player.deallocate();
			}
			catch (Exception e) { /* junk */ }
		}

		current_player = players[sound];
		
		try {
			current_player.prefetch();
		}
		catch (Exception sc) { /* junk */ }
		
		try {
			current_player.setLoopCount(1);
		}
		catch (Exception sc) { /* junk */ }
		
		try {
			// Rewinds so a replayed sound starts from the beginning.
			current_player.setMediaTime(0);
		}
		catch (Exception sc) { /* junk */ }
		
		try {
			current_player.start();
		}
		catch (Exception sc) {	/* junk */	}
		}
		catch(Exception e){
			System.out.println("playSound Fail:" + e);
		}		
	}
}
