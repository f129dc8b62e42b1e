/*
 * Checks the purchase flow, in which each step sends SMS messages and Connection.paid decides
 * whether the sends go through. Registration counts its sends in the game's level field and in
 * llk1_try. Items bought in play raise counters and the llk1_reset and llk1_time stores. Sending
 * is polled while the game loop keeps drawing, which the first test checks from a second thread.
 */
package mtime.game;

import static mtime.game.Phone.*;
import static org.junit.Assert.*;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The purchase gate: SMS registration, and items bought in play. */
public class PurchaseTest extends PhoneTest {
    /**
     * These exact texts are compared whole with the dialog panel's text.
     */
    private static final String SENDING = "短信发送中,请稍候...";
    private static final String FAILED = "短信发送失败!!!";

    @Test
    public void registrationNeedsFourSentMessages() throws Exception {
        p = new Phone();
        p.toTitleMenu(RIGHT_SOFT);
        // The sending message stands for one 500 ms poll only, so a thread of its own looks for it.
        Object panel = get(p.game, "dialogPanel");
        // The watcher records each distinct panel tick while the sending text is up; it reads the
        // text again after the tick, so a tick taken after the message changed is not counted.
        Set<Integer> ticksWhileSending = ConcurrentHashMap.newKeySet();
        Thread watcher = new Thread(() -> await("refused", () -> {
            if (SENDING.equals(p.message())) {
                int tick = num(panel, "tick");
                if (SENDING.equals(p.message())) {
                    ticksWhileSending.add(tick);
                }
            }
            return FAILED.equals(p.message());
        }));
        watcher.start();
        p.confirmRegistration();
        await("refused", () -> FAILED.equals(p.message()));
        watcher.join();
        // The 500 ms poll spans about five frames; a loop that waited for the send would show two ticks.
        assertTrue("the game draws on while it sends", ticksWhileSending.size() > 2);
        // Unpaid, the send fails: the page stays on stage 4, and level and llk1_try both hold 1.
        p.answer(FIRE);
        assertEquals("the registration page stays", 4, p.stage());
        assertEquals(1, num(p.game, "level"));
        assertArrayEquals(new int[] {1}, p.rms("llk1_try"));

        // Once paid, FIRE and LEFT_SOFT send the rest, and level reaches 5, which the test counts
        // as four sent messages.
        Connection.paid = true;
        p.key(FIRE);
        p.answer(LEFT_SOFT);
        p.awaitStage(5);
        assertEquals("four messages sent", 5, num(p.game, "level"));
        assertArrayEquals(new int[] {5}, p.rms("llk1_try"));
        assertEquals("two bombs given", 3, ((int[]) get(p.game, "counters"))[0]);
        assertEquals("the tutorial level", 1, num(p.game, "newGame"));
        assertEquals(0, num(p.game, "currentPoint"));
    }

    @Test
    public void itemsAreBoughtOnlyWithSentMessages() throws Exception {
        p = Phone.inTutorial();
        int[] counters = (int[]) get(p.game, "counters");
        Object play = p.page(5);
        // The tutorial has one reshuffle: the first key 3 uses it, and the second finds 0 and
        // opens the purchase prompt with stop 4.
        p.key('3');
        assertEquals(0, counters[1]);
        p.key('3');
        assertEquals("an empty item asks for a purchase", 4, num(play, "stop"));
        assertTrue(p.message(), p.message().startsWith("只需2元") && p.message().contains("已经发送0条"));
        // Unpaid, the purchase fails with stop 6 and changes no count, and closing the message
        // resumes play.
        p.answer(LEFT_SOFT);
        await("refused", () -> num(play, "stop") == 6);
        assertEquals(FAILED, p.message());
        assertArrayEquals(new int[] {3, 0, 1}, counters);
        assertArrayEquals(new int[] {0}, p.rms("llk1_reset"));
        p.answer(LEFT_SOFT);
        assertEquals("play goes on", 0, num(play, "stop"));

        // Paid, three reshuffles are added and the time item rises to 2; the wait also needs
        // llk1_time to change from 1, so the stores are written before the test reads them.
        Connection.paid = true;
        p.key('3');
        p.answer(LEFT_SOFT);
        await("bought", () -> num(play, "stop") == 0 && p.rms("llk1_time")[0] != 1);
        assertArrayEquals("three reshuffles and one time item", new int[] {3, 3, 2}, counters);
        assertArrayEquals(new int[] {3}, p.rms("llk1_reset"));
        assertArrayEquals(new int[] {2}, p.rms("llk1_time"));
        assertArrayEquals(new int[] {0}, p.rms("sen_num"));
    }
}
