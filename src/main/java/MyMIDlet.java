import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts a second thread at construction whose only job is to stop the game and end the MIDlet
 * once the frame loop, mainLoop, returns.
 */
public class MyMIDlet extends MIDlet implements Runnable
{
	public static MyMIDlet instance;
	GameCanvas game;
	public MyMIDlet()
	{
		instance = this;
		if (this.game == null)
		{
			this.game = new GameCanvas(this);
			new Thread(this).start();
		}
		// Runs on every construction, so the canvas is shown even when game was already set.
		Display.getDisplay(this).setCurrent(this.game);
	}
	protected void startApp()
	{
		System.gc();
	}
	protected void pauseApp(){}
	protected void destroyApp(final boolean unconditional){}
	public void run()
	{
		this.game.mainLoop();
		destroyApp(true);
		notifyDestroyed();
	}
}
