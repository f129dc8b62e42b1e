/*
 * Drives the game from the logo through the music prompt to the title menu, then opens each title
 * item (options, clear save, gallery, help, about and exit) and checks its effect. Keys go to the
 * emulated canvas through Phone, and each check reads the game's fields by reflection. Fields that
 * the game loop changes on its own thread are polled with await rather than asserted at once.
 */
package mtime.game;

import static mtime.game.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The logo, the music prompt and the pages that the title menu opens. */
public class MenuTest extends PhoneTest {

    @Test
    public void logoAsksForMusicThenShowsTheTitleMenu() throws Exception {
        // A fresh Phone starts on page 0, the logo; toTitleMenu waits for its state 1, the music
        // prompt, before it presses a key.
        p = new Phone();
        assertEquals(0, p.stage());
        assertEquals("the logo shows first", 0, num(p.page(0), "state"));
        p.toTitleMenu(LEFT_SOFT);
        assertTrue("yes turns the music on", (Boolean) get(p.game, "soundEnabled"));
        assertEquals(0, num(p.page(2), "selected"));
        // The first game must stop before the second starts, because the After hook stops only the
        // Phone held in p.
        p.stop();

        p = new Phone();
        // RIGHT_SOFT answers no, which every other test also does.
        p.toTitleMenu(RIGHT_SOFT);
        assertFalse("no leaves it off", (Boolean) get(p.game, "soundEnabled"));
    }

    @Test
    public void optionsTurnMusicOnAndOffAndSetTheVolume() throws Exception {
        p = new Phone();
        p.toTitleMenu(RIGHT_SOFT);
        p.openTitleItem(2);
        p.awaitStage(1);
        // Traced: one UP gives 80, two more stop at 100, then DOWN and LEFT together bring it to
        // 60, so LEFT lowers the volume as DOWN does.
        p.key(UP);
        assertEquals(80, num(p.game, "volume"));
        p.key(UP);
        p.key(UP);
        assertEquals("the volume stops at 100", 100, num(p.game, "volume"));
        p.key(DOWN);
        p.key(LEFT);
        assertEquals(60, num(p.game, "volume"));
        // LEFT_SOFT leaves the options with the music on and RIGHT_SOFT with it off; either one
        // returns to the title menu.
        p.key(LEFT_SOFT);
        assertTrue((Boolean) get(p.game, "soundEnabled"));
        p.awaitTitleMenu();

        p.openTitleItem(2);
        p.awaitStage(1);
        p.key(RIGHT_SOFT);
        assertFalse((Boolean) get(p.game, "soundEnabled"));
        p.awaitTitleMenu();
    }

    @Test
    public void titleMenuMovesClearsTheSaveAndExits() throws Exception {
        // afterTutorial starts on record stores with the tutorial done, so the clear item has a
        // save to clear.
        p = Phone.afterTutorial();
        Object title = p.page(2);
        // Items run from 0 to 6: LEFT from 0 wraps to 6 and RIGHT from 6 back to 0.
        p.key(LEFT);
        assertEquals("the menu wraps", 6, num(title, "selected"));
        p.key(RIGHT);
        assertEquals(0, num(title, "selected"));

        p.openTitleItem(1);
        assertEquals("是否清除游戏存档?", p.message());
        p.answer(LEFT_SOFT);
        assertEquals(GameText.clearMessages[0], p.message());
        // Clearing puts newGame back to 1 and rewrites both stores; llk1_hold loses the 0 that
        // ProgressTest sees once the tutorial is done.
        assertEquals(1, num(p.game, "newGame"));
        assertArrayEquals(new int[] {1}, p.rms("llk1_newgame"));
        assertArrayEquals(new int[] {6, -1, -1, -1, -1, -1}, p.rms("llk1_hold"));
        // With nothing left to clear, opening item 1 again shows the second clear message instead
        // of the question.
        p.answer(FIRE);
        p.key(FIRE);
        assertEquals("nothing left to clear", GameText.clearMessages[1], p.message());
        p.answer(FIRE);

        // Item 6 waits in phase 4 for an answer; RIGHT_SOFT returns with item 6 still selected, so
        // FIRE alone opens the prompt again.
        p.openTitleItem(6);
        await("exit prompt", () -> num(title, "phase") == 4 && num(p.game, "transitionDone") == 1);
        p.key(RIGHT_SOFT);
        p.awaitTitleMenu();
        p.key(FIRE);
        await("exit prompt", () -> num(title, "phase") == 4 && num(p.game, "transitionDone") == 1);
        p.key(LEFT_SOFT);
        await("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != p.midlet);
        assertFalse((Boolean) get(p.game, "running"));
    }

    @Test
    public void galleryMovesBetweenPictures() throws Exception {
        // Only slots 0 and 1 are set; slots 2 to 5 hold -1, and picture 5 is checked as locked.
        p = new Phone(saved("llk1_hold", 3, 0, -1, -1, -1, -1));
        p.toTitleMenu(RIGHT_SOFT);
        p.openTitleItem(3);
        p.awaitStage(8);
        Object gallery = p.page(8);
        await("gallery tip", () -> num(gallery, "state") == 1 && p.menuOpen());
        p.answer(FIRE);
        assertFalse(p.menuOpen());
        assertNotNull("slot 0 shows the dream background", get(gallery, "backgroundImage"));
        assertNotNull("and its finished half", get(gallery, "levelImage"));
        // Each move loads a picture, so state 1 is awaited before the next key.
        p.key(RIGHT);
        assertEquals(1, num(p.game, "currentPoint"));
        await("picture 1", () -> num(gallery, "state") == 1);
        p.key(LEFT);
        await("picture 0", () -> num(gallery, "state") == 1);
        p.key(LEFT);
        assertEquals("the gallery wraps", 5, num(p.game, "currentPoint"));
        await("picture 5", () -> num(gallery, "state") == 1);
        assertNotNull("a locked picture shows its background", get(gallery, "backgroundImage"));
        p.key(RIGHT_SOFT);
        p.awaitTitleMenu();
    }

    @Test
    public void helpAndAboutScroll() throws Exception {
        p = new Phone();
        p.toTitleMenu(RIGHT_SOFT);
        // The same listState array serves the help and the about text; the test reads index 1 as
        // the scroll offset, index 2 as the lines on a page and index 3 as the line count.
        int[] list = (int[]) get(p.game, "listState");
        p.openTitleItem(4);
        p.awaitHelpText("《故事简介》");
        Object help = p.page(3);
        assertEquals(0, num(help, "index"));
        assertTrue("the help text is longer than the page", list[3] > list[2]);
        // DOWN is pressed once more than the scroll can move, so the offset stops at list[3] -
        // list[2], for example 20 with 30 lines and 10 on a page.
        for (int i = list[2]; i <= list[3]; i++) {
            p.key(DOWN);
        }
        assertEquals("the last line stops the scroll", list[3] - list[2], list[1]);
        p.key(UP);
        assertEquals(list[3] - list[2] - 1, list[1]);
        p.key(RIGHT_SOFT);
        p.awaitTitleMenu();

        // Item 5 reuses page 3 with index 1.
        p.openTitleItem(5);
        p.awaitHelpText("游戏关于:");
        assertEquals("about", 1, num(help, "index"));
        assertEquals("游戏关于:", ((Vector<?>) get(p.game, "listItems")).elementAt(0));
        p.key(UP);
        assertEquals("the top stops at 0", 0, list[1]);
        p.key(RIGHT_SOFT);
        p.awaitTitleMenu();
    }
}
