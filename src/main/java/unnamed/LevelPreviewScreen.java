/*
 * Shows one point's picture at its current progress. load picks which images to fetch from
 * pointProgress for the current point. paint draws a loading screen with a point counter in state
 * 0, then the picture between two moving pointers in state 1. onEvent cycles through the points or
 * returns to the saved page. init must run before paint or hitTest, because it allocates the hit
 * rectangles and resets currentPoint. stepCount works as a once-per-load flag for the counter in
 * state 0 and as the pointer animation step in state 1, and onEvent clears it before each reload.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mtime.game.GameScreen;
import mtime.game.Page;

/**
 * Page that previews each point's picture: state 0 shows the loading screen and point counter,
 * state 1 shows the picture between two animated pointers.
 */
public final class LevelPreviewScreen extends Page
{

    /**
     * Only stores the owning screen, graphics and page id; images stay null until load runs and
     * the hit rectangles until init runs.
     */
    public LevelPreviewScreen(GameScreen gamescreen, Graphics graphics1, byte byte0)
    {
        state = 0;
        stepCount = 0;
        tipShown = 0;
        backgroundImage = null;
        levelImage = null;
        pointerImage = null;
        pointerArea = null;
        exitArea = null;
        game = gamescreen;
        graphics = graphics1;
        pageId = byte0;
    }

