/*
 * Runs one stage as a chain of phases, each stepped and drawn by its own branch: a stage title
 * card, scripted cutscenes, side-scrolling fights split into barrier sections, and a closing
 * ending-and-credits scroll. The phase order for each stage comes from phaseTypes, with one
 * argument per phase in phaseParams. nextPhase walks that list and, once past its end, moves on to
 * the next stage or starts the ending. Each frame, update steps the current phase and then settles
 * the flash/shake timers and the key bitmasks; render repaints the whole 176x208 screen. During
 * cutscenes the value returned by the script in render steers the timing of the next update, so
 * the two calls depend on each other. Player, boss, phase, key masks and flash/shake values are
 * static, so they persist across scene switches.
 */
import javax.microedition.lcdui.Canvas;

public final class StageScene implements GameScene {
   public GameWorld game;
   private BitmapFont font;
   /**
    * Wrapped lines of the ending story and then the credits, drawn only in phase 3. The field
    * stays null until the ending starts, so updateCredits and the phase 3 render must never run
    * before it is filled.
    */
   String[] textLines = null;
   /**
    * Set when the scene resumes from pause, so the first update after re-entry does nothing but
    * clear this flag.
    */
   private boolean skipNextUpdate;
   private final int lineHeight;
   private final int halfLine;
   /**
    * Height of ten lines at one-and-a-half line spacing. With lineHeight 12 this is 10*(12+6)=180,
    * and resetStage then sets textY to (180+208)/2=194.
    */
   private final int lineSpan;
   private int textY;
   /**
    * One pixel width for each character of glyphChars, in the same order. render uses both arrays
    * to build the small HUD font that draws the "x" count and the score digits.
    */
   private static final byte[] glyphWidths = new byte[]{6, 5, 7, 7, 7, 7, 7, 7, 7, 7, 6};
   private static final char[] glyphChars = "x1234567890".toCharArray();
   public static final String[] stageNames = new String[]{
      "Island of Planasia", "Corridor of Destiny", "City of Rome", "Dreadful Drainage", "Dreadful Drainage 2", "Bloodshed Coliseum"
   };
   public static final String[] stageLabels = new String[]{"Stage 1", "Stage 2", "Stage 3", "Stage 4-1", "Stage 4-2", "Stage 5"};
   /**
    * Counts down once per update and drives both screen shake and vibration. It may go negative
    * down to -shakeLimit, and that negative stretch works as a quiet pause before the next flash
    * can be armed.
    */
   public static byte flashTimer = 0;
   public static byte flashType = 0;
   public static byte shakeX = 0;
   public static byte shakeY = 0;
   /**
    * How far below zero flashTimer may count. The code treats "flashTimer == -shakeLimit" as
    * meaning the flash and its pause are over.
    */
   public static byte shakeLimit = 0;
   /**
    * For each stage, the ordered phase kinds: 0 is the title card, 1 a scripted cutscene, 2 a
    * fight. phase 3, the ending, is never listed here and is set only by nextPhase.
    */
   public byte[][] phaseTypes = new byte[][]{
      new byte[]{1, 0, 2}, new byte[]{0, 2, 1, 2, 1}, new byte[]{0, 2}, new byte[]{0, 2, 1, 2, 1}, new byte[]{0, 2}, new byte[]{0, 2, 1, 2, 1}
   };
   /**
    * Argument for each entry of phaseTypes, in the same position. For a cutscene it is the script
    * index passed to LevelData; for a fight it is the level at which the fight stops, with -1
    * meaning the fight runs to the last barrier.
    */
   public byte[][] phaseParams = new byte[][]{
      new byte[]{0, -1, -1}, new byte[]{-1, 2, 1, -1, 2}, new byte[]{-1, -1}, new byte[]{-1, 3, 3, -1, 4}, new byte[]{-1, -1}, new byte[]{-1, 3, 5, -1, 6}
   };
   /**
    * Vertical offset passed to drawTileLayer in cutscenes and the ending. Cutscenes set it to 32
    * and the ending to 34; the ending draw adds 15 more.
    */
   public static int drawOffset = 0;
   public int score;
   public int health;
   public byte actorCount;
   public byte trapCount;
   /**
    * Number of enemies of kind 8 or lower in the current section that are still not removed. The
    * section or fight ends only when this reaches zero.
    */
   public byte aliveCount;
   public Monster[] actors;
   public Monster[] spawnPool;
   public Monster[] traps;
   public static Monster[] slots = new Monster[2];
   public static Monster player;
   public static Monster boss;
   public int cameraMinX;
   public int cameraMaxX;
   public int leftBound;
   public int rightBound;
   public int minSpawnX;
   public int maxSpawnX;
   /**
    * Camera position in pixels. scrollX eases toward scrollTarget during fights and is set
    * directly in cutscenes and the ending.
    */
   public int scrollX;
   public int scrollTarget;
   public int scrollY;
   /**
    * Ticks 0-3 while the player must walk to the right edge. render shows image 66 when the value
    * is 2 or 3, so it blinks on for half of each 4-tick cycle.
    */
   public byte animFrame;
   public boolean bossDefeated = false;
   /**
    * Current phase kind, matching the values in phaseTypes plus 3 for the ending. It is static, so
    * onEnter can tell after a scene switch whether the ending was running.
    */
   public static int phase = 0;
   public int phaseIndex;
   /**
    * Its meaning depends on the phase: ticks for the title card and cutscenes, the stop level for
    * fights, and the number of text pages for the ending.
    */
   public int phaseLength;
   public int phaseTick;
   public int markTick;
   /**
    * markTick and markEnd bound a cutscene span requested by the script. A new key press while
    * jumping skips phaseTick ahead to markEnd.
    */
   public int markEnd;
   /**
    * -1 while the black bars open, 0 while the phase runs, and 1 while the bars close before
    * nextPhase.
    */
   public int subState;
   /**
    * Height in pixels of each black bar drawn by drawTransition. It runs from 104 (screen fully
    * covered) down to 0, and back up to 124.
    */
   public int transitionY;
   /**
    * Value returned by LevelData.runScript during render. -1 means no request, 0 holds the
    * cutscene at markTick, and a positive value opens a span of that many ticks.
    */
   public byte pendingJump;
   public boolean jumping;
   /**
    * Bitmask of keys currently down. Presses set bits at once, but releases wait in keysReleased
    * until the end of update, so a press and release inside one frame is still seen by one update.
    */
   public static int keysHeld;
   public static int keysReleased;
   /**
    * Copy of keysHeld taken at the end of the previous update. hasKeyChanged compares against it
    * to find fresh presses.
    */
   public static int keysPrev;

