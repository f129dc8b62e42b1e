/*
 * Loads a stage's resources on a new thread started by the constructor, setting that stage's paint
 * delay to 50 during loading and restoring it afterwards.
 */
package unnamed;

//页面切换
public final class ScreenLoader  implements Runnable {
    private mtime.game.GameScreen game=null;
    private byte count=0;
    public  ScreenLoader(mtime.game.GameScreen canvas,byte id) {
        game=canvas;
        count=id;
        new Thread(this).start();
    }
    public final void run() {
        short delayNo=game.stages[count].delay;
        //切换时将间隔的绘制延时调整为50
        game.stages[count].delay=50;
        game.stages[count].load();
        System.gc();
        //切换后再将间隔的绘制延时调整为原值
        game.stages[count].delay=delayNo;
    }
}
