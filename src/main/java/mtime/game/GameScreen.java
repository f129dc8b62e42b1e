/*
 * Serves as the MIDP full-screen canvas for the game. It builds ten stage pages and two overlay
 * panels, and sends each tap, key and paint to the dialog panel if its state is nonzero, else to
 * the image menu if its state is nonzero, else to the stage at currentStage. keyPressed and
 * pointerPressed only store one code in keyPending/pendingKey. dispatchKey then turns a raw code
 * into a name and game action and routes it the same way. paint also acts on the result of the
 * background send in checkLicense, which is held in pendingAction. The rest are shared helpers:
 * framed boxes, sprite-sheet frames, digit strings, scrolling text, a scroll bar, soft keys, a
 * progress bar, music control, and loading of an XOR-coded text resource.
 */
package mtime.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.DialogPanel;
import unnamed.DreamState;
import unnamed.GameLoopThread;
import unnamed.HelpPage;
import unnamed.ImageMenu;
import unnamed.LevelPreviewScreen;
import unnamed.LevelTransitionScreen;
import unnamed.LogoScreen;
import unnamed.MapLevelState;
import unnamed.MapScreen;
import unnamed.OptionsScreen;
import unnamed.SmsSender;
import unnamed.Sprite;
import unnamed.TextLayout;
import unnamed.TitleScreen;
import unnamed.WipeTransition;

/**
 * Canvas that owns every stage page plus two overlay panels, and routes keys, taps and painting to
 * whichever is on top: dialogPanel, then imageMenu, then the current stage.
 */
public final class GameScreen extends Canvas {

    /**
     * Passed as both button arguments to dialogPanel.show when paint reports the result of a send.
     */
    private static final int BUTTON_PROMPT = 1;

    /**
     * Layout modes for text drawing. In drawTextLines, MODE_FRAMED also draws the line that is cut
     * off at the bottom of the window.
     */
    private static final int MODE_FILLED = 0;
    private static final int MODE_FRAMED = 1;

    /**
     * Negative ids given to the two overlay panels, so they can never match a stage index from 0
     * to 9.
     */
    private static final int IMAGE_TARGET_MESSAGE = -1;
    private static final int IMAGE_TARGET_SCREEN = -2;

    private GameMain gameMain;

    /**
     * Static and replaced on every paint. It is still null when initPages builds the pages, which
     * is why paint hands the live Graphics to each page and panel before drawing.
     */
    public static Graphics screenGraphics = null;

    /**
     * Fixed at 240 by the constructor rather than read from the canvas. All layout maths below
     * uses it.
     */
    public int screenWidth = 0;

    public int screenHeight = 0;

    /**
     * Indexed by currentStage. initPages fills all ten slots, so any index from 0 to 9 is valid.
     */
    public Page[] stages = null;

    public byte currentStage = 0;

    /**
     * When set, the next paint draws the stage, then the image menu, then the dialog panel, and
     * clears the flag.
     */
    public boolean needsRepaint = false;

    /**
     * Text height plus 2 pixels. It is also the height of the soft-key strip at the bottom of the
     * screen.
     */
    public int lineHeight = 0;

    public byte scrollBarWidth = 3;

    public byte scrollBarGap = 1;

    /**
     * Send state read by paint and dispatchKey: -2 is idle, -1 is a send in progress (dispatchKey
     * drops every key), 0 is success, and any other value is failure. Among failures, 4 chooses
     * the first message text.
     */
    private int pendingAction = -2;

    public TextLayout textLayout = null;

    public byte softKeyState = 0;

    public boolean running = true;

    public DialogPanel dialogPanel = null;

    public ImageMenu imageMenu = null;

    /**
     * Raw key codes treated as the left and right soft keys. They start at -6/-7, normalizeKey may
     * replace them, and resolveSoftKey returns them for taps.
     */
    public int leftSoftKey = -6;

    public int rightSoftKey = -7;

    /**
     * Each array is {x, y, w, h} of a drawn soft key, filled by drawSoftKeys. An entry of -1 means
     * the button is hidden, and resolveSoftKey then ignores that rect.
     */
    public int[] leftSoftRect = null;

    public int[] rightSoftRect = null;

    /**
     * Percentage from 0 to 100 drawn by drawProgressBar. drawLoading reports completion only once
     * it reaches 100.
     */
    public byte progress = 0;

    /**
     * Base frame count for drawLoading. The frames required are durationFrames / step + 1.
     */
    public short durationFrames = 300;

    private int frameCounter = 0;

    public Vector listItems = null;

    /**
     * Scroll state for drawTextLines, drawScrollBar and drawBoard: [1] first visible line, [2]
     * visible line count, [3] total lines, [4] pixel offset within the first line, [5] wrap width,
     * [6] window height in pixels. drawBoard resets [0] to 0.
     */
    public int[] listState = { 0, 0, 0, 0, 0, 0, 0 };

    public boolean scrollDone = false;

    public boolean soundEnabled = false;

    /**
     * keyPending and pendingKey form a one-slot queue. queueKey keeps only the first code until
     * keyPending is cleared outside this class.
     */
    public boolean keyPending = false;

    public int pendingKey = 0;

    /**
     * Screen translation applied in paint. pointerPressed subtracts it so taps match what was
     * drawn.
     */
    public short offsetX = 0;

    public short offsetY = 0;

    public boolean transitionDone = false;

    public WipeTransition wipe = new WipeTransition();

    public Image bgImage = null;

    public Sprite softKeySprite = null;

    public Image frameImage = null;