   /**
    * The line metrics come from LevelData.defaultFont, so that font must already exist when the
    * scene is built.
    */
   public StageScene(GameWorld game) {
      this.lineHeight = LevelData.defaultFont.getHeight();
      this.halfLine = this.lineHeight / 2;
      this.lineSpan = 10 * (this.lineHeight + this.halfLine);
      this.game = game;
   }

   @Override
   public final void onEnter() {
      this.skipNextUpdate = false;
      // 0 starts the stage fresh, 1 comes back from pause and drops one update, 2 keeps the
      // current state but restarts the music and resets the flag to 0.
      switch (GameWorld.resumeState) {
         case 0:
            this.resetStage(GameWorld.stage);
            // healthFilled makes sure the player is topped up to the kind 0 maximum only once.
            // Later stage starts keep whatever health the player carried over.
            if (!GameWorld.healthFilled) {
               player.hitPoints = Monster.maxHealth[0];
               GameWorld.healthFilled = true;
            }
            break;
         case 1:
            this.skipNextUpdate = true;
            break;
         case 2:
            GameWorld.resumeState = 0;
            GameWorld.queueSound(GameWorld.music, false);
      }

      // Re-entering while the ending is running rebuilds its text and scene from the start,
      // because textLines and the credit page count are not kept across a switch. A resume from
      // pause skips this and keeps the scroll position.
      if (phase == 3 && !this.skipNextUpdate) {
         LevelData.selectLevel(4, this);
         this.textLines = LevelData.defaultFont
            .wrapText(
               "After reading the will of Augustus Caesar, Agrippa dropped the will and left the City of Rome.\n\nTiberius remained as the new Caesar and nobody challenged him or the one would be sent to death.\n\nNobody knew what was said in the will. The rumour was that Augustus Caesar wanted Agrippa to be banished. Nobody was courageous to examine whether the will was true or not.  The only fact was this marked the beginning of the collapsing Roman Empire.\n\nThanks for Playing!"
                  .toCharArray(),
               140
            );
         this.phaseLength = 2;
         drawOffset = 34;
         this.scrollY = LevelData.scrollMaxY;
         player.action = 1;
         player.frameIndex = 0;
         player.frameCount = LevelData.getFramePartCount(9);
         player.frameTimer = LevelData.getFramePartWidth(9, player.frameIndex);
         this.textY = 208 + this.lineHeight;
         this.phaseTick = 0;
      }

      // Snap the shown score to the real one so the HUD does not start from a stale value.
      this.score = GameWorld.score;
   }

   /**
    * Counts only enemies of the current section. It leaves out the player, anything already
    * removed, and kinds above 8, so kind 9 and higher never block progress.
    */
   private void countAlive() {
      this.aliveCount = 0;

      for (int i = 0; i < this.actorCount; i++) {
         Monster actor = this.actors[i];
         if (!actor.removed && actor != player && actor.rank == GameWorld.level && actor.kind <= 8) {
            this.aliveCount++;
         }
      }
   }

   /**
    * Puts the stage back to its first section. The player is placed at (80,150), the bounds are
    * set to barrier 0, and the camera is centred on the player. It ends by calling nextPhase;
    * phaseIndex starts at -1, so that call lands on entry 0 of the stage's phase list.
    */
   private void resetStage(int stage) {
      this.pendingJump = -1;
      this.jumping = false;
      GameWorld.saveStage();
      this.phaseTick = 0;
      this.markTick = 0;
      this.markEnd = 0;
      this.phaseIndex = -1;
      this.textY = (this.lineSpan + 208) / 2;
      LevelData.selectLevel(stage, this);
      GameWorld.level = 0;
      this.health = player.hitPoints;
      player.x = 80;
      player.y = 150;
      player.respawn();
      player.setAction((byte)0);
      this.countAlive();
      this.bossDefeated = false;
      player.effectType = -1;
      this.leftBound = 0;
      // The right limit is the first barrier, but never closer than 50 px to the map's right end
      // (24 px per tile column).
      this.rightBound = LevelData.min(LevelData.levelBarrierX[0], LevelData.levelCols * 24 - 50);
      this.minSpawnX = this.leftBound - 50;
      this.maxSpawnX = this.rightBound + 50;
      this.cameraMinX = this.leftBound;
      // The screen is 176 px wide, so the camera may scroll until its right edge reaches
      // rightBound. Spawns may appear up to 50 px outside either bound.
      this.cameraMaxX = this.rightBound - 176;
      // Centre the player on the 176 px screen, then clamp to the section start and the map limit.
      // With player.x 80 and cameraMinX 0: max(80-88, 0)=0.
      this.scrollTarget = this.scrollX = LevelData.min(LevelData.max(player.x - 88, this.cameraMinX), LevelData.scrollMaxX);
      this.scrollY = LevelData.scrollMaxY;
      this.animFrame = 0;
      flashTimer = 0;
      flashType = 0;
      clearShake();
      this.nextPhase();
   }

   @Override
   public final void onExit() {
      // Clear all key state so a key held while leaving is not seen as still down on return.
      keysHeld = 0;
      keysReleased = 0;
      keysPrev = 0;
   }

   @Override
   public final void onPause() {
      GameWorld.resumeState = 1;
      this.game.switchScene((byte)11);
   }

   @Override
   public final void onResume() {
      GameWorld.queueSound(GameWorld.music, false);
   }

