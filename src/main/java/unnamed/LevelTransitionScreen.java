/*
 * Plays the reveal of a point's picture after a step. load fetches the finished picture and the
 * background for picture index currentPoint - 1. paint runs phases 0 to 5: loading, a wipe over
 * the picture revealed to pointLevel sixths, a growing reveal up to pointProgress sixths, a still
 * view with soft keys, a board view, and a closing text scroll. tick advances the counter for the
 * reveal and the scroll, and onEvent moves on to page 7, page 2 or the scroll. Each exit calls
 * resetState first, so the next visit reloads its images and starts again at phase 0.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mtime.game.GameScreen;
import mtime.game.GameText;
import mtime.game.Page;

public final class LevelTransitionScreen extends Page
{

    /**
     * Only stores references; the images stay null until load runs.
     */
    public LevelTransitionScreen(GameScreen gamescreen, Graphics graphics1, byte byte0)
    {
        phase = 0;
        flag = 0;
        counter = 0;
        baseImage = null;
        pictureImage = null;
        replayMode = 0;
        game = gamescreen;
        graphics = graphics1;
        pageId = byte0;
    }

    public final void load()
    {
        try {
            // Marks the first four entries of both soft-key rectangles as unset before loading.
            int i = 0;
            do
            {
                if (i >= 4)
                    break;
                game.leftSoftRect[i] = -1;
                game.rightSoftRect[i] = -1;
                i++;
            } while(true);
            game.progress = 2;
            Thread.sleep(100L);
            // Images load only when null; resetState clears them so the next entry reloads for the
            // new currentPoint.
            if (pictureImage == null)
            {
                // For example, currentPoint 3 loads picture index 2 for the finished image and
                // /picture/2.png for the background.
                pictureImage = GameScreen.loadImage(0, game.currentPoint - 1);
                game.progress = 2;
                Thread.sleep(200L);
            }
            if (baseImage == null)
            {
                baseImage = Image.createImage((new StringBuffer()).append("/picture/").append(game.currentPoint - 1).append(".png").toString());
                game.progress = 2;
                Thread.sleep(200L);
            }
            System.gc();
        } catch (Exception ex) {
        }
        // Any exception during loading is swallowed, and progress still reaches 100.
        game.progress = 100;
    }

    public final void init()
    {
        graphics = GameScreen.screenGraphics;
        savedPageId = game.currentStage;
        game.currentStage = pageId;
        // Saves the current stage as savedPageId before switching to this page, and starts music
        // track 3.
        game.playMusic((byte)3);
    }

    public final void paint()
    {
        // No tip is requested from the loading screen, so the flag passed is always 0.
        byte byte0 = 0;
        if (phase == 0)
        {
            if (game.drawLoading(graphics, delay, byte0))
                phase = 1;
        } else
        if (phase == 1)
        {
            GameScreen.fillColorRect(graphics, 0, 0, game.screenWidth, game.screenHeight, 0, 0, 0, true);
            int i = game.screenWidth - baseImage.getWidth() >> 1;
            int j1 = game.screenHeight - baseImage.getHeight() >> 1;
            int k = baseImage.getHeight() / 6;
            // pointLevel is the number of sixths already revealed; with 0, only the base image is
            // drawn.
            if (game.pointLevel == 0)
            {
                graphics.drawImage(baseImage, i, j1, 20);
            } else
            {
                // For example, height 300 gives sixths of 50, so pointLevel 2 shows the top 100 px
                // of the picture and the rest as background.
                int l1 = game.pointLevel * k;
                graphics.setClip(i, j1, baseImage.getWidth(), l1);
                graphics.drawImage(pictureImage, i, j1, 20);
                graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                int j2 = baseImage.getHeight() - l1;
                graphics.setClip(i, j1 + l1, baseImage.getWidth(), j2);
                graphics.drawImage(baseImage, i, j1, 20);
                graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            }
            if (phase == 1)
            {
                // Stays in phase 1 until the wipe reports done.
                game.transitionDone = game.wipe.stepWipe(this, (byte)0);
                if (game.transitionDone)
                    phase = 2;
            }
        } else
        if (phase == 2)
        {
            // Reveal the picture a few pixels further each frame
            GameScreen.fillColorRect(graphics, 0, 0, game.screenWidth, game.screenHeight, 0, 0, 0, true);
            int j = game.screenWidth - baseImage.getWidth() >> 1;
            int k1 = game.screenHeight - baseImage.getHeight() >> 1;
            int l = baseImage.getHeight() / 6;
            // The reveal starts where the previous step ended, at pointLevel sixths.
            int k2 = game.pointLevel * l;
            // The reveal grows 4 px per tick. For example, with a sixth of 50, pointLevel 1 and
            // progress value 2, the reveal passes 100 at counter 13 and phase 3 begins.
            int i3 = k2 + (counter << 2);
            graphics.setClip(j, k1, baseImage.getWidth(), i3);
            graphics.drawImage(pictureImage, j, k1, 20);
            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            int k3 = baseImage.getHeight() - i3;
            graphics.setClip(j, k1 + i3, baseImage.getWidth(), k3);
            graphics.drawImage(baseImage, j, k1, 20);
            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            // The reveal stops once it passes the target of pointProgress sixths for the current
            // point, which phase 3 then draws as a still image.
            if (i3 > game.pointProgress[game.currentPoint] * l)
                phase = 3;
        } else
        if (phase == 3)
        {
            GameScreen.fillColorRect(graphics, 0, 0, game.screenWidth, game.screenHeight, 0, 0, 0, true);
            int k = game.screenWidth - baseImage.getWidth() >> 1;
            int l1 = game.screenHeight - baseImage.getHeight() >> 1;
            int i2 = baseImage.getHeight() / 6;
            // Draws the final split at exactly pointProgress sixths, without the per-tick growth
            // of phase 2.
            int l2 = game.pointProgress[game.currentPoint] * i2;
            graphics.setClip(k, l1, baseImage.getWidth(), l2);
            graphics.drawImage(pictureImage, k, l1, 20);
            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            int l3 = baseImage.getHeight() - l2;
            graphics.setClip(k, l1 + l2, baseImage.getWidth(), l3);
            graphics.drawImage(baseImage, k, l1, 20);
            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            // pointLevel 5 is the last step, so no right soft key is offered.
            if (game.pointLevel == 5)
            {
                game.drawSoftKeys(graphics, (byte)0, (byte)-1, game.leftSoftRect, null, false);
            } else
            {
                game.drawSoftKeys(graphics, (byte)0, (byte)1, game.leftSoftRect, game.rightSoftRect, false);
            }
        } else
        if (phase == 4)
        {
            GameScreen.fillColorRect(graphics, 0, 0, game.screenWidth, game.screenHeight, 0, 0, 0, true);
            // The board is drawn with counter, which tick does not change in this phase.
            game.drawBoard(graphics, counter);
            game.drawSoftKeys(graphics, (byte)0, (byte)-1, game.leftSoftRect, null, false);
        } else
        if (phase == 5)
        {
            GameScreen.fillColorRect(graphics, 0, 0, game.screenWidth, game.screenHeight, 0, 0, 0, true);
            byte byte1 = game.cellSize[0];
            byte byte2 = game.cellSize[0];
            // Clips the text to a box that starts one cell in from the top-left corner and is
            // listState[6] pixels tall.
            graphics.setClip(byte1, byte2, game.screenWidth, game.listState[6]);
            if (!game.scrollDone)
            {
                // counter / 4 is 1 only when counter is 4, so listState[4] grows by 4 on those
                // frames and by 0 on the others.
                game.listState[4] += (counter / 4) << 2;
                // Once drawTextLines reports true, scrolling stops and the text is redrawn in
                // place with the last argument 0.
                game.scrollDone = game.drawTextLines(graphics, byte1, byte2, game.listItems, game.listState, 16187193, true, (byte)1);
            } else
            {
                game.drawTextLines(graphics, byte1, byte2, game.listItems, game.listState, 16187193, true, (byte)0);
            }
            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            game.drawSoftKeys(graphics, (byte)0, (byte)-1, game.leftSoftRect, null, false);
        }
    }

    public final void onEvent(int i, String s, int j)
    {
        // Input is ignored until the reveal finishes in phase 3.
        if (phase == 0)
            return;
        if (phase == 1)
            return;
        if (phase == 2)
            return;
        if (phase == 3)
        {
            // On the last step, the left key moves to the next point up to currentPoint 5; after
            // that it starts the closing scroll.
            if (game.pointLevel == 5)
            {
                if (i == game.leftSoftKey)
                {
                    if (replayMode == 1)
                    {
                        if (game.currentPoint < 5)
                        {
                            game.currentPoint++;
                            // Advancing currentPoint before page 7's init and the ScreenLoader
                            // opens that page for the next point.
                            game.stages[7].init();
                            resetState();
                            new ScreenLoader(game, (byte)7);
                        } else
                        {
                            startScroll();
                        }
                    } else
                    if (game.currentPoint < 5)
                    {
                        game.currentPoint++;
                        game.stages[7].init();
                        resetState();
                        new ScreenLoader(game, (byte)7);
                    } else
                    {
                        startScroll();
                    }
                }
            } else
            if (i == game.leftSoftKey)
            {
                // Before the last step, the left key raises pointLevel and returns to page 7 with
                // its mode set to 2.
                game.pointLevel++;
                MapScreen mapscreen = (MapScreen)game.stages[7];
                mapscreen.init();
                mapscreen.mode = 2;
                resetState();
                new ScreenLoader(game, (byte)7);
            } else
            if (i == game.rightSoftKey)
                game.dialogPanel.show(GameText.confirmMessages[1], 0, 0);
        } else
        if (phase == 4)
        {
            // Only the left soft key, FIRE or DOWN move on from this phase.
            if (i != game.leftSoftKey && j != Canvas.FIRE && j != Canvas.DOWN)
                return;
            // Pages forward by listState[2] lines while lines remain; for example, with 5 per page
            // and 12 lines, the start goes 0, 5, 10, and then 15 is not below 12.
            if (game.listState[1] + game.listState[2] < game.listState[3])
            {
                game.listState[1] += game.listState[2];
                return;
            }
            game.selection++;
            if (game.selection >= ((Object[])null).length)
            {
                game.selection--;
                if (game.currentPoint < 5)
                {
                    game.currentPoint++;
                    game.stages[7].init();
                    resetState();
                    new ScreenLoader(game, (byte)7);
                } else
                {
                    startScroll();
                }
            }
        } else
        if (phase == 5)
        {
            if (i == game.leftSoftKey)
            {
                // Leaving the scroll always goes to page 2.
                game.stages[2].init();
                resetState();
                new ScreenLoader(game, (byte)2);
                return;
            }
        }
    }

    public final int hitTest(int i, int j)
    {
        return game.resolveSoftKey(i, j, -1000);
    }

    public final void tick()
    {
        if (phase == 2)
        {
            // The counter wraps to 0 after passing 1,000,000, so it cannot overflow.
            counter++;
            if (counter > 0xf4240)
                counter = 0;
        } else
        if (phase == 5)
        {
            // In the scroll phase the counter cycles 0, 1, 2, 3, 4, so paint adds to the scroll
            // once in each five-value cycle.
            if (counter < 4)
            {
                counter++;
            } else
            {
                counter = 0;
            }
        } else
        {
            return;
        }
    }

    /**
     * Pauses 100 ms, then drops both images and the shared list and text state and returns this
     * page to phase 0; each navigation in this class calls it before starting a ScreenLoader.
     */
    private void resetState()
    {
        try
        {
            Thread.sleep(100L);
        }
        catch(Exception exception) { }
        baseImage = null;
        pictureImage = null;
        game.textTable = null;
        game.hintMode = 0;
        game.lastSelection = -1;
        game.selection = 0;
        game.listItems = null;
        counter = 0;
        phase = 0;
        flag = 0;
        replayMode = 0;
        System.gc();
    }

    /**
     * Answer 0 to the confirmation returns to page 2; any other answer leaves the page unchanged.
     */
    public final void onMessageAction(int i)
    {
        if (i == 0)
        {
            game.stages[2].init();
            resetState();
            new ScreenLoader(game, (byte)2);
        }
    }

    // Shows the closing text as a scrolling list
    private void startScroll()
    {
        phase = 5;
        counter = 0;
        game.listItems = null;
        // The text box is the screen width minus two cells; its height is the screen height minus
        // one cell and lineHeight, rounded down to whole lines, so height 320, cell 16 and
        // lineHeight 20 give 284, then 17 lines, then 272.
        game.listState[5] = game.screenWidth - (game.cellSize[0] << 1);
        game.listState[6] = (game.screenHeight - game.cellSize[0]) - game.lineHeight;
        game.listState[2] = game.listState[6] / game.cellSize[0];
        game.listState[6] = game.listState[2] * game.cellSize[0];
        game.listItems = game.textLayout.wrapText("\u6E38\u620F\u901A\u5173,\u611F\u8C22\u4F7F\u7528.", (byte)0, game.listState[5], true);
        game.listState[3] = game.listItems.size();
        // listState[1] starts at minus one page of lines, and listState[3] holds the wrapped line
        // count.
        game.listState[1] = -1 * game.listState[2];
        game.listState[0] = 0;
        game.listState[4] = 0;
        game.scrollDone = false;
    }

    /**
     * Selects which of the six drawings paint makes, from 0 for loading to 5 for the scroll.
     */
    private byte phase;
    private byte flag;
    private int counter;
    private Image baseImage;
    private Image pictureImage;
    /**
     * resetState sets it back to 0; at the last step both of its values lead the left key to the
     * same action.
     */
    public byte replayMode;
}
