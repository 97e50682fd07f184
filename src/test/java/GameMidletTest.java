/*
 * Walks the unlock flow on the running MIDlet. A purchase that cannot be sent keeps the trial
 * form, and Trial starts a single game loop. The trial clock then returns to the form, a reported
 * purchase is stored, and a fresh MIDlet starts unlocked. Phone.tick sleeps between steps so that
 * the MIDlet's own thread can react.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.norbelio.pa.client.SmsSender;

@RunWith(Phone.class)
public class GameMidletTest {

    @Test
    public void trialBuyExpiryAndPurchase() throws Exception {
        final GameMidlet midlet = (GameMidlet) Phone.midlet();
        final Display display = Display.getDisplay(midlet);
        assertSame("not unlocked: the trial form", midlet.form, display.getCurrent());

        // The purchase message is refused, so the status stays 0 and the form stays current.
        midlet.commandAction(midlet.buyCommand, midlet.form);
        Phone.tick();
        assertEquals("no SMS network: still unpaid", 0, midlet.engine.getStatus());
        assertSame(midlet.form, display.getCurrent());

        midlet.commandAction(midlet.trialCommand, midlet.form);
        Phone.tick();
        assertTrue("Trial starts the game", display.getCurrent() instanceof GameWorld);
        assertTrue(midlet.trialActive);
        int loops = gameLoops();
        // Pressing Trial a second time must not start another GameCanvas thread.
        midlet.commandAction(midlet.trialCommand, midlet.form);
        Phone.tick();
        assertEquals("Trial again: still one game loop", loops, gameLoops());

        // Setting the counter to the limit makes the next tick end the trial.
        midlet.frameCounter = GameMidlet.trialTicks;
        Phone.tick();
        assertSame("the trial is over", midlet.form, display.getCurrent());
        assertFalse(midlet.trialActive);

        // State 1 reports the purchase as sent. On the next tick the MIDlet writes 99 into the
        // first byte of record 1 of store "bb".
        SmsSender.setState(midlet.engine, 1);
        Phone.tick();
        assertEquals(99, SaveStore.readRecord("bb", 1)[0]);

        GameMidlet next = new GameMidlet();
        next.startApp();
        assertTrue("the next start goes straight to the game", next.isUnlocked());
        assertNotNull(next.gameCanvas);
        assertNull("no trial form, no trial clock", next.display);
    }

    static int gameLoops() {
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                // Counts stack frames rather than threads: each thread that is inside
                // GameCanvas.run adds one.
                loops += stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run") ? 1 : 0;
            }
        }
        return loops;
    }
}
