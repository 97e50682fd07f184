/*
 * Drives GameWorld scene by scene from the test thread. It feeds key codes and calls updateScene
 * by hand, then checks scene indices, static game state, saved records and rendered pixels. press
 * and run are the building blocks, and toMenu chains them from the sound question to the main
 * menu, where most tests begin. Statics such as violence, unlockedBonus and the sound flags
 * outlive a single test, so tests that change them set them back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class GameScreenTest {
    /**
     * These are the negative device key codes that GameWorld receives.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    GameWorld world;

    @Before
    public void start() {
        world = new GameWorld(Phone.midlet(), (byte) 2, (short) 118, (short) 6);
    }

    /**
     * Runs one update with the key held down and one after it is released, so handlers that act on
     * either the press or the release both see it.
     */
    static void press(GameWorld world, int key) {
        world.keyPressed(key);
        world.updateScene();
        world.keyReleased(key);
        world.updateScene();
    }

    static void run(GameWorld world, int scene, int ticks) {
        // The loop stops as soon as the scene changes, so ticks is only an upper bound.
        for (int i = 0; i < ticks && world.getSceneIndex() == scene; i++) {
            world.updateScene();
        }
    }

    /** Paints the current scene and returns the colour it left at (x, y). */
    static int render(GameWorld world, int x, int y) {
        // Paints into a fresh off-screen image the size of the screen. The renderer stays bound to
        // this image afterwards.
        Image screen = Image.createImage(176, 208);
        world.getRenderer().bind(screen.getGraphics());
        world.scenes[world.getSceneIndex()].render(world.getRenderer());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so results compare with plain 0xRRGGBB values.
        return pixel[0] & 0xffffff;
    }

    static void render(GameWorld world) {
        render(world, 0, 0);
    }

    /** From "Enable Sound?" through the loading screen, the slide and "Press Any Key" to the menu. */
    static void toMenu(GameWorld world) {
        press(world, RIGHT_SOFT);
        run(world, 0, 200);
        run(world, 3, 200);
        run(world, 4, 10);
        press(world, FIRE);
    }

    @Test
    public void enableSoundLoadsAndReachesTheMenu() {
        // A pixel near the centre that differs from 0x151208 counts as drawn.
        assertTrue("the question is drawn before the loading screen", render(world, 88, 103) != 0x151208);
        press(world, RIGHT_SOFT);
        assertEquals("No saves the sound off", 0, SaveStore.readRecord("GameEffect", 1)[0]);
        assertEquals(0, world.getSceneIndex());
        run(world, 0, 200);
        assertEquals("the loading screen ends on the slide", 3, world.getSceneIndex());
        run(world, 3, 200);
        assertEquals(4, world.getSceneIndex());
        render(world);
        press(world, FIRE);
        assertEquals("any key opens the main menu", 5, world.getSceneIndex());
        assertTrue("the title, loaded by the loading screen, is drawn", render(world, 88, 40) != 0x151208);
    }

    @Test
    public void settingsAreSavedAndRead() {
        // Stores a known violence value, so the toggle below starts from the saved state.
        GameWorld.violence = true;
        GameWorld.saveViolence();
        toMenu(world);
        press(world, DOWN);
        press(world, DOWN);
        press(world, DOWN);
        press(world, FIRE);
        assertEquals(9, world.getSceneIndex());
        boolean sound = SoundPlayer.isSfxEnabled(), vibration = SoundPlayer.isVibrationEnabled();
        boolean violence = GameWorld.violence;
        // FIRE toggles the first option, and each DOWN plus FIRE toggles the next one. All three
        // flags are expected to be flipped.
        press(world, FIRE);
        press(world, DOWN);
        press(world, FIRE);
        press(world, DOWN);
        press(world, FIRE);
        press(world, RIGHT_SOFT);
        assertEquals(5, world.getSceneIndex());
        assertEquals(!violence, GameWorld.violence);
        assertEquals(!vibration, SoundPlayer.isVibrationEnabled());

        // A new GameWorld reads the settings back from the record store.
        new GameWorld(Phone.midlet(), (byte) 2, (short) 118, (short) 6);
        assertEquals("after a restart", !sound, SoundPlayer.isSfxEnabled());
        assertEquals(!vibration, SoundPlayer.isVibrationEnabled());
        assertEquals(!violence, GameWorld.violence);
        // Sound is left off for the tests that follow.
        SoundPlayer.setSfxEnabled(false);
    }

    @Test
    public void instructionsAndAboutScrollAndGoBack() {
        toMenu(world);
        for (int i = 0; i < 4; i++) {
            press(world, DOWN);
        }
        press(world, FIRE);
        assertEquals(13, world.getSceneIndex());
        press(world, DOWN);
        render(world);
        press(world, UP);
        // After RIGHT_SOFT returns to the menu, one more DOWN reaches scene 14, so the menu cursor
        // is expected to stay where it was.
        press(world, RIGHT_SOFT);
        press(world, DOWN);
        press(world, FIRE);
        assertEquals(14, world.getSceneIndex());
        render(world);
        press(world, RIGHT_SOFT);
        assertEquals(5, world.getSceneIndex());
    }

    @Test
    public void highScoreShowsFiveNamesAndScores() {
        toMenu(world);
        press(world, DOWN);
        press(world, DOWN);
        press(world, FIRE);
        assertEquals(12, world.getSceneIndex());
        run(world, 12, 20);
        render(world);
        assertEquals(5, GameWorld.highScoreNames.length);
        for (int i = 1; i < 5; i++) {
            assertTrue("highest first", GameWorld.highScores[i - 1] >= GameWorld.highScores[i]);
        }
        press(world, RIGHT_SOFT);
        assertEquals(5, world.getSceneIndex());
    }

    @Test
    public void startGameTellsTheStoryAndLoadsTheStage() {
        toMenu(world);
        press(world, FIRE);
        assertEquals("difficulty", 20, world.getSceneIndex());
        // DOWN followed by FIRE is expected to pick difficulty 2.
        press(world, DOWN);
        press(world, FIRE);
        assertEquals(2, GameWorld.difficulty);
        assertEquals("the story", 19, world.getSceneIndex());
        render(world);
        // UP is held for three ticks while the story is shown.
        world.keyPressed(UP);
        run(world, 19, 3);
        world.keyReleased(UP);
        press(world, LEFT_SOFT);
        assertEquals("Skip ends it: the loading screen", 1, world.getSceneIndex());
        run(world, 1, 400);
        assertEquals("the stage's story", 17, world.getSceneIndex());
        run(world, 17, 3000);
        assertEquals("the stage", 18, world.getSceneIndex());
    }

    @Test
    public void theBonusOffersClaudia() {
        GameWorld.unlockedBonus = true;
        toMenu(world);
        press(world, FIRE);
        press(world, FIRE);
        assertEquals("the character select", 8, world.getSceneIndex());
        render(world);
        // Key -4 moves the selection on to characterId 6.
        press(world, -4);
        press(world, FIRE);
        assertEquals(6, GameWorld.characterId);
        assertEquals("straight to the loading screen", 1, world.getSceneIndex());
        // Resets the flag so later tests see the bonus locked.
        GameWorld.unlockedBonus = false;
    }

    @Test
    public void continueOffersOnlyTheStagesReached() {
        GameWorld.maxStage = 2;
        toMenu(world);
        press(world, DOWN);
        press(world, FIRE);
        press(world, FIRE);
        assertEquals("stage select", 7, world.getSceneIndex());
        render(world);
        // Five DOWNs with maxStage 2 still select stage 2, so the cursor goes no further than the
        // last stage reached.
        for (int i = 0; i < 5; i++) {
            press(world, DOWN);
        }
        press(world, FIRE);
        assertEquals(2, GameWorld.stage);
        assertEquals(1, world.getSceneIndex());
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlines() {
        BitmapFont font = LevelData.defaultFont;
        // The width is that of "aaa bbb " plus one pixel. "aaa bbb " fits, "ccc" moves to the next
        // line, and the newline forces "d" onto its own line. Wrapped lines keep a trailing space.
        String[] lines = font.wrapText("aaa bbb ccc\nd".toCharArray(), font.stringWidth("aaa bbb ") + 1);
        assertArrayEquals(new String[] { "aaa bbb ", "ccc ", "d" }, lines);
        assertArrayEquals("a long word breaks where it no longer fits", new String[] { "aaaa", "aa" },
                font.wrapText("aaaaaa".toCharArray(), font.stringWidth("aaaa") + 1));
    }

    @Test
    public void highScoreInsertShiftsTheTableAndSavesIt() {
        int[] before = (int[]) GameWorld.highScores.clone();
        // One point above the second entry means it lands at index 1. The old entry 1 moves to 2,
        // the old entry 3 moves to 4, and the old last entry is dropped.
        GameWorld.score = before[1] + 1;
        assertTrue(world.addHighScore("NEWER"));
        assertEquals("NEWER", GameWorld.highScoreNames[1]);
        assertEquals(before[1] + 1, GameWorld.highScores[1]);
        assertEquals(before[1], GameWorld.highScores[2]);
        assertEquals(before[3], GameWorld.highScores[4]);
        assertArrayEquals(SaveStore.readRecord("SAVE", 5), record("NEWER", before[1] + 1));
        // A score one below the lowest entry is too low to enter the table.
        GameWorld.score = GameWorld.highScores[4] - 1;
        assertFalse("too low to qualify", world.addHighScore("LOWER"));
    }

    static byte[] record(String name, int score) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            // writeUTF writes a two-byte length followed by modified UTF-8, and writeInt writes
            // four big-endian bytes. For "NEWER" that gives 2 + 5 + 4 = 11 bytes.
            out.writeUTF(name);
            out.writeInt(score);
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
