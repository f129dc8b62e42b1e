/*
 * Shows one centered image after a loading screen and a wipe, then waits for the left soft key to
 * move on to stage 7. load runs first and also resets the save data. paint moves phase from 0 to 1
 * when drawLoading reports completion, and from 1 to 2 when the wipe finishes. onEvent reacts only
 * in phase 2. reset returns the page to phase 0 and drops the image, so the next visit loads it
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mtime.game.GameScreen;
import mtime.game.Page;

public final class DreamState extends Page {

    private int phase = 0;          // 0=加载, 1=进入过渡, 2=等待按键
    private int frame = 0;          // 动画帧
    private Image dreamImage = null;        // 梦境图片

    public DreamState(GameScreen game, Graphics g, byte id) {
        this.game = game;
        this.graphics = g;
        this.pageId = id;
    }

    // 初始化
    public final void init() {
        // The stage that was current is stored in savedPageId before currentStage is overwritten
        // with this page's id, so the order of these two lines matters.
        this.graphics = GameScreen.screenGraphics;
        this.savedPageId = this.game.currentStage;
        this.game.currentStage = this.pageId;
        this.game.playMusic((byte) 3);
    }

    // 加载资源
    public final void load() {
        try {
            // All four entries of both soft-key rectangles are set to -1 before anything is drawn.
            for (byte b = 0; b < 4; b += 1)
                this.game.leftSoftRect[b] = this.game.rightSoftRect[b] = -1;

            // Progress goes from 2 to 4 once the image loads. The assignment after the try still
            // sets it to 100 if loading throws.
            this.game.progress = 2;
            Thread.sleep(100L);

            if (this.dreamImage == null) {
                this.dreamImage = Image.createImage("/picture/dream.png");
                this.game.progress += 2;
            }

            // Starts a fresh save: newGame goes to 0, point 0 to 6 and point 1 to 0, and both
            // are written to storage. All failures are ignored and progress still reaches 100.
            new SaveStore();
            this.game.newGame = 0;
            this.game.pointProgress[0] = 6;
            this.game.pointProgress[1] = 0;
            SaveStore.saveInt("llk1_newgame", this.game.newGame);
            SaveStore.saveArray("llk1_hold", this.game.pointProgress);
        } catch (Exception e) {
        }

        this.game.progress = 100;
    }

    // 渲染画面
    public final void paint() {
        if (this.phase == 0) {
            // drawLoading is given this page's delay, and the phase advances only when it returns
            // true.
            if (this.game.drawLoading(this.graphics, this.delay, 0)) {
                this.phase = 1;
            }
        } else if (this.phase == 1 || this.phase == 2) {
            GameScreen.fillColorRect(this.graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, 0, 0, 0, true);

            // Centering uses (screen - image) >> 1. For example, a 240-wide screen and a 200-wide
            // image give px 20. Anchor 20 is TOP|LEFT, so px and py are the image's top-left
            // corner.
            int px = (this.game.screenWidth - this.dreamImage.getWidth()) >> 1;
            int py = (this.game.screenHeight - this.dreamImage.getHeight()) >> 1;
            this.graphics.drawImage(this.dreamImage, px, py, 20);

            // Only the left soft key is drawn: the right label is -1 and no right rectangle is
            // passed.
            this.game.drawSoftKeys(this.graphics, (byte) 0, (byte) -1, this.game.leftSoftRect, null, false);

            if (this.phase == 1) {
                // The wipe result is also published in game.transitionDone for other code to read.
                this.game.transitionDone = this.game.wipe.stepWipe(this, (byte) 0);
                if (this.game.transitionDone) {
                    this.phase = 2;
                }
            }
        }
    }

    // 事件处理
    public final void onEvent(int key, String data, int event) {
        // Keys are ignored while loading and during the wipe.
        if (this.phase != 0 && this.phase != 1) {
            if (this.phase == 2 && (key == this.game.leftSoftKey)) {
                // Point 1 is chosen before stage 7 is initialised, so the next page starts on it.
                this.game.currentPoint = 1;
                this.game.stages[7].init();
                // reset frees the image and returns to phase 0 before the loader for stage 7 is
                // created.
                this.reset();
                new ScreenLoader(this.game, (byte) 7);
            }
        }
    }

    // 指针事件
    public final int hitTest(int x, int y) {
        return this.game.resolveSoftKey(x, y, -1000);
    }

    // 每帧更新 (动画)
    public final void tick() {
        // frame counts 0 to 9 and wraps, and it advances only while waiting for the key.
        if (this.phase == 2) {
            ++this.frame;
            if (this.frame >= 10)
                this.frame = 0;
        }
    }

    // 资源释放
    private void reset() {
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        this.dreamImage = null;
        this.phase = 0;
        this.frame = 0;
        // A collection is requested after the image reference has been dropped.
        System.gc();
    }

}
