/*
 * Plays stages by driving StageScene directly. Tests enter a stage through GameWorld.enterStage
 * and scene 18, then move actors, set hit points and call updateScene or resolveHits. This checks
 * movement, combat, traps, pickups, lives, saves and the shipped level data. fight skips the
 * opening cutscene and waits for the first fight. play wins a whole stage by placing each live
 * enemy of the current zone in front of the player and striking. start resets the shared statics,
 * with enemy AI off.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class StageSceneTest {
    /**
     * ZERO is 48, the character code of the 0 key. The arrows, FIRE and LEFT_SOFT are negative
     * device codes.
     */
    static final int FIRE = -5, RIGHT = -4, LEFT = -3, UP = -1, DOWN = -2, ZERO = 48, LEFT_SOFT = -6;

    GameWorld world;
    StageScene stage;

    @Before
    public void start() {
        world = new GameWorld(Phone.midlet(), (byte) 2, (short) 118, (short) 6);
        StageScene.player = null;
        // With AI off, enemies stay where a test puts them. Only the spearman test turns it back
        // on.
        Monster.aiEnabled = false;
        SoundPlayer.setSfxEnabled(false);
        GameWorld.difficulty = 1;
        GameWorld.characterId = 0;
    }

    void enter(int number) {
        GameWorld.enterStage((byte) number);
        // resumeState and sequenceGroup are zeroed before the switch, so values left by an earlier
        // test do not carry into the new stage.
        GameWorld.resumeState = 0;
        GameScreen.sequenceGroup = 0;
        world.switchScene((byte) 18);
        stage = (StageScene) world.scenes[18];
    }

    /**
     * The key stays down for the given number of updates, then one more update runs after its
     * release.
     */
    void hold(int key, int ticks) {
        world.keyPressed(key);
        for (int t = 0; t < ticks; t++) {
            world.updateScene();
        }
        world.keyReleased(key);
        world.updateScene();
    }

    /** Skips the opening cutscene and waits for the first fight to start. */
    void fight() {
        // Stops at phase 2 with subState 0 or after 500 ticks. While phase is 1, LEFT_SOFT skips
        // the cutscene.
        for (int t = 0; t < 500 && !(StageScene.phase == 2 && stage.subState == 0); t++) {
            if (StageScene.phase == 1) {
                GameScreenTest.press(world, LEFT_SOFT);
            }
            world.updateScene();
        }
    }

    /** Skips the cutscenes and wins the fights, enemy by enemy, zone by zone, until the stage is left. */
    void play(int ticks) {
        int number = GameWorld.stage;
        // Ends when the scene leaves 18, the stage number changes or phase 3 begins. The ticks
        // argument caps the loop.
        for (int t = 0; t < ticks && world.getSceneIndex() == 18 && GameWorld.stage == number && StageScene.phase != 3; t++) {
            if (StageScene.phase == 1 && stage.subState == 0) {
                GameScreenTest.press(world, LEFT_SOFT);
                continue;
            }
            Monster player = StageScene.player, target = null;
            // Only in phase 2, the last live actor of kind 8 or lower whose rank matches
            // GameWorld.level becomes the target.
            for (int i = 0; i < stage.actorCount && StageScene.phase == 2; i++) {
                Monster actor = stage.actors[i];
                if (actor != player && !actor.removed && actor.kind <= 8 && actor.rank == GameWorld.level && actor.hitPoints > 0) {
                    target = actor;
                }
            }
            // The target is moved 20 px to the player's right with the facing set to 4, and the
            // player's HP is refilled before every strike.
            if (target != null && player.active) {
                player.setFacing((byte) 4);
                target.x = player.x + 20;
                target.y = player.y;
                player.hitPoints = Monster.maxHealth[0];
                GameScreenTest.press(world, FIRE);
            } else {
                // With no target, the player walks right and down toward the next zone.
                world.keyPressed(RIGHT);
                world.keyPressed(DOWN);
                world.updateScene();
                world.keyReleased(RIGHT);
                world.keyReleased(DOWN);
            }
        }
    }

    @Test
    public void stageOnePlaysThroughItsZonesToTheNextStory() {
        GameWorld.maxStage = 0;
        enter(0);
        assertEquals("the opening cutscene", 1, StageScene.phase);
        play(5000);
        assertEquals(1, GameWorld.stage);
        assertEquals("the next stage's loading screen and story", 1, world.getSceneIndex());
        assertEquals("progress is saved", 0, SaveStore.readRecord("SAVE", 1)[0]);
        enter(1);
        // Record 1 of SAVE holds 0 after stage 0 is cleared, and 1 once stage 1 is entered.
        assertEquals(1, SaveStore.readRecord("SAVE", 1)[0]);
    }

    @Test
    public void thePlayerAnswersOnceTheFightStarts() {
        enter(0);
        Monster player = StageScene.player;
        int x = player.x, y = player.y;
        // During the opening cutscene the player's position must not change.
        hold(RIGHT, 3);
        assertEquals("no control in a cutscene", x, player.x);
        fight();
        hold(RIGHT, 3);
        assertTrue(player.x > x);
        // Three ticks left undo three ticks right, so movement speed is the same in both
        // directions. The same holds for UP and DOWN.
        hold(LEFT, 3);
        assertEquals(x, player.x);
        hold(UP, 3);
        assertTrue(player.y < y);
        hold(DOWN, 3);
        assertEquals(y, player.y);

        // A tap followed by a second press before the next update counts as a double tap and gives
        // action 9.
        GameScreenTest.press(world, RIGHT);
        world.keyPressed(RIGHT);
        world.updateScene();
        assertEquals("a double tap dashes", 9, player.action);
        world.keyReleased(RIGHT);
        for (int t = 0; t < 20; t++) {
            world.updateScene();
        }

        Monster enemy = stage.actors[0] == player ? stage.actors[1] : stage.actors[0];
        enemy.x = player.x + 20;
        enemy.y = player.y;
        GameScreenTest.press(world, FIRE);
        GameScreenTest.press(world, FIRE);
        GameScreenTest.press(world, FIRE);
        assertTrue("hits chain into the combo", player.spriteId >= 15);
        for (int t = 0; t < 30; t++) {
            world.updateScene();
        }

        // The enemy is revived next to the player, and the player's HP is set to 50 so that the
        // cost can be read.
        enemy.removed = false;
        enemy.hitPoints = 100;
        enemy.setAction((byte) 0);
        enemy.x = player.x + 20;
        enemy.y = player.y;
        player.hitPoints = 50;
        GameScreenTest.press(world, ZERO);
        assertEquals("the Super Combo", 19, player.spriteId);
        for (int t = 0; t < 20; t++) {
            world.updateScene();
        }
        // 50 - 48 means the Super Combo takes 2 HP.
        assertEquals("it costs HP", 48, player.hitPoints);
    }

    @Test
    public void stagesTwoToFourTwoPlayThroughTheirFightsAndBosses() {
        for (int number = 1; number <= 4; number++) {
            enter(number);
            play(20000);
            assertEquals("stage " + number + " is cleared", number + 1, GameWorld.stage);
        }
    }

    @Test
    public void theLastStageEndsInTheCreditsAndUnlocksTheBonus() {
        GameWorld.unlockedBonus = false;
        enter(5);
        play(20000);
        assertEquals("the ending", 3, StageScene.phase);
        // Up to 3000 updates run until the scene leaves 18, and then FIRE is pressed.
        for (int t = 0; t < 3000 && world.getSceneIndex() == 18; t++) {
            world.updateScene();
        }
        GameScreenTest.press(world, FIRE);
        assertTrue(GameWorld.unlockedBonus);
        // Record 3 of SAVE holds the unlocked bonus as a first byte of 1.
        assertEquals(1, SaveStore.readRecord("SAVE", 3)[0]);
    }

    @Test
    public void claudiaPlaysAStage() {
        GameWorld.characterId = 6;
        enter(0);
        assertEquals(6, StageScene.player.kind);
        // Phase 0 at entry means there is no cutscene, so play goes straight to the fights.
        assertEquals("Claudia has no cutscenes", 0, StageScene.phase);
        play(5000);
        assertEquals(1, GameWorld.stage);
    }

    @Test
    public void losingEveryLifeEndsInTheHighScoreTable() {
        enter(2);
        fight();
        // A limit of 1 is set so the test can check that losing a life resets it to 0.
        GameWorld.stageTimeLimit = 1;
        StageScene.player.removed = true;
        world.updateScene();
        assertFalse("a life less, the player comes back", StageScene.player.removed);
        assertEquals(0, GameWorld.stageTimeLimit);
        StageScene.player.removed = true;
        world.updateScene();
        assertEquals("Continue?", 16, world.getSceneIndex());
        GameScreenTest.press(world, FIRE);
        assertEquals("Yes: a life less", 1, GameWorld.lives);
        assertEquals(1, world.getSceneIndex());

        // With no lives left and a score above the top entry, FIRE on scene 16 leads to name entry
        // instead of the loading screen.
        GameWorld.lives = 0;
        world.switchScene((byte) 16);
        GameWorld.score = GameWorld.highScores[0] + 1;
        GameScreenTest.press(world, FIRE);
        assertEquals("the name entry", 15, world.getSceneIndex());
        // One UP and then FIRE is expected to store " AAAA" at the top of the table and show scene
        // 12.
        GameScreenTest.press(world, -1);
        GameScreenTest.press(world, FIRE);
        assertEquals(12, world.getSceneIndex());
        assertEquals(" AAAA", GameWorld.highScoreNames[0]);
        // A new GameWorld reloads the table from the record store.
        new GameWorld(Phone.midlet(), (byte) 2, (short) 118, (short) 6);
        assertEquals("kept after a restart", GameWorld.score, GameWorld.highScores[0]);
    }

    @Test
    public void zonesFollowTheBarriers() {
        for (int level = 0; level < 6; level++) {
            LevelData.selectLevel(level, new StageScene(world));
            assertTrue(LevelData.levelBarrierCount > 1);
            for (int i = 1; i < LevelData.levelBarrierCount; i++) {
                assertTrue("barriers sorted", LevelData.levelBarrierX[i - 1] < LevelData.levelBarrierX[i]);
            }
        }
        enter(3);
        for (int i = 0; i < stage.actorCount; i++) {
            Monster actor = stage.actors[i];
            if (actor != StageScene.player && !actor.removed) {
                int zone = 0;
                // The zone is the index of the first barrier at or beyond the actor's x. For
                // example, barriers at 100 and 300 with x 250 give zone 1. Each actor's rank must
                // equal this index.
                while (actor.x > LevelData.levelBarrierX[zone]) {
                    zone++;
                }
                assertEquals(zone, actor.rank);
            }
        }
        assertTrue("stage 4-1 has more zones than its first fight", LevelData.levelBarrierCount > stage.phaseParams[3][1] + 1);
    }

    @Test
    public void enemyHitsCostMoreOnHarderDifficulty() {
        int[] lost = new int[3];
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            GameWorld.difficulty = (byte) difficulty;
            enter(0);
            fight();
            Monster player = StageScene.player;
            player.setAction((byte) 0);
            // A new kind-2 monster in action 3, facing 3 and 20 px to the player's right, replaces
            // actors[0], so resolveHits meets it.
            Monster enemy = new Monster((byte) 2, 18);
            enemy.setAction((byte) 3);
            enemy.setFacing((byte) 3);
            enemy.x = player.x + 20;
            enemy.y = player.y;
            stage.actors[0] = enemy;
            enemy.rank = 0;
            // The cooldown is zeroed and HP is set to 100, so lost[difficulty] is the damage from
            // this single resolveHits call.
            player.cooldown = 0;
            player.hitPoints = 100;
            player.resolveHits(stage);
            lost[difficulty] = 100 - player.hitPoints;
        }
        assertTrue(lost[0] > 0);
        // Damage must rise strictly from difficulty 0 to 1 to 2. For example, 4, 6 and 8 would
        // pass.
        assertTrue(lost[0] < lost[1] && lost[1] < lost[2]);
    }

    @Test
    public void anEnemyAtTheEnemiesBoundIsWithinThePlayersStrike() {
        enter(0);
        fight();
        Monster player = StageScene.player, enemy = stage.actors[0] == player ? stage.actors[1] : stage.actors[0];
        // The player stands at rightBound and the enemy at maxSpawnX on the same row. A FIRE held
        // for 6 ticks must still reach the enemy.
        player.x = stage.rightBound;
        enemy.x = stage.maxSpawnX;
        enemy.y = player.y;
        player.setFacing((byte) 4);
        hold(FIRE, 6);
        assertTrue(enemy.hitPoints < Monster.maxHealth[enemy.kind]);
    }

    @Test
    public void theSpearmanLungesFromTheEnemiesBoundAndItsBlowLands() {
        enter(0);
        fight();
        // AI is switched on for this test only; start turns it off again.
        Monster.aiEnabled = true;
        Monster player = StageScene.player, spearman = new Monster((byte) 5, 21);
        stage.actors[0] = spearman;
        spearman.rank = 0;
        player.x = stage.rightBound;
        player.cooldown = 0;
        player.hitPoints = 100;
        spearman.x = stage.maxSpawnX;
        spearman.y = player.y;
        spearman.setFacing((byte) 3);
        spearman.setAction((byte) 3);
        for (int t = 0; t < 8; t++) {
            world.updateScene();
        }
        // After 8 updates the spearman must have moved more than 20 px left of maxSpawnX and hurt
        // the player.
        assertTrue("toward the player", spearman.x < stage.maxSpawnX - 20);
        assertTrue(player.hitPoints < 100);
    }

    @Test
    public void aTrapSpringsOnThePlayer() {
        enter(0);
        fight();
        Monster player = StageScene.player, trap = stage.traps[0];
        trap.rank = 0;
        // The player starts 10 px left of the trap on its row. Within 10 updates the trap must be
        // consumed and the player hurt.
        player.x = trap.x - 10;
        player.y = trap.y;
        player.cooldown = 0;
        player.hitPoints = 100;
        for (int t = 0; t < 10; t++) {
            world.updateScene();
        }
        assertTrue("sprung", trap.consumed);
        assertTrue(player.hitPoints < 100);
    }

    @Test
    public void containersBreakIntoPickupsThatHeal() {
        enter(0);
        fight();
        Monster player = StageScene.player, box = null;
        for (int i = 0; i < stage.actorCount; i++) {
            if (stage.actors[i].kind == 10) {
                box = stage.actors[i];
            }
        }
        box.rank = 0;
        player.setFacing((byte) 4);
        player.x = box.x - 20;
        player.y = box.y;
        // Strikes repeat, with 10 updates after each, until the kind changes or 10 tries have
        // passed.
        for (int t = 0; t < 10 && box.kind == 10; t++) {
            GameScreenTest.press(world, FIRE);
            for (int k = 0; k < 10; k++) {
                world.updateScene();
            }
        }
        assertEquals("the broken container leaves a pickup", 9, box.kind);
        // Standing on the pickup with 10 HP, the player presses FIRE to collect it, which must
        // restore maxHealth[0].
        player.x = box.x;
        player.hitPoints = 10;
        GameScreenTest.press(world, FIRE);
        assertTrue("picked up", box.consumed);
        assertEquals(Monster.maxHealth[0], player.hitPoints);
    }

    @Test
    public void theShippedFilesLoad() {
        assertTrue("the loading animation", LevelData.getFramePartCount(50) >= 5);
        for (int frame = 0; frame < 134; frame++) {
            // Every frame from 0 to 133 needs at least one part and a positive modulus.
            assertTrue(LevelData.getFramePartCount(frame) > 0 && LevelData.frameModulus[frame] > 0);
        }
        assertTrue(LevelData.scriptLength[6] >= 88);
        // Each pair gives a frame number and the least part count it needs. For example, frame 54
        // needs at least 9.
        int[][] moves = {{54, 9}, {44, 4}, {46, 17}, {62, 2}, {103, 5}};
        for (int i = 0; i < moves.length; i++) {
            assertTrue("a cell for every step of frame " + moves[i][0], LevelData.getFramePartCount(moves[i][0]) >= moves[i][1]);
        }
        // Consecutive partSubIndex entries bound the sub-entries of one part, so the first part of
        // frame 14 must have exactly 2.
        assertEquals("a body and a weapon box", 2, LevelData.partSubIndex[LevelData.framePartStart[14] + 1]
                - LevelData.partSubIndex[LevelData.framePartStart[14]]);
        for (int level = 0; level < 6; level++) {
            int players = 0;
            for (int i = 0; i < LevelData.objectCounts[level]; i++) {
                // Object type 16 is counted as the player, and each of the six levels must have
                // exactly one.
                players += LevelData.objectTypes[level][i] == 16 ? 1 : 0;
            }
            assertEquals(1, players);
        }
    }
}