   /**
    * Moves to the next entry of the stage's phase list and sets that phase up. Past the end, it
    * either switches to the next stage or starts the ending. Flash, shake and player action are
    * reset first so nothing carries over from the last phase.
    */
   private void nextPhase() {
      player.setAction((byte)0);
      flashTimer = 0;
      flashType = 0;
      clearShake();
      this.phaseIndex++;
      this.animFrame = 0;
      if (this.phaseIndex < this.phaseTypes[GameWorld.stage].length) {
         phase = this.phaseTypes[GameWorld.stage][this.phaseIndex];
         this.subState = -1;
         this.transitionY = 104;
         this.phaseTick = 0;
         switch (phase) {
            case 0:
               // Title card lasts 20 updates; tickWait advances once phaseTick reaches it.
               this.phaseLength = 20;
               break;
            case 1:
               // A cutscene's length comes from the script table. Some scripts also pick a
               // starting scroll position before they run.
               this.phaseLength = LevelData.scriptLength[this.phaseParams[GameWorld.stage][this.phaseIndex]];
               switch (this.phaseParams[GameWorld.stage][this.phaseIndex]) {
                  case 0:
                     drawOffset = 32;
                     break;
                  case 1:
                     this.scrollX = 88;
                     drawOffset = 32;
                     break;
                  case 2:
                     drawOffset = 32;
                     break;
                  case 3:
                     this.scrollX = LevelData.scrollMaxX - 500;
                     drawOffset = 32;
                     break;
                  case 4:
                     drawOffset = 32;
                     break;
                  case 5:
                     this.scrollX = LevelData.scrollMaxX - 500;
                     drawOffset = 32;
                     break;
                  case 6:
                     // Start far enough back that the pan, which moves 6 px per tick only after
                     // tick 87, runs toward scrollMaxX by the end of the script.
                     this.scrollX = LevelData.scrollMaxX - (this.phaseLength - 80) * 6;
                     drawOffset = 32;
               }

               GameWorld.queueSound(GameWorld.music, false);
               break;
            case 2:
               // Pick the fight music for the stage; the same mapping is repeated below for a
               // stage change.
               switch (GameWorld.stage) {
                  case 0:
                     GameWorld.music = 1;
                     break;
                  case 1:
                     GameWorld.music = 2;
                     break;
                  case 2:
                     GameWorld.music = 1;
                     break;
                  case 3:
                     GameWorld.music = 3;
                     break;
                  case 4:
                     GameWorld.music = 3;
                     break;
                  case 5:
                     GameWorld.music = 4;
               }

               GameWorld.queueSound(GameWorld.music, false);
               // For fights this stores the stop level from phaseParams, which updateFight
               // compares with GameWorld.level.
               this.phaseLength = this.phaseParams[GameWorld.stage][this.phaseIndex];
               // For a later fight in the same stage, the player restarts at the old right edge.
               // The section bounds then move on to the barrier for the current level.
               if (GameWorld.level != 0) {
                  player.x = this.rightBound;
                  player.y = 150;
                  this.leftBound = this.rightBound - 50;
                  this.rightBound = LevelData.min(LevelData.levelBarrierX[GameWorld.level], LevelData.levelCols * 24 - 50);
                  this.minSpawnX = this.leftBound - 50;
                  this.maxSpawnX = this.rightBound + 50;
                  this.cameraMinX = this.leftBound;
                  this.cameraMaxX = this.rightBound - 176;
                  this.countAlive();
                  // Facing 4 leaves the player 58 px from the left of the view, any other facing
                  // 117 px, so more of the screen lies ahead of the player.
                  if (player.facing == 4) {
                     this.scrollTarget = LevelData.min(LevelData.max(player.x - 58, this.cameraMinX), this.cameraMaxX);
                  } else {
                     this.scrollTarget = LevelData.min(LevelData.max(player.x - 117, this.cameraMinX), this.cameraMaxX);
                  }
               }

               this.scrollX = this.scrollTarget;
         }

         // When the player is not kind 0, cutscenes are skipped by recursing to the next phase.
         // The early return keeps the rest of this call from acting on the skipped phase.
         if (player.kind != 0 && phase == 1) {
            this.nextPhase();
            return;
         }
      } else {
         // Past the last phase of stages 0-4, advance the stage and hand control to the screen
         // sequence. After switching to scene 1, the sequence step is forced to 3 and the scene it
         // names is opened.
         if (GameWorld.stage < 5) {
            GameWorld.stage++;
            switch (GameWorld.stage) {
               case 0:
                  GameWorld.music = 1;
                  break;
               case 1:
                  GameWorld.music = 2;
                  break;
               case 2:
                  GameWorld.music = 1;
                  break;
               case 3:
                  GameWorld.music = 3;
                  break;
               case 4:
                  GameWorld.music = 3;
                  break;
               case 5:
                  GameWorld.music = 4;
            }

            GameWorld.resumeState = 0;
            this.game.switchScene((byte)1);
            GameScreen.sequenceStep = 3;
            this.game.switchScene(GameScreen.stageSequences[GameScreen.sequenceGroup][GameScreen.sequenceStep]);
            return;
         }

         // After the last stage, a player who is not kind 0 ends the game at once with the score
         // capped at 7 digits. Kind 0 goes on to the ending.
         if (player.kind != 0) {
            if (GameWorld.score > 9999999) {
               GameWorld.score = 9999999;
            }

            this.game.onGameOver();
            return;
         }

         // Resetting the stage puts the player back in a normal state. The ending then reuses
         // level 4 as its backdrop and sets phase 3 directly, since no phaseTypes entry names it.
         this.resetStage(GameWorld.stage);
         LevelData.selectLevel(4, this);
         this.textLines = LevelData.defaultFont
            .wrapText(
               "After reading the will of Augustus Caesar, Agrippa dropped the will and left the City of Rome.\n\nTiberius remained as the new Caesar and nobody challenged him or the one would be sent to death.\n\nNobody knew what was said in the will. The rumour was that Augustus Caesar wanted Agrippa to be banished. Nobody was courageous to examine whether the will was true or not.  The only fact was this marked the beginning of the collapsing Roman Empire.\n\nThanks for Playing!"
                  .toCharArray(),
               140
            );
         this.phaseLength = 2;
         drawOffset = 34;
         this.scrollY = LevelData.scrollMaxY;
         player.action = 1;
         player.frameIndex = 0;
         player.frameCount = LevelData.getFramePartCount(9);
         player.frameTimer = LevelData.getFramePartWidth(9, player.frameIndex);
         this.textY = 208 + this.lineHeight;
         this.phaseTick = 0;
         phase = 3;
         GameWorld.music = 5;
         GameWorld.queueSound(GameWorld.music, false);
      }
   }

   /**
    * Because the test is equality, phaseLength must be at least 1. With 20, the phase lasts
    * exactly 20 updates.
    */
   private void tickWait() {
      this.phaseTick++;
      if (this.phaseTick == this.phaseLength) {
         this.nextPhase();
      }
   }

