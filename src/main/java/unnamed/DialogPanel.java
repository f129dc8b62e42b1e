package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mtime.game.GameScreen;
import mtime.game.Page;

/**
 * Dialog overlay panel (notification/popup box) used across pages.
 *
 *   {@link #show(String, int, int)} / {@link #showWithIcon} — show an overlay (with or without icon).
 *   {@link #setState(int)} — hide (state=0) or change state; when 0: resets list, buttons, frame, icon.
 */
public final class DialogPanel extends Page {

  /** 0 = hidden, 1 = shown. */
  public int state = 0;

  // --- Message ---
  private String text = null;

  // --- Layout ---
  private int mode = 0;                             // 1 = any other key closes, 0 = soft keys confirm/cancel
  private int style = 0;                            // 0 = framed box, else fullscreen black
  private short textWidth = 0;
  private short textHeight = 0;
  private int originX = 0;
  private int originY = 0;
  private int baseX = 0;
  private int baseY = 0;
  private int boxWidth = 0;
  private int boxHeight = 0;

  // --- Touch bounds: [x, y, w, h] above and below the scroll bar's thumb ---
  private int[] scrollUpBounds = null;
  private int[] scrollDownBounds = null;

  // --- Animation ---
  private byte frameCount = 4;
  private int frame = 0;
  private int tick = 0;
  private Image icon = null;

  /**
   * The pageId argument is ignored; this overlay always takes id -2.
   */
  public DialogPanel(GameScreen game, Graphics graphics, byte pageId) {
    this.game = game;
    this.graphics = graphics;
    this.pageId = -2;
  }

  /** Open overlay with given message, mode and style; no icon. */
  public final void show(String message, int mode, int style) {
    showWithIcon(message, mode, style, null);
  }

  /**
   * Open overlay with message, mode, style, and optional icon above text.
   * Resets list, buttons, frame; sets state=1.
   */
  public final void showWithIcon(String message, int mode, int style, Image icon) {
    // Drawing targets the shared screen graphics. The calling stage is remembered so the soft-key
    // choice can be sent back to it in onEvent.
    this.graphics = GameScreen.screenGraphics;
    this.savedPageId = this.game.currentStage;
    this.text = message;
    this.style = style;
    this.mode = mode;
    // A null icon keeps the current one. Any icon is cleared only by setState(0), so show() after
    // an icon dialog that was never closed still draws that icon.
    if (icon != null) {
      this.icon = icon;
    }
    // Both bound arrays are created together and dropped together in setState(0), so checking one
    // is enough.
    if (this.scrollDownBounds == null) {
      this.scrollDownBounds = new int[4];
      this.scrollUpBounds = new int[4];
    }
    // A value of -1 marks a rect as not yet laid out. The draw calls fill these rects, and hitTest
    // skips them until then.
    for (byte i = 0; i < 4; i++) {
      this.game.leftSoftRect[i] = -1;
      this.game.rightSoftRect[i] = -1;
      this.scrollDownBounds[i] = -1;
      this.scrollUpBounds[i] = -1;
    }
    this.setState(1);

    switch (style) {
      case 0: // framed box
        // On a 128-wide screen the box is a full-width square. Elsewhere it is 9 cells plus
        // game.scrollBarGap wide. For example, with cellSize 12 and a gap of 0 the box is 108 and
        // the text width is 96.
        if (this.game.screenWidth == 128) {
          this.boxHeight = this.boxWidth = this.game.screenWidth;
          this.baseX = 0;
          this.baseY = this.game.screenHeight - this.boxHeight >> 1;
          this.textHeight = this.textWidth = (short) (this.boxWidth - this.game.cellSize[0] - this.game.scrollBarGap);
          this.originX = this.baseX + (this.game.cellSize[0] >> 1);
          this.originY = this.baseY + (this.game.cellSize[0] >> 1);
        } else {
          this.boxWidth = this.game.cellSize[0] * 9 + this.game.scrollBarGap;
          this.boxHeight = this.boxWidth;
          this.baseX = this.game.screenWidth - this.boxWidth >> 1;
          this.baseY = this.game.screenHeight - this.boxHeight >> 1;
          this.textHeight = this.textWidth = (short) (this.game.cellSize[0] << 3);
          this.originX = this.baseX + (this.game.cellSize[0] >> 1);
          this.originY = this.baseY + (this.game.cellSize[0] >> 1);
        }
        break;
      default:
        // Fullscreen style: text starts half a cell in from the left and one cell down, or just
        // below the icon when there is one.
        this.baseX = (this.originX = this.game.cellSize[0] >> 1);
        this.baseY = (this.originY = this.game.cellSize[0]);
        this.boxWidth = this.game.screenWidth;
        this.boxHeight = this.game.screenHeight;
        this.textHeight = this.textWidth = (short) (this.game.screenWidth - this.game.cellSize[0] - this.game.scrollBarWidth - this.game.scrollBarGap);
        if (this.icon == null) {
          this.textHeight = (short) (this.game.screenHeight - this.game.cellSize[0] - this.game.lineHeight);
        } else {
          this.textHeight = (short) (this.game.screenHeight - this.icon.getHeight() - this.game.lineHeight);
          this.originY = this.icon.getHeight();
        }
        break;
    }

    if (this.game.listItems != null) {
      this.game.listItems = null;
    }
    // The list state is rebuilt for this text. Index 3 holds the line count, 2 the visible line
    // count, 1 the first visible line and 5 the line width.
    this.game.listItems = this.game.textLayout.wrapText(this.text, (byte) 0, this.textWidth, true);
    this.game.listState[3] = this.game.listItems.size();
    this.game.listState[2] = this.textHeight / this.game.cellSize[0];
    this.game.listState[1] = 0;
    this.game.listState[0] = 0;
    this.game.listState[4] = 0;
    this.game.listState[5] = this.textWidth;

    // Short text with no icon is centred vertically in the text area. For example, 3 lines of 12
    // px in a 96 px area gives (96-36)/2 = 30.
    if (this.game.listState[3] < this.game.listState[2] && this.icon == null) {
      this.originY = this.baseY + (this.textHeight - this.game.listState[3] * this.game.cellSize[0] >> 1);
    }
    // Style 1 skips the opening animation by starting at the last frame.
    if (style == 1) {
      this.frame = this.frameCount;
    }
  }

