/*
 * Runs a four-item picker as a modal overlay that remembers the stage current at open and reports
 * the choice back to it. open sizes and centres the box and clears the touch rects. tick first
 * grows the frame over maxFrames steps, then switches to the selection phase, where animFrame
 * loops 0 to 5 to pulse the cursors. paint records each item's touch rect on its first draw, which
 * hitTest needs. onEvent ignores input until the expansion ends and closes the menu before calling
 * the saved stage's onMenuAction.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mtime.game.GameScreen;
import mtime.game.GameText;
import mtime.game.Page;

/**
 * Image menu overlay (item selector with icons). Two phases: opening (vertical expand) then items (select).
 * Call {@link #open} to show; use {@link #paint()}/{@link #onEvent} for UI and input.
 */
public final class ImageMenu extends Page {

  /** 0 = closed, 1 = showing. */
  public int state = 0;

  // --- Items ---
  private int[][] itemBounds = null;
  private Sprite itemFrame = null;
  private Sprite itemImage = null;
  private Image cursorImage = null;
  private byte itemCount = 0;

  // --- Animation: phase 0 = expanding, 1 = selecting items ---
  private byte animFrame = 0;
  private byte phase = 0;
  private byte maxFrames = 4;

  // --- Layout ---
  private int originX = 0;
  private int originY = 0;
  private int width = 0;
  private int height = 0;
  private int selectedIndex = 0;

  /**
   * The default size is a 7-cell square centred on screen; open replaces it with a size derived
   * from the sprites.
   */
  public ImageMenu(GameScreen game, Graphics graphics, byte pageId) {
    this.game = game;
    this.graphics = graphics;
    this.pageId = -1;
    this.width = game.cellSize[0] * 7;
    this.height = game.cellSize[0] * 7;
    this.originX = game.screenWidth - this.width >> 1;
    this.originY = game.screenHeight - this.height >> 1;
  }

  /**
   * Open the menu with given frame, item images, and cursor. Resets layout and touch bounds; sets state=1.
   */
  public final void open(Sprite frameSprite, Sprite imageSprite, Image cursor) {
    this.graphics = GameScreen.screenGraphics;
    this.savedPageId = this.game.currentStage;
    this.itemFrame = frameSprite;
    this.itemImage = imageSprite;
    this.cursorImage = cursor;
    this.selectedIndex = 0;
    this.setState(1);
    // The width leaves two cursor widths on each side of the item image, and the item count is
    // fixed at four whatever the sprites hold.
    this.width = (cursor.getWidth() << 2) + imageSprite.size[0];
    this.itemCount = 4;
    // The height stacks four rows of frame height plus half a cell, plus one and a half cells of
    // margin; for example, frame height 20 and cell 12 give (20+6)*4+18 = 122.
    this.height = (frameSprite.size[1] + (this.game.cellSize[0] >> 1)) * this.itemCount + (this.game.cellSize[0] >> 1) * 3;
    this.originX = this.game.screenWidth - this.width >> 1;
    this.originY = this.game.screenHeight - this.height >> 1;
    this.itemBounds = new int[this.itemCount][4];

    // Rects start at -1 so paint fills each one on its first selection-phase draw and hitTest
    // skips rows not yet drawn.
    for (byte i = 0; i < this.itemCount; i++) {
      for (byte j = 0; j < 4; j++) {
        this.itemBounds[i][j] = -1;
      }
    }

    for (byte i = 0; i < 4; i++) {
      this.game.leftSoftRect[i] = -1;
      this.game.rightSoftRect[i] = -1;
    }

    this.animFrame = 0;
    this.phase = 0;
    System.gc();
  }

  public final void setState(int flag) {
    this.state = flag;
    if (flag == 0) {
      this.itemBounds = null;
      this.itemFrame = null;
      this.itemImage = null;
      this.cursorImage = null;
      this.animFrame = 0;
      this.phase = 0;
    }
    System.gc();
  }