   /**
    * Steps a scripted cutscene. While the black bars open, the font spacing is set to 0; the
    * script then runs tick by tick, possibly held or skipped by requests from render; when it
    * ends, the bars close, spacing goes back to -1, and nextPhase is called.
    */
   private void updateCutscene() {
      switch (this.subState) {
         case -1:
            LevelData.defaultFont.setSpacing(0);
            this.transitionY -= 10;
            if (this.transitionY <= 0) {
               this.subState = 0;
               this.transitionY = 0;
               return;
            }
            break;
         case 0:
            // During a requested span, any key that changed since the last frame while some key is
            // down jumps phaseTick to markEnd and clears the span.
            if (this.jumping && keysHeld != 0 && (keysPrev ^ keysHeld) != 0) {
               this.pendingJump = -1;
               this.jumping = false;
               this.phaseTick = this.markEnd;
               this.markTick = 0;
               this.markEnd = 0;
               // For script 1 an early skip keeps scrollX in step with its 96 px loop while moving
               // it to the point the script expects after the jump.
               if (this.phaseParams[GameWorld.stage][this.phaseIndex] == 1 && this.phaseTick <= 30) {
                  this.scrollX = 664 + (this.scrollX - 88) % 96;
               }
            }

            // Open a span starting at the current tick. A request of 5 at tick 40 gives markTick
            // 40 and markEnd 45.
            if (this.pendingJump > 0) {
               this.markTick = this.phaseTick;
               this.markEnd = this.phaseTick + this.pendingJump;
               this.jumping = true;
               this.pendingJump = -1;
            }

            // A hold request pins phaseTick to markTick, so the script redraws the same tick until
            // a key skips on. Script 1 still scrolls during the hold before tick 56.
            if (this.pendingJump == 0) {
               this.phaseTick = this.markTick;
               if (this.phaseParams[GameWorld.stage][this.phaseIndex] == 1 && this.phaseTick < 56) {
                  this.scrollX += 6;
                  return;
               }
            } else {
               // When the last tick is reached, step back one so render never asks the script for
               // tick phaseLength, then start closing the bars.
               this.phaseTick++;
               if (this.phaseTick == this.phaseLength) {
                  this.phaseTick--;
                  this.subState = 1;
                  this.transitionY = 0;
               }

               switch (this.phaseParams[GameWorld.stage][this.phaseIndex]) {
                  case 0:
                     if (this.phaseTick < 23) {
                        this.scrollX += 6;
                     }
                     break;
                  case 1:
                     if (this.phaseTick < 55) {
                        this.scrollX += 6;
                     }

                     // Script 1 loops its scenery: once scrollX lands between 568 and 600 it jumps
                     // back to 88.
                     if (this.scrollX < 568 || this.scrollX > 568 + 32) {
                        break;
                     }

                     this.scrollX = 88;
                     break;
                  case 2:
                     break;
                  case 3:
                     // Script 3 pans 6 px per tick for ticks 0-15, pauses, then pans 23 px per
                     // tick for ticks 49-65.
                     if (this.phaseTick < 16) {
                        this.scrollX += 6;
                     } else if (this.phaseTick >= 16 + 33 && this.phaseTick < 49 + 17) {
                        this.scrollX += 23;
                     }
                     break;
                  case 4:
                     // Script 4 arms an 11-tick type 1 flash near its start and end, and 3-tick
                     // type 2 flashes at ticks 90, 94 and 98. Setting shakeLimit to 0 makes
                     // flashTimer stop at 0, which lets the next flash be armed. Any other tick
                     // clears all effects.
                     if (this.phaseTick <= 38 || this.phaseTick >= 173) {
                        if (flashTimer == -shakeLimit) {
                           flashTimer = 11;
                           flashType = 1;
                           shakeLimit = 0;
                           break;
                        }
                     } else if (this.phaseTick == 90 || this.phaseTick == 94 || this.phaseTick == 98) {
                        if (flashTimer == -shakeLimit) {
                           flashTimer = 3;
                           flashType = 2;
                           shakeLimit = 0;
                           break;
                        }
                     } else {
                        flashTimer = 0;
                        flashType = 0;
                        clearShake();
                     }
                     break;
                  case 5:
                     // Scripts 5 and 6 keep flash and shake cleared on every tick.
                     flashTimer = 0;
                     flashType = 0;
                     clearShake();
                     if (this.phaseTick < 23) {
                        this.scrollX += 9;
                     }
                     break;
                  case 6:
                     flashTimer = 0;
                     flashType = 0;
                     clearShake();
                     if (this.phaseTick > 87) {
                        this.scrollX += 6;
                     }
               }

               return;
            }
            break;
         case 1:
            // Bars close 10 px per update; at 124 they overlap the 208 px screen, so the phase
            // change happens while the screen is black.
            this.transitionY += 10;
            if (this.transitionY >= 124) {
               LevelData.defaultFont.setSpacing(-1);
               this.nextPhase();
            }
      }
   }