    public Sprite cornerSprites = null;

    public Image overlayImage = null;

    public int boardTop = 0;

    public Player[] players = null;

    public Player currentPlayer = null;

    /**
     * Track numbers that MusicThread reads and writes through the static accessors at the end of
     * the class.
     */
    private byte nextTrack = -1;

    private byte currentTrack = -1;

    /**
     * Passed unchanged to VolumeControl.setLevel, whose scale runs from 0 to 100.
     */
    public int volume = 60;

    public int[] counters = { 1, 1, 1 };

    public int[] pointProgress = null;

    public int currentPoint = 0;

    public int pointLevel = 0;

    private Random random = new Random();

    public String[][] textTable = null;

    public int scoreA = 0;

    public int timeLimit = 1000;

    /**
     * When this is 1, drawBoard replaces the framed board with a black fill on odd frames, which
     * makes it blink.
     */
    public byte hintMode = 0;

    /**
     * drawBoard wraps its text again whenever this differs from selection, then copies selection
     * into it. The starting value of -1 forces a layout on the first draw.
     */
    public int lastSelection = -1;

    public int selection = 0;

    // Set to 1 once the board is touched; it picks the second table of GameText.levelTimes.
    public byte touchInput = 0;

    public byte licenseState = -1;

    public int newGame = 0;

    public int level = -1;

    public String[][] labelPairs = null;

    /**
     * cellSize[0] is the pixel pitch of one text line in drawTextLines, drawScrollBar and
     * drawBoard.
     */
    public byte[] cellSize = { 12, 12 };

    private SmsSender licenseChecker;

    public GameScreen(GameMain gameMain) {
        this.gameMain = gameMain;
        licenseChecker = new SmsSender(this.gameMain);
        setFullScreenMode(true);
        textLayout = new TextLayout();

        // The size is hard-coded instead of using getWidth/getHeight, so drawing assumes a 240x320
        // screen.
        screenWidth = 240;
        screenHeight = 320;
        lineHeight = textLayout.height() + 2;
        // Every rect starts at -1, so no tap matches a soft key before drawSoftKeys runs.
        leftSoftRect = new int[4];
        rightSoftRect = new int[4];
        for (byte i = 0; i < 4; i++) {
            leftSoftRect[i] = -1;
            rightSoftRect[i] = -1;
        }
        initPages();
        // Each entry is expected to be "key#value". For example, "a#b" is stored as {"a", "b"}.
        String[] lines = loadTextTable("/picture/llk.png");
        labelPairs = new String[lines.length][2];
        byte j = 0;
        byte sep = 0;
        // The loop stops at the first entry without '#'. In that case sep is -1 and j is short of
        // lines.length, so the check below fails.
        for (; j < lines.length && (sep = (byte) lines[j].indexOf("#")) != -1; j++) {
            labelPairs[j][0] = lines[j].substring(0, sep);
            labelPairs[j][1] = lines[j].substring(sep + 1);
        }

        // the game loop only starts when every entry was a valid "key#value" pair
        if (sep != -1 && j == lines.length) {
            currentStage = 0;
            new GameLoopThread(this);
        }
    }

    private void initPages() {
        // A repeated call keeps the existing array and replaces its contents.
        if (stages == null) {
            stages = new Page[10];
        }
        // screenGraphics is still null at this point. Pages and panels get a usable Graphics only
        // when paint assigns it.
        dialogPanel = new DialogPanel(this, screenGraphics, (byte) IMAGE_TARGET_SCREEN);
        imageMenu = new ImageMenu(this, screenGraphics, (byte) IMAGE_TARGET_MESSAGE);
        // The loop index becomes both the page id and the value of currentStage that selects the
        // page.
        for (byte page = 0; page < 10; page++) {
            if (page == 0) {
                stages[page] = new LogoScreen(this, screenGraphics, page);
            } else if (page == 2) {
                stages[page] = new TitleScreen(this, screenGraphics, page);
            } else if (page == 3) {
                stages[page] = new HelpPage(this, screenGraphics, page);
            } else if (page == 5) {
                // This is the page class of the same name in another package, not this canvas.
                stages[page] = new unnamed.GameScreen(this, screenGraphics, page);
            } else if (page == 1) {
                stages[page] = new OptionsScreen(this, screenGraphics, page);
            } else if (page == 4) {
                stages[page] = new MapLevelState(this, screenGraphics, page);
            } else if (page == 6) {
                stages[page] = new DreamState(this, screenGraphics, page);
            } else if (page == 7) {
                stages[page] = new MapScreen(this, screenGraphics, page);
            } else if (page == 8) {
                stages[page] = new LevelPreviewScreen(this, screenGraphics, page);
            } else if (page == 9) {
                stages[page] = new LevelTransitionScreen(this, screenGraphics, page);
            }
        }
        // Five slots for Player objects. releaseResources clears each one.
        players = new Player[5];
    }

