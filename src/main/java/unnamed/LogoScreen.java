/*
 * Shows a logo splash and then a two-choice sound prompt, driven by the page loop. tick counts
 * frames in state 0; after showFrames ticks it switches to state 1 and drops the logo image. While
 * in state 0, paint loads the logo and, if absent, the shared cover image, adopts the cover's size
 * as the screen size and recentres the drawing area, then fills GameText's timing tables once
 * according to that width. In state 1, paint draws the prompt and both soft-key labels and records
 * their rectangles for touch input. onEvent turns a soft-key press into the sound choice and a
 * move to page 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mtime.game.GameScreen;
import mtime.game.GameText;
import mtime.game.Page;

public final class LogoScreen extends Page {
    /**
     * 0 while the logo is shown, 1 once the prompt is up; tick is the only place that changes it.
     */
    private byte state;
    private Image logoImage;
    /**
     * Number of ticks the logo stays up; with 20 the prompt appears on the twentieth tick.
     */
    private int showFrames;
    private int elapsed;

    public LogoScreen(GameScreen game, Graphics graphics, byte pageId) {
        this.state = 0;
        this.logoImage = null;
        this.showFrames = 20;
        this.elapsed = 0;
        this.game = game;
        this.graphics = graphics;
        this.pageId = pageId;
    }

    public final void paint() {
        GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 0, 0, 0, true);
        if (this.state == 0) {
            if (this.logoImage == null) {
                try {
                    // Loaded lazily on the first paint and kept until tick clears it; a failed
                    // load is swallowed by the empty catch below.
                    this.logoImage = Image.createImage("/picture/logo.png");
                    if (this.game.bgImage == null) {
                        this.game.bgImage = Image.createImage("/picture/cover.png");
                        // When the cover's size differs from the current screen size, the cover's
                        // size becomes the screen size and the drawing origin moves so that area
                        // sits centred in a 240 by 320 space. Subtraction binds tighter than >>,
                        // so a 176 by 208 cover gives offsets (240 - 176) / 2 = 32 and (320 - 208)
                        // / 2 = 56.
                        if (this.game.screenWidth != this.game.bgImage.getWidth() || this.game.screenHeight != this.game.bgImage.getHeight()) {
                            this.game.screenWidth = this.game.bgImage.getWidth();
                            this.game.screenHeight = this.game.bgImage.getHeight();
                            this.game.offsetX = (short)(240 - this.game.screenWidth >> 1);
                            this.game.offsetY = (short)(320 - this.game.screenHeight >> 1);
                            this.graphics.translate(this.game.offsetX, this.game.offsetY);
                            // Clips drawing to the adopted screen area, in the translated
                            // coordinates.
                            this.graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Runs only while the tables are unset, so they are filled once, and the choice uses
            // the width that may just have been replaced from the cover image above. Each table is
            // two groups of five rows of six values. tutorialTime is 300 for widths 176 and 128,
            // 500 for 240 and 400 otherwise. timeCuts is the same in every branch, and for other
            // widths each levelTimes group repeats one row five times.
            if (GameText.levelTimes == null) {
                if (this.game.screenWidth != 176 && this.game.screenWidth != 128) {
                    if (this.game.screenWidth == 240) {
                        GameText.tutorialTime = 500;
                        GameText.levelTimes = new short[][][]{{{500, 475, 425, 400, 380, 360}, {349, 338, 328, 318, 309, 300}, {294, 288, 282, 276, 265, 260}, {257, 255, 252, 250, 247, 245}, {242, 239, 236, 233, 230, 227}}, {{250, 242, 234, 226, 218, 210}, {202, 194, 186, 178, 170, 162}, {158, 154, 150, 146, 142, 138}, {136, 134, 132, 130, 128, 126}, {120, 118, 116, 114, 112, 110}}};
                        GameText.timeCuts = new short[][][]{{{5, 5, 5, 5, 5, 5}, {4, 4, 4, 4, 4, 4}, {3, 3, 3, 3, 3, 3}, {2, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 1, 1}}, {{3, 3, 3, 3, 3, 3}, {3, 3, 3, 3, 3, 3}, {2, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1}}};
                    } else {
                        GameText.tutorialTime = 400;
                        GameText.levelTimes = new short[][][]{{{340, 335, 330, 325, 320, 315}, {340, 335, 330, 325, 320, 315}, {340, 335, 330, 325, 320, 315}, {340, 335, 330, 325, 320, 315}, {340, 335, 330, 325, 320, 315}}, {{310, 305, 300, 295, 290, 285}, {310, 305, 300, 295, 290, 285}, {310, 305, 300, 295, 290, 285}, {310, 305, 300, 295, 290, 285}, {310, 305, 300, 295, 290, 285}}};
                        GameText.timeCuts = new short[][][]{{{5, 5, 5, 5, 5, 5}, {4, 4, 4, 4, 4, 4}, {3, 3, 3, 3, 3, 3}, {2, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 1, 1}}, {{3, 3, 3, 3, 3, 3}, {3, 3, 3, 3, 3, 3}, {2, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1}}};
                    }
                } else {
                    GameText.tutorialTime = 300;
                    GameText.levelTimes = new short[][][]{{{185, 179, 174, 169, 164, 159}, {154, 149, 145, 141, 137, 133}, {129, 127, 125, 123, 121, 119}, {117, 116, 115, 114, 113, 112}, {110, 109, 108, 107, 106, 105}}, {{150, 146, 143, 140, 137, 134}, {131, 128, 125, 122, 119, 116}, {113, 111, 109, 107, 105, 103}, {101, 100, 99, 98, 97, 96}, {95, 94, 93, 92, 91, 90}}};
                    GameText.timeCuts = new short[][][]{{{5, 5, 5, 5, 5, 5}, {4, 4, 4, 4, 4, 4}, {3, 3, 3, 3, 3, 3}, {2, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 1, 1}}, {{3, 3, 3, 3, 3, 3}, {3, 3, 3, 3, 3, 3}, {2, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1}}};
                }
            }

            // Halves the leftover space on each axis to centre the logo, drawn from its top-left
            // corner (anchor 20 is TOP | LEFT).
            int logoX = this.game.screenWidth - this.logoImage.getWidth() >> 1;
            int logoY = this.game.screenHeight - this.logoImage.getHeight() >> 1;
            this.graphics.drawImage(this.logoImage, logoX, logoY, 20);
        } else {
            // The prompt string is measured so it can be centred horizontally and vertically as
            // one text line.
            int textWidth = this.game.textLayout.width("\u5f00\u542f\u97f3\u4e50?");
            int lineHeight = this.game.textLayout.height();
            int textX = this.game.screenWidth - textWidth >> 1;
            int textY = this.game.screenHeight - lineHeight >> 1;
            this.game.textLayout.drawText(this.graphics, "\u5f00\u542f\u97f3\u4e50?", textX, textY, 16187193);
            // yesNo[0] goes at the bottom-left corner and yesNo[1] at the bottom-right, and their
            // rectangles become the left and right soft-key areas.
            String label = GameText.yesNo[0];
            int labelY = this.game.screenHeight - lineHeight;
            this.game.textLayout.drawText(this.graphics, label, 0, labelY, 16187193);
            // -1 in the first slot marks a rectangle not yet recorded; it is filled once with x,
            // y, width and height so touch input can be matched to the soft key.
            if (this.game.leftSoftRect[0] == -1) {
                this.game.leftSoftRect[0] = 0;
                this.game.leftSoftRect[1] = labelY;
                this.game.leftSoftRect[2] = this.game.textLayout.width(label);
                this.game.leftSoftRect[3] = this.game.textLayout.height();
            }

            label = GameText.yesNo[1];
            // Right-aligns the second label by subtracting its width from the screen width.
            int labelX = this.game.screenWidth - this.game.textLayout.width(label);
            this.game.textLayout.drawText(this.graphics, label, labelX, labelY, 16187193);
            if (this.game.rightSoftRect[0] == -1) {
                this.game.rightSoftRect[0] = labelX;
                this.game.rightSoftRect[1] = labelY;
                this.game.rightSoftRect[2] = this.game.textLayout.width(label);
                this.game.rightSoftRect[3] = this.game.textLayout.height();
            }
        }

    }

    public final void onEvent(int keyCode, String text, int gameAction) {
        // Input is ignored while the logo is showing.
        if (this.state != 0) {
            int key;
            // normalizeKey is applied before comparing with the soft-key codes, while the key-56
            // counter below tests the raw keyCode.
            if ((key = this.game.normalizeKey(keyCode)) != this.game.leftSoftKey && key != this.game.rightSoftKey) {
                // counts consecutive presses of key 56; any other key resets the count
                if (this.game.licenseState != 6) {
                    if (keyCode == 56) {
                        // A negative count restarts at 1 on the first press. Once the count
                        // reaches 6, the outer check stops every further change, so six presses in
                        // a row leave it at 6 and later keys no longer reset it.
                        if (this.game.licenseState < 0) {
                            this.game.licenseState = 1;
                            return;
                        }

                        ++this.game.licenseState;
                        return;
                    }

                    this.game.licenseState = -1;
                }

            } else {
                // The left soft key ("yes") enables sound and starts the music. Either soft key then
                // moves on to the title page.
                if (key == this.game.leftSoftKey) {
                    this.game.soundEnabled = true;
                    this.game.playMusic((byte)0);
                }

                // The next page is initialised before the loader is created for the same page id;
                // MapScreen uses the same order when it leaves for another page.
                this.game.stages[2].init();
                new ScreenLoader(this.game, (byte)2);
                System.gc();
            }
        }
    }

    public final int hitTest(int x, int y) {
        // Touch input here only resolves the soft-key rectangles recorded in paint.
        return this.game.resolveSoftKey(x, y, -1000);
    }

    public final void tick() {
        if (this.state == 0) {
            // Counts logo frames; on reaching showFrames the logo image is dropped and a
            // collection is requested before the prompt is drawn.
            ++this.elapsed;
            if (this.elapsed >= this.showFrames) {
                this.state = 1;
                this.logoImage = null;
                System.gc();
            }
        }

    }
}
