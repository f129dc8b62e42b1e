package mtime.game;

import org.junit.After;
import org.microemu.cldc.sms.Connection;

/** A test that starts the game on a Phone; the billing stand-in is unpaid again after each test. */
public abstract class PhoneTest {
    protected Phone p;

    @After
    public void stop() {
        // Reset before stop, so the flag is cleared even if stop throws.
        Connection.paid = false;
        if (p != null) {
            p.stop();
        }
    }
}