    /**
     * Checks whether key belongs to a known pair of soft-key codes and, if so, may adopt that pair
     * as leftSoftKey/rightSoftKey. The key itself is always returned unchanged.
     */
    public final int normalizeKey(int key) {
        int action = 0;
        // Each row is a {left, right} pair of codes. A key matches a row if it equals either
        // entry.
        int[][] mapping = new int[][]{
            {105, 106},
            {21, 22},
            {-1, -4},
            {-6, -7},
            {-21, -22},
            {-202, -203}
                };
        for (byte row = 0; row < mapping.length; row++) {
            if (key == mapping[row][0] || key == mapping[row][1]) {
                try {
                    // getGameAction throws for codes the device does not know. action then stays
                    // 0, which counts as no game action, so the pair is adopted.
                    action = getGameAction(key);
                } catch (Exception ex) {
                }
                // A FIRE key adopts only the {-1, -4} pair. Any other key adopts its pair unless
                // it maps to a direction or a GAME_A..GAME_D action. For example, -21 with action
                // 0 sets the soft keys to -21/-22.
                if (action == FIRE) {
                    if (key == -1 || key == -4) {
                        leftSoftKey = mapping[row][0];
                        rightSoftKey = mapping[row][1];
                    }
                } else if (action != GAME_A && action != UP && action != GAME_B && action != LEFT
                        && action != RIGHT && action != GAME_C && action != DOWN && action != GAME_D) {
                    leftSoftKey = mapping[row][0];
                    rightSoftKey = mapping[row][1];
                }
                return key;
            }
        }
        return key;
    }

    private void queueKey(int key) {
        // While a code is waiting, later presses and taps are dropped, not queued.
        if (!keyPending) {
            keyPending = true;
            pendingKey = key;
        }
    }

    /**
     * Returns the soft key whose drawn rect contains the point, with inclusive edges, or fallback
     * otherwise. The right rect is tested second, so it wins where the two overlap. For example,
     * with leftSoftRect {0,300,40,20}, a tap at (10,310) gives leftSoftKey.
     */
    public final int resolveSoftKey(int x, int y, int fallback) {
        int res = fallback;
        if (x >= leftSoftRect[0] && x <= leftSoftRect[0] + leftSoftRect[2]
                && y >= leftSoftRect[1] && y <= leftSoftRect[1] + leftSoftRect[3]
                && leftSoftRect[0] >= 0 && leftSoftRect[1] >= 0) {
            res = leftSoftKey;
        }
        if (x >= rightSoftRect[0] && x <= rightSoftRect[0] + rightSoftRect[2]
                && y >= rightSoftRect[1] && y <= rightSoftRect[1] + rightSoftRect[3]
                && rightSoftRect[0] >= 0 && rightSoftRect[1] >= 0) {
            res = rightSoftKey;
        }
        return res;
    }

    protected final void pointerPressed(int x, int y) {
        int res;
        // Undoes the translate in paint, so hit tests work in the same coordinates that were
        // drawn.
        if (offsetX != 0 || offsetY != 0) {
            x -= offsetX;
            y -= offsetY;
        }
        // Only the top layer tests the tap. Its return value is queued as if it were a key code.
        if (dialogPanel.state == 0) {
            if (imageMenu.state == 0) {
                res = stages[currentStage].hitTest(x, y);
            } else {
                res = imageMenu.hitTest(x, y);
            }
        } else {

            res = dialogPanel.hitTest(x, y);
        }
        queueKey(res);
    }

    protected final void keyPressed(int key) {
        queueKey(key);
    }

    public final void dispatchKey(int key) {
        // A send is in progress, so every key is ignored until paint clears this.
        if (pendingAction == -1) {
            return;
        }
        int code = 0;
        String keyName = "";
        if (key == '0' || key == '1' || key == '2' || key == '3'
                || key == '4' || key == '5' || key == '6' || key == '7'
                || key == '8' || key == '9' || key == leftSoftKey || key == rightSoftKey) {
            // Digits and soft keys start with code -1000000, meaning no game action, and an empty
            // name. Only 5, 2, 8, 4 and 6 map to FIRE, UP, DOWN, LEFT and RIGHT, so '7' keeps
            // -1000000.
            code = -1000000;
            keyName = "";
            if (key == '5') {
                code = FIRE;
            } else if (key == '2') {
                code = UP;
            } else if (key == '8') {
                code = DOWN;
            } else if (key == '4') {
                code = LEFT;
            } else if (key == '6') {
                code = RIGHT;
            }
        } else if (key >= -1005 && key <= -1000) {
            if (key == -1005) {
                code = FIRE;
                keyName = "FIRE";
            } else if (key == -1001) {
                code = UP;
                keyName = "UP";
            } else if (key == -1002) {
                code = DOWN;
                keyName = "DOWN";
            } else if (key == -1003) {
                code = LEFT;
                keyName = "LEFT";
            } else if (key == -1004) {
                code = RIGHT;
                keyName = "RIGHT";
            }
        } else {
            // Other keys use the platform name and game action. A key the platform rejects is
            // dropped without being routed.
            try {
                keyName = getKeyName(key);
                code = getGameAction(key);
            } catch (Exception ex) {
                return;
            }
        }
        Page page = stages[currentStage];
        // Same routing priority as pointerPressed and paint: the dialog panel, then the image menu,
        // then the stage.
        if (dialogPanel.state == 0) {
            if (imageMenu.state == 0) {
                page.onEvent(key, keyName, code);
            } else {
                imageMenu.onEvent(key, keyName, code);
            }
        } else {
            dialogPanel.onEvent(key, keyName, code);
        }
    }

    public final void refresh() {
        // serviceRepaints blocks until the queued paint has run, so the screen is current when
        // refresh returns.
        repaint();
        serviceRepaints();
        return;
    }