  public final void paint() {
    if (this.state == 0) {
      return;
    }

    this.game.tileImage(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, this.game.frameImage);
    if (this.phase == 0) {
      int x = this.originX;
      // The box grows from its vertical centre: with height 160 and animFrame 1, y shifts by 20*3
      // = 60 and the drawn height is 40, so its middle stays at 80.
      int y = this.originY + (this.height >> 1 >> 2) * (this.maxFrames - this.animFrame);
      this.game.drawFrame(this.graphics, x, y, this.width, this.height / this.maxFrames * this.animFrame, 16711134, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
    } else {
      this.game.drawFrame(this.graphics, this.originX, this.originY, this.width, this.height, 16711134, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
      int x = this.originX + (this.width - this.itemImage.size[0] >> 1);
      int y = this.originY + this.game.cellSize[0];

      for (byte i = 0; i < this.itemCount; i++) {
        int itemY = y + i * (this.itemFrame.size[1] + (this.game.cellSize[0] >> 1));
        this.game.drawSpriteFrame(this.graphics, this.itemImage, 0, x, itemY, false, 0);
        if (this.itemBounds[i][0] == -1) {
          this.itemBounds[i][0] = x;
          this.itemBounds[i][1] = itemY;
          this.itemBounds[i][2] = this.itemImage.size[0];
          this.itemBounds[i][3] = this.itemImage.size[1];
        }

        // The frame sprite is centred over the item image, and each row takes its frame index from
        // GameText.menuItemFrames.
        int frameX = x + (this.itemImage.size[0] - this.itemFrame.size[0] >> 1);
        int frameY = itemY + (this.itemImage.size[1] - this.itemFrame.size[1] >> 1);
        this.game.drawSpriteFrame(this.graphics, this.itemFrame, GameText.menuItemFrames[i], frameX, frameY, false, 0);
        if (i == this.selectedIndex) {
          // Both cursors start two cursor widths outside the image and move inward by half a
          // cursor width per two animFrames, so as animFrame loops 0 to 5 they slide in by up to
          // one width and snap back; transform 2 mirrors the left one.
          int leftX = x - (this.cursorImage.getWidth() << 1) + (this.animFrame >> 1) * (this.cursorImage.getWidth() >> 1);
          int cursorY = y + i * (this.itemFrame.size[1] + (this.game.cellSize[0] >> 1)) + (this.itemImage.size[1] - this.cursorImage.getHeight() >> 1);
          this.graphics.drawRegion(this.cursorImage, 0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight(), 2, leftX, cursorY, 20);
          int rightX = x + this.itemImage.size[0] + this.cursorImage.getWidth() - (this.animFrame >> 1) * (this.cursorImage.getWidth() >> 1);
          this.graphics.drawImage(this.cursorImage, rightX, cursorY, 20);
        }
      }

      this.game.drawSoftKeys(this.graphics, (byte) 0, (byte) 1, this.game.leftSoftRect, this.game.rightSoftRect, false);
    }
  }

  public final void onEvent(int keyCode, String action, int type) {
    if (this.state == 0) {
      return;
    }
    if (this.phase == 0) {
      return;
    }
    // Up and down wrap around the four rows, and resetting animFrame restarts the cursor slide.
    if (type == Canvas.UP) {
      if (this.selectedIndex <= 0) {
        this.selectedIndex = this.itemCount - 1;
      } else {
        --this.selectedIndex;
      }
      this.animFrame = 0;
    } else if (type == Canvas.DOWN) {
      if (this.selectedIndex >= this.itemCount - 1) {
        this.selectedIndex = 0;
      } else {
        ++this.selectedIndex;
      }
      this.animFrame = 0;
    } else if (type == Canvas.FIRE || keyCode == this.game.leftSoftKey) {
      this.setState(0);
      // The menu is closed before the saved stage receives the chosen index through onMenuAction.
      this.game.stages[this.savedPageId].onMenuAction(this.selectedIndex);
    } else if (keyCode == this.game.rightSoftKey) {
      // Cancelling reports -1 to the saved stage instead of an index.
      this.setState(0);
      this.selectedIndex = -1;
      this.game.stages[this.savedPageId].onMenuAction(this.selectedIndex);
    }
  }

  public final int hitTest(int x, int y) {
    for (byte i = 0; i < this.itemCount; i++) {
      // A row can only be hit once its rect is recorded; a touch selects the item without
      // confirming it, and the soft-key check alone decides the return code.
      if (x >= this.itemBounds[i][0] && x <= this.itemBounds[i][0] + this.itemBounds[i][2]
        && y >= this.itemBounds[i][1] && y <= this.itemBounds[i][1] + this.itemBounds[i][3]
        && this.itemBounds[i][0] >= 0 && this.itemBounds[i][1] >= 0) {
        this.selectedIndex = i;
        this.animFrame = 0;
        break;
      }
    }

    return this.game.resolveSoftKey(x, y, -1000);
  }

  public final void tick() {
    // animFrame reaches 4, where the frame is full height, and stays there for one more tick
    // before the items appear.
    if (this.phase == 0) {
      if (this.animFrame < this.maxFrames) {
        ++this.animFrame;
      } else {
        this.phase = 1;
        this.animFrame = 0;
      }
    } else {
      ++this.animFrame;
      if (this.animFrame > 5) {
        this.animFrame = 0;
      }
    }
  }
}
