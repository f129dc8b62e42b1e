package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import mtime.game.GameScreen;
import mtime.game.GameText;
import mtime.game.Page;

/**
 * Sound settings: five volume bars, two labels and the "开启音乐?" (turn music on?) prompt.
 * Up and right raise the volume, down and left lower it; the left soft key turns music on, the
 * right one off, and either key closes the screen.
 */
public final class OptionsScreen extends Page {

  /**
   * Both bound arrays are created together in init and dropped together when the screen closes.
   * hitTest needs init to have run first.
   */
  private short[] louderBounds = null;   // touchable area of the label right of the bars
  private short[] softerBounds = null;   // touchable area of the label left of the bars

  public OptionsScreen(GameScreen game, Graphics graphics, byte pageId) {
    this.game = game;
    this.graphics = graphics;
    this.pageId = pageId;
  }

  public final void init() {
    this.graphics = GameScreen.screenGraphics;
    // The caller's stage is saved so closing returns to it. Arriving from stage 5 changes which
    // track is started when music is turned on.
    this.savedPageId = this.game.currentStage;
    this.game.currentStage = this.pageId;
    if (this.louderBounds == null) {
      this.louderBounds = new short[4];
      this.softerBounds = new short[4];
    }
    // A value of -1 means not yet measured. paint records each label's rect the first time it
    // draws it.
    for (byte i = 0; i < 4; i++) {
      this.game.leftSoftRect[i] = -1;
      this.game.rightSoftRect[i] = -1;
      this.louderBounds[i] = -1;
      this.softerBounds[i] = -1;
    }
  }

  public final void paint() {
    final int bar = 15;
    final int barWidth = 10;
    int x = 0;

    GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 0, 0, 0, true);

    // Vertical layout: the block height is the screen minus two cells, 6 px and 30 px. The bar
    // baseline sits at half of that plus 30.
    int blockHeight = this.game.screenHeight - (this.game.cellSize[0] << 1) - 6 - 30;
    int y = blockHeight >> 1;
    // The bar group is centred as 70 px wide.
    int left = this.game.screenWidth - 50 - 20 >> 1;
    y += 30;
    // Volume moves in steps of 20 from 0 to 100. Bars up to index volume/20-1 are lit: 0 lights
    // none (-1), 60 lights three and 100 lights all five.
    byte filled = (byte) ((this.game.volume / 20) - 1);
    for (byte i = 0; i < 5; i++) {
      x = left + i * bar;
      // Bar heights rise by 5 from 10 to 30 and grow upward from the baseline y.
      short h = (short) (10 + i * 5);
      int color = i <= filled ? 16187193 : 8421504;
      GameScreen.fillColorRect(this.graphics, x, y - h, barWidth, h, color, 0, 0, true);
    }
    y += 2;
    // After the loop, x is the right edge of the last bar, where the right label starts.
    x += barWidth;
    this.game.textLayout.drawText(this.graphics, GameText.sizeNames[1], x, y, 16187193);
    if (this.louderBounds[0] == -1) {
      this.louderBounds[0] = (short) x;
      this.louderBounds[1] = (short) y;
      this.louderBounds[2] = (short) this.game.textLayout.width(GameText.sizeNames[1]);
      this.louderBounds[3] = (short) this.game.cellSize[0];
    }
    x = left - this.game.textLayout.width(GameText.sizeNames[0]);
    this.game.textLayout.drawText(this.graphics, GameText.sizeNames[0], x, y, 16187193);
    if (this.softerBounds[0] == -1) {
      this.softerBounds[0] = (short) x;
      this.softerBounds[1] = (short) y;
      this.softerBounds[2] = (short) this.game.textLayout.width(GameText.sizeNames[0]);
      this.softerBounds[3] = (short) this.game.cellSize[0];
    }
    x = (this.game.screenWidth - this.game.textLayout.width("开启音乐?")) >> 1;
    y += this.game.cellSize[0] + 2;
    this.game.textLayout.drawText(this.graphics, "开启音乐?", x, y, 16187193);
    this.game.drawSoftKeys(this.graphics, (byte) 0, (byte) 1, this.game.leftSoftRect, this.game.rightSoftRect, false);
  }

  public final void onEvent(int keyCode, String action, int type) {
    if (type != Canvas.UP && type != Canvas.RIGHT) {
      if (type != Canvas.DOWN && type != Canvas.LEFT) {
        // Either soft key closes the screen. The left key turns music on and the right key turns
        // it off, but only if that changes the current state.
        if (keyCode == this.game.leftSoftKey || keyCode == this.game.rightSoftKey) {
          if (keyCode == this.game.leftSoftKey) {
            if (!this.game.soundEnabled) {
              this.game.soundEnabled = true;
              if (this.savedPageId != 5) {
                this.game.playMusic((byte) 0);
              } else {
                this.game.playMusic((byte) 1);
              }
            }
          } else if (keyCode == this.game.rightSoftKey && this.game.soundEnabled) {
            this.game.soundEnabled = false;
            this.game.setPlaying(false);
          }

          this.game.currentStage = this.savedPageId;
          // The bounds are dropped when the screen closes. init must recreate them before the next
          // paint or hitTest.
          this.louderBounds = null;
          this.softerBounds = null;
          System.gc();
        }

      } else {
        // The volume is floored at 0 and capped at 100 by the step checks below. applyVolume runs
        // on every press, even when the value is unchanged.
        if (this.game.volume > 0) {
          this.game.volume -= 20;
        }

        this.game.applyVolume();
      }
    } else {
      if (this.game.volume < 100) {
        this.game.volume += 20;
      }

      this.game.applyVolume();
    }
  }

  public final int hitTest(int x, int y) {
    // Label hits override the soft-key result. The softer label is tested last, so it wins on
    // overlap.
    int code = this.game.resolveSoftKey(x, y, -1000);
    if (x >= this.louderBounds[0] && x <= this.louderBounds[0] + this.louderBounds[2]
      && y >= this.louderBounds[1] && y <= this.louderBounds[1] + this.louderBounds[3]
      && this.louderBounds[0] >= 0 && this.louderBounds[1] >= 0) {
      code = -1001;
    }

    if (x >= this.softerBounds[0] && x <= this.softerBounds[0] + this.softerBounds[2]
      && y >= this.softerBounds[1] && y <= this.softerBounds[1] + this.softerBounds[3]
      && this.softerBounds[0] >= 0 && this.softerBounds[1] >= 0) {
      code = -1002;
    }

    return code;
  }
}