   /**
    * Steps a fight. It opens the bars and hands control to the player, then each frame updates the
    * actors and handles boss death, minion respawn, hits, player death and section progress. It
    * also eases the camera and HUD values. When the fight stops, the bars close and nextPhase is
    * called.
    */
   private void updateFight() {
      switch (this.subState) {
         case -1:
            this.transitionY -= 10;
            if (this.transitionY <= 0) {
               this.transitionY = 0;
               this.subState = 0;
               player.active = true;
               // Give the player control facing direction 4 only once the bars are fully open,
               // with a cooldown of 18 before the first action.
               player.cooldown = 18;
               player.setAction((byte)0);
               player.setFacing((byte)4);
            }
            break;
         case 0:
            byte currentLevel = GameWorld.level;

            // Actors of the current or an earlier section are updated; those ranked for later
            // sections stay frozen until the player reaches them.
            for (int i = 0; i < this.actorCount; i++) {
               Monster actor;
               if ((actor = this.actors[i]).rank <= currentLevel) {
                  actor.update(this);
               }
            }

            // The boss is checked only when it belongs to the current section and has not already
            // been handled.
            if (boss != null && boss.rank == currentLevel && !this.bossDefeated) {
               if (boss.hitPoints <= 0) {
                  this.bossDefeated = true;
                  player.victory = true;
                  player.active = false;

                  // On the boss's death, every other actor of kind below 9 is told to flee.
                  for (int i = 0; i < this.actorCount; i++) {
                     Monster actor;
                     if ((actor = this.actors[i]) != player && actor.kind < 9) {
                        actor.flee(this);
                     }
                  }
               } else {
                  // respawn defeated minions while the boss is still alive
                  for (int i = 0; i < this.actorCount; i++) {
                     Monster actor;
                     // A removed minion of kind 5 or below in the boss's section comes back with
                     // full health. It is placed half its width inside the left or right spawn
                     // limit, chosen at random; with tileBlockWidths 2 that half width is
                     // 2*24>>1=24 px.
                     if ((actor = this.actors[i]).rank == currentLevel && actor != player && actor != boss && actor.kind <= 5 && actor.removed) {
                        this.aliveCount++;
                        actor.consumed = false;
                        actor.removed = false;
                        actor.hitPoints = Monster.maxHealth[actor.kind];
                        actor.setAction((byte)0);
                        int halfWidth = LevelData.tileBlockWidths[actor.level] * 24 >> 1;
                        actor.x = GameWorld.randomInRange(2) == 0 ? this.minSpawnX + halfWidth : this.maxSpawnX - halfWidth;
                     }
                  }
               }
            }

            // Once the boss is beaten the player stops taking regular hits, though traps are still
            // checked below.
            if (!this.bossDefeated) {
               player.resolveHits(this);
            }

            // A landed super combo costs the player 2 hit points, taken only once the player is
            // back in action 0, 1, 2 or 9; clearing the flag stops it from charging twice.
            if (player.superComboLanded && (player.action == 0 || player.action == 1 || player.action == 2 || player.action == 9)) {
               player.hitPoints -= 2;
               player.superComboLanded = false;
            }

            if (this.trapCount > 0) {
               player.resolveTrapHits(this);
            }

            if (player.removed) {
               // stageTimeLimit is the count shown as "x N" on the HUD. Each respawn uses one and
               // resets the actors of the reached sections to action 12; at zero, scene 16 opens
               // instead.
               if (GameWorld.stageTimeLimit > 0) {
                  GameWorld.stageTimeLimit--;
                  player.respawn();
                  player.hitPoints = Monster.maxHealth[0];

                  for (int i = 0; i < this.actorCount; i++) {
                     Monster actor = this.actors[i];
                     if (player != actor && actor.rank <= currentLevel) {
                        actor.setAction((byte)12);
                     }
                  }
               } else {
                  GameWorld.resumeState = 1;
                  this.game.switchScene((byte)16);
               }
            } else if (this.aliveCount == 0) {
               // At the last barrier, stages 1, 3 and 5 end the fight as soon as the section is
               // clear. Other stages first make the player walk within 35 px of the right bound,
               // with the arrow blinking until then.
               if (currentLevel >= LevelData.levelBarrierCount - 1) {
                  if (GameWorld.stage != 1 && GameWorld.stage != 3 && GameWorld.stage != 5) {
                     if (this.rightBound - player.x < 35) {
                        player.active = false;
                        this.transitionY = 0;
                        this.subState = 1;
                        this.animFrame = 0;
                     } else {
                        this.animFrame = (byte)((this.animFrame + 1) % 4);
                     }
                  } else {
                     player.active = false;
                     this.transitionY = 0;
                     this.subState = 1;
                     this.animFrame = 0;
                  }
               } else if (this.phaseLength != -1 && currentLevel == this.phaseLength) {
                  if (this.rightBound - player.x < 35) {
                     player.active = false;
                     this.transitionY = 0;
                     this.subState = 1;
                     this.animFrame = 0;
                  } else {
                     this.animFrame = (byte)((this.animFrame + 1) % 4);
                  }
               } else if (this.rightBound - player.x < 35) {
                  GameWorld.level++;
                  this.leftBound = this.rightBound - 50;
                  this.rightBound = LevelData.min(LevelData.levelBarrierX[GameWorld.level], LevelData.levelCols * 24 - 50);
                  this.minSpawnX = this.leftBound - 50;
                  this.maxSpawnX = this.rightBound + 50;
                  this.cameraMinX = this.leftBound;
                  this.cameraMaxX = this.rightBound - 176;
                  this.countAlive();
                  this.animFrame = 0;
               } else {
                  this.animFrame = (byte)((this.animFrame + 1) % 4);
               }
            }

            // A single bubble pass by y moves at most one actor per position each frame. Repeated
            // every frame, it keeps actors with higher y drawn later, and so in front.
            sortByDepth(this.actors, this.actorCount - 1);
            if (player.facing == 4) {
               this.scrollTarget = LevelData.min(LevelData.max(player.x - 58, this.cameraMinX), this.cameraMaxX);
            } else {
               this.scrollTarget = LevelData.min(LevelData.max(player.x - 117, this.cameraMinX), this.cameraMaxX);
            }

            // The camera moves a quarter of the remaining distance each frame. From 100 toward 140
            // it goes to 110, then 117, 122, and so on. Integer division stops it up to 3 px
            // short.
            this.scrollX = this.scrollX + (this.scrollTarget - this.scrollX) / 4;
            if (GameWorld.score > 9999999) {
               GameWorld.score = 9999999;
            }

            // The shown score is set straight to the real score each frame; the 9999999 cap above
            // keeps it at seven digits for the HUD.
            this.score = this.score + (GameWorld.score - this.score);
            // Health eases by half the gap, but the rise is capped at 10 per frame while a drop is
            // not. From 40 toward 100 it gains 10; from 100 toward 60 it falls 20.
            this.health = this.health + LevelData.min((player.hitPoints - this.health) / 2, 10);
            // Stage index 4 adds random flash-and-shake bursts during fights. A new one is armed
            // only after the previous one has counted down to -shakeLimit.
            if (flashTimer != -shakeLimit || GameWorld.stage != 4) {
               break;
            }

            flashTimer = (byte)(20 + GameWorld.randomInRange(20));
            flashType = 2;
            shakeLimit = (byte)(20 + GameWorld.randomInRange(20));
            break;
         case 1:
            this.transitionY += 10;
            // When the bars are fully closed, a player who died with no respawns left goes to
            // scene 16. Otherwise a fight stopped at its phaseParams level advances the level
            // before the next phase.
            if (this.transitionY >= 124) {
               if (player.removed && GameWorld.stageTimeLimit == 0) {
                  this.game.switchScene((byte)16);
                  return;
               }

               if (this.aliveCount == 0 && GameWorld.level < LevelData.levelBarrierCount - 1 && this.phaseLength != -1 && GameWorld.level == this.phaseLength) {
                  GameWorld.level++;
               }

               this.nextPhase();
            }
      }
   }

