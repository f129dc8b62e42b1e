/*
 * Runs a world-map page and a six-row level menu as one state machine that shares its choices with
 * the game object. init must come before load because it allocates menuRects, which load clears.
 * load then fetches either the map resources (mode 0) or the menu frame resources (other modes)
 * while raising game.progress to 100. paint first waits on drawLoading (state 0), then wipes in
 * the map (1), shows selectable points (2), draws the board (3) or the level menu (4); tick
 * animates each state, and onEvent and hitTest move the selection. The chosen point travels as
 * game.currentPoint and the chosen row as game.pointLevel; confirming on the map reloads this page
 * in mode 1, and confirming in the menu hands off to page 5.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mtime.game.GameScreen;
import mtime.game.Page;

public final class MapScreen extends Page {
    /**
     * 0 loading, 1 map wipe, 2 map selection, 3 board, 4 level menu; paint, onEvent, hitTest and
     * tick all branch on it.
     */
    private int state;
    /**
     * Selects what load fetches and where loading leads: 0 loads the map and leads to state 1,
     * while 1 and 2 load the menu and lead to state 4.
     */
    public int mode;
    /**
     * Animation counter whose range depends on the state: 0 to 2 on the map, 0 to 5 in the menu,
     * and a hint timer in state 3.
     */
    private int frame;
    /**
     * Toggles between 0 and 1 on each map tick; paint lowers the task icons by twice this value.
     */
    private byte pulse;
    private Image mapImage;
    private Sprite placeNameSprite;
    private Sprite arrowSprite;
    private Image taskPointImage;
    private Sprite taskSprite;
    /**
     * Map origin stored by the state-1 paint and read by hitTest; the state-2 paint does not
     * update it.
     */
    private int mapX;
    private int mapY;
    private Sprite menuBgSprite;
    private Image mapBgHorizontal;
    private Image mapBgVertical;
    private Image mapBgImage;
    private Sprite menuBorderSprite;
    private Image menuPointerImage;
    /**
     * Five point centres relative to the map's top-left corner, chosen by screen size in load.
     */
    private int[][] pointPositions;
    /**
     * Half the side of the square tap area around each point; with 8, a tap counts within 8 pixels
     * on each axis, a 17-pixel square.
     */
    private int hitRadius;
    /**
     * Zero-based index of the point under the arrow, kept equal to game.currentPoint - 1.
     */
    private int selectedIndex;
    /**
     * Number of unlocked points counted in load; it caps keyboard movement on the map.
     */
    private int pointCount;
    /**
     * Six rows of x, y, width and height for the menu's touch areas; -1 means not yet recorded.
     */
    private int[][] menuRects;

    public MapScreen(GameScreen game, Graphics graphics, byte pageId) {
        this.state = 0;
        this.mode = 0;
        this.frame = 0;
        this.pulse = 0;
        this.mapImage = null;
        this.placeNameSprite = null;
        this.arrowSprite = null;
        this.taskPointImage = null;
        this.taskSprite = null;
        this.mapX = 0;
        this.mapY = 0;
        this.menuBgSprite = null;
        this.mapBgHorizontal = null;
        this.mapBgVertical = null;
        this.mapBgImage = null;
        this.menuBorderSprite = null;
        this.menuPointerImage = null;
        this.pointPositions = null;
        this.hitRadius = 8;
        this.selectedIndex = 0;
        this.pointCount = 0;
        this.menuRects = null;
        this.game = game;
        this.graphics = graphics;
        this.pageId = pageId;
    }

    /**
     * Remembers the page that was active before this one and starts music track 2.
     */
    public final void init() {
        this.graphics = GameScreen.screenGraphics;
        // Allocated here and set to null by resetState, so init has to run before any load that
        // reaches the menuRects loop.
        this.menuRects = new int[6][4];
        this.savedPageId = this.game.currentStage;
        this.game.currentStage = this.pageId;
        this.game.playMusic((byte)2);
    }

    public final void load() {
        try {
            // Both soft-key rectangles and all menu rectangles are reset to -1, so the next paint
            // records them afresh for the current layout.
            for(byte i = 0; i < 4; ++i) {
                this.game.leftSoftRect[i] = -1;
                this.game.rightSoftRect[i] = -1;
            }

            for(byte row = 0; row < 6; ++row) {
                for(byte col = 0; col < 4; ++col) {
                    this.menuRects[row][col] = -1;
                }
            }

            // Progress starts at 2 and each resource loaded adds 2 or 3; resources still held from
            // an earlier visit are skipped and add nothing.
            this.game.progress = 2;
            // The whole body sits in one try, so a failure in any load skips the remaining ones
            // and is only printed.
            Thread.sleep(100L);
            if (this.mode == 0) {
                if (this.mapImage == null) {
                    this.mapImage = Image.createImage("/picture/map.png");
                    this.game.progress += 2;
                }

                if (this.placeNameSprite == null) {
                    this.placeNameSprite = new Sprite();
                    this.game.loadSprite(this.placeNameSprite, 5, 1, "/picture/placename.png");
                    this.game.progress += 3;
                }

                if (this.arrowSprite == null) {
                    this.arrowSprite = new Sprite();
                    this.game.loadSprite(this.arrowSprite, 3, 1, "/picture/arrow.png");
                    this.game.progress += 3;
                }

                if (this.taskPointImage == null) {
                    this.taskPointImage = Image.createImage("/picture/taskpoint.png");
                    this.game.progress += 2;
                }

                if (this.taskSprite == null) {
                    this.taskSprite = new Sprite();
                    this.game.loadSprite(this.taskSprite, 1, 2, "/picture/task.png");
                    this.game.progress += 3;
                }

                // Point coordinates depend on screen size: widths 240, 176 and 128 each have a
                // set, with a separate one for 128 by 160, and any other size gets the last set.
                if (this.game.screenWidth == 240) {
                    this.pointPositions = new int[][]{{164, 88}, {184, 127}, {77, 90}, {98, 142}, {31, 124}};
                } else if(this.game.screenWidth == 176) {
                    this.pointPositions = new int[][]{{106, 56}, {121, 83}, {53, 61}, {62, 95}, {22, 84}};
                } else if(this.game.screenWidth == 128) {
                    if (this.game.screenHeight == 160) {
                        this.pointPositions = new int[][]{{95, 31}, {105, 56}, {54, 69}, {42, 33}, {14, 60}};
                    } else {
                        this.pointPositions = new int[][]{{94, 21}, {109, 50}, {52, 62}, {44, 30}, {10, 51}};
                    }
                } else {
                    this.pointPositions = new int[][]{{256, 89}, {220, 154}, {143, 153}, {69, 177}, {102, 97}};
                }

                // currentPoint is 1-based because pointProgress[0] is not a map point, so the map
                // point index is currentPoint - 1.
                this.selectedIndex = this.game.currentPoint - 1;
                this.pointCount = 0;

                // Counts the unlocked points: the run of entries after pointProgress[0] up to the
                // first -1. Right and down stop at pointCount - 1.
                for(byte i = 1; i < this.game.pointProgress.length && this.game.pointProgress[i] != -1; ++i) {
                    ++this.pointCount;
                }
            } else {
                if (this.menuBgSprite == null) {
                    this.menuBgSprite = new Sprite();
                    this.game.loadSprite(this.menuBgSprite, 2, 1, "/picture/menubg.png");
                    this.game.progress += 3;
                }

                if (this.mapBgVertical == null) {
                    this.mapBgVertical = Image.createImage("/picture/mapbg_vertical.png");
                    this.game.progress += 2;
                }

                if (this.mapBgHorizontal == null) {
                    this.mapBgHorizontal = Image.createImage("/picture/mapbg_horizontal.png");
                    this.game.progress += 2;
                }

                if (this.menuBorderSprite == null) {
                    this.menuBorderSprite = new Sprite();
                    this.game.loadSprite(this.menuBorderSprite, 1, 9, "/picture/menubout.png");
                    this.game.progress += 3;
                }

                if (this.mapBgImage == null) {
                    this.mapBgImage = Image.createImage("/picture/mapbg.png");
                    this.game.progress += 2;
                }

                if (this.menuPointerImage == null) {
                    this.menuPointerImage = Image.createImage("/picture/menu_pointer.png");
                    this.game.progress += 2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set after the try, so the loader sees 100 even when a resource failed to load.
        this.game.progress = 100;
    }

    public final void paint() {
        if (this.state == 0) {
            // drawLoading returning true ends the loading screen. Mode 0 goes on to the map wipe,
            // modes 1 and 2 go to the menu with its animation restarted, and any other mode stays
            // here.
            if (this.game.drawLoading(this.graphics, this.delay, this.mode)) {
                if (this.mode == 0) {
                    this.state = 1;
                } else if (this.mode == 1) {
                    this.state = 4;
                    this.frame = 0;
                } else if (this.mode == 2) {
                    this.state = 4;
                    this.frame = 0;
                }
            }
        } else if (this.state == 1) {
            GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 0, 0, 0, true);
            // Centres the map. The subtraction binds tighter than >>, so this is (screen - image)
            // / 2; for example, 240 - 200 gives 20. The origin is stored for touch hit-testing in
            // hitTest.
            int mapLeft = this.game.screenWidth - this.mapImage.getWidth() >> 1;
            int mapTop = this.game.screenHeight - this.mapImage.getHeight() >> 1;
            this.mapX = mapLeft;
            this.mapY = mapTop;
            this.graphics.drawImage(this.mapImage, mapLeft, mapTop, 20);
            // The wipe result is also published on the game, and the map becomes interactive once
            // the wipe reports done.
            this.game.transitionDone = this.game.wipe.stepWipe(this, (byte)0);
            if (this.game.transitionDone) {
                this.state = 2;
            }
        } else {
            if (this.state == 2) {
                GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 0, 0, 0, true);
                int mapLeft = this.game.screenWidth - this.mapImage.getWidth() >> 1;
                int mapTop = this.game.screenHeight - this.mapImage.getHeight() >> 1;
                this.graphics.drawImage(this.mapImage, mapLeft, mapTop, 20);
                int halfPointWidth = this.taskPointImage.getWidth() >> 1;
                int halfPointHeight = this.taskPointImage.getHeight() >> 1;

                // Every point gets the task-point marker. Points other than the selected one also
                // get a task icon above it: frame 0 when progress is -1, frame 1 when progress is
                // otherwise below 6, and none from 6 up. pointProgress is indexed point + 1
                // because entry 0 is not a map point.
                for(byte point = 0; point < 5; ++point) {
                    int pointX = mapLeft + (this.pointPositions[point][0] - halfPointWidth);
                    int pointY = mapTop + (this.pointPositions[point][1] - halfPointHeight);
                    this.graphics.drawImage(this.taskPointImage, pointX, pointY, 20);
                    if (point != this.selectedIndex) {
                        int taskX = pointX + (this.taskPointImage.getWidth() - this.taskSprite.size[0] >> 1);
                        // The icon sits its own height above the marker, less twice pulse. With a
                        // 10-pixel icon it is 10 pixels above, then 8, giving a two-pixel bob.
                        int taskY = pointY - (this.taskSprite.size[1] - (this.pulse << 1));
                        if (this.game.pointProgress[point + 1] == -1) {
                            this.game.drawSpriteFrame(this.graphics, this.taskSprite, 0, taskX, taskY, false, 0);
                        } else if (this.game.pointProgress[point + 1] < 6) {
                            this.game.drawSpriteFrame(this.graphics, this.taskSprite, 1, taskX, taskY, false, 0);
                        }
                    }
                }

                // The arrow is centred horizontally on the selected point with its bottom edge on
                // it and cycles three frames. The place-name sprite frame equals selectedIndex and
                // is centred above the arrow.
                int arrowX = mapLeft + (this.pointPositions[this.selectedIndex][0] - (this.arrowSprite.size[0] >> 1));
                int arrowY = mapTop + (this.pointPositions[this.selectedIndex][1] - this.arrowSprite.size[1]);
                this.game.drawSpriteFrame(this.graphics, this.arrowSprite, this.frame % 3, arrowX, arrowY, false, 0);
                int nameWidth = this.placeNameSprite.size[0];
                int nameX = arrowX + (this.arrowSprite.size[0] - nameWidth >> 1);
                int nameY = arrowY - this.placeNameSprite.size[1];
                this.game.drawSpriteFrame(this.graphics, this.placeNameSprite, this.selectedIndex, nameX, nameY, false, 0);
                // Both soft keys are drawn here, and the return skips the left-only soft-key
                // drawing at the end of paint.
                this.game.drawSoftKeys(this.graphics, (byte)0, (byte)1, this.game.leftSoftRect, this.game.rightSoftRect, false);
                return;
            }

            if (this.state == 3) {
                GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 0, 0, 0, true);
                this.game.drawBoard(this.graphics, this.frame);
            } else {
                if (this.state != 4) {
                    return;
                }

                GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 0, 0, 0, true);
                // frame: horizontal pieces at top and bottom, three vertical pieces on each side
                int frameWidth = this.mapBgHorizontal.getWidth() << 1;
                int frameHeight = (this.mapBgHorizontal.getHeight() << 1) + this.mapBgVertical.getHeight() * 3;
                int frameLeft = this.game.screenWidth - frameWidth >> 1;
                int frameTop = this.game.screenHeight - frameHeight >> 1;
                int topWidth = this.mapBgHorizontal.getWidth();
                int topHeight = this.mapBgHorizontal.getHeight();
                this.graphics.drawImage(this.mapBgHorizontal, frameLeft, frameTop, 20);
                // The top edge is the horizontal piece followed by its horizontal mirror
                // (transform 2), meeting in the middle.
                this.graphics.drawRegion(this.mapBgHorizontal, 0, 0, topWidth, topHeight, 2, frameLeft + topWidth, frameTop, 20);
                int sideWidth = this.mapBgVertical.getWidth();
                int sideHeight = this.mapBgVertical.getHeight();
                int leftY = frameTop + this.mapBgHorizontal.getHeight();
                this.graphics.drawImage(this.mapBgVertical, frameLeft, leftY, 20);
                leftY += sideHeight;
                // The left side stacks three vertical pieces, the middle one flipped vertically
                // (transform 1 is a mirror plus a 180-degree rotation).
                this.graphics.drawRegion(this.mapBgVertical, 0, 0, sideWidth, sideHeight, 1, frameLeft, leftY, 20);
                this.graphics.drawImage(this.mapBgVertical, frameLeft, leftY + sideHeight, 20);
                // The right side sits flush with the frame's right edge and uses three 180-degree
                // rotations (transform 3) of the vertical piece.
                int rightX = frameLeft + (this.mapBgHorizontal.getWidth() << 1) - this.mapBgVertical.getWidth();
                int rightY = frameTop + this.mapBgHorizontal.getHeight();
                this.graphics.drawRegion(this.mapBgVertical, 0, 0, sideWidth, sideHeight, 3, rightX, rightY, 20);
                rightY += sideHeight;
                this.graphics.drawRegion(this.mapBgVertical, 0, 0, sideWidth, sideHeight, 3, rightX, rightY, 20);
                this.graphics.drawRegion(this.mapBgVertical, 0, 0, sideWidth, sideHeight, 3, rightX, rightY + sideHeight, 20);
                int bottomWidth = this.mapBgHorizontal.getWidth();
                int bottomHeight = this.mapBgHorizontal.getHeight();
                // The bottom edge starts below the three side pieces. Its left half is flipped
                // vertically and its right half rotated 180 degrees, so it mirrors the top.
                int bottomY = frameTop + this.mapBgVertical.getHeight() * 3 + bottomHeight;
                this.graphics.drawRegion(this.mapBgHorizontal, 0, 0, bottomWidth, bottomHeight, 1, frameLeft, bottomY, 20);
                this.graphics.drawRegion(this.mapBgHorizontal, 0, 0, bottomWidth, bottomHeight, 3, frameLeft + bottomWidth, bottomY, 20);
                // Subtraction binds first, so this is twice (horizontal width - vertical width): 2
                // * (100 - 10) = 180 in the example above, the span between the two sides that is
                // tiled with mapBgImage.
                int innerWidth = this.mapBgHorizontal.getWidth() - this.mapBgVertical.getWidth() << 1;
                int innerHeight = this.mapBgVertical.getHeight() * 3;
                this.game.tileImage(this.graphics, frameLeft + this.mapBgVertical.getWidth(), frameTop + this.mapBgHorizontal.getHeight(), innerWidth, innerHeight, this.mapBgImage);
                // Each row is a background sprite plus half a cell of gap. The whole expression
                // before >> is halved, centring six rows minus one trailing gap: with a 320
                // screen, 40-pixel rows and a 16-pixel cell, menuY is (320 - 240 + 8) / 2 = 44.
                int rowHeight = this.menuBgSprite.size[1] + (this.game.cellSize[0] >> 1);
                int menuX = this.game.screenWidth - this.menuBgSprite.size[0] >> 1;
                int menuY = this.game.screenHeight - rowHeight * 6 + (this.game.cellSize[0] >> 1) >> 1;
                // Centres the four border-sprite cells drawn on each row inside the row
                // background.
                int labelOffset = this.menuBgSprite.size[0] - 4 * this.menuBorderSprite.size[0] >> 1;

                for(byte row = 0; row < 6; ++row) {
                    int bgFrame;
                    // Rows up to the current point's progress value use the enabled background;
                    // later rows use the disabled one.
                    if (row <= this.game.pointProgress[this.game.currentPoint]) {
                        bgFrame = 0;
                    } else {
                        bgFrame = 1;
                    }

                    int rowY = menuY + row * rowHeight;
                    this.game.drawSpriteFrame(this.graphics, this.menuBgSprite, bgFrame, menuX, rowY, false, 0);
                    // Recorded once per load, with the values narrowed to short before storing.
                    if (this.menuRects[row][0] == -1) {
                        this.menuRects[row][0] = (short)menuX;
                        this.menuRects[row][1] = (short)rowY;
                        this.menuRects[row][2] = (short)this.menuBgSprite.size[0];
                        this.menuRects[row][3] = (short)this.menuBgSprite.size[1];
                    }

                    // The selected row gets two pointers, the left one mirrored, each moving
                    // toward the row by half its width every two frames. With an 8-pixel pointer,
                    // frames 0 to 5 give offsets 0, 0, 4, 4, 8, 8.
                    if (row == this.game.pointLevel) {
                        int pointerX = menuX - (this.menuPointerImage.getWidth() << 1) + (this.frame >> 1) * (this.menuPointerImage.getWidth() >> 1);
                        int pointerY = menuY + row * rowHeight + (this.menuBgSprite.size[1] - this.menuPointerImage.getHeight() >> 1);
                        this.graphics.drawRegion(this.menuPointerImage, 0, 0, this.menuPointerImage.getWidth(), this.menuPointerImage.getHeight(), 2, pointerX, pointerY, 20);
                        pointerX = menuX + this.menuBgSprite.size[0] + this.menuPointerImage.getWidth() - (this.frame >> 1) * (this.menuPointerImage.getWidth() >> 1);
                        this.graphics.drawImage(this.menuPointerImage, pointerX, pointerY, 20);
                    }

                    // Each row label is four border-sprite cells: frame 6, the frame matching the
                    // row index, then frames 7 and 8.
                    int labelX = menuX + labelOffset;
                    int labelY = menuY + row * rowHeight + (this.menuBgSprite.size[1] - this.menuBorderSprite.size[1] >> 1);
                    this.game.drawSpriteFrame(this.graphics, this.menuBorderSprite, 6, labelX, labelY, false, 0);
                    labelX += this.menuBorderSprite.size[0];
                    this.game.drawSpriteFrame(this.graphics, this.menuBorderSprite, row, labelX, labelY, false, 0);
                    labelX += this.menuBorderSprite.size[0];
                    this.game.drawSpriteFrame(this.graphics, this.menuBorderSprite, 7, labelX, labelY, false, 0);
                    labelX += this.menuBorderSprite.size[0];
                    this.game.drawSpriteFrame(this.graphics, this.menuBorderSprite, 8, labelX, labelY, false, 0);
                }
            }

            // States 3 and 4 show only the left soft key.
            this.game.drawSoftKeys(this.graphics, (byte)0, (byte)-1, this.game.leftSoftRect, null, false);
        }
    }

    public final void onEvent(int keyCode, String text, int gameAction) {
        // Input is ignored while loading and during the map wipe.
        if (this.state != 0 && this.state != 1) {
            if (this.state == 2) {
                // On the map, UP or LEFT raises selectedIndex to at most pointCount - 1, and DOWN
                // or RIGHT lowers it to at least 0; each move also updates game.currentPoint.
                if (gameAction != Canvas.UP && gameAction != Canvas.LEFT) {
                    if (gameAction != Canvas.DOWN && gameAction != Canvas.RIGHT) {
                        if (gameAction != Canvas.FIRE && keyCode != this.game.leftSoftKey) {
                            if (keyCode == this.game.rightSoftKey) {
                                // Right soft leaves for page 2, initialising it before this page's
                                // resources and shared list state are cleared.
                                this.game.stages[2].init();
                                this.resetState();
                                new ScreenLoader(this.game, (byte)2);
                            }
                        } else {
                            // Confirming a point reloads this same page in mode 1. The map
                            // resources are released, the menu cursor starts at row 0, and load
                            // will take the menu branch.
                            this.state = 0;
                            this.mode = 1;
                            this.frame = 0;
                            this.game.pointLevel = 0;
                            this.releaseResources();
                            System.gc();
                            new ScreenLoader(this.game, this.pageId);
                        }
                    } else {
                        if (this.selectedIndex <= 0) {
                            this.selectedIndex = 0;
                        } else {
                            --this.selectedIndex;
                        }

                        this.game.currentPoint = this.selectedIndex + 1;
                    }
                } else {
                    if (this.selectedIndex >= this.pointCount - 1) {
                        this.selectedIndex = this.pointCount - 1;
                    } else {
                        ++this.selectedIndex;
                    }

                    this.game.currentPoint = this.selectedIndex + 1;
                }
            } else if (this.state == 3) {
                // While hintMode is 1, keys are ignored, and tick ends the hint.
                if (this.game.hintMode == 1) {
                    return;
                }

                if (keyCode != this.game.leftSoftKey && gameAction != Canvas.FIRE && gameAction != Canvas.DOWN) {
                    return;
                }

                // If another step of listState[2] still fits below listState[3], the press only
                // advances listState[1] by it. With 0, 4 and 10 it goes to 4, then 8, and the next
                // press falls through.
                if (this.game.listState[1] + this.game.listState[2] < this.game.listState[3]) {
                    this.game.listState[1] += this.game.listState[2];
                    return;
                }

                ++this.game.selection;
                // A selection that reaches 0 from -1 starts the hint.
                if (this.game.selection == 0) {
                    this.game.hintMode = 1;
                }

                if (this.game.selection >= ((Object[])null).length) {
                    --this.game.selection;
                    this.state = 4;
                    this.frame = 0;
                }
            } else if (this.state == 4) {
                if (gameAction == Canvas.UP) {
                    // UP stops at row 0. In both directions the pointer animation restarts only
                    // when the row actually changes.
                    if (this.game.pointLevel <= 0) {
                        this.game.pointLevel = 0;
                    } else {
                        --this.game.pointLevel;
                        this.frame = 0;
                    }
                } else if (gameAction == Canvas.DOWN) {
                    // A progress value of 6 or more unlocks all six rows; otherwise the cursor
                    // stops at that value.
                    if (this.game.pointProgress[this.game.currentPoint] >= 6) {
                        if (this.game.pointLevel >= 5) {
                            this.game.pointLevel = 5;
                        } else {
                            ++this.game.pointLevel;
                            this.frame = 0;
                        }
                    } else if (this.game.pointLevel >= this.game.pointProgress[this.game.currentPoint]) {
                        this.game.pointLevel = this.game.pointProgress[this.game.currentPoint];
                    } else {
                        ++this.game.pointLevel;
                        this.frame = 0;
                    }
                } else if (gameAction == Canvas.FIRE || keyCode == this.game.leftSoftKey) {
                    // Confirming a row initialises page 5 before resetState. resetState leaves
                    // game.pointLevel and game.currentPoint alone, so the choice carries over.
                    this.game.stages[5].init();
                    this.resetState();
                    new ScreenLoader(this.game, (byte)5);
                }
            }

        }
    }

    public final int hitTest(int x, int y) {
        // The soft-key result is always returned; in states 2 and 4 a tap may also change the
        // selection as a side effect.
        int result = this.game.resolveSoftKey(x, y, -1000);
        if (this.state == 2) {
            for(byte point = 0; point < this.pointPositions.length; ++point) {
                // The tap box is centred on the point using the map origin stored by the state-1
                // paint, and it is inclusive on all sides.
                if (x >= this.mapX + this.pointPositions[point][0] - this.hitRadius && x <= this.mapX + this.pointPositions[point][0] + this.hitRadius && y >= this.mapY + this.pointPositions[point][1] - this.hitRadius && y <= this.mapY + this.pointPositions[point][1] + this.hitRadius) {
                    // A tap on a locked point (negative progress) is absorbed without changing the
                    // selection.
                    if (this.game.pointProgress[point + 1] >= 0) {
                        this.selectedIndex = point;
                        this.game.currentPoint = this.selectedIndex + 1;
                    }
                    break;
                }
            }
        } else if (this.state == 4) {
            for(byte row = 0; row < 6; ++row) {
                // Rows whose rectangle is still -1 are skipped. A tap on a row past the current
                // point's progress is absorbed without moving the cursor.
                if (x >= this.menuRects[row][0] && x <= this.menuRects[row][0] + this.menuRects[row][2] && y >= this.menuRects[row][1] && y <= this.menuRects[row][1] + this.menuRects[row][3] && this.menuRects[row][0] >= 0 && this.menuRects[row][1] >= 0) {
                    if (row <= this.game.pointProgress[this.game.currentPoint]) {
                        this.game.pointLevel = row;
                        this.frame = 0;
                    }
                    break;
                }
            }
        }

        return result;
    }

    public final void tick() {
        if (this.state == 2) {
            // frame cycles 0, 1, 2 for the arrow sprite and pulse alternates between 0 and 1.
            ++this.frame;
            if (this.frame >= 3) {
                this.frame = 0;
            }

            ++this.pulse;
            if (this.pulse >= 2) {
                this.pulse = 0;
            }
        } else if (this.state == 3) {
            if (this.game.hintMode == 1) {
                // The hint lasts timeLimit / delay ticks, for example 3000 / 100 = 30, then clears
                // and advances selection.
                if (this.frame >= this.game.timeLimit / this.delay) {
                    this.game.hintMode = 0;
                    this.frame = 0;
                    ++this.game.selection;
                } else {
                    ++this.frame;
                }
            }
        } else if (this.state == 4) {
            ++this.frame;
            // Cycles frame through 0 to 5, the six steps of the pointer motion.
            if (this.frame > 5) {
                this.frame = 0;
            }
        }

    }

    /**
     * Frees only the map-mode resources, calling release on each sprite before dropping it; the
     * short sleep comes first.
     */
    private void releaseResources() {
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

        this.mapImage = null;
        if (this.arrowSprite != null) {
            this.arrowSprite.release();
            this.arrowSprite = null;
        }

        if (this.placeNameSprite != null) {
            this.placeNameSprite.release();
            this.placeNameSprite = null;
        }

        this.taskPointImage = null;
        if (this.taskSprite != null) {
            this.taskSprite.release();
            this.taskSprite = null;
        }

    }

    /**
     * Frees everything releaseResources does plus the menu resources, point table and menuRects,
     * and clears the game's text and list selection state. It then returns to state 0 in mode 0,
     * so the next load fetches the map again.
     */
    private void resetState() {
        this.releaseResources();
        if (this.menuBgSprite != null) {
            this.menuBgSprite.release();
            this.menuBgSprite = null;
        }

        this.mapBgHorizontal = null;
        this.mapBgVertical = null;
        this.mapBgImage = null;
        if (this.menuBorderSprite != null) {
            this.menuBorderSprite.release();
            this.menuBorderSprite = null;
        }

        this.menuPointerImage = null;
        this.pointPositions = null;
        this.menuRects = null;
        this.game.textTable = null;
        this.game.hintMode = 0;
        this.game.lastSelection = -1;
        this.game.selection = 0;
        this.game.listItems = null;
        this.state = 0;
        this.mode = 0;
        this.frame = 0;
        this.pulse = 0;
        System.gc();
    }
}
