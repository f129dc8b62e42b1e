/*
 * Scrollable help screen. init saves the current stage and sizes the text area from the screen.
 * paint wraps helpTexts[index] into game.listItems once and draws it with a scroll bar and a right
 * soft key. onEvent scrolls or leaves. The list state shared with GameScreen is an int array: [1]
 * is the top visible line, [2] the number of visible lines and [3] the total line count. The right
 * soft key restores the saved stage and drops the wrapped text.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import mtime.game.GameScreen;
import mtime.game.GameText;
import mtime.game.Page;

public final class HelpPage extends Page
{
	public int index = 0;
	private short listWidth = 0;
	private short listHeight = 0;
	private int[] scrollUpRect = null;
	private int[] scrollDownRect = null;

	public HelpPage(GameScreen game, Graphics g, byte pageId)
	{
		this.game = game;
		this.graphics = g;
		this.pageId = pageId;
	}

	public final void init()
	{
		this.graphics = GameScreen.screenGraphics;
		// Saved so the right soft key can return to the stage shown before help.
		this.savedPageId = this.game.currentStage;
		this.game.currentStage = this.pageId;
		// A null listItems makes the next paint wrap the text again.
		if (this.game.listItems != null)
			this.game.listItems = null;
		if (scrollUpRect == null)
		{
			scrollUpRect = new int[4];
			scrollDownRect = new int[4];
		}
		// -1 marks a rectangle as unset; hitTest skips any rectangle whose x or y is negative.
		for (byte b = 0; b < 4; ++b)
		{
			scrollUpRect[b] = -1;
			scrollDownRect[b] = -1;
			this.game.leftSoftRect[b] = -1;
			this.game.rightSoftRect[b] = -1;
		}
		this.index = 0;
		// List width leaves room for the scroll bar (scrollBarWidth wide) and the margins.
		listWidth = (short)(game.screenWidth - game.cellSize[0] - game.scrollBarWidth - game.scrollBarGap);
		listHeight = (short)(game.screenHeight - game.cellSize[0] - game.lineHeight);
	}

	public final void paint()
	{
		if (game.listItems == null)
		{
			String text = GameText.helpTexts[index];
			game.listItems = game.textLayout.wrapText(text, (byte) 0, listWidth, true);
			game.listState[3] = game.listItems.size();
			// Visible lines are the list height divided by the line cell height; for example, a
			// height of 240 with 16-pixel cells gives 15 lines.
			game.listState[2] = listHeight / game.cellSize[0];
			game.listState[1] = 0;
			game.listState[0] = 0;
			game.listState[4] = 0;
			game.listState[5] = listWidth;
		}
		GameScreen.fillColorRect(graphics, 0, 0, game.screenWidth, game.screenHeight, 0, 0, 0, true);
		int left = game.cellSize[0] >> 1;
		byte listTop = game.cellSize[0];
		game.drawTextLines(graphics, left, listTop, game.listItems, game.listState, 16187193, false, (byte) 0);
		int sbLeft = game.screenWidth - game.scrollBarWidth - (game.cellSize[0] >> 1);
		game.drawScrollBar(graphics, sbLeft, listTop, game.scrollBarWidth, listHeight, game.listState, 8421504, 16187193, scrollUpRect, scrollDownRect);
		game.drawSoftKeys(graphics, (byte)-1, (byte)1, null, game.rightSoftRect, false);
	}

	public final void onEvent(int keyCode, String keyName, int gameAction)
	{
		if (keyCode == game.rightSoftKey)
		{
			// Leaving releases the wrapped lines and both scroll rectangles; init allocates the
			// rectangles again next time.
			game.currentStage = savedPageId;
			game.listItems = null;
			scrollUpRect = null;
			scrollDownRect = null;
			System.gc();
			return;
		}
		// Up and down scroll by one line. For example, with 20 lines and 12 visible,
		// the top line stops at 8.
		if (gameAction == Canvas.UP)
		{
			if (game.listState[1] > 0)
				game.listState[1]--;
		}
		else if (gameAction == Canvas.DOWN)
		{
			if (game.listState[1] + game.listState[2] < game.listState[3])
				game.listState[1]++;
		}
	}

	public final int hitTest(int x, int y)
	{
		// -1001 is the up arrow and -1002 the down arrow. The down test runs second and wins where
		// both match, and resolveSoftKey may then replace the result.
		int ret = -1000;
		if ((x >= scrollUpRect[0]) && (x <= scrollUpRect[0] + scrollUpRect[2]) && (y >= scrollUpRect[1]) && (y <= scrollUpRect[1] + scrollUpRect[3]) && (scrollUpRect[0] >= 0) && (scrollUpRect[1] >= 0))
		{
			ret = -1001;
		}
		if ((x >= scrollDownRect[0]) && (x <= scrollDownRect[0] + scrollDownRect[2]) && (y >= scrollDownRect[1]) && (y <= scrollDownRect[1] + scrollDownRect[3]) && (scrollDownRect[0] >= 0) && (scrollDownRect[1] >= 0))
		{
			ret = -1002;
		}
		ret = game.resolveSoftKey(x, y, ret);
		return ret;
	}
}
