/*
 * Follows the progress after the tutorial: the saved stores, the map's points and levels, winning
 * a level, and a restart on copied record stores. The second int of llk1_hold goes from 0 to 1
 * once point 1's first level is won. The tests reach their state through Phone's shortcuts, which
 * reuse the stores a played tutorial left.
 */
package mtime.game;

import static mtime.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The way through the levels: tutorial, dream, map, level, transition, and the save that keeps it. */
public class ProgressTest extends PhoneTest {

    @Test
    public void tutorialLeadsThroughTheDreamToTheMap() throws Exception {
        // playTutorial ends on the map; newGame is then 0 both in memory and in llk1_newgame, and
        // the map starts at point 1.
        p = Phone.playTutorial();
        assertEquals(0, num(p.game, "newGame"));
        assertArrayEquals(new int[] {0}, p.rms("llk1_newgame"));
        assertArrayEquals("the tutorial done, the first point open", new int[] {6, 0, -1, -1, -1, -1}, p.rms("llk1_hold"));
        assertEquals(1, num(p.game, "currentPoint"));
    }

    /** From the title, start goes straight to the map once the tutorial is done. */
    private void startLevelOne() throws Exception {
        // With newGame 0, start skips registration and opens the map, page 7.
        p = Phone.afterTutorial();
        p.openTitleItem(0);
        p.awaitStage(7);
        Object map = p.page(7);
        await("map", () -> num(map, "state") == 2);
        // RIGHT does not pass point 1 and DOWN does not pass level 0, because nothing further is
        // open.
        p.key(RIGHT);
        assertEquals("only the first point is open", 1, num(p.game, "currentPoint"));
        p.key(FIRE);
        await("level menu", () -> num(map, "state") == 4);
        p.key(DOWN);
        assertEquals("only the first level is open", 0, num(p.game, "pointLevel"));
        p.key(FIRE);
        p.awaitPlay();
    }

    @Test
    public void mapChoosesAPointAndALevel() throws Exception {
        startLevelOne();
        assertEquals(1, num(p.game, "currentPoint"));
        assertEquals(0, num(p.game, "pointLevel"));
        // Point 1, level 1 has 500 in timeOut, and the board starts full with 100 tiles.
        assertEquals("the time of point 1, level 1", 500, num(p.page(5), "timeOut"));
        assertEquals(100, p.tiles());
    }

    @Test
    public void finishingALevelSavesAndShowsTheTransition() throws Exception {
        startLevelOne();
        // finishLevel clears all but one connected pair and removes it; state 3 is the won level,
        // and FIRE saves 1 for the point and opens the transition page, 9.
        p.finishLevel();
        Object play = p.page(5);
        await("level won", () -> num(play, "state") == 3);
        p.key(FIRE);
        p.awaitStage(9);
        assertArrayEquals(new int[] {6, 1, -1, -1, -1, -1}, p.rms("llk1_hold"));
        Object transition = p.page(9);
        // Phase 3 shows the picture; LEFT_SOFT returns to the level menu on the next level, and
        // FIRE opens it with the challenge message.
        await("picture revealed", () -> num(transition, "phase") == 3);
        p.key(LEFT_SOFT);
        p.awaitStage(7);
        await("level menu", () -> num(p.page(7), "state") == 4);
        assertEquals("the next level", 1, num(p.game, "pointLevel"));
        p.key(FIRE);
        p.awaitStage(5);
        await("level 2", () -> num(play, "state") == 2 && p.menuOpen());
        assertTrue(p.message(), p.message().startsWith(GameText.challengeTexts[0]) && p.message().endsWith("下。"));
    }

    @Test
    public void progressAndItemsSurviveARestart() throws Exception {
        startLevelOne();
        // Key 1 uses a bomb; after the restart the copied stores give back counters 2, 1, 1, level
        // 5, newGame 0 and the point progress.
        p.key('1');
        int[] counters = (int[]) get(p.game, "counters");
        assertEquals(2, counters[0]);
        p.stop();

        p = new Phone(p.copyRms());
        p.toTitleMenu(RIGHT_SOFT);
        assertEquals(5, num(p.game, "level"));
        assertEquals(0, num(p.game, "newGame"));
        assertArrayEquals(new int[] {6, 0, -1, -1, -1, -1}, (int[]) get(p.game, "pointProgress"));
        assertArrayEquals(new int[] {2, 1, 1}, (int[]) get(p.game, "counters"));
        p.openTitleItem(0);
        p.awaitStage(7);
    }
}