    public final void paint(Graphics graphics) {
        if (offsetX != 0 || offsetY != 0) {
            // Shifts everything drawn in this call. pointerPressed applies the inverse shift to
            // taps.
            graphics.translate(offsetX, offsetY);
        }
        screenGraphics = graphics;
        stages[currentStage].graphics = graphics;
        imageMenu.graphics = graphics;
        dialogPanel.graphics = graphics;
        // Values -2 (idle) and -1 (in progress) need no action. Any other value is a finished send
        // and is handled once, then reset to -2.
        if (pendingAction != -2 && pendingAction != -1) {
            if (pendingAction == 0) {
                pendingAction = -2;
                // On success, both overlays are closed so that the stage, told by onSmsSuccess, is
                // what gets drawn.
                dialogPanel.setState(0);
                imageMenu.setState(0);
                stages[currentStage].onSmsSuccess();
            } else {
                if (pendingAction == 4) {
                    dialogPanel.show("\u8bf7\u5728\u624b\u673a\u4e0a\u4f7f\u7528\uff0c\u652f\u6301\u6b63\u7248\u6e38\u620f\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01", GameScreen.BUTTON_PROMPT, GameScreen.BUTTON_PROMPT);
                } else {
                    dialogPanel.show("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!!!", GameScreen.BUTTON_PROMPT, GameScreen.BUTTON_PROMPT);
                }
                pendingAction = -2;
                // Clearing this makes the dialog panel draw below instead of the stage repaint.
                needsRepaint = false;
                stages[currentStage].onSmsFailure();
            }
        }
        // A forced repaint draws the stage and then the image menu on top, so the menu shows over
        // fresh stage content.
        if (needsRepaint) {
            needsRepaint = false;
            stages[currentStage].paint();
            imageMenu.paint();
        } else if (dialogPanel.state == 0) {
            if (imageMenu.state == 0) {
                stages[currentStage].paint();
            } else if (stages[currentStage].step == 0) {
                stages[currentStage].paint();
            } else {
                imageMenu.paint();
            }
            // Returns here so the dialog panel is not drawn over a stage or menu frame.
            return;
        }
        // Reached when the dialog panel is open, or after a forced repaint, so the dialog is drawn
        // last and on top.
        dialogPanel.paint();
    }

    public final void releaseResources() {
        try {
            // Music is stopped before the players are dropped. An exception anywhere below ends
            // the method quietly, and the later steps, including gameMain.exit, are skipped.
            setPlaying(false);
            soundEnabled = false;
            running = false;
            bgImage = null;
            frameImage = null;
            if (cornerSprites != null) {
                cornerSprites.release();
                cornerSprites = null;
            }
            overlayImage = null;
            wipe = null;
            softKeySprite.release();
            softKeySprite = null;
            for (byte i = 0; i < 5; i++) {
                players[i] = null;
            }
            players = null;
            currentPlayer = null;
            counters = null;
            random = null;
            labelPairs = null;
            gameMain.exit();
            return;
        } catch (Exception ex) {
            return;
        }

    }

    /**
     * Graphics.setColor takes an 0xRRGGBB value, so the top byte of argb8888 has no effect and the
     * fill is a plain rectangle.
     */
    public static void fillColorRect(Graphics g, int x, int y, int w, int h, int argb8888, int radius, int alpha, boolean clip) {
        g.setColor(argb8888);
        g.fillRect(x, y, w, h);
    }

    public final boolean drawTextLines(Graphics g, int x, int y, Vector lines, int[] listState, int color, boolean align, byte mode) {
        int cx = x;
        int cy = 0;
        int idx = listState[1];
        for (; idx < listState[3]; idx++) {
            if (idx >= 0) {
                cy = y + (idx - listState[1]) * cellSize[0] - listState[4];
                // Centres the line within the wrap width listState[5]. The shift by 1 halves the
                // free space.
                if (align) {
                    cx = x + (listState[5] - textLayout.width((String) lines.elementAt(idx)) >> 1);
                }
                // This line would cross the bottom of the window, at y + visible lines * pitch.
                // Drawing stops here, and only MODE_FRAMED draws the cut-off line.
                if (cy + cellSize[0] > y + listState[2] * cellSize[0]) {
                    if (mode == GameScreen.MODE_FRAMED) {
                        textLayout.drawText(g, (String) lines.elementAt(idx), cx, cy, 16187193);
                    }
                    break;
                }
                textLayout.drawText(g, (String) lines.elementAt(idx), cx, cy, 16187193);
            }
        }
        boolean reachedEnd = false;
        // The end is reached when the window covers the last lines and the last drawn line ends
        // above y + listState[6].
        if (listState[1] >= 0 && listState[1] + listState[2] >= listState[3] - 1) {
            if (cy + cellSize[0] < y + listState[6]) {
                reachedEnd = true;
            }
        }
        // Once the pixel offset reaches a whole line, it becomes one more first line. For example,
        // with pitch 12, offset 14 becomes first+1 and offset 2.
        if (listState[4] >= cellSize[0]) {
            listState[1]++;
            listState[4] -= cellSize[0];
        }
        return reachedEnd;
    }