   /**
    * Steps the ending. The player plays an animation loop, the story and then the credits scroll
    * up, and the background pans. After the second page finishes or is skipped, the bonus is
    * unlocked and the game ends.
    */
   private void updateCredits() {
      if (this.phaseTick >= this.phaseLength) {
         this.game.unlockBonus();
         this.game.onGameOver();
      }

      if (player.frameTimer > 0) {
         player.frameTimer--;
      }

      // Advance the animation frame when its timer runs out. The next frame's duration comes from
      // animation 9's part widths, wrapping at frameCount.
      if (player.frameTimer <= 0) {
         player.frameIndex = (player.frameIndex + 1) % player.frameCount;
         player.frameTimer = LevelData.getFramePartWidth(9, player.frameIndex);
      }

      int textBottom;
      // A page is done when its bottom line rises above 128 minus one line height, or when key
      // 16384 or 32 is freshly pressed. Each finished page bumps phaseTick; with phaseLength 2,
      // the story is page 0 and the credits page 1.
      if ((textBottom = this.textY + this.textLines.length * (this.lineHeight + this.halfLine)) <= 128 - this.lineHeight
         || isKeyDown(16384) && hasKeyChanged(16384)
         || isKeyDown(32) && hasKeyChanged(32)) {
         this.phaseTick++;
         this.textY = 208 + this.lineHeight;
         this.textLines = LevelData.defaultFont
            .wrapText(
               "Publisher & Developer:\nExample Games\n\nGame Development:\nAlex Carter\nSam Doe\nJordan Lee\n\nGraphic Design:\nRiley\nCasey Moore\nTaylor Hill\n\nMusic:\nMorgan Blake\n\nScript:\nDana Moore\n\n\n\nThank you for playing.\nExample Games (c) 2007."
                  .toCharArray(),
               140
            );
      } else if (this.phaseTick != 1 || textBottom >= 128 - this.lineHeight + 75) {
         this.textY--;
         if (isKeyDown(2048)) {
            this.textY -= 3;
         }
      }

      // The backdrop pans 3 px per tick and wraps back to 0 at 288 px.
      this.scrollX += 3;
      if (this.scrollX >= 288) {
         this.scrollX = 0;
         this.scrollY = LevelData.scrollMaxY;
      }
   }

   @Override
   public final void update() {
      if (this.skipNextUpdate) {
         this.skipNextUpdate = false;
      } else {
         // Shake strength is the flash type, applied from the timer's phase. When the timer is not
         // positive, the shake is zeroed right after.
         setShake(flashTimer, flashType);
         if (flashTimer <= 0) {
            clearShake();
         }

         // A pause requested elsewhere is served here, before any phase logic runs.
         if (GameWorld.resumeState == 1) {
            this.game.switchScene((byte)11);
         } else {
            switch (phase) {
               case 0:
                  this.tickWait();
                  break;
               case 1:
                  this.updateCutscene();
                  break;
               case 2:
                  this.updateFight();
                  break;
               case 3:
                  this.updateCredits();
            }

            // Timer decrements stop at -shakeLimit; with shakeLimit 0 it stops at 0.
            if (flashTimer > -shakeLimit) {
               flashTimer--;
            }

            // Vibrate on ticks such as 38, 28, 18 and 8 of a long flash, about once every 10
            // ticks.
            if (flashTimer > 0 && flashTimer % 10 == 8) {
               SoundPlayer.vibrate();
            }

            GameWorld.flushPendingSound();
            // Releases are applied only after the phase logic has seen this frame's keys. Then
            // keysPrev is saved for edge detection in the next frame.
            applyReleases();
            keysPrev = keysHeld;
         }
      }
   }

   /**
    * Compares each actor with the next one, for indices 0 to count, so callers pass the last index
    * rather than the length.
    */
   private static void sortByDepth(Monster[] actors, int count) {
      for (int i = 0; i < count; i++) {
         if (actors[i].y > actors[i + 1].y) {
            Monster swap = actors[i];
            actors[i] = actors[i + 1];
            actors[i + 1] = swap;
         }
      }
   }

   /**
    * Draws the top bar down from y 0 and the bottom bar up from y 208, each transitionY tall. The
    * 20 px overdraw on each side covers the edges when the view is shaken.
    */
   private void drawTransition(Renderer canvas) {
      if (this.transitionY > 0) {
         canvas.setColor(0);
         canvas.fillRect(-20, -20, 216, this.transitionY + 20);
         canvas.fillRect(-20, 208 - this.transitionY, 216, this.transitionY + 20);
      }
   }

   /**
    * Masks all but y 30-187 with black for the fight HUD strips, after resetting the clip to the
    * full screen.
    */
   private static void drawFrame(Renderer canvas) {
      canvas.setClip(0, 0, 176, 208);
      canvas.setColor(0);
      canvas.fillRect(-20, -20, 216, 50);
      canvas.fillRect(-20, 188, 216, 40);
   }

