package mtime.game;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts GameMain the way a phone does, inside MicroEmulator (headless, RMS in memory), and sends
 * keys and touches to its canvas. The game's classes live in the MIDlet class loader, so their
 * state is read by reflection.
 */
final class Phone {
    /**
     * Key codes that the game's canvas receives for the two soft keys, fire and the four arrows.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final Common emulator;
    final MIDlet midlet;
    final Object game;

    Phone() throws Exception {
        this(null);
    }

    /** Starts the MIDlet; with rms given, on those record stores (a restart on the same RMS). */
    Phone(RecordStoreManager rms) throws Exception {
        Headless headless = new Headless();
        emulator = (Common) get(headless, "emulator");
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                "--appclasspath", new File("target/classes").getAbsolutePath(), "mtime.game.GameMain"));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set after initParams and before the MIDlet starts, so the game's first read already sees
        // these stores.
        if (rms != null) {
            emulator.setRecordStoreManager(rms);
        }
        // A MIDlet from an earlier phone can still be current, so the wait below is for a
        // different one, not just any.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        emulator.initMIDlet(true);
        // The canvas is part of the wait because every later read goes through it; the MIDlet can
        // be current before it exists.
        await("MIDlet started", () -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() != null
                && get(MIDletBridge.getCurrentMIDlet(), "canvas") != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        game = get(midlet, "canvas");
    }

    /** Ends the game loop so that the next test's MIDlet runs alone. */
    void stop() {
        set(game, "running", false);
    }

    /** A copy of this phone's record stores, for a restart on the same RMS. */
    RecordStoreManager copyRms() throws Exception {
        return copy(emulator.getRecordStoreManager());
    }

    /**
     * Records go over in id order starting at 1, so in the fresh memory store they get the same
     * ids again.
     */
    private static RecordStoreManager copy(RecordStoreManager from) throws Exception {
        MemoryRecordStoreManager to = new MemoryRecordStoreManager();
        for (String name : from.listRecordStores()) {
            RecordStore in = from.openRecordStore(name, false);
            RecordStore out = to.openRecordStore(name, true);
            for (int id = 1; id <= in.getNumRecords(); id++) {
                byte[] data = in.getRecord(id);
                out.addRecord(data, 0, data.length);
            }
        }
        return to;
    }

    /** Record stores holding one saved int array, written the way the game writes it. */
    static RecordStoreManager saved(String store, int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) {
            out.writeInt(v);
        }
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        rms.openRecordStore(store, true).addRecord(bytes.toByteArray(), 0, bytes.size());
        return rms;
    }

    /** The ints that the game saved in a record store. */
    int[] rms(String store) {
        try {
            byte[] data = emulator.getRecordStoreManager().openRecordStore(store, false).getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int[] values = new int[data.length / 4];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            return values;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- input: one key is buffered at a time, so each waits until the game loop has handled it

    void key(int code) {
        send("keyPressed", new Class<?>[] {int.class}, code);
    }

    void tap(int x, int y) {
        send("pointerPressed", new Class<?>[] {int.class, int.class}, x, y);
    }

    private void send(String method, Class<?>[] types, Object... args) {
        // pendingKey is set to Integer.MIN_VALUE as a mark; once it has changed and keyPending is
        // false again, the loop has taken this event.
        await("key buffer free", () -> !(Boolean) get(game, "keyPending"));
        set(game, "pendingKey", Integer.MIN_VALUE);
        try {
            // Looked up on Canvas, which declares these methods, and invoked on the game, so the
            // call reaches the game's own override.
            Method m = Canvas.class.getDeclaredMethod(method, types);
            m.setAccessible(true);
            m.invoke(game, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        await(method + " taken", () -> (Integer) get(game, "pendingKey") != Integer.MIN_VALUE && !(Boolean) get(game, "keyPending"));
        // Taking the key is not handling it; only a loop back in its sleep has acted on it.
        await(method + " handled", Phone::loopAsleep);
    }

    /** The game loop frees the key buffer before it handles the key; it has done so when it sleeps again. */
    private static boolean loopAsleep() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("unnamed.GameLoopThread") && (i == 0 || !stack[i - 1].getClassName().equals("java.lang.Thread"))) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- the ways a player goes

    /** From the start: the logo, the music prompt answered with the given soft key, then the title menu. */
    void toTitleMenu(int musicKey) {
        // State 1 of the logo page is the music prompt.
        await("music prompt", () -> num(page(0), "state") == 1);
        key(musicKey);
        awaitTitleMenu();
    }

    /** Waits for the title menu, pressing a key at the "press a key" hint when it asks for one. */
    void awaitTitleMenu() {
        awaitStage(2);
        Object title = page(2);
        await("title past loading", () -> num(title, "phase") >= 1);
        // A key is pressed only in this case; in any other case the menu comes on by itself.
        if (num(title, "phase") == 1 && num(title, "pressMode") == 0) {
            key(FIRE);
        }
        // transitionDone must be 1 as well, so that the next key reaches the menu and not a
        // transition still running.
        await("title menu", () -> num(title, "phase") == 2 && num(game, "transitionDone") == 1);
    }

    /** Moves the title menu to the given item with the right arrow and opens it. */
    void openTitleItem(int item) {
        Object title = page(2);
        // Moves by RIGHT only, relying on the wrap from 6 to 0. The item must be one of 0 to 6, or
        // this loop never ends.
        while (num(title, "selected") != item) {
            key(RIGHT);
        }
        key(FIRE);
    }

    /** Title "start" into the registration page, confirmed; the billing stand-in answers as it is set. */
    void confirmRegistration() {
        openTitleItem(0);
        awaitStage(4);
        await("registration page", () -> num(page(4), "phase") == 2);
        key(FIRE);
        answer(LEFT_SOFT);
    }

    /**
     * Waits until the board has fallen in, and closes the message that opens the level: the welcome
     * on the tutorial level, the challenge on a level past the first. The game opens it after it
     * sets state 2, so the test does not look for it there.
     */
    void awaitPlay() {
        awaitStage(5);
        await("board ready", () -> num(page(5), "state") == 2);
        // Only the tutorial and levels past the first of a point open a message here; level one of
        // a point opens none.
        if (num(game, "newGame") == 1 || num(game, "pointLevel") > 0) {
            answer(LEFT_SOFT);
        }
        await("play running", () -> !menuOpen() && num(game, "transitionDone") == 1);
    }

    /** Answers the message panel once it takes keys. */
    void answer(int code) {
        awaitMessage();
        key(code);
    }

    /** Waits until a message is open and its box has finished opening. */
    void awaitMessage() {
        Object panel = get(game, "dialogPanel");
        // A style 0 box takes keys only after all frameCount frames; other styles take them at
        // once.
        await("message ready", () -> num(panel, "state") != 0
                && (num(panel, "style") != 0 || num(panel, "frame") >= num(panel, "frameCount")));
    }

    /** Waits until the help page has wrapped and counted its text, whose first line begins so. */
    void awaitHelpText(String first) {
        awaitStage(3);
        await("help text " + first, () -> {
            Vector<?> lines = (Vector<?>) get(game, "listItems");
            // The help page is counted when listState[3] equals the number of lines.
            return lines != null && ((String) lines.elementAt(0)).startsWith(first)
                    && ((int[]) get(game, "listState"))[3] == lines.size();
        });
    }

    String message() {
        return (String) get(get(game, "dialogPanel"), "text");
    }

    // ---- the board of the play page

    Object board() {
        return get(page(5), "gameBoard");
    }

    int[][] grid() {
        return (int[][]) get(board(), "grid");
    }

    int tiles() {
        int n = 0;
        for (int[] row : grid()) {
            for (int v : row) {
                n += v != 0 ? 1 : 0;
            }
        }
        return n;
    }

    /** A pair of one kind that the board's own path rules do or don't connect: {row1, col1, row2, col2}, or null. */
    int[] pair(boolean connected) {
        Object board = board();
        int[][] g = grid();
        int cols = g[0].length;
        // Every pair of cells a < b in row order, as index = row * cols + col. With 10 columns,
        // index 23 is row 2, col 3.
        for (int a = 0; a < g.length * cols; a++) {
            for (int b = a + 1; b < g.length * cols; b++) {
                int r1 = a / cols, c1 = a % cols, r2 = b / cols, c2 = b % cols;
                // Connected means that any one of the board's four rules accepts the pair.
                if (g[r1][c1] != 0 && g[r1][c1] == g[r2][c2] && connected == (rule(board, "isClearHorizontal", r1, c1, r2, c2)
                        || rule(board, "isClearVertical", r1, c1, r2, c2) || rule(board, "connectType", r1, c1, r2, c2)
                        || rule(board, "hasRoute", r1, c1, r2, c2))) {
                    return new int[] {r1, c1, r2, c2};
                }
            }
        }
        // Null when no pair of one kind matches the request.
        return null;
    }

    private static boolean rule(Object board, String name, int r1, int c1, int r2, int c2) {
        Object r = call(board, name, new Class<?>[] {int.class, int.class, int.class, int.class}, r1, c1, r2, c2);
        // Some rules return a boolean, others an int; a nonzero int counts as connected.
        return r instanceof Boolean ? (Boolean) r : (Integer) r != 0;
    }

    void tapCell(int row, int col) {
        Object b = board();
        // Two pixels inside the cell's top left corner, so the touch lands in this cell and not on
        // its border.
        tap(num(b, "originX") + col * num(b, "cellWidth") + 2, num(b, "originY") + row * num(b, "cellHeight") + 2);
    }

    /** Removes the pair with two touches and waits for its animation to end. */
    void removePair(int[] pair) {
        Object b = board();
        int[][] g = grid();
        tapCell(pair[0], pair[1]);
        tapCell(pair[2], pair[3]);
        // Leaving state 2 ends the wait too, as when the last pair ends the level.
        await("pair removed", () -> num(page(5), "state") != 2
                || g[pair[0]][pair[1]] == 0 && g[pair[2]][pair[3]] == 0 && num(b, "animating") == 0);
    }

    /** Setup shortcut: leaves one connected pair on the board, then removes it as a player does. */
    void finishLevel() {
        int[] pair = pair(true);
        // The grid is the board's own array, so zeroing it here empties the board itself.
        int[][] g = grid();
        for (int r = 0; r < g.length; r++) {
            for (int c = 0; c < g[r].length; c++) {
                if (!(r == pair[0] && c == pair[1] || r == pair[2] && c == pair[3])) {
                    g[r][c] = 0;
                }
            }
        }
        removePair(pair);
    }

    /**
     * Shared by all tests in the JVM; the first playTutorial fills it, and later ones leave it as
     * it is.
     */
    private static RecordStoreManager pastTutorial;

    /** A new start that registers (the test sets the billing stand-in paid) into the tutorial level. */
    static Phone inTutorial() throws Exception {
        Phone p = new Phone();
        p.toTitleMenu(RIGHT_SOFT);
        // A static flag shared by every phone; finally resets it, so a failed setup does not leave
        // later sends paid.
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            p.confirmRegistration();
            p.awaitPlay();
        } finally {
            org.microemu.cldc.sms.Connection.paid = false;
        }
        return p;
    }

    /** Registers, plays the tutorial level and goes through the dream page to the map. */
    static Phone playTutorial() throws Exception {
        Phone p = inTutorial();
        p.finishLevel();
        p.awaitStage(6);
        await("dream page", () -> num(p.page(6), "phase") == 2);
        p.key(LEFT_SOFT);
        p.awaitStage(7);
        await("map", () -> num(p.page(7), "state") == 2);
        if (pastTutorial == null) {
            pastTutorial = p.copyRms();
        }
        return p;
    }

    /** A new start on the record stores that the tutorial left, at the title menu. */
    static Phone afterTutorial() throws Exception {
        if (pastTutorial == null) {
            // Stopped so that its loop does not run beside the phone started next.
            playTutorial().stop();
        }
        // Copied again for each phone, so one test's saves never reach the shared stores.
        Phone p = new Phone(copy(pastTutorial));
        p.toTitleMenu(RIGHT_SOFT);
        return p;
    }

    // ---- state

    int stage() {
        return num(game, "currentStage");
    }

    Object page(int id) {
        return ((Object[]) get(game, "stages"))[id];
    }

    boolean menuOpen() {
        return num(get(game, "dialogPanel"), "state") != 0;
    }

    void awaitStage(int id) {
        await("page " + id, () -> stage() == id);
    }

    static void await(String what, BooleanSupplier cond) {
        await(what, 30000, cond);
    }

    /**
     * Polls every 20 ms; fail throws, which ends the loop.
     */
    static void await(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // ---- reflection on the MIDlet loader's classes

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object o, String name) {
        Object v = get(o, name);
        // Booleans read as 1 or 0, so one call serves flags and numbers.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static Object call(Object o, String name, Class<?>[] types, Object... args) {
        try {
            // Only the object's own class is searched here, unlike fields, which are looked up in
            // superclasses too.
            Method m = o.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(o, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object o, String name) {
        // Walks up the superclasses, since a field can be declared in a parent class.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + o.getClass());
    }
}