    // Loads the images of the currently selected picture
    public final void load()
    {
        try {
            // Progress is held at 2 while images load and is set to 100 at the end, even when an
            // exception was caught and printed.
            game.progress = 2;
            // Drops the previous point's images before loading new ones, so two sets are never held
            // at once.
            if (backgroundImage != null || levelImage != null)
            {
                backgroundImage = null;
                levelImage = null;
                Runtime.getRuntime().gc();
            }
            game.progress = 2;
            Thread.sleep(100L);
            // Point 0 uses its own fixed images; every other point maps to picture index
            // currentPoint - 1.
            if (game.currentPoint == 0)
            {
                // A progress value of 0 or less loads only the background, and 6 loads only the
                // finished picture. Any other value loads both, because paint splits the picture
                // at that many sixths.
                if (game.pointProgress[game.currentPoint] < 6)
                    backgroundImage = Image.createImage("/picture/dreambg.png");
                if (game.pointProgress[game.currentPoint] > 0)
                    levelImage = Image.createImage("/picture/dream.png");
            } else
            if (game.pointProgress[game.currentPoint] <= 0)
            {
                // Progress 0 or less needs only the plain background, named by picture index; for
                // example, currentPoint 3 loads /picture/2.png.
                backgroundImage = Image.createImage((new StringBuffer()).append("/picture/").append(game.currentPoint - 1).append(".png").toString());
                game.progress = 2;
            } else
            if (game.pointProgress[game.currentPoint] == 6)
            {
                // Progress 6 needs only the finished picture, which is fetched through
                // GameScreen.loadImage with the same index.
                levelImage = GameScreen.loadImage(0, game.currentPoint - 1);
                game.progress = 2;
            } else
            {
                // A partial progress needs both images, because paint draws part of each; there is
                // a 200 ms pause between the two loads.
                levelImage = GameScreen.loadImage(0, game.currentPoint - 1);
                game.progress = 2;
                Thread.sleep(200L);
                backgroundImage = Image.createImage((new StringBuffer()).append("/picture/").append(game.currentPoint - 1).append(".png").toString());
                game.progress = 2;
            }
            // The pointer image is loaded once and kept across point changes; it is cleared only
            // when leaving through the right soft key.
            if (pointerImage == null)
            {
                pointerImage = Image.createImage("/picture/menu_pointer.png");
                // With the pointer loaded, progress briefly reads 5 before the final 100.
                game.progress += 3;
            }
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        game.progress = 100;        
    }

    public final void init()
    {
        // Replaces the constructor's graphics with the shared screen graphics.
        graphics = GameScreen.screenGraphics;
        pointerArea = new int[4];
        exitArea = new int[4];
        // -1 marks the soft-key rectangles and both hit areas as unset; paint fills the hit areas
        // on the first state-1 frame, and hitTest ignores them until then through its non-negative
        // checks.
        for (byte byte0 = 0; byte0 < 4; byte0++)
        {
            game.leftSoftRect[byte0] = -1;
            game.rightSoftRect[byte0] = -1;
            pointerArea[byte0] = -1;
            exitArea[byte0] = -1;
        }

        // Every visit starts at point 0, and the current stage is saved so that the right soft key
        // can return to it.
        game.currentPoint = 0;
        tipShown = 0;
        savedPageId = game.currentStage;
        game.currentStage = pageId;
    }

    public final void paint()
    {
        if (state == 0)
        {
            // Passing tipShown lets drawLoading know whether the tip has already appeared; once it
            // reports true, the next frame draws the picture.
            if (game.drawLoading(graphics, delay, tipShown))
            {
                state = 1;
                // The tip is shown only once per init; tipShown stays 1 while cycling points.
                if (tipShown == 0)
                {
                    game.dialogPanel.show("\u6E38\u620F\u91CC\u9664\u4E86\u53EF\u4EE5\u4EAB\u53D7\u8FDE\u8FDE\u770B\u7684\u6E38\u620F\u4E50\u8DA3\u4E4B\u5916,\u8FD8\u53EF\u4EE5\u83B7\u5F97\u5723\u8BDE\u793C\u7269\u5662!\u53EA\u8981\u4F60\u5B8C\u6210\u6BCF\u4E00\u4E2A\u573A\u666F\u4EFB\u52A1,\u5C31\u53EF\u83B7\u5F97!", 1, 0);
                    tipShown = 1;
                }
            }
            // The point counter is drawn once per load. For example, currentPoint 2 gives
            // " 3 / 6 ".
            if (stepCount == 0 && tipShown == 1)
            {
                stepCount = 1;
                String s = (new StringBuffer()).append(" ").append(game.currentPoint + 1).append(" / ").append(6).append(" ").toString();
                int i = game.textLayout.width(s);
                // Centres the text horizontally; for example, screen width 240 and text width 60
                // give x 90.
                int l = game.screenWidth - i >> 1;
                int j1 = game.screenHeight - game.cellSize[0] >> 1;
                // The frame extends 2 px beyond the text on every side.
                game.drawFrame(graphics, l - 2, j1 - 2, i + 4, game.cellSize[0] + 4, 0, (byte)1, (byte)1, (byte)1, (byte)1, (byte)0);
                game.textLayout.drawText(graphics, s, l, j1, 16187193);
            }
        } else
        if (state == 1)
        {
            GameScreen.fillColorRect(graphics, 0, 0, game.screenWidth, game.screenHeight, 0, 0, 0, true);
            if (game.pointProgress[game.currentPoint] <= 0)
            {
                // Centres the image on screen; an image larger than the screen gets a negative
                // offset.
                int j = game.screenWidth - backgroundImage.getWidth() >> 1;
                int k1 = game.screenHeight - backgroundImage.getHeight() >> 1;
                graphics.drawImage(backgroundImage, j, k1, 20);
            } else
            if (game.pointProgress[game.currentPoint] == 6)
            {
                int k = game.screenWidth - levelImage.getWidth() >> 1;
                int l1 = game.screenHeight - levelImage.getHeight() >> 1;
                graphics.drawImage(levelImage, k, l1, 20);
            } else
            {
                // Upper part shows the finished picture, the rest the background
                int l = game.screenWidth - backgroundImage.getWidth() >> 1;
                int i2 = game.screenHeight - backgroundImage.getHeight() >> 1;
                // The picture is split into sixths. For example, height 300 and progress value 2
                // show the top 100 px finished and the rest as background.
                int i3 = backgroundImage.getHeight() / 6;
                int l2 = game.pointProgress[game.currentPoint] * i3;
                // Both images are drawn at the same origin, and only the clip changes, so the
                // finished rows and the background rows line up.
                graphics.setClip(l, i2, backgroundImage.getWidth(), l2);
                graphics.drawImage(levelImage, l, i2, 20);
                graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                int i4 = backgroundImage.getHeight() - l2;
                graphics.setClip(l, i2 + l2, backgroundImage.getWidth(), i4);
                graphics.drawImage(backgroundImage, l, i2, 20);
                graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            }
            // tick cycles stepCount 0 to 4, and step 2 is drawn like step 1, so i1 takes the
            // values 0, 1, 1, 3, 4; with pointer width 30 the left pointer sits at x 30, 20, 20,
            // 0, -10.
            int i1 = stepCount;
            if (stepCount == 2)
                i1 = 1;
            int j2 = 3 - i1;
            int j3 = j2 * pointerImage.getWidth() / 3;
            int i4 = game.screenHeight - pointerImage.getHeight() >> 1;
            graphics.drawImage(pointerImage, j3, i4, 20);
            // The left hit area is fixed on the first frame as a strip at x 0, two pointer widths
            // wide, so it does not follow the animation.
            if (pointerArea[0] == -1)
            {
                pointerArea[0] = 0;
                pointerArea[1] = (short)i4;
                pointerArea[2] = (short)(pointerImage.getWidth() << 1);
                pointerArea[3] = (short)pointerImage.getHeight();
            }
            // The right pointer moves opposite to the left one; with width 30 and i1 4 it sits at
            // screenWidth - 60 + 40.
            int j4 = game.screenWidth - 2 * pointerImage.getWidth() + i1 * pointerImage.getWidth() / 3;
            // Transform 2 is Sprite.TRANS_MIRROR, so the right pointer is the left image flipped
            // horizontally.
            graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 2, j4, i4, 20);
            if (exitArea[0] == -1)
            {
                // The right hit area is the strip of two pointer widths at the right screen edge,
                // at the same height as the pointer.
                exitArea[0] = (short)(game.screenWidth - (pointerImage.getWidth() << 1));
                exitArea[1] = (short)i4;
                exitArea[2] = (short)(pointerImage.getWidth() << 1);
                exitArea[3] = (short)pointerImage.getHeight();
            }
            // Only the right soft key is drawn, and its rectangle is recorded in rightSoftRect for
            // resolveSoftKey.
            game.drawSoftKeys(graphics, (byte)-1, (byte)1, null, game.rightSoftRect, false);
        }
    }