   @Override
   public final void render(Renderer canvas) {
      canvas.setColor(0);
      canvas.fillRect(0, 0, 176, 208);
      // The HUD font is rebuilt on every frame from the digit tables, with spacing -1.
      this.font = new BitmapFont((short)11, glyphWidths, (byte)8, glyphChars);
      this.font.setSpacing(-1);
      switch (phase) {
         case 0:
            canvas.setColor(0);
            canvas.fillRect(0, 0, 176, 208);
            // Title card: stage label one line above the centre line and stage name half a line
            // below, both centred at x 88.
            LevelData.defaultFont.drawAligned(canvas, 88, 104 - this.lineHeight, stageLabels[GameWorld.stage], (byte)1);
            LevelData.defaultFont.drawAligned(canvas, 88, 104 + this.halfLine, stageNames[GameWorld.stage], (byte)1);
            break;
         case 1: {
            // Start up to three tiles left of the view so partly visible and wide tiles are drawn;
            // each step back adds 24 px to the offset. scrollX 100 gives column 4 offset 4, then
            // column 1 offset 76.
            int tileCol = this.scrollX / 24;
            int tileOffsetX = this.scrollX % 24;

            for (int i = 0; i < 3 && tileCol > 0; i++) {
               tileCol--;
               tileOffsetX += 24;
            }

            int tileRow = this.scrollY / 24;
            // Rows get the same back-off, with a fixed 35 px upward shift.
            int tileOffsetY = this.scrollY % 24 - 35;

            for (int i = 0; i < 3 && tileRow > 0; i++) {
               tileRow--;
               tileOffsetY += 24;
            }

            if (LevelData.levelBgId != -1) {
               LevelData.drawRepeatedRow(canvas, LevelData.levelBgId, this.scrollX, 0);
            }

            LevelData.drawTileLayer(canvas, LevelData.levelTileLayer, tileCol, tileRow, tileOffsetX, tileOffsetY, drawOffset);
            canvas.setColor(0);
            // Script 4 draws letterbox bars, shaken with the view, at its start and end, and fully
            // blacks out the screen for ticks 64-118. The script still draws on top of them.
            if (this.phaseParams[GameWorld.stage][this.phaseIndex] == 4 && (this.phaseTick <= 53 || this.phaseTick >= 56 + 69)) {
               canvas.fillRect(-20 + shakeX, -20 + shakeY, 216, 67);
               canvas.fillRect(-20 + shakeX, 161 + shakeY, 216, 67);
            } else if (this.phaseParams[GameWorld.stage][this.phaseIndex] == 4 && this.phaseTick >= 64 && this.phaseTick <= 118) {
               canvas.fillRect(-20, -20, 216, 248);
            }

            // The script draws this tick and returns a jump request that updateCutscene acts on in
            // the next update.
            this.pendingJump = LevelData.runScript(canvas, this.phaseParams[GameWorld.stage][this.phaseIndex], this.phaseTick, shakeX, shakeY, false);
            LevelData.drawTileLayer(canvas, LevelData.levelForegroundLayer, tileCol, tileRow, tileOffsetX, tileOffsetY, drawOffset);
            canvas.setColor(0);
            // Script 3 hides the bottom 47 px for its first 90 ticks.
            if (this.phaseParams[GameWorld.stage][this.phaseIndex] == 3 && this.phaseTick < 90) {
               canvas.fillRect(0, 161, 176, 47);
            }

            this.drawTransition(canvas);
            break;
         }
         case 2: {
            int tileCol = this.scrollX / 24;
            int tileOffsetX = this.scrollX % 24;

            for (int i = 0; i < 3 && tileCol > 0; i++) {
               tileCol--;
               tileOffsetX += 24;
            }

            int tileRow = this.scrollY / 24;
            int tileOffsetY = this.scrollY % 24 - 35;

            for (int i = 0; i < 3 && tileRow > 0; i++) {
               tileRow--;
               tileOffsetY += 24;
            }

            // Levels with a background get a flat fill and sprite row 3 instead of the repeated
            // row used in cutscenes.
            if (LevelData.levelBgId != -1) {
               canvas.setColor(-2959184);
               canvas.fillRect(-20, -20, 216, 248);
               LevelData.drawRepeatedSprites(3, canvas, this.scrollX, -200);
            }

            LevelData.drawTileLayer(canvas, LevelData.levelTileLayer, tileCol, tileRow, tileOffsetX, tileOffsetY, 0);

            // Actors are drawn in array order, so the depth sort in update decides overlap. Kinds
            // 6-8 get a 20 px health bar and others 15 px.
            for (int i = 0; i < this.actorCount; i++) {
               Monster actor;
               (actor = this.actors[i]).drawSprite(canvas, this.scrollX, this.scrollY);
               if (actor != player) {
                  if (actor.kind == 6 || actor.kind == 7 || actor.kind == 8) {
                     actor.drawHealthBar(canvas, this.scrollX, this.scrollY, 20);
                  } else {
                     actor.drawHealthBar(canvas, this.scrollX, this.scrollY, 15);
                  }
               }
            }

            // foreground layer scrolls faster than the camera
            int parallaxX;
            // The foreground moves at 5/4 of the camera speed, pulled back 384 px near the map's
            // end. scrollX 400 gives parallaxX 500.
            if ((parallaxX = this.scrollX * 5 / 4) > (LevelData.levelCols - 12) * 24) {
               parallaxX -= 8 * 48;
            }

            int parallaxCol = parallaxX / 24;
            int parallaxOffset = parallaxX % 24;

            for (int i = 0; i < 3 && parallaxCol > 0; i++) {
               parallaxCol--;
               parallaxOffset += 24;
            }

            LevelData.drawTileLayer(canvas, LevelData.levelForegroundLayer, parallaxCol, tileRow, parallaxOffset, tileOffsetY, 0);
            player.drawIcon(canvas, this.scrollX, this.scrollY);
            if (boss != null && !this.bossDefeated) {
               boss.drawLabel(canvas, this.scrollX, this.scrollY);
            }

            drawFrame(canvas);
            this.drawStatusBar(canvas);
            this.font.drawString(canvas, 60, 3, "x " + GameWorld.stageTimeLimit);

            String scoreText;
            // Left-pad the score with zeros to seven digits: 4230 becomes "0004230".
            for (scoreText = "" + this.score; scoreText.length() < 7; scoreText = "0" + scoreText)
               ;

            this.font.drawAligned(canvas, 174, 3, scoreText, (byte)2);
            if (this.animFrame > 1) {
               canvas.drawImage(66, 176 - LevelData.spriteWidths[66] - 5, 40);
            }

            this.drawTransition(canvas);
            break;
         }
         case 3: {
            canvas.setColor(0);
            canvas.fillRect(0, 0, 176, 208);
            int tileCol = this.scrollX / 24;
            int tileOffsetX = this.scrollX % 24;

            for (int i = 0; i < 3 && tileCol > 0; i++) {
               tileCol--;
               tileOffsetX += 24;
            }

            int tileRow = this.scrollY / 24;
            int tileOffsetY = this.scrollY % 24 - 35;

            for (int i = 0; i < 3 && tileRow > 0; i++) {
               tileRow--;
               tileOffsetY += 24;
            }

            // Ending backdrop, lowered 15 px below drawOffset, with the player's animation 9 frame
            // at (44,94). The area below y 123 is blacked out for the text.
            LevelData.drawTileLayer(canvas, LevelData.levelTileLayer, tileCol, tileRow, tileOffsetX, tileOffsetY, drawOffset + 15);
            LevelData.drawFrame(canvas, 9, player.frameIndex, 44, 94, 0);
            canvas.setColor(0);
            canvas.fillRect(0, 123, 176, 85);

            // Only lines below y 128 are drawn, and the loop stops after the first line past 198.
            // The black strips at 128 and 198 then hide partial glyphs at both edges.
            for (int i = 0; i < this.textLines.length; i++) {
               int lineY;
               if ((lineY = this.textY + i * (this.lineHeight + this.halfLine)) > 128) {
                  LevelData.defaultFont.drawAligned(canvas, 18, lineY, this.textLines[i], (byte)0);
               }

               if (lineY > 198) {
                  break;
               }
            }

            canvas.setColor(0);
            canvas.fillRect(0, 128, 176, 10);
            canvas.setColor(0);
            canvas.fillRect(0, 198, 176, 10);
         }
      }
   }