  /** Set overlay state (0 = hide). When 0, resets list, buttons, frame, icon. */
  public final void setState(int flag) {
    this.state = flag;
    if (flag == 0) {
      this.game.listItems = null;
      this.scrollDownBounds = null;
      this.scrollUpBounds = null;
      this.frame = 0;
      this.icon = null;
    }
  }

  public final void paint() {
    if (this.state == 0) {
      return;
    }
    int x = this.baseX;
    int y = this.baseY;
    if (this.style == 0) {
      this.game.tileImage(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, this.game.frameImage);
      // While opening, the frame grows from the centre. The offset is (box/8)*(frameCount-frame).
      // For example, with box 108 and frame 1 of 4, the offset is 13*3 = 39 and the width is 27.
      if (this.frame < this.frameCount) {
        if (this.frame > 0) {
          x = x + (this.boxWidth >> 1 >> 2) * (this.frameCount - this.frame);
          y = y + (this.boxHeight >> 1 >> 2) * (this.frameCount - this.frame);
          this.game.drawFrame(this.graphics, x, y,
            this.boxWidth / this.frameCount * this.frame,
            this.boxHeight / this.frameCount * this.frame, 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
        }
      } else {
        this.game.drawFrame(this.graphics, x, y, this.boxWidth, this.boxHeight, 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
      }
    } else {
      GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 0, 0, 0, true);
    }

    // Text, the scroll bar and the arrows appear only once the opening animation has finished.
    if (this.frame < this.frameCount) {
      return;
    }
    if (this.icon == null) {
      x = this.originX;
      y = this.originY;
      this.game.drawTextLines(this.graphics, x, y, this.game.listItems, this.game.listState, 16187193, true, (byte) 0);
      x = x + (this.textWidth + this.game.scrollBarGap);
      this.game.drawScrollBar(this.graphics, x, y, this.game.scrollBarWidth, this.textHeight,
        this.game.listState, 8421504, 16187193, this.scrollUpBounds, this.scrollDownBounds);
      if (this.mode == 0) {
        this.game.drawSoftKeys(this.graphics, (byte) 0, (byte) 1, this.game.leftSoftRect, this.game.rightSoftRect, false);
      }
    } else {
      this.graphics.drawImage(this.icon, this.game.screenWidth >> 1, this.icon.getHeight() >> 1, 3);
      x = this.originX;
      y = this.originY;
      this.game.drawTextLines(this.graphics, x, y, this.game.listItems, this.game.listState, 16187193, true, (byte) 0);
      x = x + (this.textWidth + this.game.scrollBarGap);
      this.game.drawScrollBar(this.graphics, x, y, this.game.scrollBarWidth, this.textHeight,
        this.game.listState, 8421504, 16187193, this.scrollUpBounds, this.scrollDownBounds);
      if (this.mode == 0) {
        this.game.drawSoftKeys(this.graphics, (byte) 0, (byte) 1, this.game.leftSoftRect, this.game.rightSoftRect, false);
      }
    }

    // The arrows bob with tick: tick%6/2 steps through 0, 1, 2, which moves them by 0, half and a
    // full image height.
    x = (this.game.screenWidth - this.game.overlayImage.getWidth()) >> 1;
    // The up arrow is drawn only when lines are scrolled off the top. The down arrow is drawn only
    // when lines remain below.
    if (this.game.listState[1] > 0) {
      y = this.originY - this.tick % 6 / 2 * (this.game.overlayImage.getHeight() >> 1);
      this.graphics.drawRegion(this.game.overlayImage, 0, 0,
        this.game.overlayImage.getWidth(), this.game.overlayImage.getHeight(),
        3, x, y, 20);
    }
    if (this.game.listState[1] + this.game.listState[2] < this.game.listState[3]) {
      y = this.originY + this.textHeight - this.game.overlayImage.getHeight()
        + this.tick % 6 / 2 * (this.game.overlayImage.getHeight() >> 1);
      this.graphics.drawImage(this.game.overlayImage, x, y, 20);
    }
  }

  public final void onEvent(int keyCode, String action, int type) {
    if (this.state == 0) {
      return;
    }
    // Input is ignored while the framed box is still opening.
    if (this.style == 0 && this.frame < this.frameCount) {
      return;
    }
    // In mode 1, keys other than up and down close the dialog without notifying
    // the caller.
    if (this.mode == 1) {
      if (type == Canvas.UP) {
        if (this.game.listState[1] > 0) {
          --this.game.listState[1];
        }
      } else if (type == Canvas.DOWN) {
        if (this.game.listState[1] + this.game.listState[2] < this.game.listState[3]) {
          ++this.game.listState[1];
        }
      } else {
        this.setState(0);
      }
    } else if (type == Canvas.UP) {
      if (this.game.listState[1] > 0) {
        --this.game.listState[1];
      }
    } else if (type == Canvas.DOWN) {
      if (this.game.listState[1] + this.game.listState[2] < this.game.listState[3]) {
        ++this.game.listState[1];
      }
    } else if (keyCode == this.game.leftSoftKey || keyCode == this.game.rightSoftKey) {
      // The dialog is hidden before the callback, so the caller may open a new dialog from inside
      // onMessageAction. The left key sends 0 and the right key sends 1.
      this.setState(0);
      int choice = keyCode == this.game.leftSoftKey ? 0 : 1;
      this.game.stages[this.savedPageId].onMessageAction(choice);
    }
  }

  public final int hitTest(int x, int y) {
    int code = -1000;
    // In mode 1 any tap counts as the left soft key and closes the dialog.
    if (this.mode == 1) {
      return this.game.leftSoftKey;
    }
    if (x >= this.scrollUpBounds[0] && x <= this.scrollUpBounds[0] + this.scrollUpBounds[2]
      && y >= this.scrollUpBounds[1] && y <= this.scrollUpBounds[1] + this.scrollUpBounds[3]
      && this.scrollUpBounds[0] >= 0 && this.scrollUpBounds[1] >= 0) {
      code = -1001;
    }
    // Scrolling down is tested after up, so it wins where the two rects overlap. The >= 0 checks
    // reject rects that are still unset (-1).
    if (x >= this.scrollDownBounds[0] && x <= this.scrollDownBounds[0] + this.scrollDownBounds[2]
      && y >= this.scrollDownBounds[1] && y <= this.scrollDownBounds[1] + this.scrollDownBounds[3]
      && this.scrollDownBounds[0] >= 0 && this.scrollDownBounds[1] >= 0) {
      code = -1002;
    }
    return this.game.resolveSoftKey(x, y, code);
  }

  /**
   * Advances the opening animation by one frame up to frameCount. Tick cycles 0..5 to drive the
   * arrow bobbing.
   */
  public final void tick() {
    if (this.frame < this.frameCount) {
      ++this.frame;
    }
    ++this.tick;
    if (this.tick >= 6) {
      this.tick = 0;
    }
  }
}
