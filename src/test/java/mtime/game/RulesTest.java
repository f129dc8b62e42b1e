/*
 * Checks the game's matching, sliding and saving rules by driving its own board and save classes
 * through reflection, all against one emulated phone started in the tutorial. Each board test
 * builds a fresh 10x10 board, writes its grid directly, then moves the cursor and calls select and
 * tryMatch as a player would. The slide test also sets the game's pointLevel field to choose the
 * gravity direction, then runs the removal animation. The store test wipes every record store
 * first, so defaults are written anew. The statically imported Phone helpers get, set, call and
 * num reach private members.
 */
package mtime.game;

import static mtime.game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, on boards that the game's own PairBoard builds beside a running
 * tutorial level: which pairs connect, where tiles slide after a removal, and the saved defaults.
 */
public class RulesTest {
    /**
     * WALL is the value a walled board starts with everywhere, so only the cells a test lists are
     * open.
     */
    private static final int A = 1, WALL = 9;
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        // One phone serves every test and is stopped only once, so game fields changed by a test
        // persist unless that test resets them.
        p = Phone.inTutorial();
    }

    @AfterClass
    public static void stop() {
        p.stop();
    }

    /** A 10x10 board; cells not listed as {row, col, kind} are empty, or all walls when walled. */
    private static Object board(boolean walled, int[]... cells) throws Exception {
        Object play = p.page(5);
        // The new board is built with the same constructor as the running one, taking the game and
        // page objects, so it has the game's real rules.
        Object board = p.board().getClass().getConstructor(p.game.getClass(), play.getClass()).newInstance(p.game, play);
        int[][] grid = (int[][]) get(board, "grid");
        for (int[] row : grid) {
            // The fill comes first so that the listed cells overwrite it, including cells listed
            // as 0 that open a path through walls.
            java.util.Arrays.fill(row, walled ? WALL : 0);
        }
        for (int[] cell : cells) {
            grid[cell[0]][cell[1]] = cell[2];
        }
        return board;
    }

    /** Picks the two cells as a player does and lets the board try the match. */
    private static boolean match(Object board, int r1, int c1, int r2, int c2) {
        // The first select picks the first cell and the second picks its partner; tryMatch then
        // reports whether the board accepted the pair.
        for (int[] cell : new int[][] {{r1, c1}, {r2, c2}}) {
            set(board, "cursorRow", cell[0]);
            set(board, "cursorCol", cell[1]);
            call(board, "select", new Class<?>[0]);
        }
        return (Boolean) call(board, "tryMatch", new Class<?>[0]);
    }

    @Test
    public void pairsConnectByAtMostTwoTurns() throws Exception {
        assertTrue("neighbours", match(board(true, new int[] {4, 4, A}, new int[] {4, 5, A}), 4, 4, 4, 5));
        assertTrue("a straight empty row", match(board(true, new int[] {4, 2, A}, new int[] {4, 3, 0}, new int[] {4, 4, 0}, new int[] {4, 5, A}), 4, 2, 4, 5));
        assertFalse("a tile between", match(board(true, new int[] {4, 2, A}, new int[] {4, 3, 0}, new int[] {4, 5, A}), 4, 2, 4, 5));
        assertTrue("one turn", match(board(true, new int[] {2, 2, A}, new int[] {2, 3, 0}, new int[] {2, 4, 0}, new int[] {3, 4, 0}, new int[] {4, 4, A}), 2, 2, 4, 4));
        assertTrue("two turns", match(board(true, new int[] {2, 2, A}, new int[] {1, 2, 0}, new int[] {1, 3, 0}, new int[] {1, 4, 0}, new int[] {2, 4, A}), 2, 2, 2, 4));
        // Everything else in row 0 is wall, so this pair can only connect by a path running
        // outside the grid.
        assertTrue("around the top edge", match(board(true, new int[] {0, 2, A}, new int[] {0, 6, A}), 0, 2, 0, 6));
        assertTrue("around the right edge", match(board(true, new int[] {3, 9, A}, new int[] {7, 9, A}), 3, 9, 7, 9));
        // The only open route turns right, down, right, down: three changes of direction, one more
        // than allowed.
        assertFalse("three turns", match(board(true, new int[] {3, 3, A}, new int[] {3, 4, 0}, new int[] {3, 5, 0},
                new int[] {4, 5, 0}, new int[] {5, 5, 0}, new int[] {5, 6, 0}, new int[] {6, 6, A}), 3, 3, 6, 6));
        assertFalse("walled in", match(board(true, new int[] {3, 3, A}, new int[] {6, 6, A}), 3, 3, 6, 6));

        Object board = board(false, new int[] {4, 4, A}, new int[] {4, 5, 2});
        assertFalse("another kind", match(board, 4, 4, 4, 5));
        // After a failed match of two kinds, both tiles stay put and the second pick becomes the
        // new first pick, here column 5.
        assertEquals("the other kind is the new first pick", 5, num(board, "pickCol"));
        assertEquals(A, ((int[][]) get(board, "grid"))[4][4]);
    }

    @Test
    public void tilesSlideIntoTheHolesTowardTheGravity() throws Exception {
        Graphics g = Image.createImage(240, 320).getGraphics();
        // each line runs from the far end of the pull to the near end: a tile, a gap, two tiles, the pair, a tile
        int[][][] lines = {
            {{1, 4}, {2, 4}, {3, 4}, {4, 4}, {5, 4}, {6, 4}, {7, 4}}, // 1: down
            {{4, 8}, {4, 7}, {4, 6}, {4, 5}, {4, 4}, {4, 3}, {4, 2}}, // 2: left
            {{4, 1}, {4, 2}, {4, 3}, {4, 4}, {4, 5}, {4, 6}, {4, 7}}, // 3: right
            {{8, 4}, {7, 4}, {6, 4}, {5, 4}, {4, 4}, {3, 4}, {2, 4}}, // 4: up
        };
        // The pair sits at indices 4 and 5. The expected result keeps the 6 beyond the gap and the
        // 5 at the near end in place, while the 7 and 8 move two cells nearer and leave zeros
        // behind.
        int[] before = {6, 0, 7, 8, A, A, 5};
        int[] after = {6, 0, 0, 0, 7, 8, 5};
        try {
            for (int gravity = 1; gravity <= 4; gravity++) {
                for (int first = 4; first <= 5; first++) {
                    int[][] line = lines[gravity - 1];
                    // a second pair keeps the board from being reshuffled after the removal
                    Object board = board(false, new int[] {9, 0, 3}, new int[] {9, 1, 3});
                    int[][] grid = (int[][]) get(board, "grid");
                    for (int i = 0; i < line.length; i++) {
                        grid[line[i][0]][line[i][1]] = before[i];
                    }
                    set(p.game, "pointLevel", gravity);
                    // With first at 4 the partner is 5, and the reverse, so every direction is
                    // checked with the pair picked in both orders.
                    int second = 9 - first;
                    assertTrue(match(board, line[first][0], line[first][1], line[second][0], line[second][1]));
                    call(board, "drawPath", new Class<?>[] {Graphics.class}, g);
                    // The grid is read only after these frames, so the assertion relies on nine
                    // frames being enough to finish the removal and the slide.
                    for (int frame = 0; frame < 9; frame++) {
                        call(board, "animateRemoval", new Class<?>[] {Graphics.class}, g);
                    }
                    int[] result = new int[line.length];
                    for (int i = 0; i < line.length; i++) {
                        result[i] = grid[line[i][0]][line[i][1]];
                    }
                    assertArrayEquals("gravity " + gravity + ", picked from " + first, after, result);
                }
            }
        } finally {
            set(p.game, "pointLevel", 0);
        }
    }

    @Test
    public void saveStoreStartsWithDefaultsAndKeepsSavedValues() throws Exception {
        // The class is loaded through the game pages' own class loader, so the test uses the
        // game's SaveStore class.
        Class<?> store = p.page(5).getClass().getClassLoader().loadClass("unnamed.SaveStore");
        // Emptying every store lets initStores see a first start and write its defaults.
        for (String name : p.emulator.getRecordStoreManager().listRecordStores()) {
            p.emulator.getRecordStoreManager().deleteRecordStore(name);
        }
        Object saves = store.getConstructor().newInstance();
        assertTrue("a first start", (Boolean) call(saves, "initStores", new Class<?>[0]));
        assertArrayEquals(new int[] {1}, p.rms("llk1_newgame"));
        assertArrayEquals(new int[] {1}, p.rms("llk1_try"));
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1}, p.rms("llk1_hold"));
        for (String item : GameText.itemKeys) {
            assertArrayEquals(item, new int[] {1}, p.rms(item));
        }
        // A missing key reads back as -1 from loadInt and as null from loadArray.
        assertEquals("a missing value", -1, call(saves, "loadInt", new Class<?>[] {String.class}, "sen_num"));
        assertNull("a missing array", call(saves, "loadArray", new Class<?>[] {String.class, int.class}, "none", 6));

        call(saves, "saveInt", new Class<?>[] {String.class, int.class}, "llk1_try", 3);
        call(saves, "saveArray", new Class<?>[] {String.class, int[].class}, "llk1_hold", new int[] {6, 2, 0, -1, -1, -1});
        // Once stores exist, initStores returns false and leaves the saved values as they were
        // instead of restoring the defaults.
        assertFalse("not a first start", (Boolean) call(saves, "initStores", new Class<?>[0]));
        assertEquals(3, call(saves, "loadInt", new Class<?>[] {String.class}, "llk1_try"));
        assertArrayEquals(new int[] {6, 2, 0, -1, -1, -1}, (int[]) call(saves, "loadArray", new Class<?>[] {String.class, int.class}, "llk1_hold", 6));
    }
}
