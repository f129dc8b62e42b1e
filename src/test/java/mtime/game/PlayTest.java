/*
 * Plays the tutorial level that Phone.inTutorial reaches, by keys and by touch, and reads the
 * board's grid, cursor and pick fields by reflection. The first test removes a pair, checks two
 * picks that remove nothing, and uses the three items on keys 1, 3 and 9. It then pauses, lets the
 * time run out and restarts the level, and walks the game menu. Its tile counts rely on the
 * tutorial board starting with 100 tiles. The second test presses the rectangles the game records
 * when it draws, and checks that they act as the matching keys do.
 */
package mtime.game;

import static mtime.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Play on the tutorial level, by keys and by touch. */
public class PlayTest extends PhoneTest {

    /**
     * Moves the cursor one key at a time, rows first and then columns; each key waits for the game
     * loop, so the cursor fields are current when they are read again.
     */
    private void cursorTo(int row, int col) {
        Object board = p.board();
        while (num(board, "cursorRow") != row) {
            p.key(num(board, "cursorRow") < row ? DOWN : UP);
        }
        while (num(board, "cursorCol") != col) {
            p.key(num(board, "cursorCol") < col ? RIGHT : LEFT);
        }
    }

    /**
     * A pick is the cursor on the cell followed by FIRE.
     */
    private void pick(int row, int col) {
        cursorTo(row, col);
        p.key(FIRE);
    }

    @Test
    public void playRemovesPairsUsesItemsPausesAndEnds() throws Exception {
        p = Phone.inTutorial();
        Object play = p.page(5);
        Object board = p.board();
        int[][] grid = p.grid();

        // pair(true) finds two equal tiles that the board's own rules connect, so removing them
        // takes the board from 100 to 98 tiles.
        int[] pair = p.pair(true);
        pick(pair[0], pair[1]);
        pick(pair[2], pair[3]);
        await("pair removed", () -> grid[pair[0]][pair[1]] == 0 && grid[pair[2]][pair[3]] == 0 && num(board, "animating") == 0);
        assertEquals(98, p.tiles());

        int[] other = null;
        // Scans row 0 for neighbouring filled cells of different kinds; the loop needs such a pair
        // to exist before c + 1 reaches the row's end.
        for (int c = 0; other == null; c++) {
            if (grid[0][c] != 0 && grid[0][c + 1] != 0 && grid[0][c] != grid[0][c + 1]) {
                other = new int[] {0, c, 0, c + 1};
            }
        }
        pick(other[0], other[1]);
        pick(other[2], other[3]);
        // The second kind removes nothing: that cell becomes the only pick, so pickCount stays 1
        // and pickCol is its column.
        assertEquals("another kind becomes the first pick", 1, num(board, "pickCount"));
        assertEquals(other[3], num(board, "pickCol"));
        p.key(FIRE);
        assertEquals("the same cell again cancels", 0, num(board, "pickCount"));

        // pair(false) finds equal tiles that no rule connects; the second pick is refused and
        // stays as the only pick.
        int[] far = p.pair(false);
        pick(far[0], far[1]);
        pick(far[2], far[3]);
        await("refused", () -> num(board, "pickCount") == 1);
        assertEquals("no path of two turns or less", 98, p.tiles());

        // counters is the game's own array, so it shows each count after each key; bombs go from 3
        // to 2 and the one reshuffle to 0.
        int[] counters = (int[]) get(p.game, "counters");
        p.key('1');
        assertEquals("the bomb removes a pair", 96, p.tiles());
        assertEquals(2, counters[0]);
        await("bomb done", () -> num(board, "animating") == 0);
        // Sorting the flattened grid lets two layouts holding the same tiles compare equal, while
        // the layout string shows that they moved.
        int[] before = sorted(grid);
        String layout = java.util.Arrays.deepToString(grid);
        p.key('3');
        assertEquals(0, counters[1]);
        assertArrayEquals("a reshuffle keeps the tiles", before, sorted(grid));
        assertNotEquals("and moves them", layout, java.util.Arrays.deepToString(grid));
        set(play, "starttime", System.currentTimeMillis() - 200000L);
        // The start time was just set 200 seconds back, so the time item must lift progress to 89
        // or more; the bomb used above is saved by now in llk1_bomb.
        p.key('9');
        assertEquals(0, counters[2]);
        assertTrue("30% of the time is given back", num(play, "progress") >= 89);
        assertArrayEquals(new int[] {2}, p.rms("llk1_bomb"));

        // LEFT_SOFT pauses with stop 2, and answering the message sets stop back to 0.
        p.key(LEFT_SOFT);
        assertEquals("暂停中...", p.message());
        assertEquals(2, num(play, "stop"));
        p.answer(LEFT_SOFT);
        assertEquals(0, num(play, "stop"));

        set(play, "starttime", System.currentTimeMillis() - 500000L);
        // With the start set 500 seconds back, the game sets stop 3 and opens the time-out
        // message; RIGHT_SOFT restarts the level with a full board of 100 tiles.
        await("time out", () -> num(play, "stop") == 3 && p.menuOpen());
        assertTrue(p.message(), p.message().startsWith("时间就快到了"));
        p.answer(RIGHT_SOFT);
        await("level restarted", () -> num(play, "state") == 1);
        p.awaitPlay();
        assertEquals(100, p.tiles());

        Object menu = get(p.game, "imageMenu");
        // RIGHT_SOFT opens the game menu in phase 1, and FIRE on its first item continues play
        // unpaused.
        p.key(RIGHT_SOFT);
        await("game menu", () -> num(menu, "phase") == 1);
        p.key(FIRE);
        assertEquals("continue", 0, num(menu, "state"));
        assertEquals(0, num(play, "paused"));

        p.key(RIGHT_SOFT);
        await("game menu", () -> num(menu, "phase") == 1);
        // The second item opens options (stage 1) and the third opens help (stage 3); RIGHT_SOFT
        // on either returns to play with the game menu open again.
        p.key(DOWN);
        p.key(FIRE);
        p.awaitStage(1);
        p.key(RIGHT_SOFT);
        p.awaitStage(5);
        await("game menu again", () -> num(menu, "phase") == 1);
        p.key(DOWN);
        p.key(DOWN);
        p.key(FIRE);
        p.awaitHelpText("《故事简介》");
        assertEquals(0, num(p.page(3), "index"));
        p.key(RIGHT_SOFT);
        p.awaitStage(5);
        await("game menu again", () -> num(menu, "phase") == 1);
        p.key(UP);
        p.key(FIRE);
        p.awaitTitleMenu();
    }

