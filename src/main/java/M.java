import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet {
	private Display display;
	private GameView screen = null;
	private boolean started = false;

	public M() {
		display = Display.getDisplay(this);
	}

	public final void startApp() {
		// The flag stops a resume after pauseApp from building a second GameView.
		if( !started ) {
			screen = new GameView( this );
			display.setCurrent( screen );
			started = true;
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp( boolean unconditional ) {
		GameView.shutdown();
	}

	/**
	 * Runs the same GameView shutdown that destroyApp does, then notifyDestroyed tells the
	 * platform the MIDlet has ended.
	 */
	public final void exitApp() {
		destroyApp( true );
		notifyDestroyed();
	}
}
