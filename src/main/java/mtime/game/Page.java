/*
 * Base class for the game's screens: it holds the owning GameScreen, a Graphics, its own page id
 * and a saved one, and empty hooks for drawing, input, menus, messages, ticks and SMS results that
 * subclasses override.
 */
package mtime.game;

import javax.microedition.lcdui.Graphics;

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

	public void onEvent(int keyCode, String keyName, int gameAction)
	{
	}

	public int hitTest(int x, int y)
	{
		// -1000 means nothing was hit; HelpPage starts from the same value.
		return -1000;
	}

	public void onMenuAction(int index)
	{
	}

	public void onMessageAction(int choice)
	{
	}

	public void tick()
	{
	}

	public void onSmsSuccess()
	{
	}

	public void onSmsFailure()
	{
	}

	public void load()
	{
	}
}