    /**
     * Flattens the grid and sorts the tile values.
     */
    private static int[] sorted(int[][] grid) {
        return java.util.Arrays.stream(grid).flatMapToInt(java.util.Arrays::stream).sorted().toArray();
    }

    /**
     * A rectangle is x, y, width and height, and it is tapped at its centre; the wait keeps the
     * tap until drawing has set all four values non-negative.
     */
    private void tapRect(int[] rect) {
        await("touch area drawn", () -> rect[0] >= 0 && rect[1] >= 0 && rect[2] >= 0 && rect[3] >= 0);
        p.tap(rect[0] + rect[2] / 2, rect[1] + rect[3] / 2);
    }

    @Test
    public void touchesDoWhatTheKeysDo() throws Exception {
        p = new Phone();
        p.toTitleMenu(RIGHT_SOFT);
        Object title = p.page(2);
        // The arrow areas move the selection, and bgRect opens item 0, the registration page.
        tapRect((int[]) get(title, "rightRect"));
        assertEquals(1, num(title, "selected"));
        tapRect((int[]) get(title, "leftRect"));
        assertEquals(0, num(title, "selected"));
        tapRect((int[]) get(title, "bgRect"));
        p.awaitStage(4);
        await("registration page", () -> num(p.page(4), "phase") == 2);
        // With Connection.paid set, the left soft area confirms the registration and then closes
        // both of its messages.
        Connection.paid = true;
        tapRect((int[]) get(p.game, "leftSoftRect"));
        p.awaitMessage();
        tapRect((int[]) get(p.game, "leftSoftRect"));
        p.awaitStage(5);
        await("welcome", () -> num(p.page(5), "state") == 2);
        p.awaitMessage();
        tapRect((int[]) get(p.game, "leftSoftRect"));
        assertFalse(p.menuOpen());

        // A touch 2 pixels inside a cell's top-left corner moves the cursor there and picks the
        // cell.
        p.tapCell(3, 4);
        Object board = p.board();
        assertEquals(3, num(board, "cursorRow"));
        assertEquals(4, num(board, "cursorCol"));
        assertEquals("the touched cell is picked", 1, num(board, "pickCount"));
        // One pixel past the last column is outside the board, so the pick stays.
        p.tap(num(board, "originX") + num(board, "cols") * num(board, "cellWidth") + 1, num(board, "originY") + 1);
        assertEquals("a touch beside the board does not touch the board", 1, num(board, "pickCount"));
        int[][] icons = (int[][]) get(p.page(5), "iconArea");
        // The first icon area holds the bomb: its touch takes the count from 3 to 2.
        tapRect(icons[0]);
        assertEquals("the bomb icon uses a bomb", 2, ((int[]) get(p.game, "counters"))[0]);
    }
}