    public final void drawScrollBar(Graphics g, int x, int y, int barWidth, int barHeight, int[] scrollState, int unused1, int unused2, int[] arrowUp, int[] arrowDown) {
        // No bar is drawn when every line already fits in the window.
        if (scrollState[3] <= scrollState[2]) {
            return;
        }
        // A 1-pixel track, set 1 pixel in from x, runs the full bar height.
        fillColorRect(g, x + 1, y, 1, barHeight, 8421504, 0, 0, true);
        int drawHeight;
        // The thumb is in proportion to visible/total while total fits in barHeight pixels, and is
        // 2 pixels otherwise. For example, 10 visible of 40 in a 120-pixel bar gives 30.
        if (scrollState[3] <= barHeight) {
            drawHeight = scrollState[2] * barHeight / scrollState[3];
        } else {
            drawHeight = 2;
        }
        int drawOffset = scrollState[1] * (barHeight - drawHeight) / (scrollState[3] - scrollState[2]);
        int drawY = y + drawOffset;
        fillColorRect(g, x, drawY, barWidth, drawHeight, 16187193, 0, 0, true);
        fillColorRect(g, x, drawY, barWidth, 1, 0, 0, 0, true);
        fillColorRect(g, x, drawY + drawHeight, barWidth, 1, 0, 0, 0, true);
        // The two caller arrays get {x, y, w, h} of the track above and below the thumb, twice the
        // bar width wide and starting barWidth left of x.
        arrowUp[0] = x - barWidth;
        arrowUp[1] = y;
        arrowUp[2] = barWidth << 1;
        arrowUp[3] = drawOffset;
        arrowDown[0] = x - barWidth;
        arrowDown[1] = y + drawOffset + drawHeight;
        arrowDown[2] = barWidth << 1;
        arrowDown[3] = barHeight - (drawOffset + drawHeight);
        return;
    }

    /**
     * Each key value is a frame of softKeySprite. A negative value hides that side and marks its
     * rect with -1 so resolveSoftKey ignores it.
     */
    public final void drawSoftKeys(Graphics g, byte leftKey, byte rightKey, int[] leftRect, int[] rightRect, boolean useNumericMapping) {
        if (leftKey >= 0) {
            // Centres the sprite in the bottom strip. For example, with height 320, lineHeight 14
            // and a 10-pixel sprite, y is 306+2=308.
            int tmp = screenHeight - lineHeight + (lineHeight - softKeySprite.size[1] >> 1);
            drawSpriteFrame(g, softKeySprite, leftKey, 0, tmp, false, 0);
            if (leftRect != null) {
                leftRect[0] = 0;
                leftRect[1] = tmp;
                leftRect[2] = softKeySprite.size[0];
                leftRect[3] = softKeySprite.size[1];
            }
        } else if (leftRect != null) {
            leftRect[0] = -1;
            leftRect[1] = -1;
            leftRect[2] = -1;
            leftRect[3] = -1;
        }
        if (rightKey >= 0) {
            // The right key is aligned to the right screen edge.
            int rightX = screenWidth - softKeySprite.size[0];
            int tmp = screenHeight - lineHeight + (lineHeight - softKeySprite.size[1] >> 1);
            drawSpriteFrame(g, softKeySprite, rightKey, rightX, tmp, false, 0);
            if (rightRect != null) {
                rightRect[0] = rightX;
                rightRect[1] = tmp;
                rightRect[2] = softKeySprite.size[0];
                rightRect[3] = softKeySprite.size[1];
                return;
            }
        } else if (rightRect != null) {
            rightRect[0] = -1;
            rightRect[1] = -1;
            rightRect[2] = -1;
            rightRect[3] = -1;
            return;
        }
    }

    /**
     * Draws one loading frame and counts it. step must be nonzero because it divides
     * durationFrames.
     */
    public final boolean drawLoading(Graphics g, int step, int mode) {
        boolean done = false;
        // Mode 0 clears the whole screen to black before the bar is drawn.
        if (mode == 0) {
            fillColorRect(g, 0, 0, screenWidth, screenHeight, 0, 0, 0, true);
        }
        drawProgressBar(g, true);
        frameCounter++;
        // Finishes only after enough frames and full progress. For example, 300/10+1=31 frames at
        // step 10. The counters are then reset for the next load.
        if (durationFrames / step + 1 <= frameCounter && progress == 100) {
            done = true;
            frameCounter = 0;
            progress = 0;
            listItems = null;
        }
        return done;
    }

    public final void drawProgressBar(Graphics g, boolean isGame) {
        // With a width of 240, the bar is 144 wide at x=48 and sits 36 pixels above the bottom, at
        // y=284.
        int barWidth = screenWidth * 3 / 5;
        int barX = screenWidth - barWidth >> 1;
        int barY = screenHeight - 24 - 6 - 6;
        fillColorRect(g, barX - 1, barY - 1, barWidth + 2, 8, 0, 0, 0, true);
        fillColorRect(g, barX, barY, barWidth, 6, 8421504, 0, 0, true);
        fillColorRect(g, barX + 1, barY + 1, barWidth - 2, 4, 0, 0, 0, true);
        // The yellow fill is scaled to the inner width. For example, 142 * 50 / 100 = 71 pixels at
        // 50%.
        fillColorRect(g, barX + 1, barY + 1, (barWidth - 2) * progress / 100, 4, 16776960, 0, 0, true);
    }

