import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start creates the one GameCanvas, which builds every screen; every start
 * shows it and runs its loop, and a pause or destroy stops the loop. A resume reuses the canvas.
 */
public class GameAppBase extends MIDlet {
	GameCanvas canvas = null;

	protected void startApp() {
		// The canvas is built only once, so a resume keeps the game where it was.
		if (canvas == null) {
			canvas = new GameCanvas(this) ;
		} ;
		Display.getDisplay(this).setCurrent(canvas) ;
		canvas.startThread() ;
	}

	protected void pauseApp() {
		// The loop stops while paused; startApp starts it again on resume.
		canvas.stopThread() ;
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stopThread() ;
	}
}