   @Override
   public final void onKeyPressed(int keyCode) {
      // Key -7 pauses in any phase but the ending. Key -6 skips a cutscene by starting the bars
      // closing, opens scene 5 during a fight, and ends the game from the ending. The other listed
      // keys each set one bit in keysHeld.
      switch (keyCode) {
         case -7:
            if (phase != 3) {
               GameWorld.requestStopSound();
               GameWorld.resumeState = 1;
               this.game.switchScene((byte)11);
            }
            break;
         case -6:
            switch (phase) {
               case 1:
                  this.subState = 1;
                  return;
               case 2:
                  GameWorld.resumeState = 1;
                  GameWorld.queueSound((byte)0, false);
                  this.game.switchScene((byte)5);
                  return;
               case 3:
                  this.game.unlockBonus();
                  this.game.onGameOver();
            }

            return;
         case -5:
            // Negative codes map to bits 1024-16384; numeric keys 0-9 map to bits 1-512, star to
            // 32768 and pound to 65536.
            keysHeld |= 16384;
            return;
         case -4:
            keysHeld |= 8192;
            return;
         case -3:
            keysHeld |= 4096;
            return;
         case -2:
            keysHeld |= 2048;
            return;
         case -1:
            keysHeld |= 1024;
            return;
         case Canvas.KEY_POUND:
            keysHeld |= 65536;
            return;
         case Canvas.KEY_STAR:
            keysHeld |= 32768;
            return;
         case Canvas.KEY_NUM0:
            keysHeld |= 1;
            return;
         case Canvas.KEY_NUM1:
            keysHeld |= 2;
            return;
         case Canvas.KEY_NUM2:
            keysHeld |= 4;
            return;
         case Canvas.KEY_NUM3:
            keysHeld |= 8;
            return;
         case Canvas.KEY_NUM4:
            keysHeld |= 16;
            return;
         case Canvas.KEY_NUM5:
            keysHeld |= 32;
            return;
         case Canvas.KEY_NUM6:
            keysHeld |= 64;
            return;
         case Canvas.KEY_NUM7:
            keysHeld |= 128;
            return;
         case Canvas.KEY_NUM8:
            keysHeld |= 256;
            return;
         case Canvas.KEY_NUM9:
            keysHeld |= 512;
         default:
      }
   }

   @Override
   public final void onKeyReleased(int keyCode) {
      // Releases use the same bit layout as presses but are collected separately, then cleared
      // from keysHeld at the end of update.
      switch (keyCode) {
         case -5:
            keysReleased |= 16384;
            return;
         case -4:
            keysReleased |= 8192;
            return;
         case -3:
            keysReleased |= 4096;
            return;
         case -2:
            keysReleased |= 2048;
            return;
         case -1:
            keysReleased |= 1024;
            return;
         case Canvas.KEY_POUND:
            keysReleased |= 65536;
            return;
         case Canvas.KEY_STAR:
            keysReleased |= 32768;
            return;
         case Canvas.KEY_NUM0:
            keysReleased |= 1;
            return;
         case Canvas.KEY_NUM1:
            keysReleased |= 2;
            return;
         case Canvas.KEY_NUM2:
            keysReleased |= 4;
            return;
         case Canvas.KEY_NUM3:
            keysReleased |= 8;
            return;
         case Canvas.KEY_NUM4:
            keysReleased |= 16;
            return;
         case Canvas.KEY_NUM5:
            keysReleased |= 32;
            return;
         case Canvas.KEY_NUM6:
            keysReleased |= 64;
            return;
         case Canvas.KEY_NUM7:
            keysReleased |= 128;
            return;
         case Canvas.KEY_NUM8:
            keysReleased |= 256;
            return;
         case Canvas.KEY_NUM9:
            keysReleased |= 512;
         default:
      }
   }

   /**
    * True while any bit of mask is held. Combined with hasKeyChanged, it detects a press that
    * began this frame.
    */
   public static boolean isKeyDown(int mask) {
      if ((keysHeld & mask) != 0) {
         return true;
      }

      return false;
   }

   /**
    * True when any bit of mask differs from the previous frame, whether pressed or released.
    */
   public static boolean hasKeyChanged(int mask) {
      if (((keysPrev ^ keysHeld) & mask) != 0) {
         return true;
      }

      return false;
   }

   private static void applyReleases() {
      keysHeld &= ~keysReleased;
      keysReleased = 0;
   }

   /**
    * Revives the first removed entry among the first five of spawnPool, at the source's position,
    * facing and section. If all five are in use, nothing is spawned.
    */
   public final void spawnEnemy(Monster source) {
      for (int i = 0; i < 5; i++) {
         if (this.spawnPool[i].removed) {
            Monster spawned;
            (spawned = this.spawnPool[i]).removed = false;
            spawned.consumed = false;
            spawned.setFacing(source.facing);
            spawned.x = source.x;
            spawned.y = source.y;
            spawned.rank = source.rank;
            return;
         }
      }
   }

   /**
    * Draws the portrait for player kinds 0 and 6 over a black box. A three-colour bar follows,
    * scaled to 83 px at full kind 0 health: half health gives a bar 41 px long.
    */
   private void drawStatusBar(Renderer canvas) {
      canvas.setColor(0);
      canvas.fillRect(0, 9, 40, 18);
      switch (player.kind) {
         case 0:
            canvas.drawImageRegion(70, 0, 9, 40, 18, 0, -15);
            break;
         case 6:
            canvas.drawImageRegion(71, 0, 9, 40, 18, 0, -13);
      }

      canvas.setClip(0, 0, 176, 208);
      int barWidth = 83 * this.health / Monster.maxHealth[0];
      canvas.setColor(15441685);
      canvas.drawLine(52, 17, barWidth + 52, 17);
      canvas.setColor(13057040);
      canvas.drawLine(52, 18, barWidth + 52, 18);
      canvas.drawLine(52, 19, barWidth + 52, 19);
      canvas.setColor(8793610);
      canvas.drawLine(52, 20, barWidth + 52, 20);
      canvas.drawImage(67, 0, 9);
   }

   // offset cycles 0, 2, 0, 1 over the timer, scaled by the strength
   public static void setShake(int timer, int strength) {
      shakeX = (byte)(strength * (timer % 2 == 0 ? 0 : (timer % 4 == 1 ? 2 : 1)));
      shakeY = (byte)(strength * (timer % 2 == 0 ? 0 : (timer % 4 == 1 ? 2 : 1)));
   }

   /**
    * Arms a flash that update turns into shake each frame. The byte casts keep the timer within
    * the range of a byte.
    */
   public static void startFlash(int timer, int type) {
      flashTimer = (byte)timer;
      flashType = (byte)type;
   }

   /**
    * Only the offsets are cleared; flashTimer and flashType are left for the caller to reset.
    */
   private static void clearShake() {
      shakeX = 0;
      shakeY = 0;
   }
}