    public final void drawBoard(Graphics g, int frame) {
        boolean blink = false;
        // The text window excludes the soft-key strip and a 4-pixel margin. For example, boardTop
        // 40 and lineHeight 14 give 262 pixels, which is 21 lines of 12.
        int height = screenHeight - boardTop - lineHeight;
        height -= 4;

        // Layout and wrapping are redone only when the selection changes. Otherwise the existing
        // listState scroll position is kept.
        if (lastSelection != selection) {
            listItems = null;
            listState[5] = screenWidth - cellSize[0];
            listState[2] = height / cellSize[0];
            listState[6] = listState[2] * cellSize[0];
            listItems = textLayout.wrapText(null, (byte) GameScreen.MODE_FILLED, listState[5], false);
            listState[3] = listItems.size();
            listState[1] = 0;
            listState[0] = 0;
            listState[4] = 0;
            lastSelection = selection;
            int idx = 0;
            for (String[] titles = GameText.playerTitles; idx < titles.length; idx++) {
                if (titles[idx].equals(null)) {
                    break;
                }
            }
        }
        if (hintMode == 1 && frame % 2 == 1) {
            blink = true;
        }
        int boardWidth = screenWidth;
        int boardHeight = screenHeight - boardTop - lineHeight;
        // On a blink frame the board is filled black instead of framed.
        if (!blink) {
            drawFrame(g, 0, boardTop, boardWidth, boardHeight, 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
        } else {
            fillColorRect(g, 0, boardTop, boardWidth, boardHeight, 0, 0, 0, true);
        }
        int contentX = cellSize[0] >> 1;
        // Centres the visible lines vertically inside the board.
        int contentY = boardTop + (boardHeight - listState[2] * cellSize[0] >> 1);
        drawTextLines(g, contentX, contentY, listItems, listState, 16187193, false, (byte) 0);
        // Shows soft-key frame 0 on the left and hides the right key.
        drawSoftKeys(g, (byte) 0, (byte) -1, leftSoftRect, null, false);
        return;
    }

    public static Image loadImage(int col, int idx) {
        Image img = null;
        try {
            // Loads /picture/g<idx>.png. If loading fails, the stack trace is printed and null is
            // returned.
            img = Image.createImage(new StringBuffer().append("/picture/g").append(idx).append(".png").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    public final void tileImage(Graphics g, int x, int y, int width, int height, Image image) {
        // Rows and columns are rounded up, so the tiles cover the whole area. For example, a
        // height of 50 with 16-pixel tiles needs 4 rows.
        int rows = height / image.getHeight();
        if (height % image.getHeight() != 0) {
            rows++;
        }

        int cols = width / image.getWidth();
        if (width % image.getWidth() != 0) {
            cols++;
        }
        // The clip trims the partial tiles at the edges. Afterwards it is reset to the full
        // screen, not to its earlier value.
        g.setClip(x, y, width, height);
        for (byte r = 0; r < rows; r++) {
            int cy = y + r * image.getHeight();
            for (byte col = 0; col < cols; col++) {
                g.drawImage(image, x + col * image.getWidth(), cy, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        return;
    }

    public final void drawFrame(Graphics g, int x, int y, int w, int h, int argb8888, byte col, byte row, byte animStep, byte animStage, byte drawCorners) {
        // Draws three nested rectangles: a 1-pixel outer border, a 1-pixel inner border, and a
        // fill in argb8888 inset by 2.
        fillColorRect(g, x, y, w, h, 10917381, 0, 0, true);
        fillColorRect(g, x + 1, y + 1, w - 2, h - 2, 16709154, 0, 0, true);
        fillColorRect(g, x + 2, y + 2, w - 4, h - 4, argb8888, 0, 0, true);
        // Corner frames 0 to 3 go to the top-left, top-right, bottom-left and bottom-right
        // corners.
        if (drawCorners != 0) {
            drawSpriteFrame(g, cornerSprites, 0, x, y, false, 0);
            drawSpriteFrame(g, cornerSprites, 1, x + (w - cornerSprites.size[0]), y, false, 0);
            drawSpriteFrame(g, cornerSprites, 2, x, y + (h - cornerSprites.size[1]), false, 0);
            drawSpriteFrame(g, cornerSprites, 3, x + (w - cornerSprites.size[0]), y + (h - cornerSprites.size[1]), false, 0);
        }

    }

    public final void drawNumber(Graphics g, int x, int y, int value, int minusWidth, boolean hasMinus, Sprite sprite) {
        int drawX = x;
        String str;
        // A negative value first gets a 2-pixel bar, one frame wide and centred vertically, then
        // the digits of its absolute value.
        if (value < 0) {
            fillColorRect(g, x, y + (sprite.size[1] - 2 >> 1), sprite.size[0], 2, 6354708, 0, 0, true);
            drawX = x + sprite.size[0];
            str = String.valueOf(-value);
        } else {
            str = String.valueOf(value);
        }
        for (byte i = 0; i < str.length(); i++) {
            // Each digit selects frame (char - '0'). For example, -42 draws the bar, then frames 4
            // and 2.
            drawSpriteFrame(g, sprite, str.charAt(i) - '0', drawX, y, false, 0);
            drawX += sprite.size[0];
        }

    }

    /**
     * The sheet has sprite.columns columns. The whole image is shifted so the chosen frame lands at
     * x,y, and a clip hides the rest of the sheet.
     */
    public final void drawSpriteFrame(Graphics g, Sprite sprite, int frame, int x, int y, boolean useClip, int unused) {
        int frameWidth = sprite.size[0];
        int frameHeight = sprite.size[1];
        // For example, with 4 columns, frame 6 is row 1, column 2. The sheet is drawn 2 frame
        // widths left of x.
        int frameRow = frame / sprite.columns;
        int frameCol = 0;
        if (sprite.columns > 1) {
            frameCol = frame % sprite.columns;
        }

        int drawX = x - frameCol * sprite.size[0];
        int drawY = y - frameRow * sprite.size[1];
        // The clip path draws only where the frame meets the current clip. The other path clips to
        // the frame alone and then resets to the full screen.
        if (useClip) {
            // draw only the part of the frame that lies inside the current clip
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            int[][] spriteCorners = new int[][]{
                {x, y},
                {x + frameWidth, y},
                {x, y + frameHeight},
                {x + frameWidth, y + frameHeight}
                    };
            int[][] clipCorners = new int[][]{
                {clipX, clipY},
                {clipX + clipWidth, clipY},
                {clipX, clipY + clipHeight},
                {clipX + clipWidth, clipY + clipHeight}
                    };
            int results = 0;
            int[] overlap = null;
            boolean[] spriteInside = new boolean[]{
                false,
                false,
                false,
                false
                    };
            boolean[] clipInside = new boolean[]{
                false,
                false,
                false,
                false
                    };
            for (byte k = 0; k < spriteCorners.length; k++) {
                spriteInside[k] = isInside(spriteCorners[k][0], spriteCorners[k][1], clipX, clipY, clipWidth, clipHeight);
                if (spriteInside[k]) {
                    results = 1;
                }
            }
            // If a frame corner lies inside the clip, the overlap is built from those corners.
            // Otherwise clip corners inside the frame are tried.
            if (results != 0) {
                overlap = computeOverlap(clipCorners, spriteCorners, spriteInside);
            } else {
                for (byte k = 0; k < clipCorners.length; k++) {
                    clipInside[k] = isInside(clipCorners[k][0], clipCorners[k][1], x, y, frameWidth, frameHeight);
                    if (clipInside[k]) {
                        results = 1;
                    }
                }
                if (results != 0) {
                    overlap = computeOverlap(spriteCorners, clipCorners, clipInside);
                } else if (spriteCorners[0][0] >= clipCorners[0][0] && spriteCorners[0][0] <= clipCorners[1][0]
                        && spriteCorners[1][0] >= clipCorners[0][0] && spriteCorners[1][0] <= clipCorners[1][0]
                        && clipCorners[0][1] >= spriteCorners[0][1] && clipCorners[0][1] <= spriteCorners[2][1]
                        && clipCorners[2][1] >= spriteCorners[0][1] && clipCorners[2][1] <= spriteCorners[2][1]) {
                    overlap = new int[]{
                        spriteCorners[0][0],
                        clipCorners[0][1],
                        frameWidth,
                        clipHeight
                    };
                } else if (clipCorners[0][0] >= spriteCorners[0][0] && clipCorners[0][0] <= spriteCorners[1][0]
                        && clipCorners[1][0] >= spriteCorners[0][0] && clipCorners[1][0] <= spriteCorners[1][0]
                        && spriteCorners[0][1] >= clipCorners[0][1] && spriteCorners[0][1] <= clipCorners[2][1]
                        && spriteCorners[2][1] >= clipCorners[0][1] && spriteCorners[2][1] <= clipCorners[2][1]) {
                    overlap = new int[]{
                        clipCorners[0][0],
                        spriteCorners[0][1],
                        clipWidth,
                        frameHeight
                    };
                }
            }
            if (overlap != null) {
                g.setClip(overlap[0], overlap[1], overlap[2], overlap[3]);
                g.drawImage(sprite.image, drawX, drawY, Graphics.LEFT | Graphics.TOP);
                // Restores the caller's clip after drawing.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        } else {
            g.setClip(x, y, frameWidth, frameHeight);
            g.drawImage(sprite.image, drawX, drawY, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * The sheet is cut into rows x columns frames; frameCount holds their number. Frame sizes use
     * integer division, so leftover pixels are ignored.
     */
    public final void loadSprite(Sprite sprite, int rows, int columns, String resourcePath) {
        sprite.rows = rows;
        sprite.columns = columns;
        sprite.frameCount = rows * columns;
        // An image already set on the sprite is kept. A failed load leaves image null, and the
        // size lines below then throw.
        if (sprite.image == null) {
            try {
                sprite.image = Image.createImage(resourcePath);
            } catch (Exception ex) {
            }
        }
        // For example, a 96x32 sheet with 2 rows and 6 columns gives 16x16 frames.
        sprite.size[0] = sprite.image.getWidth() / columns;
        sprite.size[1] = sprite.image.getHeight() / rows;
    }

    private static boolean isInside(int px, int py, int rx, int ry, int rw, int rh) {
        // Edges count as inside. A rect with a negative x or y never contains any point.
        return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh && rx >= 0 && ry >= 0;
    }

    // intersection rectangle {x, y, w, h} of two corner sets, given which corners of the second lie inside the first
    private static int[] computeOverlap(int[][] a, int[][] b, boolean[] state) {
        int ox = 0;
        int oy = 0;
        int ow = 0;
        int oh = 0;
        // With two diagonal corners of b inside a, all of b is inside a and b is the result. Each
        // later branch takes the inside corners of b and the matching edges of a.
        if (state[0] && state[3] || state[1] && state[2]) {
            ox = b[0][0];
            oy = b[0][1];
            ow = b[1][0] - b[0][0];
            oh = b[2][1] - b[0][1];
        } else if (state[0]) {
            if (state[1]) {
                ox = b[0][0];
                oy = b[0][1];
                ow = b[1][0] - b[0][0];
                oh = a[3][1] - b[0][1];
            } else if (state[2]) {
                ox = b[0][0];
                oy = b[0][1];
                ow = a[1][0] - b[0][0];
                oh = b[2][1] - b[0][1];
            } else {
                ox = b[0][0];
                oy = b[0][1];
                ow = a[3][0] - b[0][0];
                oh = a[3][1] - b[0][1];
            }
        } else if (state[1]) {
            if (state[3]) {
                ox = a[0][0];
                oy = b[0][1];
                ow = b[1][0] - a[0][0];
                oh = b[2][1] - b[0][1];
            } else {
                ox = a[0][0];
                oy = b[0][1];
                ow = b[1][0] - a[0][0];
                oh = a[2][1] - b[0][1];
            }
        } else if (state[2]) {
            if (state[3]) {
                ox = b[0][0];
                oy = a[0][1];
                ow = b[1][0] - b[0][0];
                oh = b[2][1] - a[0][1];
            } else {
                ox = b[0][0];
                oy = a[0][1];
                ow = a[1][0] - b[0][0];
                oh = b[2][1] - a[0][1];
            }
        } else if (state[3]) {
            ox = a[0][0];
            oy = a[0][1];
            ow = b[1][0] - a[0][0];
            oh = b[2][1] - a[0][1];
        }
        return new int[]{
            ox,
            oy,
            ow,
            oh
        };
    }

    public final void applyVolume() {
        // Acts only when a player exists and sound is on. VolumeControl is looked up by its
        // standard control name.
        if (currentPlayer != null && soundEnabled) {
            VolumeControl vc = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
            vc.setLevel(volume);
        }
    }

    public final void setPlaying(boolean start) {
        // With no current player there is nothing to start or stop.
        if (currentPlayer == null) {
            return;
        }
        if (start) {
            // A failing start is ignored, so sound just stays silent.
            if ((currentPlayer.getState() == Player.CLOSED || currentPlayer.getState() == Player.REALIZED || currentPlayer.getState() == Player.PREFETCHED) && soundEnabled) {
                applyVolume();
                try {
                    currentPlayer.start();
                } catch (Exception ex) {
                }
            }
        } else if (currentPlayer.getState() == Player.STARTED) {
            // Only a STARTED player is stopped. A failing stop is ignored.
            try {
                currentPlayer.stop();
            } catch (Exception ex) {
            }
        }
    }

    public final void playMusic(byte track) {
        // MusicThread reads nextTrack through getNextTrack, so the value is stored before the
        // thread starts. Each call starts a new thread.
        nextTrack = track;
        new MusicThread(this).start();
    }

    /**
     * The arguments are not used. The result goes to paint through pendingAction, and paint then
     * shows a message or resumes the stage. While the message is sent on its own thread,
     * pendingAction is -1: input is blocked and the loop goes on drawing the "sending" message.
     */
    public final void checkLicense(String number, String message) {
        // Set before the thread starts, so keys are blocked from the moment of the call.
        pendingAction = -1;
        new Thread() {
            public void run() {
                if (licenseChecker.send()) {
                    // Success also sets licenseState to 6 before paint is signalled with 0.
                    licenseState = 6;
                    pendingAction = 0;
                } else {
                    pendingAction = 1;
                }
            }
        }.start();
    }

    // the first byte is the XOR key; the decoded data is one UTF string split on '|', whose first part is skipped
    private static String[] loadTextTable(String resourcePath) {
        String s = null;
        try {
            // The stream is read twice: the first pass counts the bytes, and the second fills a
            // buffer of that size.
            InputStream inStream = "".getClass().getResourceAsStream(resourcePath);
            int length = 0;
            while (inStream.read() != -1) {
                length++;
            }
            inStream.close();
            byte[] data = new byte[length];
            (inStream = "".getClass().getResourceAsStream(resourcePath)).read(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The first byte is the key, and every following byte is XORed with it.
            int key = bais.read();
            int b = bais.read();
            do {
                if (b == '|') {
                    baos.write(b ^ key);
                } else {
                    baos.write((b & 0xfff) ^ key);
                }
            } while ((b = bais.read()) != -1);
            data = baos.toByteArray();
            bais.close();
            baos.close();
            ByteArrayInputStream decoded = new ByteArrayInputStream(data);
            DataInputStream dis2 = new DataInputStream(decoded);
            // readUTF expects a 2-byte length prefix at the start of the decoded bytes.
            s = dis2.readUTF();
            dis2.close();
            decoded.close();
        } catch (Exception ex) {
        }
        String delim = "|";
        String category = s;
        Vector pages = new Vector();
        int pos = 0;
        int length = category.length();
        // Splits on '|'. For example, "x|a#b|c#d" gives ["x","a#b","c#d"], and the copy below
        // drops the first part to return ["a#b","c#d"].
        while (pos < length) {
            int next = category.indexOf(delim, pos);
            if (next == -1) {
                pages.addElement(category.substring(pos, category.length()));
                break;
            }
            pages.addElement(category.substring(pos, next));
            pos = next + delim.length();
        }
        String[] result = new String[pages.size() - 1];
        for (int i = 1; i < pages.size(); i++) {
            result[i - 1] = (String) pages.elementAt(i);
        }
        pages.removeAllElements();
        return result;
    }

    /**
     * For a positive max, returns a value from 0 to max-1 by taking the remainder of a signed
     * random int and flipping its sign. For example, -17 % 5 = -2 gives 2. A max of 0 returns 0.
     */
    public final int randomInt(int max) {
        if (max == 0) {
            max = 0;
        } else {
            max = random.nextInt() % max;
        }
        if (max < 0) {
            max *= -1;
        }
        return max;
    }

    /**
     * These static accessors give access to the private track bytes from outside the instance.
     */
    static byte getCurrentTrack(GameScreen screen) {
        return screen.currentTrack;
    }

    static byte getNextTrack(GameScreen screen) {
        return screen.nextTrack;
    }

    /**
     * Returns the stored value so the caller can use the assignment inline.
     */
    static byte setCurrentTrack(GameScreen screen, byte track) {
        screen.currentTrack = track;
        return track;
    }

}
