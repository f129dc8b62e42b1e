package unnamed;

import mtime.game.GameScreen;

/**
 * 游戏主循环线程
 * <p>
 * 游戏核心循环: 处理待处理按键 → 读取阶段参数 → 更新逻辑 → 刷新画面 → 控制帧率 → 定期GC
 */
public final class GameLoopThread implements Runnable {

    private GameScreen game = null;
    private byte tickCount = 0;

    public GameLoopThread(GameScreen instance) {
        this.game = instance;
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        while (this.game.running) {
            try {
                // A key stored by another thread is dispatched here. This keeps stage logic on
                // this single loop thread. The slot is freed before dispatch, so a key pressed
                // meanwhile is kept for the next pass.
                if (this.game.keyPending) {
                    int key = this.game.pendingKey;
                    this.game.keyPending = false;
                    this.game.dispatchKey(key);
                }

                byte currentStage = this.game.currentStage;
                short delay = this.game.stages[this.game.currentStage].delay;

                // While the stage is not visible, the loop idles in 300 ms sleeps without updating
                // or painting.
                if (this.game.stages[currentStage].visible) {
                    this.game.stages[currentStage].tick();

                    if (this.game.dialogPanel.state > 0) {
                        this.game.dialogPanel.tick();
                    }

                    if (this.game.imageMenu.state > 0) {
                        this.game.imageMenu.tick();
                    }

                    long startTime = System.currentTimeMillis();
                    this.game.refresh();
                    long elapsed = System.currentTimeMillis() - startTime;

                    // The frame time is subtracted from the delay. For example, delay 100 with a
                    // 30 ms refresh sleeps 70 ms. A refresh slower than delay does not sleep at
                    // all.
                    if (elapsed < (long) delay) {
                        Thread.sleep((long) delay - elapsed);
                    }
                } else {
                    Thread.sleep(300L);
                }

                this.tickCount++;
                // A garbage collection is requested every 120 ticks. tickCount is a byte, and 120
                // stays below its 127 limit.
                if (this.tickCount >= 120) {
                    System.gc();
                    this.tickCount = 0;
                }

                Runtime.getRuntime().freeMemory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
