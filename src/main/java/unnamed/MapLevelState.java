/*
 * Level-select map that loads the map, point, arrow, head and task graphics and picks six point
 * coordinates by screen size. It then draws the points with the selected one marked by an arrow
 * and a head. paint and tick drive the phases. onEvent and hitTest change selected and copy it
 * into game.currentPoint as selected + 1. The right soft key returns to stage 2, FIRE or the left
 * soft key opens a purchase dialog, and phase 4 leads to stage 5. onMessageAction and onSmsSuccess
 * act only while game.level is 1 to 4, and they count sends by raising and saving game.level.
 * Every exit calls reset, which releases the graphics and clears shared game list state before a
 * ScreenLoader is created.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mtime.game.GameScreen;
import mtime.game.GameText;
import mtime.game.Page;

/**
 * Level-select map page. The phases run 0 (loading), then 1 (entry transition), then 2 (choosing a
 * point on the map). Phases 3 and 4 are handled in onEvent/tick but are never set to 3 in this
 * class.
 */
public final class MapLevelState extends Page {

    private int phase = 0;              // 当前阶段 (0=加载, 1=进入过渡, 2=地图选关)
    private int animFrame = 0;          // 动画帧

    /**
     * bobFrame alternates 0 and 1 in phase 2. On 1, the task markers are drawn 2 pixels lower,
     * which makes them bob.
     */
    private byte bobFrame = 0;          // 标记浮动帧
    // 资源
    private Image mapImage = null;      // 地图背景
    private Sprite headSprite = null;          // 角色头像
    private Sprite arrowSprite = null;         // 箭头
    private Image pointImage = null;    // 关卡点
    private Sprite taskSprite = null;          // 任务标记
    /**
     * mapX and mapY are stored only by phase 1 paint and are read by hitTest. Phase 2 paint
     * computes its own local copies.
     */
    private int mapX = 0;               // 地图X坐标
    private int mapY = 0;               // 地图Y坐标
    private Image regImage = null;      // 注册图片

    // 关卡点位置
    private int[][] points = null;      // 关卡点坐标
    /**
     * A tap hits a point when both its x and y distances are at most 8, which is a 17x17 square.
     */
    private int hitRadius = 8;          // 点击半径
    /**
     * selected is an index into points. The matching game.currentPoint is selected + 1.
     */
    private int selected = 0;           // 选中关卡
    private int pointCount = 0;         // 关卡总数

    public MapLevelState(GameScreen game, Graphics g, byte id) {
        this.game = game;
        this.graphics = g;
        this.pageId = id;
    }

    // 初始化
    public final void init() {
        // The previous stage is saved in savedPageId before this page becomes current.
        this.graphics = GameScreen.screenGraphics;
        this.savedPageId = this.game.currentStage;
        this.game.currentStage = this.pageId;
        this.game.playMusic((byte) 2);
    }

