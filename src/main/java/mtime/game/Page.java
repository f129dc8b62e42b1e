package mtime.game;

import javax.microedition.lcdui.Graphics;

/**
 * Base page with no-op hooks; subclasses override only what they need.
 */
public class Page
{
	public byte pageId = -1, savedPageId = -1;
	public GameScreen game = null;
	public Graphics graphics = null;
	public byte step = 1;
	public boolean visible = true;
	public short delay = 100;

	public void paint()
	{
	}

	public void init()
	{
	}

	public void onEvent(int aEventId, String aText, int aOldValue)
	{
	}

	public int hitTest(int aEventType, int aEventCode )
	{
		// -1000 means "nothing hit". HelpPage uses -1001 and -1002 for its own areas and starts
		// from the same value.
		return -1000;
	}

	public void onTick(int aTickCounter)
	{
	}

	public void onChange(int aTickCounter)
	{
	}

	public void onEnter()
	{
	}

	public void onShow()
	{
	}

	public void onHide()
	{
	}

	public void onLeave()
	{
	}
}
