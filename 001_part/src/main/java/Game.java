/*
 * Creates a SudokuCanvas on start and shows it; a pause sets a flag so the next start skips
 * creating one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {

	private SudokuCanvas canvas;
	private Display display;
	private static boolean resuming = false;

	protected void startApp() {
		// After a pause, the existing canvas stays shown rather than being replaced by a new one.
		if (resuming) {
			resuming = false;
			return;
		}
		
		if(display == null){
			display = Display.getDisplay(this);
		}
		
		canvas = new SudokuCanvas(this);
		display.setCurrent(canvas);
	}

	protected void pauseApp() {
		resuming = true;	
	}

	protected void destroyApp(boolean unconditional){
		try {
			this.notifyDestroyed();
		} catch (Exception e) {
		}
	}
}