    public final void onEvent(int i, String s, int j)
    {
        // Input is ignored while the loading screen is up.
        if (state == 0)
            return;
        if (state == 1)
        {
            // Up and left go to the previous point, down and right to the next, wrapping at the ends
            // of pointProgress.
            if (j == Canvas.LEFT || j == Canvas.UP)
            {
                // For example, with six entries in pointProgress, moving back from point 0 lands
                // on point 5.
                if (game.currentPoint <= 0)
                    game.currentPoint = (short)(game.pointProgress.length - 1);
                else
                    game.currentPoint--;
                // Resetting state and stepCount makes the next paint show the loading screen and
                // counter again; load runs right away on the event thread.
                state = 0;
                stepCount = 0;
                load();
                return;
            }
            if (j == Canvas.RIGHT || j == Canvas.DOWN)
            {
                if (game.currentPoint >= game.pointProgress.length - 1)
                    game.currentPoint = 0;
                else
                    game.currentPoint++;
                state = 0;
                stepCount = 0;
                load();
                return;
            }
            if (i == game.rightSoftKey)
            {
                // Before it hands control to a ScreenLoader for the saved page, the saved page's
                // init runs and this page drops its images and hit areas, so init must run again
                // before another visit.
                game.stages[savedPageId].init();
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception) { }
                backgroundImage = null;
                levelImage = null;
                pointerImage = null;
                game.currentPoint = 0;
                pointerArea = null;
                exitArea = null;
                stepCount = 0;
                state = 0;
                System.gc();
                new ScreenLoader(game, savedPageId);
            }
            return;
        }
    }

    public final int hitTest(int i, int j)
    {
        // Starts from the soft-key code, then replaces it with -1003 inside the left strip or
        // -1004 inside the right strip; the right check runs last, so it wins where the two
        // overlap.
        int k = game.resolveSoftKey(i, j, -1000);
        if (i >= pointerArea[0] && i <= pointerArea[0] + pointerArea[2] && j >= pointerArea[1] && j <= pointerArea[1] + pointerArea[3] && pointerArea[0] >= 0 && pointerArea[1] >= 0)
            k = -1003;
        if (i >= exitArea[0] && i <= exitArea[0] + exitArea[2] && j >= exitArea[1] && j <= exitArea[1] + exitArea[3] && exitArea[0] >= 0 && exitArea[1] >= 0)
            k = -1004;
        return k;
    }

    public final void tick()
    {
        // Asks for a repaint on every tick, but moves the pointer animation only in state 1.
        game.needsRepaint = true;
        if (state == 1)
            if (stepCount > 3)
                stepCount = 0;
            else
                stepCount++;
    }

    /**
     * 0 while loading or showing the counter, 1 while the picture is shown.
     */
    private byte state;
    private int stepCount;
    private byte tipShown;
    private Image backgroundImage;
    private Image levelImage;
    private Image pointerImage;
    /**
     * Holds x, y, width and height of the left pointer's touch strip; -1 in the first slot means
     * not yet computed.
     */
    private int pointerArea[];
    private int exitArea[];
}
