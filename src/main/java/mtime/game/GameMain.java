/*
 * MIDlet entry point: the constructor fetches the Display, the first startApp creates the
 * GameScreen and shows it, and exit shuts the MIDlet down.
 */
package mtime.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMain extends MIDlet
{
	private Display display = null;
	private GameScreen canvas = null;

	/**
	 * Starts at 0 and becomes 1 once the screen exists, so a later startApp (after pauseApp) keeps
	 * the same GameScreen.
	 */
	private byte state = 0;

	public GameMain()
	{
		display = Display.getDisplay(this);
	}

	protected void startApp()
	{
		if (state == 0)
		{
			canvas = new GameScreen(this);
			display.setCurrent(canvas);
			state = 1;
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public final void exit()
	{
		try
		{
			destroyApp(true);
			System.gc();
			notifyDestroyed();
		}
		catch (Exception ex)
		{
		}
	}
}