    // 加载资源
    public final void load() {
        try {
            for (byte b = 0; b < 4; b += 1)
                this.game.leftSoftRect[b] = this.game.rightSoftRect[b] = -1;

            // If every resource is loaded fresh, progress climbs from 2 by 2, 3, 3, 3, 2 and 3 to
            // 18. Afterwards it is forced to 100 even when an exception is caught.
            this.game.progress = 2;
            Thread.sleep(100L);

            if (this.mapImage == null) {
                this.mapImage = Image.createImage("/picture/map.png");
                this.game.progress += 2;
            }

            if (this.regImage == null) {
                this.regImage = Image.createImage("/picture/reg.png");
                this.game.progress += 3;
            }

            if (this.headSprite == null) {
                this.headSprite = new Sprite();
                // The head frame drawn is the selected index, so one frame per point, 0 to 5, is
                // used.
                this.game.loadSprite(this.headSprite, 1, 6, "/picture/head.png");
                this.game.progress += 3;
            }

            if (arrowSprite == null) {
                this.arrowSprite = new Sprite();
                // The arrow is drawn with animFrame % 3, cycling through frames 0 to 2.
                this.game.loadSprite(this.arrowSprite, 3, 1, "/picture/arrow.png");
                this.game.progress += 3;
            }

            if (pointImage == null) {
                this.pointImage = Image.createImage("/picture/taskpoint.png");
                this.game.progress += 2;
            }

            if (taskSprite == null) {
                this.taskSprite = new Sprite();
                // Only frame 0 of the task sprite is drawn.
                this.game.loadSprite(this.taskSprite, 1, 2, "/picture/task.png");
                this.game.progress += 3;
            }

            // 关卡点位置 (根据屏幕尺寸适配)
            if (this.game.screenWidth == 240) {
                this.points = new int[][]{
                    {164, 88}, {184, 127}, {77, 90}, {98, 142},
                    {31, 124}, {37, 74}
                };
            } else if (this.game.screenWidth == 176) {
                this.points = new int[][]{
                    {106, 56}, {121, 83}, {53, 61}, {62, 95},
                    {22, 84}, {23, 49}
                };
            } else if (this.game.screenWidth == 128) {
                // On 128-wide screens, a height of 160 selects one table and any other height
                // selects the other.
                if (this.game.screenHeight == 160) {
                    this.points = new int[][]{
                        {95, 31}, {105, 56}, {54, 69}, {42, 33},
                        {14, 60}, {21, 26}
                    };
                } else {
                    this.points = new int[][]{
                        {94, 21}, {109, 50}, {52, 62}, {44, 30},
                        {10, 51}, {14, 23}
                    };
                }
            } else {
                this.points = new int[][]{
                    {256, 89}, {220, 154}, {143, 153}, {69, 177},
                    {102, 97}, {55, 41}
                };
            }

            // Each load starts on the first point. game.currentPoint is not changed here.
            this.selected = 0;
            this.pointCount = this.points.length;
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.game.progress = 100;
    }

    // 渲染画面
    public final void paint() {
        if (this.phase == 0) {
            if (this.game.drawLoading(this.graphics, this.delay, 0)) {
                this.phase = 1;
                this.animFrame = 0;
            }
        } else if (this.phase == 1) {
            // Phase 1 is the only place the map offset is saved into the fields that hitTest
            // reads.
            GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 0, 0, 0, true);
            int mapX = (this.game.screenWidth - this.mapImage.getWidth()) >> 1;
            int mapY = (this.game.screenHeight - this.mapImage.getHeight()) >> 1;
            this.mapX = mapX;
            this.mapY = mapY;
            this.graphics.drawImage(this.mapImage, mapX, mapY, 20);
            this.game.transitionDone = this.game.wipe.stepWipe(this, (byte) 0);

            if (this.game.transitionDone) {
                this.phase = 2;
            }
        } else if (this.phase == 2) {
            GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 0, 0, 0, true);
            int mapX = (this.game.screenWidth - this.mapImage.getWidth()) >> 1;
            int mapY = (this.game.screenHeight - this.mapImage.getHeight()) >> 1;
            this.graphics.drawImage(this.mapImage, mapX, mapY, 20);

            // Point images are centered on their coordinates. For example, a 16x16 image at {164,
            // 88} is drawn at 156, 80 plus the map offset.
            int offX = this.pointImage.getWidth() >> 1;
            int offY = this.pointImage.getHeight() >> 1;

            // 渲染所有关卡点
            for (byte b = 0; b < this.points.length; b += 1) {
                int px = mapX + (this.points[b][0] - offX);
                int py = mapY + (this.points[b][1] - offY);
                this.graphics.drawImage(this.pointImage, px, py, 20);

                // 非选中关卡显示标记
                if (b != this.selected) {
                    // Each marker is centered horizontally over its point image, with its bottom
                    // at the point image's top (plus 2 when bobFrame is 1).
                    int tx = px + ((this.pointImage.getWidth() - this.taskSprite.size[0]) >> 1);
                    int ty = py - (this.taskSprite.size[1] - (this.bobFrame << 1));
                    this.game.drawSpriteFrame(this.graphics, this.taskSprite, 0, tx, ty, false, 0);
                }
            }

            // 渲染选中关卡的箭头
            int ax = mapX + (this.points[this.selected][0] - (this.arrowSprite.size[0] >> 1));
            // The arrow is centered on the selected point's x, and its bottom rests on the point's
            // y.
            int ay = mapY + (this.points[this.selected][1] - this.arrowSprite.size[1]);
            this.game.drawSpriteFrame(this.graphics, this.arrowSprite, this.animFrame % 3, ax, ay, false, 0);

            // 渲染选中关卡的头像
            int hx = ax + ((this.arrowSprite.size[0] - this.headSprite.size[0]) >> 1);
            // The head sits directly above the arrow, centered on it, and uses the frame equal to
            // selected.
            int hy = ay - this.headSprite.size[1];
            this.game.drawSpriteFrame(this.graphics, this.headSprite, this.selected, hx, hy, false, 0);

            // 软按键
            this.game.drawSoftKeys(this.graphics, (byte) 0, (byte) 1, this.game.leftSoftRect, this.game.rightSoftRect, false);
        }
    }

    // 事件处理
    public final void onEvent(int key, String data, int event) {
        // Keys do nothing during loading and the wipe.
        if (this.phase != 0 && this.phase != 1) {
            if (this.phase == 2) {
                // Up and left move to the next point, down and right to the previous one. Both
                // clamp at the ends instead of wrapping. currentPoint is selected + 1.
                if (event == Canvas.UP || event == Canvas.LEFT) {
                    this.selected += 1;
                    if (this.selected >= this.pointCount) {
                        this.selected = this.pointCount - 1;
                    }
                    this.game.currentPoint = this.selected + 1;
                } else if (event == Canvas.DOWN || event == Canvas.RIGHT) {
                    this.selected -= 1;
                    if (selected <= 0) {
                        this.selected = 0;
                    }
                    this.game.currentPoint = this.selected + 1;
                } else if (event != Canvas.FIRE && key != this.game.leftSoftKey) {
                    if (key == this.game.rightSoftKey) {
                        this.game.stages[2].init();
                        this.reset();
                        new ScreenLoader(this.game, (byte) 2);
                    }
                } else {
                    // The fixed message has level - 1 appended as the count so far, so level 3
                    // appends 2. The dialog shows regImage as its icon.
                    String sndStr = new StringBuffer().append("\u5723\u8bde\u591c\u4e4b\u8fde\u8fde\u770b,\u7ecf\u5178\u6e38\u620f,\u5168\u65b0\u73a9\u6cd5!\u53ea\u97004\u5143,\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d4\u6761(1\u5143/\u6761,\u4e0d\u542b\u901a\u4fe1\u8d39)\u4fbf\u53ef\u672c\u53f7\u7801\u6c38\u4e45\u4f7f\u7528\u8be5\u6e38\u620f,\u517130\u56de\u5408\u7b49\u7740\u4f60\u7684\u6311\u6218,\u6bcf\u8fc7\u4e00\u5173,\u4fbf\u53ef\u83b7\u5f97\u4e00\u4efd\u73cd\u8d35\u7684\u5723\u8bde\u793c\u7269!\u53e6\u8d60\u9001\u70b8\u5f39\u9053\u51772\u4e2a.\u5ba2\u670d\u7535\u8bdd:010-12345678.\u5df2\u6210\u529f\u53d1\u9001\u6761\u6570:").append(this.game.level - 1).toString();
                    this.game.dialogPanel.showWithIcon(sndStr, 0, 1, this.regImage);
                }
            } else if (this.phase == 3) {
                // Keys are ignored while hintMode is 1. tick clears it after timeLimit / delay
                // frames.
                if (this.game.hintMode == 1) {
                    return;
                }

                if (key == this.game.leftSoftKey || event == Canvas.FIRE || event == Canvas.DOWN) {
                    // While listState[1] + listState[2] is below listState[3], the first value
                    // grows by the second. For example, with 0, 5 and 12, the value goes 0, 5, 10,
                    // and then 15 is not below 12, so selection advances instead.
                    if (this.game.listState[1] + this.game.listState[2] < this.game.listState[3]) {
                        this.game.listState[1] += this.game.listState[2];
                        return;
                    }

                    // Going from selection -1 to 0 switches hintMode on.
                    this.game.selection += 1;
                    if (this.game.selection == 0) {
                        this.game.hintMode = 1;
                    }

                    if (this.game.selection >= ((Object[]) null).length) {
                        this.game.selection -= 1;
                        this.phase = 4;
                        this.animFrame = 0;
                    }
                }
            } else if (this.phase == 4) {
                if (event == Canvas.UP) {
                    // pointLevel never goes below 0.
                    if (this.game.pointLevel <= 0) {
                        this.game.pointLevel = 0;
                    } else {
                        this.game.pointLevel -= 1;
                        this.animFrame = 0;
                    }
                } else if (event == Canvas.DOWN) {
                    // A progress value of 6 or more allows pointLevel to go up to 5. Otherwise
                    // pointLevel is capped at that point's value.
                    if (this.game.pointProgress[this.game.currentPoint] >= 6) {
                        if (this.game.pointLevel >= 5) {
                            this.game.pointLevel = 5;
                        } else {
                            this.game.pointLevel += 1;
                            this.animFrame = 0;
                        }
                    } else if (this.game.pointLevel >= this.game.pointProgress[this.game.currentPoint]) {
                        this.game.pointLevel = this.game.pointProgress[this.game.currentPoint];
                    } else {
                        this.game.pointLevel += 1;
                        this.animFrame = 0;
                    }
                } else if (event == Canvas.FIRE || key == this.game.leftSoftKey) {
                    // Stage 5 is initialised before this page is reset and the loader starts.
                    this.game.stages[5].init();
                    this.reset();
                    new ScreenLoader(this.game, (byte) 5);
                }
            }
        }
    }

    // 指针事件
    public final int hitTest(int x, int y) {
        // The soft-key result is computed first and is returned whether or not a map point was
        // hit. A map hit only changes the selection.
        int evt = this.game.resolveSoftKey(x, y, -1000);

        if (this.phase == 2) {
            for (byte b = 0; b < this.points.length; b += 1) {
                // The test is a square of hitRadius around each point, offset by the stored map
                // position. The first matching point ends the loop.
                if (x >= this.mapX + this.points[b][0] - this.hitRadius && x <= this.mapX + this.points[b][0] + this.hitRadius && y >= this.mapY + this.points[b][1] - this.hitRadius && y <= this.mapY + this.points[b][1] + this.hitRadius) {
                    // pointProgress is indexed by b + 1, matching currentPoint, and a tap selects
                    // a point only when that value is 0 or more. Key navigation does not make this
                    // check.
                    if (this.game.pointProgress[b + 1] >= 0) {
                        this.selected = b;
                        this.game.currentPoint = this.selected + 1;
                    }

                    return evt;
                }
            }

            return evt;
        }

        return evt;
    }

    // 每帧更新 (动画)
    public final void tick() {
        // In phase 2, animFrame cycles 0 to 2 for the arrow and bobFrame cycles 0 to 1 for the
        // markers, one step per tick.
        if (this.phase == 2) {
            this.animFrame += 1;
            if (this.animFrame >= 3) {
                this.animFrame = 0;
            }

            ++this.bobFrame;
            if (this.bobFrame >= 2) {
                this.bobFrame = 0;
            }
        } else if (this.phase == 3) {
            if (this.game.hintMode == 1) {
                // With hintMode 1, animFrame counts ticks up to timeLimit / delay. For example,
                // 3000 / 100 ends the hint after 30 ticks, resets the count and advances
                // selection.
                if (this.animFrame >= this.game.timeLimit / this.delay) {
                    this.game.hintMode = 0;
                    this.animFrame = 0;
                    this.game.selection += 1;
                    return;
                }

                this.animFrame += 1;
            }
        } else if (this.phase == 4) {
            // In phase 4, animFrame cycles 0 to 5.
            this.animFrame += 1;
            if (this.animFrame > 5) {
                this.animFrame = 0;
            }
        }
    }

    // 资源释放
    private void reset() {
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

        this.mapImage = null;

        // Sprites are released before their references are cleared. Plain images are only dropped.
        if (this.arrowSprite != null) {
            this.arrowSprite.release();
            this.arrowSprite = null;
        }

        if (this.headSprite != null) {
            this.headSprite.release();
            this.headSprite = null;
        }

        this.pointImage = null;

        if (this.taskSprite != null) {
            this.taskSprite.release();
            this.taskSprite = null;
        }

        this.regImage = null;
        this.points = null;
        // These values live on the shared GameScreen, so clearing them here means the next page
        // starts with no text table, hintMode 0, no list items, selection 0 and lastSelection -1.
        this.game.textTable = null;
        this.game.hintMode = 0;
        this.game.lastSelection = -1;
        this.game.selection = 0;
        this.game.listItems = null;
        this.phase = 0;
        this.animFrame = 0;
        this.bobFrame = 0;
        System.gc();
    }

    // 短信发送确认回调
    public final void onMessageAction(int key) {
        // Outside levels 1 to 4 the callback does nothing.
        if (this.game.level > 0 && this.game.level <= 4) {
            // Key 0 shows a waiting dialog and calls checkLicense with the first label pair. Any
            // other key returns to stage 2.
            if (key == 0) {
                this.game.dialogPanel.show("\u77ed\u4fe1\u53d1\u9001\u4e2d,\u8bf7\u7a0d\u5019...", 1, 1);
                this.game.checkLicense(this.game.labelPairs[0][0], this.game.labelPairs[0][1]);
            } else {
                this.game.stages[2].init();
                this.reset();
                new ScreenLoader(this.game, (byte) 2);
            }
        }
    }

    // 发送计数加一并保存
    public final void onSmsSuccess() {
        if (this.game.level > 0 && this.game.level <= 4) {
            // The count is raised and then saved before the next step is chosen.
            this.game.level += 1;
            new SaveStore();
            SaveStore.saveInt("llk1_try", this.game.level);

            // While the raised level is still at most 4, another check is started and the dialog
            // shows level - 1. When it reaches 5 (for example, 4 becomes 5), counters[0] gains 2
            // and is saved, currentPoint becomes 0 and stage 5 loads.
            if (this.game.level <= 4) {
                this.game.checkLicense(this.game.labelPairs[0][0], this.game.labelPairs[0][1]);
                String sndStr = new StringBuffer().append(GameText.purchaseTips[0]).append(this.game.level - 1).append(GameText.purchaseTips[1]).toString();
                this.game.dialogPanel.show(sndStr, 1, 1);
            } else {
                this.game.counters[0] += 2;
                SaveStore.saveInt(GameText.itemKeys[0], this.game.counters[0]);
                this.game.currentPoint = 0;
                this.game.stages[5].init();
                this.reset();
                new ScreenLoader(this.game, (byte) 5);
            }
        }
    }

}
