import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
	/**
	 * Set once in the constructor, stays null if GameScreen construction threw, and is cleared
	 * again in destroyApp.
	 */
	private static GameScreen canvas;

    public static Display display;

    public final void startApp()
    {
        display.setCurrent(canvas);
        GameScreen.hidden = false;
    }

    public final void pauseApp()
    {
        canvas.hideNotify();
        notifyPaused();
    	GameScreen.hidden = true;
    }

    public final void destroyApp(boolean forced)
    {
        // Skips GameScreen.stop() when the canvas was never built.
        if(canvas != null)
            GameScreen.stop();
        canvas = null;
        if(display != null)
        	display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }

    public S()
    {
        super();
        display = Display.getDisplay(this);
        try {
            canvas = new GameScreen(this);
            // Runs only after the canvas was built; any exception is printed and swallowed,
            // leaving the MIDlet without a running thread.
            GameScreen.thread.start();
		} catch(Exception exception) {
			exception.printStackTrace();
		}
    }
}
