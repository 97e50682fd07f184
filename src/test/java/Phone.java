import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator (headless, memory record stores) with GameMidlet started:
 * the test class is loaded by the MIDlet's class loader, as the game's own classes are, so that
 * the game reads its resources and shares its statics with the test.
 */
public final class Phone extends BlockJUnit4ClassRunner {

    public Phone(Class<?> test) throws Exception {
        super(load(test));
    }

    /**
     * Synchronized and guarded, so the emulator starts once per JVM however many test classes use
     * this runner.
     */
    private static synchronized Class<?> load(Class<?> test) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[] { "GameMidlet" });
            // Waits at most 100 x 50 ms = 5 s for the MIDlet's first screen.
            for (int i = 0; i < 100 && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null; i++) {
                Thread.sleep(50);
            }
        }
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // The MIDlet's loader must find the test classes, so a test loaded through it sees the
        // game's statics.
        loader.addURL(new File("target/test-classes").toURI().toURL());
        // These classes skip the loader's preprocessing, so the runner and the JUnit types match
        // on both sides.
        String[] shared = { "Phone", "org.junit.Test", "org.junit.Before", "org.junit.Assert", "org.junit.runner.RunWith" };
        for (int i = 0; i < shared.length; i++) {
            loader.disableClassPreporcessing(shared[i]);
        }
        return loader.loadClass(test.getName());
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Lets the MIDlet's own thread run a few of its 100 ms ticks. */
    public static void tick() throws InterruptedException {
        // 400 ms is about four of the MIDlet's 100 ms ticks.
        Thread.sleep(400);
    }
}
