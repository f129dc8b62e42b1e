/*
 * Runs the title page as a phase state machine: load() pulls this page's images and sprites plus
 * shared game assets and MIDI players into memory while raising game.progress, then paint() and
 * tick() move through a splash/loading phase, a blinking press-key prompt, a 7-entry horizontal
 * menu, and the wipe transitions that lead to the options stage, help page or exit prompt.
 * onEvent() changes the selection and phase, and hitTest() maps touches to codes using rectangles
 * that paint() records. Leaving for another stage calls the target's init(), frees this page's
 * assets with clearAssets() and hands over to a ScreenLoader. onMessageAction() completes the
 * clear-save dialog by resetting and saving progress.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import mtime.game.GameScreen;
import mtime.game.GameText;
import mtime.game.Page;

public final class TitleScreen extends Page {
    /**
     * Values 0 to 6: 0 splash and loading, 1 press prompt, 2 menu, 3 and 4 wipe then stage 1 or
     * the exit prompt, 5 and 6 wipe then the help page.
     */
    private byte phase = 0;
    /**
     * 0 makes phase 1 wait for a key under the blinking hint; 1 lets phase 1 pass straight to the
     * menu, and also stops load() from reading the hint image.
     */
    private byte pressMode = 0;
    private int frame = 0;
    /**
     * On first entry, counts frames drawn after loading ends; reaching 5 starts the wipe.
     * Returning from another page sets it to 5 at once.
     */
    private byte introCount = 0;
    private Image pressHint = null;
    private Sprite mainMenu = null;
    private Sprite menuBg = null;
    private Image menuPointer = null;
    /**
     * Hit rectangles hold x, y, width, height; an x of -1 means not yet recorded, and hitTest
     * skips a rectangle with negative x or y.
     */
    private int[] bgRect = null;
    private int[] leftRect = null;
    private int[] rightRect = null;
    /**
     * Menu entry 0 to 6, also used directly as the frame index of the mainMenu sprite.
     */
    private int selected = 0;

    /**
     * The graphics passed here are replaced by the shared screen graphics in init().
     */
    public TitleScreen(GameScreen game, Graphics graphics, byte pageId) {
        super.game = game;
        super.graphics = graphics;
        super.pageId = pageId;
    }

    /**
     * Must run before paint: it records the previous stage in savedPageId, where 0 selects the
     * first-entry splash path, and sets transitionDone so no wipe runs until paint arms one.
     */
    public final void init() {
        super.graphics = GameScreen.screenGraphics;
        super.savedPageId = super.game.currentStage;
        super.game.currentStage = super.pageId;
        this.selected = 0;
        super.game.transitionDone = true;
        super.game.playMusic((byte) 0);
    }

    /**
     * Each asset is loaded only while its field is null, so after clearAssets() only this page's
     * own assets are reloaded and shared game assets stay. progress starts at 2 and each load adds
     * 3, reaching at most 29 before the final jump to 100.
     */
    public final void load() {
        this.frame = 0;
        // The arrays exist once per load cycle; clearAssets() nulls them, so this allocation must
        // run again before paint or hitTest use them.
        if (this.leftRect == null) {
            this.leftRect = new int[4];
            this.rightRect = new int[4];
            this.bgRect = new int[4];
        }

        // The game's soft-key rectangles are reset too, so no stale touch areas from the previous
        // page remain.
        for (byte i = 0; i < 4; ++i) {
            this.leftRect[i] = -1;
            this.rightRect[i] = -1;
            super.game.leftSoftRect[i] = -1;
            super.game.rightSoftRect[i] = -1;
            this.bgRect[i] = -1;
        }

        try {
            super.game.progress = 2;
            Thread.sleep(100L);
            SaveStore store;
            (store = new SaveStore()).initStores();
            if (super.game.bgImage == null) {
                super.game.bgImage = Image.createImage("/picture/cover.png");
                super.game.progress += 3;
            }

            if (this.mainMenu == null) {
                this.mainMenu = new Sprite();
                super.game.loadSprite(this.mainMenu, 10, 1, "/picture/mainmenu.png");
                super.game.progress += 3;
            }

            if (this.menuBg == null) {
                this.menuBg = new Sprite();
                super.game.loadSprite(this.menuBg, 2, 1, "/picture/menubg.png");
                super.game.progress += 3;
            }

            if (this.menuPointer == null) {
                this.menuPointer = Image.createImage("/picture/menu_pointer.png");
                super.game.progress += 3;
            }

            // The hint is only drawn while pressMode is 0, so it is not loaded otherwise.
            if (this.pressHint == null && this.pressMode == 0) {
                this.pressHint = Image.createImage("/picture/press.png");
                super.game.progress += 3;
            }

            if (super.game.softKeySprite == null) {
                super.game.softKeySprite = new Sprite();
                super.game.loadSprite(super.game.softKeySprite, 1, 3, "/picture/smallmenu.png");
                super.game.progress += 3;
                // lineHeight comes from the soft-key sprite's height and later positions the press
                // hint, the menu background and boardTop.
                super.game.lineHeight = super.game.softKeySprite.size[1];
            }

            if (super.game.cornerSprites == null) {
                super.game.cornerSprites = new Sprite();
                super.game.loadSprite(super.game.cornerSprites, 2, 2, "/picture/tishi_frame.png");
                super.game.progress += 3;
            }

            if (super.game.frameImage == null) {
                super.game.frameImage = Image.createImage("/picture/gamepausebg.png");
                super.game.progress += 3;
            }

            if (super.game.overlayImage == null) {
                super.game.overlayImage = Image.createImage("/picture/arrow_d.png");
                super.game.progress += 3;
            }

            // Players 1 to 4 are built together only when slot 1 is empty; slot 0 is not touched
            // here. Each is realized, then prefetched, before its loop count is set.
            if (super.game.players[1] == null) {
                for (byte i = 1; i < 5; ++i) {
                    if (i == 1) {
                        super.game.players[1] = Manager.createPlayer(this.getClass().getResourceAsStream("/picture/gamebg.mid"), "audio/midi");
                    } else if (i == 2) {
                        super.game.players[2] = Manager.createPlayer(this.getClass().getResourceAsStream("/picture/talk.mid"), "audio/midi");
                    } else if (i == 3) {
                        super.game.players[3] = Manager.createPlayer(this.getClass().getResourceAsStream("/picture/win.mid"), "audio/midi");
                    } else {
                        super.game.players[4] = Manager.createPlayer(this.getClass().getResourceAsStream("/picture/gameover.mid"), "audio/midi");
                    }

                    super.game.players[i].realize();
                    super.game.players[i].prefetch();
                    // The loop count for player i comes from loopCounts at the same index, so that
                    // array needs at least 5 entries.
                    super.game.players[i].setLoopCount(GameText.loopCounts[i]);
                }
            }
        } catch (Exception e) {
        }

        // Set after the try, so it becomes 100 even when a load above throws and the catch ends
        // loading early; paint treats 100 as loading complete.
        super.game.progress = 100;
    }

    /**
     * Phase 0 advances frame here; in other phases tick() advances it.
     */
    public final void paint() {
        if (this.phase == 0) {
            // First entry: the progress bar shows until loading ends, then for four more frames;
            // on the fifth, introCount hits 5 and transitionDone is cleared, and from then on the
            // cover is drawn while the wipe runs.
            if (super.savedPageId == 0) {
                if (super.game.progress >= 100) {
                    if (this.introCount < 5) {
                        ++this.introCount;
                        if (this.introCount == 5) {
                            super.game.transitionDone = false;
                        } else {
                            GameScreen.fillColorRect(super.graphics, 0, 0, super.game.screenWidth, super.game.screenHeight, 0, 0, 0, true);
                            super.game.drawProgressBar(super.graphics, true);
                        }
                    } else {
                        super.graphics.drawImage(super.game.bgImage, 0, 0, 20);
                    }
                } else {
                    GameScreen.fillColorRect(super.graphics, 0, 0, super.game.screenWidth, super.game.screenHeight, 0, 0, 0, true);
                    super.game.drawProgressBar(super.graphics, true);
                }
            } else {
                // Returning from another page: the progress bar is drawn each frame and introCount
                // is forced to 5, and since init() left transitionDone true no wipe runs.
                GameScreen.fillColorRect(super.graphics, 0, 0, super.game.screenWidth, super.game.screenHeight, 0, 0, 0, true);
                super.game.drawProgressBar(super.graphics, true);
                this.introCount = 5;
            }

            ++this.frame;
            if (!super.game.transitionDone) {
                // The wipe's result is stored back, so it is stepped once per paint until it
                // reports done.
                super.game.transitionDone = super.game.wipe.stepWipe(this, (byte) 0);
            }

            // Leaves the splash phase only when all four hold: the minimum frame count, loading
            // done, the transition finished and the intro counter at 5. With durationFrames 300 and
            // delay 100 that is at least 4 frames.
            if (super.game.durationFrames / super.delay + 1 <= this.frame && super.game.progress >= 100 && super.game.transitionDone && this.introCount >= 5) {
                this.phase = 1;
                // Only the first entry shows the press prompt; a return goes straight to the menu.
                if (super.savedPageId == 0) {
                    this.pressMode = 0;
                } else {
                    this.pressMode = 1;
                }

                this.frame = 0;
                this.selected = 0;
                // Done once, when softKeyState is still 0. Example: screenHeight 320, lineHeight
                // 20 and cell height 16 give boardTop 320 - 20 - 48 = 252.
                if (super.game.softKeyState == 0) {
                    super.game.softKeyState = 1;
                    super.game.cellSize[0] = (byte) super.game.textLayout.heightFor((byte) 0);
                    super.game.cellSize[1] = (byte) super.game.textLayout.heightFor((byte) 0);
                    if (super.game.boardTop == 0) {
                        super.game.boardTop = super.game.screenHeight - super.game.lineHeight - super.game.cellSize[0] * 3;
                    }
                }

                // level -1 marks that saved settings have not been read; this loads newGame,
                // level, six point-progress entries and three counters keyed by itemKeys.
                if (super.game.level == -1) {
                    System.out.println("还没有初始化读取配置");
                    new SaveStore();
                    super.game.newGame = SaveStore.loadInt("llk1_newgame");
                    super.game.level = SaveStore.loadInt("llk1_try");
                    super.game.pointProgress = SaveStore.loadArray("llk1_hold", 6);

                    for (byte i = 0; i < 3; ++i) {
                        super.game.counters[i] = SaveStore.loadInt(GameText.itemKeys[i]);
                    }
                }

                // progress returns to 0 once the page leaves the splash phase.
                super.game.listItems = null;
                super.game.progress = 0;
            }
            return;
        }

        if (this.phase == 1) {
            // A fresh black fill and the cover are drawn each frame; on hidden blink frames
            // nothing more is drawn.
            if (this.pressMode == 0) {
                GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 0, 0, 0, true);
                this.graphics.drawImage(this.game.bgImage, 0, 0, 20);
                // The press hint blinks: it is drawn for 5 of every 8 frames. tick keeps frame
                // within 0 to 7.
                if (this.frame % 8 < 5) {
                    int width = this.pressHint.getWidth();
                    int height = this.pressHint.getHeight();
                    int x = this.game.screenWidth - width >> 1;
                    int y = this.game.screenHeight - height - (this.game.lineHeight >> 1);
                    this.graphics.drawImage(this.pressHint, x, y, 20);
                    return;
                }

                if (this.frame >= 5) {
                    return;
                }
            } else {
                // pressMode 1, set by a key press or a return from another page, moves on to the
                // menu with frame restarted.
                this.phase = 2;
                this.pressMode = 1;
                this.frame = 0;
            }
            return;
        }

        if (this.phase != 2) {
            if (this.phase == 3 || this.phase == 4) {
                // Phases 3 and 4 first play wipe direction 1 over the cover, and nothing else is
                // drawn until it is done.
                if (!this.game.transitionDone) {
                    GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 16777215, 0, 0, true);
                    this.graphics.drawImage(this.game.bgImage, 0, 0, 20);
                    this.game.transitionDone = this.game.wipe.stepWipe(this, (byte) 1);
                    return;
                }

                // Phase 3 draws nothing here once its transition is done; tick then opens the
                // options page. Phase 4 shows the exit confirmation.
                if (this.phase != 3) {
                    GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 0, 0, 0, true);
                    String message = "退出游戏?";
                    // The message is centred: x = (screenWidth - text width) / 2, y =
                    // (screenHeight - cellSize[0]) / 2; for width 240 and text width 80, x is 80.
                    int x = this.game.screenWidth - this.game.textLayout.width(message) >> 1;
                    int y = this.game.screenHeight - this.game.cellSize[0] >> 1;
                    this.game.textLayout.drawText(this.graphics, message, x, y, 16187193);
                    // The soft keys are drawn into the game's soft-key rectangles, which onEvent
                    // answers with the left and right soft keys.
                    this.game.drawSoftKeys(this.graphics, (byte) 0, (byte) 1, this.game.leftSoftRect, this.game.rightSoftRect, false);
                }
            } else if (this.phase == 5 || this.phase == 6) {
                if (!this.game.transitionDone) {
                    GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 16777215, 0, 0, true);
                    this.graphics.drawImage(this.game.bgImage, 0, 0, 20);
                    this.game.transitionDone = this.game.wipe.stepWipe(this, (byte) 1);
                    return;
                }

                // After the wipe, the help page is initialised with index 0 for phase 5 or 1 for
                // phase 6. This page then returns to phase 2 with transitionDone false, so its
                // menu replays wipe direction 0 when next painted.
                HelpPage infoScreen = (HelpPage) this.game.stages[3];
                infoScreen.init();
                if (this.phase == 5) {
                    infoScreen.index = 0;
                } else if (this.phase == 6) {
                    infoScreen.index = 1;
                }

                this.game.transitionDone = false;
                this.phase = 2;
            }

            return;
        }

        // menuBg is centred horizontally with its bottom half a lineHeight above the screen
        // bottom, and the selected mainMenu frame is centred inside it.
        GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 16777215, 0, 0, true);
        this.graphics.drawImage(this.game.bgImage, 0, 0, 20);
        int bgX = super.game.screenWidth - this.menuBg.size[0] >> 1;
        int bgY = super.game.screenHeight - (super.game.lineHeight >> 1) - this.menuBg.size[1];
        super.game.drawSpriteFrame(this.graphics, this.menuBg, 0, bgX, bgY, false, 0);
        this.bgRect[0] = bgX;
        this.bgRect[1] = bgY;
        this.bgRect[2] = this.menuBg.size[0];
        this.bgRect[3] = this.menuBg.size[1];
        int menuX = super.game.screenWidth - this.mainMenu.size[0] >> 1;
        int menuY = bgY + (this.menuBg.size[1] - this.mainMenu.size[1] >> 1);
        super.game.drawSpriteFrame(this.graphics, this.mainMenu, this.selected, menuX, menuY, false, 0);
        // the arrows bob sideways over an 8-frame cycle
        byte step;
        int offset;
        // offset is 0 for steps 0 and 1, 1 for steps 2 to 5 and 3 for steps 6 and 7.
        if ((step = (byte) (this.frame % 8)) < 2) {
            offset = 0;
        } else if (step >= 2 && step <= 5) {
            offset = 1;
        } else {
            offset = 3;
        }

        int left = super.game.screenWidth - this.menuBg.size[0] >> 1;
        int top = super.game.screenHeight - (super.game.lineHeight >> 1) - this.menuBg.size[1];
        // Example with pointer width 12: offset 0 gives left - 12 and offset 3 gives left - 24, so
        // the left arrow moves outward as offset grows.
        int pointerX = left - (this.menuPointer.getWidth() << 1) + (3 - offset) * this.menuPointer.getWidth() / 3;
        int pointerY = top + (this.menuBg.size[1] - this.menuPointer.getHeight() >> 1);
        this.graphics.drawImage(this.menuPointer, pointerX, pointerY, 20);
        // Recorded only on the first menu frame after load; a width of two pointer widths covers
        // the arrow's whole swing.
        if (this.leftRect[0] == -1) {
            this.leftRect[0] = left - (this.menuPointer.getWidth() << 1);
            this.leftRect[1] = pointerY;
            this.leftRect[2] = this.menuPointer.getWidth() << 1;
            this.leftRect[3] = this.menuPointer.getHeight();
        }

        // The right arrow mirrors the left: offset 3 with width 12 puts it 12 pixels further
        // right, and transform 2 flips the image horizontally.
        int rightX = left + this.menuBg.size[0] + offset * this.menuPointer.getWidth() / 3;
        this.graphics.drawRegion(this.menuPointer, 0, 0, this.menuPointer.getWidth(), this.menuPointer.getHeight(), 2, rightX, pointerY, 20);
        if (this.rightRect[0] == -1) {
            this.rightRect[0] = left + this.menuBg.size[0];
            this.rightRect[1] = pointerY;
            this.rightRect[2] = this.menuPointer.getWidth() << 1;
            this.rightRect[3] = this.menuPointer.getHeight();
        }

        // Menu keys are ignored in onEvent until this wipe reports done.
        if (!this.game.transitionDone) {
            this.game.transitionDone = this.game.wipe.stepWipe(this, (byte) 0);
        }
    }

    /**
     * Phases 0 and 3 ignore input; in phase 1 any key sets pressMode, and paint then opens the
     * menu.
     */
    public final void onEvent(int key, String command, int action) {
        if (this.phase != 0) {
            if (this.phase == 1) {
                if (this.pressMode == 0) {
                    this.pressMode = 1;
                }

            } else if (this.phase == 2) {
                if (!super.game.transitionDone) {
                    return;
                }

                // Left and right move through the 7 menu entries, 0 to 6, wrapping at both ends.
                // FIRE confirms the current entry.
                if (action == Canvas.LEFT) {
                    if (this.selected <= 0) {
                        this.selected = 6;
                    } else {
                        --this.selected;
                    }

                } else if (action == Canvas.RIGHT) {
                    if (this.selected >= 6) {
                        this.selected = 0;
                    } else {
                        ++this.selected;
                    }

                } else if (action == Canvas.FIRE) {
                    if (this.selected == 0) {
                        // Levels up to 4 go to stage 4. Otherwise newGame picks stage 5 (a new
                        // game, currentPoint 0) or stage 7 (a continued game, currentPoint 1).
                        if (super.game.level <= 4) {
                            // The target stage is initialised before clearAssets() frees this
                            // page's assets and the loader is created.
                            super.game.stages[4].init();
                            this.clearAssets();
                            new ScreenLoader(super.game, (byte) 4);
                        } else if (super.game.newGame == 1) {
                            super.game.currentPoint = 0;
                            super.game.stages[5].init();
                            this.clearAssets();
                            new ScreenLoader(super.game, (byte) 5);
                        } else {
                            super.game.currentPoint = 1;
                            super.game.stages[7].init();
                            this.clearAssets();
                            new ScreenLoader(super.game, (byte) 7);
                        }

                    } else if (this.selected == 1) {
                        // The clear-save prompt is offered only when newGame is 0. Otherwise an
                        // informational message is shown.
                        if (super.game.newGame == 0) {
                            super.game.dialogPanel.show("是否清除游戏存档?", 0, 0);
                        } else {
                            super.game.dialogPanel.show(GameText.clearMessages[1], 1, 0);
                        }

                    } else if (this.selected == 2) {
                        // Entries 2, 4, 5 and 6 only arm a wipe and set a phase; paint and tick
                        // then finish the change.
                        super.game.transitionDone = false;
                        this.phase = 3;
                    } else if (this.selected == 3) {
                        // Entry 3 opens stage 8 directly, with no wipe on this page.
                        super.game.stages[8].init();
                        this.clearAssets();
                        new ScreenLoader(super.game, (byte) 8);
                    } else if (this.selected == 4) {
                        super.game.transitionDone = false;
                        this.phase = 5;
                    } else if (this.selected == 5) {
                        super.game.transitionDone = false;
                        this.phase = 6;
                    } else if (this.selected == 6) {
                        super.game.transitionDone = false;
                        this.phase = 4;
                    }

                }
            } else if (this.phase != 3) {
                // The exit prompt answers only after its wipe ends. By then pressMode is 1, so
                // after the left key the next paint goes straight from phase 1 back to the menu;
                // the right key returns to the menu with a new wipe.
                if (this.phase == 4 && super.game.transitionDone) {
                    if (key == super.game.leftSoftKey) {
                        super.game.releaseResources();
                        this.phase = 1;
                    } else if (key == super.game.rightSoftKey) {
                        super.game.transitionDone = false;
                        this.phase = 2;
                    }

                }
            }
        }
    }

    /**
     * The rectangles are tested left, right, then background, and a later match overwrites an
     * earlier one, so the background code wins where they overlap; -1000 means no match. The
     * result is passed on for the soft keys to decide.
     */
    public final int hitTest(int x, int y) {
        int result = -1000;
        if (x >= this.leftRect[0] && x <= this.leftRect[0] + this.leftRect[2] && y >= this.leftRect[1] && y <= this.leftRect[1] + this.leftRect[3] && this.leftRect[0] >= 0 && this.leftRect[1] >= 0) {
            result = -1003;
        }

        if (x >= this.rightRect[0] && x <= this.rightRect[0] + this.rightRect[2] && y >= this.rightRect[1] && y <= this.rightRect[1] + this.rightRect[3] && this.rightRect[0] >= 0 && this.rightRect[1] >= 0) {
            result = -1004;
        }

        if (x >= this.bgRect[0] && x <= this.bgRect[0] + this.bgRect[2] && y >= this.bgRect[1] && y <= this.bgRect[1] + this.bgRect[3] && this.bgRect[0] >= 0 && this.bgRect[1] >= 0) {
            result = -1005;
        }

        return super.game.resolveSoftKey(x, y, result);
    }

    /**
     * Drops the cover, hint, menu sprites, pointer and hit rectangles, and resets phase to 0 with
     * pressMode 1, so the next visit reloads them and skips the press prompt. Other shared game
     * assets are kept. System.gc runs last, after all references are cleared.
     */
    private void clearAssets() {
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

        super.game.bgImage = null;
        this.pressHint = null;
        this.mainMenu.release();
        this.mainMenu = null;
        this.menuBg.release();
        this.menuBg = null;
        this.menuPointer = null;
        this.leftRect = null;
        this.rightRect = null;
        this.bgRect = null;
        this.phase = 0;
        this.pressMode = 1;
        this.frame = 0;
        System.gc();
    }

    public final void tick() {
        super.game.needsRepaint = true;
        // Phase 0 is skipped here because paint advances frame during the splash.
        if (this.phase != 0) {
            if (this.phase == 1) {
                if (this.frame < 7) {
                    ++this.frame;
                } else {
                    this.frame = 0;
                }

            } else {
                if (this.frame < 7) {
                    ++this.frame;
                } else {
                    this.frame = 0;
                }

                // Phase 3 ends here rather than in paint: once its wipe is done, stage 1 is
                // initialised and this page returns to the menu with a new wipe armed.
                if (this.phase == 3 && super.game.transitionDone) {
                    super.game.stages[1].init();
                    super.game.transitionDone = false;
                    this.phase = 2;
                }

            }
        }
    }

    public final void onMessageAction(int choice) {
        // Acts only for the clear-save prompt from entry 1 and choice 0; other dialogs and choices
        // are ignored.
        if (this.selected == 1 && choice == 0) {
            super.game.dialogPanel.show(GameText.clearMessages[0], 1, 0);
            new SaveStore();
            // With newGame now 1, entry 1 shows the informational message instead of the prompt,
            // and entry 0 with level above 4 starts stage 5.
            super.game.newGame = 1;

            // Point 0 is kept, and the other points are marked empty with -1 before being saved.
            for (byte i = 1; i < super.game.pointProgress.length; ++i) {
                super.game.pointProgress[i] = -1;
            }

            SaveStore.saveInt("llk1_newgame", super.game.newGame);
            SaveStore.saveArray("llk1_hold", super.game.pointProgress);
        }

    }
}
