/**
 * An actor on a stage: the player, the enemies, pickups, projectiles and traps.
 */
public final class Monster {
    /**
     * Checked first in considerAttack. Setting it false stops every enemy from planning, while the
     * player's input and all animations keep running.
     */
    public static boolean aiEnabled = true;
    /** Circular buffer of the player's recent direction and attack inputs. */
    public static int[] recentValues = new int[9];
    /**
     * Slot that pushHistory writes next. After each push it wraps modulo the buffer length of 9,
     * and historyAt reads backwards from it, so offset -1 is the most recent push.
     */
    public static int historyIndex;
    /** Ticks until the input history is cleared. */
    public static int historyTimer;
    /** Bobbing counter shared by the icon and label markers. */
    public static int sharedCounter;
    /**
     * Signed horizontal offset from the player's x that the planners steer toward in sub-state 2.
     * It is chosen only on the first tick of that state (subStateTicks 0) and kept until the state
     * restarts. For kind 2, with a reach of 30, it comes out as -20 or +20.
     */
    public int targetOffset;
    /**
     * Pixels moved per step. setAction loads baseSpeeds for actions 0, 1 and 10 and fastSpeeds for
     * the dash action 9, so a kind 8 actor walks at 8 but dashes at 30. update doubles the base
     * value on every tick while the actor is fleeing.
     */
    public int speed;
    /**
     * Horizontal position in stage pixels. It anchors the hit boxes (offset by frameCenterX),
     * places the actor relative to the view, and feeds the 24-pixel cell test for taking pickups.
     */
    public int x;
    /**
     * Vertical position. Besides drawing and hit boxes, the planners compare it with fixed lane
     * limits (110, 120, 132, 134, 145, 148). Two actors only interact in the hit passes when their
     * y values differ by 12 or less.
     */
    public int y;
    /**
     * Lowered by onHit and clamped there at 0. When a knockdown (action 12 or 13) ends, or reaches
     * its last frame, with this at 0, the actor switches to the death action 15 instead of getting
     * up.
     */
    public int hitPoints;
    /**
     * Counts down while stunned (action 11) or held (action 16). onHit sets it to 5 for hits
     * without the player flag and 6 with it. Kind 8's action 4 pins the player's value at 2 on
     * every frame.
     */
    public int stunTimer;
    /**
     * Takes the actor out of hit testing: every loop in resolveHits and resolveTrapHits skips
     * consumed actors. setAction sets it as the death action 15 starts, so a dying actor cannot be
     * hit during its animation. A true value on the player also stops all enemy planning.
     */
    public boolean consumed = false;
    /**
     * Once true, update returns at once and drawSprite stops drawing it, unless its action is 13
     * or 16. It is set when a death, vanish or projectile animation finishes, when an empty
     * container finishes breaking, or when a fleeing actor leaves the spawn bounds.
     */
    public boolean removed = false;
    /**
     * Ticks of protection after a knockdown or respawn. update lowers it by one per tick. While it
     * is above 0, resolveHits does not let this actor take hits, the weapon pass skips it as a
     * target, and drawSprite blinks it.
     */
    public int cooldown = 0;
    /**
     * Set when action 14 is started from reaction 256 or 16384. While true, resolveHits skips both
     * passes in which this actor takes damage. setAction clears it again for actions 0, 1 and 10.
     */
    public boolean charging = false;
    public boolean victory;
    /**
     * Passed to every LevelData.canMoveTo call. For pickups (kind 9, levels 6 to 9) and containers
     * (kind 10, levels 10 to 14) it also selects the sprite, the amount healed and the score
     * index.
     */
    public int level;
    /**
     * Light hits taken in a row. onHit raises it on each light hit and knocks down with action 12
     * once it has reached 2 for hits without the player flag, or 3 with it. setAction(0) for
     * fighters and every knockdown started by onHit reset it to 0.
     */
    public byte hitStreak;
    /**
     * Hits taken from sprite 85. onHit deals damage only when this count, before the hit, is 1
     * modulo 5, which is the 2nd, 7th and 12th hit. On the 15th hit the count divided by 5 exceeds
     * 2, so the actor is knocked down and the count resets to 0.
     */
    public byte rapidHitCount;
    /**
     * Only an active player reads the keys in handlePlayerInput and chains combos. Enemies plan
     * only while the player is active. clearHistory is passed this flag, so calls made by inactive
     * actors leave the shared history untouched.
     */
    public boolean active;
    /**
     * Passed to onHit as the heavy flag, so a hit from an actor with this set usually knocks the
     * target down (action 13) instead of stunning it. setAction clears it, which is why attack
     * branches set it again after calling setAction.
     */
    public boolean attacking;
    /**
     * Set on an attacker whose weapon box connected. The combo code in updateBehaviorZero and
     * updateBehaviorSix advances to the next combo sprite only while it is true, and setAction
     * clears it.
     */
    public boolean hitLanded;
    /**
     * Gate for hits. The weapon pass of resolveHits only hurts actors whose rank is at most
     * GameWorld.level. resolveTrapHits only lets a trap hurt this actor when the trap's rank is at
     * least this actor's.
     */
    public byte rank;
    /**
     * Step counter inside sub-state 4; setSubState resets it to -1. The planners move -1 to 1,
     * count down to 0, fire an attack at 0, and then wait at -2 until the actor is back in action
     * 0. planAttackDual also uses -3 to -6 to chain attacks.
     */
    public byte phase = -1;
    /**
     * Animation id into the LevelData frame tables. setAction chooses it from kind, action and,
     * for pickups and containers, level. The combo code swaps it directly and then calls
     * resetFrames.
     */
    public int spriteId;
    /**
     * For a row of kind 8's triple attack, the leader frame from which drawSprite starts drawing
     * the row: 0 for row 0, 6 for rows ±1 and 8 for rows ±2.
     */
    public int hitFrame;
    /**
     * First leader frame in which a triple-attack row slides forward. The slide amount is
     * offsets[frameIndex - firstFrame].
     */
    public int firstFrame;
    /**
     * Last leader frame of the slide. In each of the three row cases of attachTo it is firstFrame
     * + 3, matching the four entries of offsets.
     */
    public int lastFrame;
    /**
     * Ticks left on the current frame. Every update method lowers it first and advances frameIndex
     * when it reaches 0, then reloads it from LevelData.getFramePartWidth for the new frame.
     */
    public int frameTimer;
    /**
     * Current frame within spriteId. It indexes the hit-box tables in collidesAt and resolveHits,
     * so hits depend on which frame is showing.
     */
    public int frameIndex;
    /**
     * Number of frames in spriteId, loaded by resetFrames. Looping actions wrap frameIndex modulo
     * this value, and one-shot actions end when frameIndex reaches it.
     */
    public int frameCount;
    /**
     * Animation id of the hit spark, or -1 for none. onHit picks 0, 1 or 2 for a stun and 3 or 4
     * for a knockdown. tickEffect plays it once and sets -1 at the end.
     */
    public int effectType = -1;
    /**
     * Ticks left on the spark's current frame, reloaded by tickEffect from the frame width table.
     */
    public int effectTimer;
    public int effectFrame;
    public int effectFrameCount;
    /**
     * Row of kind 8's triple attack, from -2 to 2. attachTo places rows 12 pixels apart
     * horizontally and 16 vertically, and drawSprite draws the rows from 2 down to -2.
     */
    public byte slot;
    /**
     * Chooses the update method, the table rows and the sprites. Kinds 0 to 8 are fighters with
     * health, hit tables and planners; 9 are pickups, 10 containers, 11 projectiles and 12 traps.
     * updateContainer can turn a 10 into a 9.
     */
    public byte kind;
    /**
     * Horizontal distance at which an enemy in sub-state 0 wakes and a trap springs. The
     * constructor sets 88 for most fighters, 117 for kind 4 and 40 for traps, and leaves 0 for
     * kinds 9 to 11.
     */
    public int sightRange;
    /**
     * Pickup lifetime in ticks. updatePickup counts it down only while it is positive, so 0 means
     * the pickup stays. A container that breaks into a pickup sets 120.
     */
    public byte expireTimer;
    /**
     * Ticks spent in the current sub-state. setSubState resets it, and the planners compare it
     * with subStateLimit.
     */
    public byte subStateTicks;
    /**
     * Length of the current sub-state. setSubState draws it at random from minDelay, reloadDelay
     * or maxDelay, or takes it from slotOffsets for sub-state 5.
     */
    public byte subStateLimit;
    /**
     * AI state: 0 waits for the player to come within sightRange, 2 approaches a target point, 3
     * backs away, 4 attacks, 5 pauses and 6 flees. considerAttack hands every state other than 0
     * to the planner chosen by movementStyle.
     */
    public byte subState;
    /**
     * Current action; it is -1 only until the constructor calls setAction. For fighters, setAction
     * turns any action it does not list into 0.
     */
    public byte action = -1;
    /** 3 faces left, 4 faces right. */
    public byte facing = 4;
    /**
     * 1 when facing 3 and 0 when facing 4; setFacing keeps it in step. It is passed to drawing,
     * and hit sparks are drawn with the opposite value.
     */
    public int flip;
    /** Input for this tick: bits 1 up, 2 down, 4 left, 8 right; larger values are single actions. */
    public int reaction;
    /**
     * Planner for each fighter kind, indexed by kind: 0 spread, 1 sweep, 2 aim, 3 dual, 4 burst, 5
     * cycle, 6 ring. So kinds 0, 2 and 3 share planAttackSpread, kind 4 alone uses planAttackAim
     * and kind 5 uses planAttackBurst.
     */
    static final byte[] movementStyle = {0, 1, 0, 0, 2, 4, 3, 5, 6};
    /**
     * Horizontal reach per fighter kind; considerAttack tests the first entry. Kinds 6 to 8 have
     * several entries that their planners pick with the tick's roll. Entry [8][3] (90) is also the
     * look-ahead distance checked when the triple attack slides.
     */
    static final byte[][] attackRanges = {{0}, {126}, {30}, {50}, {126}, {96}, {40, 50}, {60, 80, 120, 90}, {60, 70, 50, 80}};
    /**
     * Vertical distance, exclusive, under which each kind counts as lined up with the player.
     */
    static final byte[] rangeY = {10, 11, 11, 11, 10, 10, 14, 14, 14};
    /**
     * Bound passed to GameWorld.randomInRange for the length of sub-state 2. When the approach
     * runs out it restarts, and its first tick picks a new target side.
     */
    static final byte[] minDelay = {20, 20, 20, 20, 30, 18, 20, 20, 20};
    /**
     * Bound for the random length of sub-state 3, the backing-off state.
     */
    static final byte[] reloadDelay = {10, 10, 10, 10, 10, 10, 10, 10, 10};
    /**
     * Bound for the random length of sub-state 4. The planners drive that state by phase rather
     * than by comparing against this limit.
     */
    static final byte[] maxDelay = {3, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Starting and maximum hit points per kind. Entry 0 is also the cap for healing from pickups
     * and the value respawn works from. A value of 100 or more makes drawHealthBar use one layer
     * per hundred.
     */
    public static final short[] maxHealth;
    /**
     * Speed per kind for actions 0, 1 and 10, and the base that fleeing doubles.
     */
    public static final byte[] baseSpeeds;
    /**
     * Speed per kind for the dash action 9.
     */
    public static final byte[] fastSpeeds;
    /**
     * Points awarded, read with several index schemes. Indices 0 to 4 follow the combo sprite and
     * 6 is a landed special. kind - 3 covers hitting containers and projectiles (7 and 8). level +
     * 3 for pickups and level - 2 for containers both land on 9 to 12.
     */
    public static final short[] scores;
    /**
     * Hit points a hit with the player flag removes from each fighter kind. On difficulty 0, kinds
     * 6 to 8 lose 2 more.
     */
    public static final byte[] damages;
    /**
     * Damage of enemy attacks, three entries per attack, read at base + GameWorld.difficulty. For
     * example, sprite 82 uses base 21, giving 5, 6 or 8.
     */
    public static final byte[] costs;
    /**
     * Per-frame forward slide of a triple-attack row, indexed by frameIndex - firstFrame from 0 to
     * 3: 26, 22, 12, then 5 pixels.
     */
    public static final byte[] offsets;
    /**
     * Length of the pause sub-state 5, indexed by GameWorld.difficulty instead of drawn at random.
     */
    public static final byte[] slotOffsets;
    /**
     * Set on the attacker by onHit when a special lands: sprite 19, or sprite 68 while in action
     * 14. The constructor clears it.
     */
    public boolean superComboLanded;
    /**
     * Distance left of x at which drawHealthBar starts each fighter kind's bar.
     */
    public static final byte[] widths;
    /**
     * Height above y of each fighter kind's bar. drawLabel also uses it to place its marker above
     * the head.
     */
    public static final byte[] heights;
    /**
     * Vertical reaction, 1 or 2, that planAttackDual uses to get round an obstacle. It persists
     * between ticks, so the actor keeps going the same way until a wall 7 pixels on that side
     * flips it.
     */
    public short dodgeDirection = 2;

    static {
        byte[] spareTable = {10, 2, 10, 10, 10, 10, 10, 10, 10};
        // Indexed by kind 0 to 12. The last four entries are 0, so non-fighters start with no hit
        // points.
        maxHealth = new short[]{100, 100, 100, 100, 100, 100, 200, 300, 300, 0, 0, 0, 0};
        baseSpeeds = new byte[]{4, 6, 4, 4, 7, 2, 6, 4, 8, 0, 0, 20, 0};
        fastSpeeds = new byte[]{8, 6, 4, 4, 7, 2, 13, 4, 30, 0, 0, 20, 0};
        scores = new short[]{125, 177, 201, 254, 210, 210, 173, 53, 355, 350, 300, 250, 200};
        damages = new byte[]{0, 9, 34, 13, 13, 5, 7, 5, 5};
        // 48 entries, that is sixteen groups of three, each group read by one case of onHit.
        costs = new byte[]{4, 5, 6, 5, 6, 7, 4, 5, 6, 5, 6, 8, 5, 6, 7, 4, 5, 6, 5, 6, 7, 5, 6, 8, 6, 7, 9, 5, 6, 8, 6, 8,
                10, 5, 6, 7, 6, 7, 9, 5, 6, 8, 8, 10, 12, 5, 6, 8};
        offsets = new byte[]{26, 22, 12, 5};
        slotOffsets = new byte[]{45, 30, 24};
        widths = new byte[]{6, 29, 10, 10, 10, 6, 10, 14, 9};
        heights = new byte[]{47, 30, 47, 47, 47, 65, 46, 61, 58};
    }

    /**
     * Builds an actor at its starting action. kind and level must be set before setAction(0),
     * which reads both to pick the sprite and, through resetFrames, loads the frame count and
     * first frame duration from LevelData.
     */
    public Monster(byte kind, int level) {
        this.level = level;
        this.kind = kind;
        setAction((byte) 0);
        subState = 0;
        speed = baseSpeeds[kind];
        hitPoints = maxHealth[kind];
        superComboLanded = false;
        hitStreak = 0;
        rapidHitCount = 0;
        // Fighters 0 to 8 each get an explicit facing and sight range. Kinds 9 to 11 keep the
        // default facing 4 and a sightRange of 0, and traps only get their trigger distance.
        switch (kind) {
            case 0:
                setFacing((byte) 4);
                sightRange = 88;
                return;
            case 1:
                setFacing((byte) 3);
                sightRange = 88;
                return;
            case 2:
                setFacing((byte) 3);
                sightRange = 88;
                return;
            case 3:
                setFacing((byte) 3);
                sightRange = 88;
                return;
            case 4:
                setFacing((byte) 3);
                sightRange = 117;
                return;
            case 5:
                setFacing((byte) 3);
                sightRange = 88;
                return;
            case 6:
                setFacing((byte) 3);
                sightRange = 88;
                return;
            case 7:
                setFacing((byte) 3);
                sightRange = 88;
                return;
            case 8:
                setFacing((byte) 3);
                sightRange = 88;
                return;
            case 12:
                sightRange = 40;
                break;
            default:
                break;
        }
    }

    /** Places this actor as one row of the leader's triple attack. */
    private void attachTo(Monster leader, int sprite, byte row) {
        // Row 0 is the leader itself; rows ±1 and ±2 are separate actors placed on a diagonal
        // around it.
        slot = row;
        // Each row step moves 12 pixels along x and 16 against y. Row -2 sits 24 left of the
        // leader and 32 further down in y, and row 2 sits 24 right and 32 up.
        x = leader.x + row * 12;
        y = leader.y - row * 16;
        // Outer rows start later. Rows ±1 run one frame behind the leader and appear from frame 6;
        // rows ±2 run two frames behind and appear from frame 8, giving a staggered wave. A row
        // value outside -2 to 2 leaves the frame data unchanged.
        if (row != 1 && row != -1) {
            if (row != 2 && row != -2) {
                if (row == 0) {
                    firstFrame = 18;
                    lastFrame = 21;
                    hitFrame = 0;
                    frameIndex = leader.frameIndex;
                }
            } else {
                firstFrame = 20;
                lastFrame = 23;
                hitFrame = 8;
                frameIndex = leader.frameIndex - 2;
            }
        } else {
            firstFrame = 19;
            lastFrame = 22;
            hitFrame = 6;
            frameIndex = leader.frameIndex - 1;
        }
        // Copying facing keeps all rows pointed one way; the slide code in updateBehaviorEight
        // tests only the leader's facing for every row.
        spriteId = sprite;
        hitPoints = leader.hitPoints;
        facing = leader.facing;
    }

    /**
     * Switches to a new action and loads its animation. It clears attacking and hitLanded, so
     * callers that want a heavy action set the flag after the call. It ends with resetFrames, so
     * every change, including to the same action, restarts the animation at frame 0.
     */
    public final void setAction(byte newAction) {
        attacking = false;
        hitLanded = false;
        action = newAction;
        // Actions 0, 1 and 10 restore the base speed and end charging. Action 9 loads the faster
        // dash speed. Every other action keeps whatever speed was in effect.
        if (action != 0 && action != 1 && action != 10) {
            if (action == 9) {
                speed = fastSpeeds[kind];
            }
        } else {
            charging = false;
            speed = baseSpeeds[kind];
        }
        // Sprite lookup by kind, then action. For kinds 0 to 8, an unlisted action falls back to
        // action 0 with the idle sprite. Kinds 9 to 12 keep their previous sprite for unlisted
        // actions.
        switch (kind) {
            case 0:
                switch (action) {
                    case 0:
                        // For fighters, returning to idle ends any run of light hits, so a stun
                        // that wears off resets the knockdown count.
                        hitStreak = 0;
                        spriteId = 8;
                        break;
                    case 1:
                        spriteId = 9;
                        break;
                    case 2:
                        spriteId = 10;
                        break;
                    case 3:
                        spriteId = 14;
                        break;
                    case 4:
                        spriteId = 15;
                        break;
                    case 5:
                        spriteId = 16;
                        break;
                    case 6:
                        spriteId = 17;
                        break;
                    case 7:
                    case 14:
                        spriteId = 19;
                        break;
                    case 8:
                        spriteId = 13;
                        break;
                    case 9:
                        spriteId = 12;
                        break;
                    case 11:
                    case 16:
                        spriteId = 11;
                        break;
                    case 12:
                        spriteId = 20;
                        break;
                    case 13:
                        spriteId = 21;
                        break;
                    case 15:
                        // Death marks the actor consumed at once, so it drops out of every hit
                        // test while its death animation still plays.
                        consumed = true;
                        spriteId = 22;
                        break;
                    default:
                        // Example: kind 3 asked for action 6 has no entry, so it ends up in action
                        // 0 with sprite 33.
                        action = 0;
                        spriteId = 8;
                        break;
                }
                break;
            case 1:
                switch (action) {
                    case 0:
                        hitStreak = 0;
                        spriteId = 51;
                        break;
                    case 1:
                        spriteId = 52;
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        spriteId = 54;
                        break;
                    case 11:
                        spriteId = 53;
                        break;
                    case 12:
                    case 13:
                        spriteId = 55;
                        break;
                    case 15:
                        consumed = true;
                        spriteId = 57;
                        break;
                    default:
                        action = 0;
                        spriteId = 51;
                        break;
                }
                break;
            case 2:
                switch (action) {
                    case 0:
                        hitStreak = 0;
                        spriteId = 24;
                        break;
                    case 1:
                        spriteId = 25;
                        break;
                    case 2:
                        spriteId = 26;
                        break;
                    case 3:
                    case 5:
                    case 7:
                        spriteId = 28;
                        break;
                    case 4:
                    case 6:
                        spriteId = 29;
                        break;
                    case 11:
                        spriteId = 27;
                        break;
                    case 12:
                        spriteId = 30;
                        break;
                    case 13:
                        spriteId = 31;
                        break;
                    case 15:
                        consumed = true;
                        spriteId = 32;
                        break;
                    default:
                        action = 0;
                        spriteId = 24;
                        break;
                }
                break;
            case 3:
                switch (action) {
                    case 0:
                        hitStreak = 0;
                        spriteId = 33;
                        break;
                    case 1:
                        spriteId = 34;
                        break;
                    case 3:
                        spriteId = 35;
                        break;
                    case 4:
                        spriteId = 36;
                        break;
                    case 11:
                        spriteId = 27;
                        break;
                    case 12:
                        spriteId = 30;
                        break;
                    case 13:
                        spriteId = 31;
                        break;
                    case 15:
                        consumed = true;
                        spriteId = 32;
                        break;
                    default:
                        action = 0;
                        spriteId = 33;
                        break;
                }
                break;
            case 4:
                switch (action) {
                    case 0:
                        hitStreak = 0;
                        spriteId = 38;
                        break;
                    case 1:
                        spriteId = 39;
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        spriteId = 40;
                        break;
                    case 11:
                        spriteId = 27;
                        break;
                    case 12:
                        spriteId = 30;
                        break;
                    case 13:
                        spriteId = 31;
                        break;
                    case 15:
                        consumed = true;
                        spriteId = 32;
                        break;
                    default:
                        action = 0;
                        spriteId = 38;
                        break;
                }
                break;
            case 5:
                switch (action) {
                    case 0:
                        hitStreak = 0;
                        spriteId = 41;
                        break;
                    case 1:
                        spriteId = 42;
                        break;
                    case 3:
                    case 6:
                        spriteId = 44;
                        break;
                    case 4:
                    case 7:
                        spriteId = 45;
                        break;
                    case 5:
                        spriteId = 46;
                        break;
                    case 11:
                        spriteId = 43;
                        break;
                    case 12:
                        spriteId = 47;
                        break;
                    case 13:
                        spriteId = 48;
                        break;
                    case 15:
                        consumed = true;
                        spriteId = 49;
                        break;
                    default:
                        action = 0;
                        spriteId = 41;
                        break;
                }
                break;
            case 6:
                switch (action) {
                    case 0:
                        hitStreak = 0;
                        spriteId = 58;
                        break;
                    case 1:
                        spriteId = 59;
                        break;
                    case 2:
                        spriteId = 60;
                        break;
                    case 3:
                        spriteId = 65;
                        break;
                    case 4:
                        spriteId = 66;
                        break;
                    case 5:
                        spriteId = 67;
                        break;
                    case 6:
                    case 7:
                    case 14:
                        spriteId = 68;
                        break;
                    case 8:
                        spriteId = 64;
                        break;
                    case 9:
                        spriteId = 75;
                        break;
                    case 10:
                        spriteId = 62;
                        break;
                    case 11:
                    case 16:
                        spriteId = 61;
                        break;
                    case 12:
                        spriteId = 70;
                        break;
                    case 13:
                        spriteId = 71;
                        break;
                    case 15:
                        consumed = true;
                        spriteId = 72;
                        break;
                    default:
                        action = 0;
                        spriteId = 58;
                        break;
                }
                break;
            case 7:
                switch (action) {
                    case 0:
                        hitStreak = 0;
                        spriteId = 76;
                        break;
                    case 1:
                        spriteId = 78;
                        break;
                    case 3:
                        spriteId = 82;
                        break;
                    case 4:
                        spriteId = 83;
                        break;
                    case 5:
                        spriteId = 84;
                        break;
                    case 6:
                        spriteId = 85;
                        break;
                    case 8:
                        spriteId = 80;
                        break;
                    case 11:
                        spriteId = 79;
                        break;
                    case 12:
                        spriteId = 86;
                        break;
                    case 13:
                        spriteId = 87;
                        break;
                    case 14:
                        spriteId = 77;
                        break;
                    case 15:
                        consumed = true;
                        spriteId = 88;
                        break;
                    default:
                        action = 0;
                        spriteId = 76;
                        break;
                }
                break;
            case 8:
                switch (action) {
                    case 0:
                        hitStreak = 0;
                        spriteId = 94;
                        break;
                    case 1:
                        spriteId = 95;
                        break;
                    case 3:
                        spriteId = 99;
                        break;
                    case 4:
                        spriteId = 100;
                        break;
                    case 5:
                        spriteId = 101;
                        break;
                    case 6:
                        spriteId = 105;
                        break;
                    case 8:
                        spriteId = 98;
                        break;
                    case 9:
                        spriteId = 97;
                        break;
                    case 11:
                        spriteId = 96;
                        break;
                    case 12:
                        spriteId = 102;
                        break;
                    case 13:
                        spriteId = 103;
                        break;
                    case 14:
                        spriteId = 93;
                        break;
                    case 15:
                        consumed = true;
                        spriteId = 104;
                        break;
                    default:
                        action = 0;
                        spriteId = 94;
                        break;
                }
                break;
            case 9:
                switch (action) {
                    case 0:
                        // Pickup sprites depend on level: levels 6 to 9 use idle sprites 112, 114,
                        // 116 and 118, and the vanish sprites one above each.
                        switch (level) {
                            case 6:
                                spriteId = 112;
                                break;
                            case 7:
                                spriteId = 114;
                                break;
                            case 8:
                                spriteId = 116;
                                break;
                            case 9:
                                spriteId = 118;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        switch (level) {
                            case 6:
                                spriteId = 113;
                                break;
                            case 7:
                                spriteId = 115;
                                break;
                            case 8:
                                spriteId = 117;
                                break;
                            case 9:
                                spriteId = 119;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (action) {
                    // Unbroken containers share sprite 120. The breaking sprite depends on level:
                    // 121, 123, 125, 127 or 129 for levels 10 to 14.
                    case 0:
                        spriteId = 120;
                        break;
                    case 11:
                        switch (level) {
                            case 10:
                                spriteId = 121;
                                break;
                            case 11:
                                spriteId = 123;
                                break;
                            case 12:
                                spriteId = 125;
                                break;
                            case 13:
                                spriteId = 127;
                                break;
                            case 14:
                                spriteId = 129;
                                break;
                            default:
                                break;
                        }
                        // Breaking a container writes tile 0 into the level map at its own
                        // position.
                        LevelData.setTile(x, y, (byte) 0);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (action) {
                    case 0:
                        spriteId = 130;
                        break;
                    case 11:
                    case 12:
                        spriteId = 131;
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (action) {
                    case 0:
                        spriteId = 110;
                        break;
                    case 3:
                        spriteId = 111;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        resetFrames();
    }

    /**
     * Starts spriteId from frame 0 and loads its frame count and the first frame's duration. Any
     * code that changes spriteId directly, such as the combo chains, must call this so frameCount
     * matches the new sprite.
     */
    private void resetFrames() {
        frameIndex = 0;
        frameCount = LevelData.getFramePartCount(spriteId);
        frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
    }

    /**
     * Rebuilds reaction from the keys each tick, with two key codes accepted for each input. A
     * fresh press of the attack pair returns early with a single action, as does key 1. Otherwise
     * the direction bits are OR-ed together, and fresh presses are recorded in the shared history.
     */
    private void handlePlayerInput(StageScene stage) {
        // Cleared first, so an inactive player produces no input and its update method sees
        // reaction 0.
        reaction = 0;
        if (active) {
            // The history clears 5 ticks after the latest push, so a double tap or a repeated
            // attack press must follow within that window to count.
            if (historyTimer > 0) {
                historyTimer--;
                if (historyTimer == 0) {
                    clearHistory(active);
                }
            }
            // Needs the key both held and changed this tick, so holding it down does not repeat
            // the action.
            if ((StageScene.isKeyDown(16384) || StageScene.isKeyDown(32))
                    && (StageScene.hasKeyChanged(16384) || StageScene.hasKeyChanged(32))) {
                byte count = stage.actorCount;
                Monster[] actors = stage.actors;
                // Scans all actors for a pickup or an opened container on the player's 24-pixel
                // cell. Every match is taken in the same press, and each one adds its healing and
                // score.
                for (int index = 0; index < count; index++) {
                    Monster actor;
                    switch ((actor = actors[index]).kind) {
                        case 9:
                            // Cells are x/24 and y/24. So x values 50 and 70 share cell 2, while
                            // 47 and 49 fall in cells 1 and 2.
                            if (!actor.consumed && actor.x / 24 == x / 24 && actor.y / 24 == y / 24) {
                                actor.consumed = true;
                                actor.removed = true;
                                // Heals by pickup level: 6 restores everything, 7 adds half (50),
                                // 8 a quarter (25) and 9 a tenth (10). The cap to maxHealth[0]
                                // below applies afterwards.
                                switch (actor.level) {
                                    case 6:
                                        hitPoints = maxHealth[0];
                                        break;
                                    case 7:
                                        hitPoints += maxHealth[0] / 2;
                                        break;
                                    case 8:
                                        hitPoints += maxHealth[0] / 4;
                                        break;
                                    case 9:
                                        hitPoints += maxHealth[0] / 10;
                                        break;
                                    default:
                                        break;
                                }
                                // level + 3 maps levels 6 to 9 onto score indices 9 to 12.
                                GameWorld.score += scores[actor.level + 3];
                                if (hitPoints > maxHealth[0]) {
                                    hitPoints = maxHealth[0];
                                }
                                // Reaction 512 makes the update method enter action 8 instead of
                                // starting an attack.
                                reaction = 512;
                            }
                            break;
                        case 10:
                            // Only a container whose action is not 0 and whose level is not the
                            // empty level 10 can be taken here.
                            if (actor.action != 0 && actor.level != 10 && actor.action != 0 && !actor.consumed
                                    && actor.x / 24 == x / 24 && actor.y / 24 == y / 24) {
                                switch (actor.level) {
                                    case 11:
                                        hitPoints = maxHealth[0];
                                        break;
                                    case 12:
                                        hitPoints += maxHealth[0] / 2;
                                        break;
                                    case 13:
                                        hitPoints += maxHealth[0] / 4;
                                        break;
                                    case 14:
                                        hitPoints += maxHealth[0] / 10;
                                        break;
                                    default:
                                        break;
                                }
                                // level - 2 maps levels 11 to 14 onto score indices 9 to 12.
                                GameWorld.score += scores[actor.level - 2];
                                // Switching to level 10 with sprite 121 marks the container as
                                // empty, so the check above refuses it next time.
                                actor.spriteId = 121;
                                actor.level = 10;
                                if (hitPoints > maxHealth[0]) {
                                    hitPoints = maxHealth[0];
                                }
                                reaction = 512;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // No pickup was taken, so the press becomes an ordinary attack.
                if (reaction == 0) {
                    reaction = 16;
                }
                // The press is recorded as 16 either way, so the combo counting in the update
                // methods sees it.
                pushHistory(16);
                return;
            }
            // Key 1 gives reaction 256, which the fighter update methods treat as the action 14
            // move. It returns before any direction is read.
            if (StageScene.isKeyDown(1) && StageScene.hasKeyChanged(1)) {
                reaction = 256;
                return;
            }
            // Only a fresh press is pushed to the history, so the dash check needs two separate
            // presses. Pressing left, releasing, then pressing left again within 5 ticks leaves 4,
            // 4 as the last two entries.
            if (StageScene.isKeyDown(1024) || StageScene.isKeyDown(4)) {
                if (StageScene.hasKeyChanged(1024) || StageScene.hasKeyChanged(4)) {
                    pushHistory(1);
                }
                reaction |= 1;
            }
            if (StageScene.isKeyDown(2048) || StageScene.isKeyDown(256)) {
                if (StageScene.hasKeyChanged(2048) || StageScene.hasKeyChanged(256)) {
                    pushHistory(2);
                }
                reaction |= 2;
            }
            if (StageScene.isKeyDown(4096) || StageScene.isKeyDown(16)) {
                if (StageScene.hasKeyChanged(4096) || StageScene.hasKeyChanged(16)) {
                    pushHistory(4);
                }
                reaction |= 4;
            }
            if (StageScene.isKeyDown(8192) || StageScene.isKeyDown(64)) {
                if (StageScene.hasKeyChanged(8192) || StageScene.hasKeyChanged(64)) {
                    pushHistory(8);
                }
                reaction |= 8;
            }
        }
    }

    /**
     * Runs one enemy's planning each tick. Fighters face the player while idle, walking, standing
     * or in action 8. In sub-state 0 the enemy waits for the player to come within sightRange.
     * After that it measures distances, rolls 0 to 99 once, and passes everything to the planner
     * chosen by movementStyle, which writes reaction for the update method to act on.
     */
    private void considerAttack(StageScene stage) {
        if (!Monster.aiEnabled) {
            return;
        }
        // Pickups, containers, projectiles and traps have no planner.
        if (kind > 8) {
            return;
        }
        Monster player;
        int dx;
        int distX = LevelData.abs(dx = (player = StageScene.player).x - x);
        // Facing changes only in actions 0, 1, 2 and 8, so attacks and knockbacks keep the
        // direction they started with.
        if (action == 0 || action == 1 || action == 2 || action == 8) {
            setFacing(dx < 0 ? (byte) 3 : (byte) 4);
        }
        if (subState == 0) {
            if (distX < sightRange) {
                // The heavier kinds wake every enemy on the stage at once.
                if (kind == 6 && this != StageScene.player || kind == 7 || kind == 8) {
                    // Every actor of kinds 1 to 8 switches to sub-state 2 at once, including those
                    // still outside their own sightRange, and nothing more is planned this tick.
                    for (int index = 0; index < stage.actorCount; index++) {
                        Monster actor;
                        if ((actor = stage.actors[index]).kind > 0 && actor.kind <= 8) {
                            actor.setSubState((byte) 2);
                        }
                    }
                    return;
                }
                setSubState((byte) 2);
                return;
            }
        } else {
            int dy;
            int distY = LevelData.abs(dy = player.y - y);
            // For kind 2 (reach 30, vertical tolerance 11), a player 25 pixels away and 5 pixels
            // lower is in range; at exactly 30 pixels away it is not.
            boolean inRangeX = distX < attackRanges[kind][0];
            boolean inRangeY = distY < rangeY[kind];
            boolean inRange = inRangeX && inRangeY;
            // One roll per tick shared by the planner call. Choices derived from it, such as the
            // reach used by kinds 6 to 8, can change from one tick to the next.
            int roll = GameWorld.randomInRange(100);
            // Sub-state 6 matches no case in any planner, so a fleeing actor keeps the reaction
            // that flee set.
            switch (movementStyle[kind]) {
                case 0:
                    planAttackSpread(stage, dx, distX, dy, distY, inRange, roll);
                    return;
                case 1:
                    planAttackSweep(stage, dx, distX, dy, distY, inRange, roll);
                    return;
                case 2:
                    planAttackAim(stage, dx, distX, dy, distY, inRangeY, roll);
                    return;
                case 3:
                    planAttackDual(stage, dx, distX, dy, distY, inRangeX, inRangeY, inRange, roll);
                    return;
                case 4:
                    planAttackBurst(stage, dx, distX, dy, distY, inRange, roll);
                    return;
                case 5:
                    planAttackCycle(stage, dx, distX, dy, distY, inRangeX, inRangeY, inRange, roll);
                    return;
                case 6:
                    planAttackRing(stage, dx, distX, dy, distY, inRangeX, inRangeY, inRange, roll);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Enters a sub-state and draws its length. It also resets subStateTicks, sets phase to -1 and
     * clears reaction, so the actor stops moving until the planner writes a new reaction. Planners
     * that call it mid-tick usually overwrite reaction later in the same call.
     */
    private void setSubState(byte newSub) {
        switch (newSub) {
            case 2:
                subStateLimit = (byte) GameWorld.randomInRange(minDelay[kind]);
                break;
            case 3:
                subStateLimit = (byte) GameWorld.randomInRange(reloadDelay[kind]);
                break;
            case 4:
                subStateLimit = (byte) GameWorld.randomInRange(maxDelay[kind]);
                break;
            case 5:
                // Sub-state 5 uses a fixed length per difficulty instead of a random one.
                subStateLimit = slotOffsets[GameWorld.difficulty];
                break;
            default:
                break;
        }
        subStateTicks = 0;
        phase = -1;
        reaction = 0;
        subState = newSub;
    }

    /**
     * Per-tick animation and movement for kind 0. In the looping actions 0, 1 and 2 the tick's
     * reaction starts a new action or moves the actor. One-shot actions advance a frame whenever
     * frameTimer runs out and mostly end in action 2. Actions 11 and 16 count down stunTimer.
     */
    private void updateBehaviorZero(StageScene stage, boolean isPlayer) {
        // The timer is lowered before the switch, so a frame of width 1 is shown for exactly one
        // tick.
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (action) {
            case 0:
            case 1:
            case 2:
                if (frameTimer <= 0) {
                    frameIndex = (frameIndex + 1) % frameCount;
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                }
                switch (reaction) {
                    case 0:
                        // When input stops, walking (1) goes to standing (2), and standing goes to
                        // idle (0) on the next quiet tick, so settling takes two ticks.
                        if (action == 1) {
                            setAction((byte) 2);
                            return;
                        }
                        if (action != 0) {
                            setAction((byte) 0);
                            return;
                        }
                        break;
                    case 16:
                        setAction((byte) 3);
                        return;
                    case 32:
                        setAction((byte) 4);
                        return;
                    case 64:
                        setAction((byte) 5);
                        return;
                    case 128:
                        setAction((byte) 9);
                        return;
                    case 256:
                    case 16384:
                        // The special needs more than 2 hit points; with fewer, the input does
                        // nothing.
                        if (hitPoints > 2) {
                            charging = true;
                            setAction((byte) 14);
                            return;
                        }
                        break;
                    case 512:
                        setAction((byte) 8);
                        return;
                    case 8192:
                        setAction((byte) 6);
                        return;
                    default:
                        {
                            // Vertical and horizontal steps are tried separately, so a wall on one
                            // axis does not stop movement on the other. moved is set even when a
                            // step is blocked, so the walk animation plays against a wall.
                            int moved = 0;
                            if ((reaction & 1) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y - speed, stage, isPlayer)) {
                                    y -= speed;
                                }
                            } else if ((reaction & 2) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y + speed, stage, isPlayer)) {
                                    y += speed;
                                }
                            }
                            if ((reaction & 4) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 3);
                                }
                                // A double tap starts a dash.
                                if (historyAt(-1) == 4 && historyAt(-2) == 4) {
                                    setAction((byte) 9);
                                } else {
                                    moved = 1;
                                    if (LevelData.canMoveTo(level, x - speed, y, stage, isPlayer)) {
                                        x -= speed;
                                    }
                                }
                            } else if ((reaction & 8) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 4);
                                }
                                if (historyAt(-1) == 8 && historyAt(-2) == 8) {
                                    setAction((byte) 9);
                                } else {
                                    moved = 1;
                                    if (LevelData.canMoveTo(level, x + speed, y, stage, isPlayer)) {
                                        x += speed;
                                    }
                                }
                            }
                            // The walk action is entered only once. Later ticks keep it, so its
                            // looping animation is not restarted every tick.
                            if (moved != 0 && action != 1) {
                                setAction((byte) 1);
                            }
                            break;
                        }
                }
                return;
            case 3:
                if (frameTimer <= 0) {
                    frameIndex++;
                    // Repeated attack presses after a landed hit chain into the next combo move.
                    if (active && hitLanded) {
                        int presses;
                        // Counts the attack presses at the end of the history, at most 4. For
                        // example, a history ending 8, 16, 16, 16 gives 3.
                        for (presses = 0; historyAt(-1 - presses) == 16 && presses < 4; presses++) {}
                        // Each step needs one more press: sprite 14 moves on after 2 presses, 15
                        // after 3, and 16 after 4 into sprite 17. Sprite 17 is heavy and clears
                        // the history so the chain starts over.
                        if (spriteId == 14 && presses > 1) {
                            hitLanded = false;
                            spriteId = 15;
                            resetFrames();
                        } else if (spriteId == 15 && presses > 2) {
                            hitLanded = false;
                            spriteId = 16;
                            resetFrames();
                        } else if (spriteId == 16 && presses > 3) {
                            hitLanded = false;
                            spriteId = 17;
                            attacking = true;
                            resetFrames();
                            clearHistory(active);
                        }
                    }
                    // Checked after a possible switch. resetFrames put the new sprite at frame 0,
                    // so a chained move does not end on this tick.
                    if (frameIndex >= frameCount) {
                        setAction((byte) 2);
                        return;
                    }
                    // Sprite 17 flashes the screen on frame 3 and creeps 1 pixel per frame; sprite
                    // 16 lunges 4 pixels per frame.
                    if (spriteId == 17) {
                        if (frameIndex == 3) {
                            StageScene.flashTimer = 5;
                            StageScene.flashType = 2;
                        }
                        if (facing == 4 && LevelData.canMoveTo(level, x + 1, y, stage, isPlayer)) {
                            x++;
                        } else if (facing == 3 && LevelData.canMoveTo(level, x - 1, y, stage, isPlayer)) {
                            x--;
                        }
                    } else if (spriteId == 16) {
                        if (facing == 4 && LevelData.canMoveTo(level, x + 4, y, stage, isPlayer)) {
                            x += 4;
                        } else if (facing == 3 && LevelData.canMoveTo(level, x - 4, y, stage, isPlayer)) {
                            x -= 4;
                        }
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                break;
            case 4:
                // One-shot: advanceFrame returns the actor to action 2 when the animation ends.
                advanceFrame();
                return;
            case 5:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        setAction((byte) 2);
                        return;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x + 4, y, stage, isPlayer)) {
                        x += 4;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x - 4, y, stage, isPlayer)) {
                        x -= 4;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                break;
            case 6:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        setAction((byte) 2);
                        return;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x + 1, y, stage, isPlayer)) {
                        x++;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x - 1, y, stage, isPlayer)) {
                        x--;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                break;
            case 7:
            case 14:
                // setAction cleared attacking, so these actions set it again each tick to make
                // their hits heavy.
                attacking = true;
                advanceFrame();
                return;
            case 8:
                advanceFrame();
                return;
            case 9:
                if (frameTimer <= 0) {
                    frameIndex = (frameIndex + 1) % frameCount;
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                }
                // Dash. Each tick the reaction decides: no input ends it, an attack turns it into
                // a lunge, and holding the faced direction keeps it going.
                switch (reaction) {
                    case 0:
                        clearHistory(active);
                        setAction((byte) 2);
                        return;
                    case 16:
                    case 256:
                        // Attacking out of a dash skips straight to lunge sprite 16 at frame 1,
                        // heavy. The flag and sprite are set after setAction because it resets
                        // both.
                        setAction((byte) 3);
                        attacking = true;
                        spriteId = 16;
                        resetFrames();
                        frameIndex = 1;
                        return;
                    default:
                        if ((reaction & 1) != 0 && LevelData.canMoveTo(level, x, y - speed, stage, isPlayer)) {
                            y -= speed;
                        } else if ((reaction & 2) != 0 && LevelData.canMoveTo(level, x, y + speed, stage, isPlayer)) {
                            y += speed;
                        }
                        // Only the direction matching facing continues the dash, at speed × 2 per
                        // tick: kind 0 uses fastSpeeds 8 here, so 16 pixels. A blocked step keeps
                        // the dash without moving. Holding the other way, or only up or down, ends
                        // it.
                        if (facing == 4 && (reaction & 8) != 0) {
                            if (LevelData.canMoveTo(level, x + speed * 2, y, stage, isPlayer)) {
                                x += speed * 2;
                                return;
                            }
                            break;
                        }
                        if (facing == 3 && (reaction & 4) != 0) {
                            if (LevelData.canMoveTo(level, x - speed * 2, y, stage, isPlayer)) {
                                x -= speed * 2;
                                return;
                            }
                            break;
                        }
                        // Ending the dash clears the history, so the next dash needs a fresh
                        // double tap.
                        clearHistory(active);
                        setAction((byte) 2);
                        return;
                }
                break;
            case 11:
                // Stun: counts down, then the actor stands again in action 2.
                if (stunTimer > 0) {
                    stunTimer--;
                }
                if (stunTimer <= 0) {
                    setAction((byte) 2);
                }
                // Reaction 256 breaks out of a stun into action 14 when more than 2 hit points
                // remain, even on the tick the stun ends.
                if (reaction == 256 && hitPoints > 2) {
                    setAction((byte) 14);
                    return;
                }
                break;
            case 12:
            case 13:
                // Knockdown: slides 8 pixels against facing per frame and flashes on frames 3 and
                // 6.
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex == 3 || frameIndex == 6) {
                        StageScene.startFlash(5, 2);
                    }
                    // At the end the actor enters action 8. Enemies also get 18 ticks of
                    // protection; the player gets none here.
                    if (frameIndex >= frameCount) {
                        setAction((byte) 8);
                        if (this != StageScene.player) {
                            cooldown = 18;
                            return;
                        }
                        break;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x - 8, y, stage, isPlayer)) {
                        x -= 8;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x + 8, y, stage, isPlayer)) {
                        x += 8;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    // Reaching the last frame with 0 hit points starts the death animation instead
                    // of getting up.
                    if (frameIndex == frameCount - 1 && hitPoints == 0) {
                        setAction((byte) 15);
                        return;
                    }
                }
                break;
            case 15:
                // Death animation. When it ends the actor is removed, and only enemies lower the
                // stage's alive count.
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        removed = true;
                        if (StageScene.player != this) {
                            stage.aliveCount--;
                            return;
                        }
                        break;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                break;
            case 16:
                // Held: cooldown is renewed every tick, so the actor cannot be hit. Once stunTimer
                // runs out it falls into knockdown action 13.
                cooldown = 9;
                if (stunTimer > 0) {
                    stunTimer--;
                }
                if (stunTimer <= 0) {
                    setAction((byte) 13);
                    return;
                }
                break;
            default:
                setAction((byte) 0);
                break;
        }
    }

    /**
     * Per-tick update for kind 1. It walks, and any attack reaction starts its single lunge action
     * 3. Stun, knockdown and death work as for the other fighters. Finished actions fall through
     * to the shared setAction(0) at the end.
     */
    private void updateBehaviorOne(StageScene stage, boolean isPlayer) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (action) {
            case 0:
            case 1:
                if (frameTimer <= 0) {
                    frameIndex = (frameIndex + 1) % frameCount;
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                }
                // Reactions 16, 32, 64, 8192 and 16384 all start the same action 3.
                switch (reaction) {
                    case 0:
                        if (action != 0) {
                            setAction((byte) 0);
                            return;
                        }
                        return;
                    case 16:
                    case 32:
                    case 64:
                    case 8192:
                    case 16384:
                        setAction((byte) 3);
                        return;
                    case 512:
                        setAction((byte) 8);
                        return;
                    default:
                        {
                            int moved = 0;
                            if ((reaction & 1) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y - speed, stage, isPlayer)) {
                                    y -= speed;
                                }
                            } else if ((reaction & 2) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y + speed, stage, isPlayer)) {
                                    y += speed;
                                }
                            }
                            if ((reaction & 4) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 3);
                                }
                                moved = 1;
                                if (LevelData.canMoveTo(level, x - speed, y, stage, isPlayer)) {
                                    x -= speed;
                                }
                            } else if ((reaction & 8) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 4);
                                }
                                moved = 1;
                                if (LevelData.canMoveTo(level, x + speed, y, stage, isPlayer)) {
                                    x += speed;
                                }
                            }
                            if (moved != 0 && action != 1) {
                                setAction((byte) 1);
                            }
                            return;
                        }
                }
            case 3:
                // The whole lunge is heavy, set again each tick because setAction cleared it.
                attacking = true;
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        // Lunge finished: leaves the switch and returns to idle through the call
                        // at the end.
                        break;
                    }
                    // Only frames 2 to 8 move, 13 pixels each.
                    if (frameIndex >= 2 && frameIndex <= 8) {
                        if (facing == 4 && LevelData.canMoveTo(level, x + 10, y, stage, isPlayer)) {
                            x += 13;
                        } else if (facing == 3 && LevelData.canMoveTo(level, x - 10, y, stage, isPlayer)) {
                            x -= 13;
                        }
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 11:
                if (stunTimer > 0) {
                    stunTimer--;
                }
                if (stunTimer <= 0) {
                    // Stun over: leaves the switch and returns to idle through the call at the
                    // end.
                    break;
                }
                return;
            case 12:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex == 3) {
                        StageScene.flashTimer = 5;
                        StageScene.flashType = 2;
                    }
                    if (frameIndex >= frameCount) {
                        // With no hit points left after the knockdown the actor dies; otherwise it
                        // enters action 8.
                        if (hitPoints == 0) {
                            setAction((byte) 15);
                            return;
                        }
                        setAction((byte) 8);
                        return;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x - 8, y, stage, isPlayer)) {
                        x -= 8;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x + 8, y, stage, isPlayer)) {
                        x += 8;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 13:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex == 3) {
                        StageScene.flashTimer = 5;
                        StageScene.flashType = 2;
                    }
                    if (frameIndex >= frameCount) {
                        setAction((byte) 8);
                        return;
                    }
                    // The heavier knockdown 13 slides 11 pixels per frame.
                    if (facing == 4 && LevelData.canMoveTo(level, x - 8 - 5, y, stage, isPlayer)) {
                        x -= 11;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x + 8 + 5, y, stage, isPlayer)) {
                        x += 11;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    if (frameIndex == frameCount - 1 && hitPoints == 0) {
                        setAction((byte) 15);
                        return;
                    }
                }
                return;
            case 15:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        removed = true;
                        stage.aliveCount--;
                        return;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            default:
                break;
        }
        // Common exit for finished one-shot actions and for actions this kind does not handle.
        setAction((byte) 0);
    }

    /**
     * Per-tick update for kinds 2, 3 and 4. Reactions 16, 32 and 64 start actions 3, 4 and 5, and
     * 8192 or 16384 also start action 5. Each attack plays once and then returns to idle.
     */
    private void updateBehaviorTwo(StageScene stage, boolean isPlayer) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (action) {
            case 0:
            case 1:
                if (frameTimer <= 0) {
                    frameIndex = (frameIndex + 1) % frameCount;
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                }
                switch (reaction) {
                    case 0:
                        if (action != 0) {
                            setAction((byte) 0);
                            return;
                        }
                        break;
                    case 16:
                        setAction((byte) 3);
                        return;
                    case 32:
                        setAction((byte) 4);
                        return;
                    case 64:
                    case 8192:
                    case 16384:
                        setAction((byte) 5);
                        return;
                    case 512:
                        setAction((byte) 8);
                        return;
                    default:
                        {
                            int moved = 0;
                            if ((reaction & 1) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y - speed, stage, isPlayer)) {
                                    y -= speed;
                                }
                            } else if ((reaction & 2) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y + speed, stage, isPlayer)) {
                                    y += speed;
                                }
                            }
                            if ((reaction & 4) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 3);
                                }
                                moved = 1;
                                if (LevelData.canMoveTo(level, x - speed, y, stage, isPlayer)) {
                                    x -= speed;
                                }
                            } else if ((reaction & 8) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 4);
                                }
                                moved = 1;
                                if (LevelData.canMoveTo(level, x + speed, y, stage, isPlayer)) {
                                    x += speed;
                                }
                            }
                            if (moved != 0 && action != 1) {
                                setAction((byte) 1);
                            }
                            break;
                        }
                }
                return;
            case 3:
            case 4:
            case 5:
                if (frameTimer <= 0) {
                    frameIndex++;
                    // Kind 4 calls stage.spawnEnemy with itself on frame 3 of any of its three
                    // attacks.
                    if (kind == 4 && frameIndex == 3) {
                        stage.spawnEnemy(this);
                    }
                    if (frameIndex >= frameCount) {
                        // Attack finished: returns to idle through the call at the end.
                        break;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 11:
                if (stunTimer > 0) {
                    stunTimer--;
                }
                if (stunTimer <= 0) {
                    setAction((byte) 2);
                    return;
                }
                return;
            case 12:
            case 13:
                // Here both knockdowns slide 8 pixels per frame and do not flash.
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        setAction((byte) 8);
                        return;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x - 8, y, stage, isPlayer)) {
                        x -= 8;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x + 8, y, stage, isPlayer)) {
                        x += 8;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    if (frameIndex == frameCount - 1 && hitPoints == 0) {
                        setAction((byte) 15);
                        return;
                    }
                }
                return;
            case 15:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        removed = true;
                        stage.aliveCount--;
                        return;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            default:
                break;
        }
        setAction((byte) 0);
    }

    /**
     * Per-tick update for kind 5. Reactions 16, 32 and 64 start actions 3, 4 and 5. Action 3 is
     * heavy and action 5 is a light rush. Knockdown, stun and death follow the common pattern.
     */
    private void updateBehaviorFive(StageScene stage, boolean isPlayer) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (action) {
            case 0:
            case 1:
                if (frameTimer <= 0) {
                    frameIndex = (frameIndex + 1) % frameCount;
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                }
                switch (reaction) {
                    case 0:
                        if (action != 0) {
                            setAction((byte) 0);
                            return;
                        }
                        break;
                    case 16:
                        setAction((byte) 3);
                        return;
                    case 32:
                        setAction((byte) 4);
                        return;
                    case 64:
                        setAction((byte) 5);
                        return;
                    case 512:
                        setAction((byte) 8);
                        return;
                    default:
                        {
                            int moved = 0;
                            if ((reaction & 1) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y - speed, stage, isPlayer)) {
                                    y -= speed;
                                }
                            } else if ((reaction & 2) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y + speed, stage, isPlayer)) {
                                    y += speed;
                                }
                            }
                            if ((reaction & 4) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 3);
                                }
                                moved = 1;
                                if (LevelData.canMoveTo(level, x - speed, y, stage, isPlayer)) {
                                    x -= speed;
                                }
                            } else if ((reaction & 8) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 4);
                                }
                                moved = 1;
                                if (LevelData.canMoveTo(level, x + speed, y, stage, isPlayer)) {
                                    x += speed;
                                }
                            }
                            if (moved != 0 && action != 1) {
                                setAction((byte) 1);
                            }
                            break;
                        }
                }
                return;
            case 3:
                if (frameTimer <= 0) {
                    frameIndex++;
                    // Set every frame so the whole action 3 is heavy.
                    attacking = true;
                    if (frameIndex >= frameCount) {
                        setAction((byte) 2);
                        return;
                    }
                    // Steps back for the first frames, then lunges forward.
                    if (frameIndex < 3) {
                        // Frames 1 and 2 move 10 pixels back; later frames move 10 pixels forward.
                        if (facing == 4 && LevelData.canMoveTo(level, x - 10, y, stage, isPlayer)) {
                            x -= 10;
                        } else if (facing == 3 && LevelData.canMoveTo(level, x + 10, y, stage, isPlayer)) {
                            x += 10;
                        }
                    } else if (facing == 4 && LevelData.canMoveTo(level, x + 10, y, stage, isPlayer)) {
                        x += 10;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x - 10, y, stage, isPlayer)) {
                        x -= 10;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 4:
                advanceFrame();
                return;
            case 5:
                // Action 5 clears attacking every frame so its hits stay light. It moves 6 pixels
                // per frame up to frame 15 and 4 after, while checking 8 ahead.
                if (frameTimer <= 0) {
                    frameIndex++;
                    attacking = false;
                    if (frameIndex >= frameCount) {
                        break;
                    }
                    if (frameIndex < 16) {
                        if (facing == 4 && LevelData.canMoveTo(level, x + 8, y, stage, isPlayer)) {
                            x += 6;
                        } else if (facing == 3 && LevelData.canMoveTo(level, x - 8, y, stage, isPlayer)) {
                            x -= 6;
                        }
                    } else if (facing == 4 && LevelData.canMoveTo(level, x + 8, y, stage, isPlayer)) {
                        x += 4;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x - 8, y, stage, isPlayer)) {
                        x -= 4;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 11:
                if (stunTimer > 0) {
                    stunTimer--;
                }
                if (stunTimer <= 0) {
                    setAction((byte) 2);
                    return;
                }
                return;
            // A knockdown ending with 0 hit points leads to death; otherwise to action 8.
            case 12:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        if (hitPoints == 0) {
                            setAction((byte) 15);
                            return;
                        }
                        setAction((byte) 8);
                        return;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x - 8, y, stage, isPlayer)) {
                        x -= 8;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x + 8, y, stage, isPlayer)) {
                        x += 8;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 13:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        setAction((byte) 8);
                        return;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x - 8 - 5, y, stage, isPlayer)) {
                        x -= 11;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x + 8 + 5, y, stage, isPlayer)) {
                        x += 11;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    if (frameIndex == frameCount - 1 && hitPoints == 0) {
                        setAction((byte) 15);
                        return;
                    }
                }
                return;
            case 15:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        removed = true;
                        stage.aliveCount--;
                        return;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            default:
                break;
        }
        setAction((byte) 0);
    }

    /**
     * Per-tick update for kind 6. It adds to the kind 0 pattern a dash (128 or a double tap gives
     * action 9) and a backstep (8192 or 16384 gives action 10). Reaction 256 gives the action 14
     * move, and action 3 has a four-step combo from sprite 65 to 68.
     */
    private void updateBehaviorSix(StageScene stage, boolean isPlayer) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (action) {
            case 0:
            case 1:
            case 2:
                if (frameTimer <= 0) {
                    frameIndex = (frameIndex + 1) % frameCount;
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                }
                switch (reaction) {
                    case 0:
                        if (action == 1) {
                            setAction((byte) 2);
                            return;
                        }
                        if (action != 0) {
                            setAction((byte) 0);
                            return;
                        }
                        break;
                    case 16:
                        setAction((byte) 3);
                        return;
                    case 32:
                        setAction((byte) 4);
                        return;
                    case 64:
                        setAction((byte) 5);
                        return;
                    case 128:
                        setAction((byte) 9);
                        return;
                    case 256:
                        if (hitPoints > 2) {
                            charging = true;
                            setAction((byte) 14);
                            return;
                        }
                        break;
                    case 512:
                        setAction((byte) 8);
                        return;
                    case 8192:
                        setAction((byte) 10);
                        return;
                    case 16384:
                        setAction((byte) 10);
                        return;
                    default:
                        {
                            int moved = 0;
                            if ((reaction & 1) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y - speed, stage, isPlayer)) {
                                    y -= speed;
                                }
                            } else if ((reaction & 2) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y + speed, stage, isPlayer)) {
                                    y += speed;
                                }
                            }
                            if ((reaction & 4) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 3);
                                }
                                if (historyAt(-1) == 4 && historyAt(-2) == 4) {
                                    setAction((byte) 9);
                                } else {
                                    moved = 1;
                                    if (LevelData.canMoveTo(level, x - speed, y, stage, isPlayer)) {
                                        x -= speed;
                                    }
                                }
                            } else if ((reaction & 8) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 4);
                                }
                                if (historyAt(-1) == 8 && historyAt(-2) == 8) {
                                    setAction((byte) 9);
                                } else {
                                    moved = 1;
                                    if (LevelData.canMoveTo(level, x + speed, y, stage, isPlayer)) {
                                        x += speed;
                                    }
                                }
                            }
                            if (moved != 0 && action != 1) {
                                setAction((byte) 1);
                            }
                            break;
                        }
                }
                return;
            case 3:
                if (frameTimer <= 0) {
                    frameIndex++;
                    // Same chain as kind 0: 65 moves to 66 after 2 presses, 66 to 67 after 3, and
                    // 67 to 68 after 4, which is heavy and clears the history.
                    if (active && hitLanded) {
                        int presses;
                        for (presses = 0; historyAt(-1 - presses) == 16 && presses < 4; presses++) {}
                        if (spriteId == 65 && presses > 1) {
                            hitLanded = false;
                            spriteId = 66;
                            resetFrames();
                        } else if (spriteId == 66 && presses > 2) {
                            hitLanded = false;
                            spriteId = 67;
                            resetFrames();
                        } else if (spriteId == 67 && presses > 3) {
                            hitLanded = false;
                            spriteId = 68;
                            attacking = true;
                            resetFrames();
                            clearHistory(active);
                        }
                    }
                    if (frameIndex >= frameCount) {
                        setAction((byte) 2);
                        return;
                    }
                    // Sprite 68 moves 6 pixels per frame.
                    if (spriteId == 68) {
                        if (facing == 4 && LevelData.canMoveTo(level, x + 6, y, stage, isPlayer)) {
                            x += 6;
                        } else if (facing == 3 && LevelData.canMoveTo(level, x - 6, y, stage, isPlayer)) {
                            x -= 6;
                        }
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            // Actions 4 and 5 leave the switch and share the advanceFrame call at the end; action
            // 5 is made heavy first.
            case 4:
                break;
            case 5:
                attacking = true;
                break;
            case 6:
            case 14:
                if (frameTimer <= 0) {
                    frameIndex++;
                    attacking = true;
                    if (frameIndex >= frameCount) {
                        setAction((byte) 2);
                        return;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x + 8, y, stage, isPlayer)) {
                        // Moves 9 pixels per frame while checking only 8 ahead.
                        x += 9;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x - 8, y, stage, isPlayer)) {
                        x -= 9;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 8:
                // For enemies, action 8 is a decision point. With the player in reach, the actor
                // enters sub-state 4 with phase -3, so once this attack ends planAttackDual
                // follows with reactions 32 then 64. Otherwise it re-approaches and dashes.
                if (!isPlayer) {
                    if (LevelData.abs(StageScene.player.x - x) < attackRanges[kind][0]
                            && LevelData.abs(StageScene.player.y - y) < rangeY[kind]) {
                        setSubState((byte) 4);
                        // Set after setSubState, because that call resets phase to -1.
                        phase = -3;
                        setAction((byte) 3);
                    } else {
                        setSubState((byte) 2);
                        setAction((byte) 9);
                    }
                }
                advanceFrame();
                return;
            case 9:
                // Dash: moves speed per frame while checking twice that distance, and ends in
                // action 0.
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        setAction((byte) 0);
                        return;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x + speed * 2, y, stage, isPlayer)) {
                        x += speed;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x - speed * 2, y, stage, isPlayer)) {
                        x -= speed;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 10:
                // Backstep: moves against facing by speed per frame.
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        setAction((byte) 0);
                        return;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x - speed * 2, y, stage, isPlayer)) {
                        x -= speed;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x + speed * 2, y, stage, isPlayer)) {
                        x += speed;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 11:
                if (stunTimer > 0) {
                    // This kind loses 2 stun ticks per update, so it recovers twice as fast.
                    stunTimer -= 2;
                }
                if (stunTimer <= 0) {
                    // A recovered enemy attacks at once (sub-state 4, phase 0). At y 120 or less
                    // it backs away instead, since sub-state 3 replaces that plan.
                    if (!isPlayer) {
                        setSubState((byte) 4);
                        phase = 0;
                    }
                    setAction((byte) 2);
                    if (y <= 120 && !isPlayer) {
                        setSubState((byte) 3);
                    }
                }
                if (reaction == 256 && hitPoints > 2) {
                    setAction((byte) 14);
                    return;
                }
                return;
            case 12:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex == 3) {
                        StageScene.flashTimer = 5;
                        StageScene.flashType = 2;
                    }
                    if (frameIndex >= frameCount) {
                        if (hitPoints == 0) {
                            setAction((byte) 15);
                            return;
                        }
                        setAction((byte) 8);
                        // After a knockdown, enemies get 18 ticks of protection, except on
                        // difficulty 0.
                        if (this != StageScene.player && GameWorld.difficulty != 0) {
                            cooldown = 18;
                            return;
                        }
                        return;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x - 8, y, stage, isPlayer)) {
                        x -= 8;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x + 8, y, stage, isPlayer)) {
                        x += 8;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 13:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex == 3) {
                        StageScene.startFlash(5, 2);
                    }
                    if (frameIndex >= frameCount) {
                        setAction((byte) 8);
                        if (this != StageScene.player && GameWorld.difficulty != 0) {
                            cooldown = 18;
                            return;
                        }
                        return;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x - 8 - 5, y, stage, isPlayer)) {
                        x -= 11;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x + 8 + 5, y, stage, isPlayer)) {
                        x += 11;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    if (frameIndex == frameCount - 1 && hitPoints == 0) {
                        setAction((byte) 15);
                        return;
                    }
                }
                return;
            case 15:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        removed = true;
                        if (StageScene.player != this) {
                            stage.aliveCount--;
                            return;
                        }
                        return;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 16:
                if (stunTimer > 0) {
                    stunTimer--;
                }
                if (stunTimer <= 0) {
                    setAction((byte) 13);
                    return;
                }
                return;
            default:
                setAction((byte) 0);
                return;
        }
        advanceFrame();
    }

    /**
     * Per-tick update for kind 7. Reactions 16, 32, 64, 256 and 8192 start actions 3, 4, 5, 14 and
     * 6. Each attack plays once, flashes on fixed frames and returns to idle.
     */
    private void updateBehaviorSeven(StageScene stage, boolean isPlayer) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (action) {
            case 0:
            case 1:
                if (frameTimer <= 0) {
                    frameIndex = (frameIndex + 1) % frameCount;
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                }
                switch (reaction) {
                    case 0:
                        if (action != 0) {
                            setAction((byte) 0);
                            return;
                        }
                        break;
                    case 16:
                        setAction((byte) 3);
                        return;
                    case 32:
                        setAction((byte) 4);
                        return;
                    case 64:
                        setAction((byte) 5);
                        return;
                    case 256:
                        setAction((byte) 14);
                        return;
                    case 512:
                        setAction((byte) 8);
                        return;
                    case 8192:
                        setAction((byte) 6);
                        return;
                    default:
                        {
                            int moved = 0;
                            if ((reaction & 1) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y - speed, stage, isPlayer)) {
                                    y -= speed;
                                }
                            } else if ((reaction & 2) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y + speed, stage, isPlayer)) {
                                    y += speed;
                                }
                            }
                            if ((reaction & 4) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 3);
                                }
                                moved = 1;
                                if (LevelData.canMoveTo(level, x - speed, y, stage, isPlayer)) {
                                    x -= speed;
                                }
                            } else if ((reaction & 8) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 4);
                                }
                                moved = 1;
                                if (LevelData.canMoveTo(level, x + speed, y, stage, isPlayer)) {
                                    x += speed;
                                }
                            }
                            if (moved != 0 && action != 1) {
                                setAction((byte) 1);
                            }
                            break;
                        }
                }
                return;
            case 3:
            case 14:
                if (frameTimer <= 0) {
                    frameIndex++;
                    attacking = true;
                    if (frameIndex == 3) {
                        StageScene.flashTimer = 5;
                        StageScene.flashType = 2;
                    }
                    if (frameIndex >= frameCount) {
                        break;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 4:
                if (frameTimer <= 0) {
                    frameIndex++;
                    attacking = true;
                    if (frameIndex == 6) {
                        StageScene.flashTimer = 5;
                        StageScene.flashType = 2;
                    }
                    if (frameIndex >= frameCount) {
                        break;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 5:
                if (frameTimer <= 0) {
                    frameIndex++;
                    attacking = true;
                    // Action 5 flashes on frames 4, 8 and 9.
                    if (frameIndex == 4 || frameIndex == 8 || frameIndex == 9) {
                        StageScene.flashTimer = 5;
                        StageScene.flashType = 2;
                    }
                    if (frameIndex >= frameCount) {
                        break;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 6:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex == 27) {
                        StageScene.flashTimer = 5;
                        StageScene.flashType = 2;
                    }
                    if (frameIndex >= frameCount) {
                        break;
                    }
                    // Action 6 moves 4 pixels per frame during frames 7 to 11 and 16 to 20, and
                    // flashes on frame 27.
                    if (frameIndex >= 7 && frameIndex <= 11 || frameIndex >= 16 && frameIndex <= 20
                            || frameIndex >= 16 && frameIndex <= 20) {
                        if (facing == 4 && LevelData.canMoveTo(level, x + 4, y, stage, isPlayer)) {
                            x += 4;
                        } else if (facing == 3 && LevelData.canMoveTo(level, x - 4, y, stage, isPlayer)) {
                            x -= 4;
                        }
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 8:
                // In reach, it attacks with action 3 at once; either way the approach sub-state 2
                // restarts with a fresh target.
                if (LevelData.abs(StageScene.player.x - x) < attackRanges[kind][0]
                        && LevelData.abs(StageScene.player.y - y) < rangeY[kind]) {
                    setSubState((byte) 2);
                    setAction((byte) 3);
                } else {
                    setSubState((byte) 2);
                }
                advanceFrame();
                return;
            case 11:
                if (stunTimer > 0) {
                    stunTimer--;
                }
                if (stunTimer <= 0) {
                    // A recovered actor goes straight to the attack sub-state with phase 0.
                    setSubState((byte) 4);
                    phase = 0;
                    setAction((byte) 2);
                    return;
                }
                return;
            case 12:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex == 3) {
                        StageScene.flashTimer = 5;
                        StageScene.flashType = 2;
                    }
                    if (frameIndex >= frameCount) {
                        if (hitPoints == 0) {
                            setAction((byte) 15);
                            return;
                        }
                        setAction((byte) 8);
                        if (this != StageScene.player && GameWorld.difficulty != 0) {
                            cooldown = 18;
                            return;
                        }
                        return;
                    }
                    // This knockdown slides only on frames 1 to 3.
                    if (frameIndex < 4) {
                        if (facing == 4 && LevelData.canMoveTo(level, x - 8, y, stage, isPlayer)) {
                            x -= 8;
                        } else if (facing == 3 && LevelData.canMoveTo(level, x + 8, y, stage, isPlayer)) {
                            x += 8;
                        }
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 13:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex == 3) {
                        StageScene.flashTimer = 5;
                        StageScene.flashType = 2;
                    }
                    if (frameIndex >= frameCount) {
                        setAction((byte) 8);
                        if (this != StageScene.player && GameWorld.difficulty != 0) {
                            cooldown = 18;
                            return;
                        }
                        return;
                    }
                    if (frameIndex < 4) {
                        if (facing == 4 && LevelData.canMoveTo(level, x - 8 - 5, y, stage, isPlayer)) {
                            x -= 11;
                        } else if (facing == 3 && LevelData.canMoveTo(level, x + 8 + 5, y, stage, isPlayer)) {
                            x += 11;
                        }
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    if (frameIndex == frameCount - 1 && hitPoints == 0) {
                        setAction((byte) 15);
                        return;
                    }
                }
                return;
            case 15:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        removed = true;
                        stage.aliveCount--;
                        return;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            default:
                break;
        }
        setAction((byte) 0);
    }

    /**
     * Per-tick update for kind 8. Reaction 128 or a double tap dashes, 32 starts action 4 and 8192
     * starts the triple attack (action 6). Action 6 moves this actor and the two rows in
     * StageScene.slots together.
     */
    private void updateBehaviorEight(StageScene stage, boolean isPlayer) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (action) {
            case 0:
            case 1:
                if (frameTimer <= 0) {
                    frameIndex = (frameIndex + 1) % frameCount;
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                }
                switch (reaction) {
                    case 0:
                        if (action != 0) {
                            setAction((byte) 0);
                            return;
                        }
                        break;
                    case 16:
                        setAction((byte) 3);
                        return;
                    case 32:
                        setAction((byte) 4);
                        return;
                    case 64:
                        setAction((byte) 5);
                        return;
                    case 128:
                        setAction((byte) 9);
                        return;
                    case 256:
                        setAction((byte) 14);
                        return;
                    case 512:
                        setAction((byte) 8);
                        return;
                    case 8192:
                        setAction((byte) 6);
                        return;
                    default:
                        {
                            int moved = 0;
                            if ((reaction & 1) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y - speed, stage, isPlayer)) {
                                    y -= speed;
                                }
                            } else if ((reaction & 2) != 0) {
                                moved = 1;
                                if (LevelData.canMoveTo(level, x, y + speed, stage, isPlayer)) {
                                    y += speed;
                                }
                            }
                            if ((reaction & 4) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 3);
                                }
                                if (historyAt(-1) == 4 && historyAt(-2) == 4) {
                                    setAction((byte) 9);
                                } else {
                                    moved = 1;
                                    if (LevelData.canMoveTo(level, x - speed, y, stage, isPlayer)) {
                                        x -= speed;
                                    }
                                }
                            } else if ((reaction & 8) != 0) {
                                if (this == StageScene.player) {
                                    setFacing((byte) 4);
                                }
                                if (historyAt(-1) == 8 && historyAt(-2) == 8) {
                                    setAction((byte) 9);
                                } else {
                                    moved = 1;
                                    if (LevelData.canMoveTo(level, x + speed, y, stage, isPlayer)) {
                                        x += speed;
                                    }
                                }
                            }
                            if (moved != 0 && action != 1) {
                                setAction((byte) 1);
                            }
                            break;
                        }
                }
                return;
            case 3:
                attacking = true;
                advanceFrame();
                return;
            case 4:
                if (frameTimer <= 0) {
                    frameIndex++;
                    // Every frame of action 4 sets the player's stunTimer to 2, so a stunned
                    // player cannot recover until this action ends.
                    StageScene.player.stunTimer = 2;
                    if (frameIndex >= frameCount) {
                        setAction((byte) 2);
                        return;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 5:
                if (frameTimer <= 0) {
                    frameIndex++;
                    attacking = true;
                    if (frameIndex >= frameCount) {
                        setAction((byte) 2);
                        return;
                    }
                    if (frameIndex >= 3 && frameIndex <= 5) {
                        if (facing == 4 && LevelData.canMoveTo(level, x + 2, y, stage, isPlayer)) {
                            x += 2;
                        } else if (facing == 3 && LevelData.canMoveTo(level, x - 2, y, stage, isPlayer)) {
                            x -= 2;
                        }
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 6:
            case 14:
                // Triple attack: this actor and the two rows in StageScene.slots advance together.
                if (frameTimer <= 0) {
                    frameIndex++;
                    // The rows advance in lockstep with this actor, and only this actor's
                    // frameCount ends the move.
                    StageScene.slots[0].frameIndex++;
                    StageScene.slots[1].frameIndex++;
                    attacking = true;
                    if (frameIndex >= frameCount) {
                        break;
                    }
                    if (frameIndex == 17) {
                        StageScene.flashTimer = 5;
                        StageScene.flashType = 2;
                    }
                    // The leader slides on frames firstFrame to lastFrame (18 to 21 for row 0) by
                    // 26, 22, 12 and 5 pixels. The step is taken only when the point 90 pixels
                    // ahead is free, but it moves by the table value.
                    if (frameIndex >= firstFrame && frameIndex <= lastFrame) {
                        if (facing == 4 && LevelData.canMoveTo(level, x + attackRanges[8][3], y, stage, isPlayer)) {
                            x += offsets[frameIndex - firstFrame];
                        } else if (facing == 3 && LevelData.canMoveTo(level, x - attackRanges[8][3], y, stage, isPlayer)) {
                            x -= offsets[frameIndex - firstFrame];
                        }
                    }
                    // Rows compare their own firstFrame with the leader's frameIndex: rows ±1
                    // slide on leader frames 19 to 22, rows ±2 on 20 to 23.
                    if (frameIndex >= StageScene.slots[0].firstFrame && frameIndex <= StageScene.slots[0].lastFrame) {
                        if (facing == 4 && LevelData.canMoveTo(StageScene.slots[0].level,
                                StageScene.slots[0].x + attackRanges[8][3], StageScene.slots[0].y, stage, isPlayer)) {
                            StageScene.slots[0].x += offsets[frameIndex - StageScene.slots[0].firstFrame];
                        } else if (facing == 3 && LevelData.canMoveTo(StageScene.slots[0].level,
                                StageScene.slots[0].x - attackRanges[8][3], StageScene.slots[0].y, stage, isPlayer)) {
                            StageScene.slots[0].x -= offsets[frameIndex - StageScene.slots[0].firstFrame];
                        }
                    }
                    if (frameIndex >= StageScene.slots[1].firstFrame && frameIndex <= StageScene.slots[1].lastFrame) {
                        if (facing == 4 && LevelData.canMoveTo(StageScene.slots[1].level,
                                StageScene.slots[1].x + attackRanges[8][3], StageScene.slots[1].y, stage, isPlayer)) {
                            StageScene.slots[1].x += offsets[frameIndex - StageScene.slots[1].firstFrame];
                        } else if (facing == 3 && LevelData.canMoveTo(StageScene.slots[1].level,
                                StageScene.slots[1].x - attackRanges[8][3], StageScene.slots[1].y, stage, isPlayer)) {
                            StageScene.slots[1].x -= offsets[frameIndex - StageScene.slots[1].firstFrame];
                        }
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 8:
                if (LevelData.abs(StageScene.player.x - x) < attackRanges[kind][0]
                        && LevelData.abs(StageScene.player.y - y) < rangeY[kind]) {
                    setSubState((byte) 2);
                    setAction((byte) 3);
                } else {
                    setSubState((byte) 2);
                    setAction((byte) 9);
                }
                advanceFrame();
                return;
            case 9:
                if (frameTimer <= 0) {
                    frameIndex++;
                    // Renews 2 ticks of protection on every dash frame.
                    cooldown = 2;
                    if (frameIndex >= frameCount) {
                        break;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x + speed * 2, y, stage, isPlayer)) {
                        x += speed;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x - speed * 2, y, stage, isPlayer)) {
                        x -= speed;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 11:
                if (stunTimer > 0) {
                    stunTimer--;
                }
                if (stunTimer <= 0) {
                    setSubState((byte) 4);
                    phase = 0;
                    setAction((byte) 2);
                    return;
                }
                return;
            case 12:
                if (frameTimer <= 0) {
                    frameIndex++;
                    // Both knockdowns of this kind flash on frame 4 instead of frame 3.
                    if (frameIndex == 4) {
                        StageScene.startFlash(5, 2);
                    }
                    if (frameIndex >= frameCount) {
                        if (hitPoints == 0) {
                            setAction((byte) 15);
                            return;
                        }
                        setAction((byte) 8);
                        if (this != StageScene.player && GameWorld.difficulty != 0) {
                            cooldown = 18;
                            return;
                        }
                        return;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x - 8, y, stage, isPlayer)) {
                        x -= 8;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x + 8, y, stage, isPlayer)) {
                        x += 8;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            case 13:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex == 4) {
                        StageScene.startFlash(5, 2);
                    }
                    if (frameIndex >= frameCount) {
                        setAction((byte) 8);
                        if (this != StageScene.player && GameWorld.difficulty != 0) {
                            cooldown = 18;
                            return;
                        }
                        return;
                    }
                    if (facing == 4 && LevelData.canMoveTo(level, x - 8 - 5, y, stage, isPlayer)) {
                        x -= 11;
                    } else if (facing == 3 && LevelData.canMoveTo(level, x + 8 + 5, y, stage, isPlayer)) {
                        x += 11;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    if (frameIndex == frameCount - 1 && hitPoints == 0) {
                        setAction((byte) 15);
                        return;
                    }
                }
                return;
            case 15:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        removed = true;
                        stage.aliveCount--;
                        return;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                    return;
                }
                return;
            default:
                break;
        }
        setAction((byte) 0);
    }

    /** Pickup: idles until its timer runs out, then plays its vanish animation. */
    private void updatePickup() {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (action) {
            case 0:
                if (frameTimer <= 0) {
                    frameIndex = (frameIndex + 1) % frameCount;
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                }
                // Counts down only while positive, so a pickup created with 0 stays until taken.
                if (expireTimer > 0) {
                    expireTimer--;
                    if (expireTimer == 0) {
                        setAction((byte) 11);
                        return;
                    }
                }
                break;
            case 11:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        removed = true;
                        consumed = true;
                        return;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                }
                break;
            default:
                break;
        }
    }

    /** Projectile: flies straight until it leaves the view or finishes its hit animation. */
    private void updateProjectile(StageScene stage) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (action) {
            case 0:
                // Moves 15 pixels per tick and is removed once it is 40 pixels past either edge of
                // the 176-pixel view.
                if (facing == 4) {
                    x += 15;
                    if (x > stage.cameraMinX + 176 + 40) {
                        removed = true;
                        consumed = true;
                        return;
                    }
                    break;
                }
                x -= 15;
                if (x < stage.cameraMinX - 40) {
                    removed = true;
                    consumed = true;
                    return;
                }
                break;
            case 11:
            case 12:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        // Restores the idle sprite before being removed and marked consumed.
                        setAction((byte) 0);
                        removed = true;
                        consumed = true;
                        return;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                }
                break;
            default:
                break;
        }
    }

    /** Trap: springs once the player comes within sight range and stays on its last frame. */
    private void updateTrap(StageScene stage) {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (action) {
            case 0:
                // Only horizontal distance counts. A consumed trap never springs again.
                if (LevelData.abs(StageScene.player.x - x) < sightRange && !consumed) {
                    setAction((byte) 3);
                    attacking = true;
                    return;
                }
                break;
            case 3:
                // Plays once and holds its last frame. consumed stops it springing again and makes
                // resolveTrapHits skip it, while removed stays false so it is still drawn.
                if (frameTimer <= 0 && !consumed) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        removed = false;
                        consumed = true;
                        frameIndex = frameCount - 1;
                        return;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                }
                break;
            default:
                break;
        }
    }

    /** Breakable container: once broken it turns into the matching pickup or disappears. */
    private void updateContainer() {
        if (frameTimer > 0) {
            frameTimer--;
        }
        switch (action) {
            case 11:
                if (frameTimer <= 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        // Only a broken container reaches here, since onHit sets action 11. Level
                        // 10 vanishes; levels 11 to 14 become pickups of levels 6 to 9 that expire
                        // after 120 ticks.
                        switch (level) {
                            case 10:
                                removed = true;
                                consumed = true;
                                break;
                            case 11:
                                kind = 9;
                                level = 6;
                                expireTimer = 120;
                                break;
                            case 12:
                                kind = 9;
                                level = 7;
                                expireTimer = 120;
                                break;
                            case 13:
                                kind = 9;
                                level = 8;
                                expireTimer = 120;
                                break;
                            case 14:
                                kind = 9;
                                level = 9;
                                expireTimer = 120;
                                break;
                            default:
                                break;
                        }
                        // Now selects the idle sprite of the new kind: a level 12 container
                        // becomes a level 7 pickup with sprite 114.
                        setAction((byte) 0);
                        return;
                    }
                    frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advances the hit spark one frame per frame width, independently of the body animation, and
     * switches it off after its last frame.
     */
    private void tickEffect() {
        if (effectType != -1) {
            if (effectTimer > 0) {
                effectTimer--;
            }
            if (effectTimer <= 0) {
                effectFrame++;
                if (effectFrame >= effectFrameCount) {
                    effectType = -1;
                    return;
                }
                effectTimer = LevelData.getFramePartWidth(effectType, effectFrame);
            }
        }
    }

    /**
     * One tick for this actor. The player reads keys while enemies plan. Then the spark advances,
     * the kind's update method acts on reaction, fleeing is handled, and one-shot reactions are
     * cleared. Removed actors do nothing.
     */
    public final void update(StageScene stage) {
        if (removed) {
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        boolean isPlayer;
        // The player test is computed once and passed down, so the movement checks know whether
        // the player is moving.
        if (isPlayer = this == StageScene.player) {
            handlePlayerInput(stage);
        } else if (StageScene.player.active && !StageScene.player.consumed && kind != 9) {
            considerAttack(stage);
        }
        tickEffect();
        switch (kind) {
            case 0:
                updateBehaviorZero(stage, isPlayer);
                break;
            case 1:
                updateBehaviorOne(stage, isPlayer);
                break;
            case 2:
            case 3:
            case 4:
                updateBehaviorTwo(stage, isPlayer);
                break;
            case 5:
                updateBehaviorFive(stage, isPlayer);
                break;
            case 6:
                updateBehaviorSix(stage, isPlayer);
                break;
            case 7:
                updateBehaviorSeven(stage, isPlayer);
                break;
            case 8:
                updateBehaviorEight(stage, isPlayer);
                break;
            case 9:
                updatePickup();
                break;
            case 10:
                updateContainer();
                break;
            case 11:
                updateProjectile(stage);
                break;
            case 12:
                updateTrap(stage);
                break;
            default:
                break;
        }
        // Fleeing actors run at double speed and leave once they are out of bounds.
        if (subState == 6) {
            // setAction reloads the base speed on each action change, so the doubling is reapplied
            // every tick. Only kinds up to 5 leave once they pass the spawn bounds.
            speed = 2 * baseSpeeds[kind];
            if ((x > stage.maxSpawnX || x < stage.minSpawnX) && kind <= 5) {
                removed = true;
                stage.aliveCount--;
            }
        }
        // One-shot reactions are cleared after use so they act once. Single direction bits and 128
        // persist, keeping planned movement going on ticks when the planner writes nothing.
        // Combined values such as 9 (up and right) reach the default case and also persist.
        switch (reaction) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 8:
            case 128:
                return;
            case 16:
            case 32:
            case 64:
            case 256:
            case 512:
            case 1024:
            case 2048:
            case 8192:
            case 16384:
                reaction = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Plays a one-shot animation and returns to action 2 after its last frame.
     */
    private void advanceFrame() {
        if (frameTimer <= 0) {
            frameIndex++;
            if (frameIndex >= frameCount) {
                setAction((byte) 2);
                return;
            }
            frameTimer = LevelData.getFramePartWidth(spriteId, frameIndex);
        }
    }

    /**
     * Draws image 64 centred on x with a one-pixel bob: sharedCounter / 4 is 0 for counts 0 to 3
     * and 1 for 4 to 7.
     */
    public final void drawIcon(Renderer canvas, int viewX, int viewY) {
        canvas.drawImage(64, x - viewX - LevelData.spriteWidths[64] / 2, y - viewY + 35 - 65 + sharedCounter / 4);
        // The counter is shared by both marker kinds and advanced by every call, so the bob speed
        // depends on how many markers are drawn.
        sharedCounter++;
        if (sharedCounter > 7) {
            sharedCounter = 0;
        }
    }

    /**
     * Places image 65 above the head: heights[kind] above y, then the image's own height and a
     * 2-pixel gap, with the same bob.
     */
    public final void drawLabel(Renderer canvas, int viewX, int viewY) {
        canvas.drawImage(65, x - viewX - LevelData.spriteWidths[65] / 2,
                y - viewY - heights[kind] - LevelData.spriteHeights[65] - 2 + 35 + sharedCounter / 4);
        sharedCounter++;
        if (sharedCounter > 7) {
            sharedCounter = 0;
        }
    }

    public final void drawSprite(Renderer canvas, int viewX, int viewY) {
        // Blinks while the cooldown runs.
        if (cooldown % 3 <= 1 && !removed || action == 16 || action == 13) {
            // Shifts drawing down by 35, the same offset drawIcon, drawLabel and drawHealthBar
            // add.
            viewY -= 35;
            // Skips actors more than 40 pixels outside a 176 by 208 view.
            if (x >= viewX - 40 && x <= viewX + 176 + 40) {
                if (y >= viewY - 40 && y <= viewY + 208 + 40) {
                    canvas.setColor(4473924);
                    if (kind == 8 && action == 6) {
                        // Draw the three rows of the triple attack from back to front.
                        for (int row = 2; row != -3; row--) {
                            if (slot == row) {
                                // A row appears once the leader's frame reaches its hitFrame, and
                                // every row is drawn with the leader's flip.
                                if (frameIndex >= hitFrame) {
                                    LevelData.drawFramePieces(canvas, spriteId, frameIndex,
                                            x - viewX + StageScene.shakeX, y - viewY + StageScene.shakeY, flip);
                                }
                            } else if (StageScene.slots[0].slot == row) {
                                if (frameIndex >= StageScene.slots[0].hitFrame) {
                                    LevelData.drawFramePieces(canvas, StageScene.slots[0].spriteId, StageScene.slots[0].frameIndex,
                                            StageScene.slots[0].x - viewX + StageScene.shakeX,
                                            StageScene.slots[0].y - viewY + StageScene.shakeY, flip);
                                }
                            } else if (StageScene.slots[1].slot == row && frameIndex >= StageScene.slots[1].hitFrame) {
                                LevelData.drawFramePieces(canvas, StageScene.slots[1].spriteId, StageScene.slots[1].frameIndex,
                                        StageScene.slots[1].x - viewX + StageScene.shakeX,
                                        StageScene.slots[1].y - viewY + StageScene.shakeY, flip);
                            }
                        }
                    } else {
                        LevelData.drawFramePieces(canvas, spriteId, frameIndex,
                                x - viewX + StageScene.shakeX, y - viewY + StageScene.shakeY, flip);
                    }
                    // Sparks are drawn only when GameWorld.violence is on, at an offset per
                    // fighter kind and mirrored relative to the body.
                    if (effectType != -1 && GameWorld.violence) {
                        switch (kind) {
                            case 0:
                                LevelData.drawFramePieces(canvas, effectType, effectFrame,
                                        x - viewX + 8 + StageScene.shakeX, y - viewY - 32 + StageScene.shakeY, flip ^ 1);
                                return;
                            case 1:
                                LevelData.drawFramePieces(canvas, effectType, effectFrame,
                                        x - viewX + 6 + StageScene.shakeX, y - viewY - 21 + StageScene.shakeY, flip ^ 1);
                                return;
                            case 2:
                            case 3:
                            case 4:
                                LevelData.drawFramePieces(canvas, effectType, effectFrame,
                                        x - viewX + StageScene.shakeX, y - viewY - 34 + StageScene.shakeY, flip ^ 1);
                                return;
                            case 5:
                                LevelData.drawFramePieces(canvas, effectType, effectFrame,
                                        x - viewX + 11 + StageScene.shakeX, y - viewY - 44 + StageScene.shakeY, flip ^ 1);
                                return;
                            case 6:
                                LevelData.drawFramePieces(canvas, effectType, effectFrame,
                                        x - viewX - 1 + StageScene.shakeX, y - viewY - 30 + StageScene.shakeY, flip ^ 1);
                                return;
                            case 7:
                                LevelData.drawFramePieces(canvas, effectType, effectFrame,
                                        x - viewX + 5 + StageScene.shakeX, y - viewY - 38 + StageScene.shakeY, flip ^ 1);
                                return;
                            case 8:
                                LevelData.drawFramePieces(canvas, effectType, effectFrame,
                                        x - viewX + 4 + StageScene.shakeX, y - viewY - 42 + StageScene.shakeY, flip ^ 1);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Records one input in the ring, overwriting the oldest after 9 entries, and restarts the
     * 5-tick clear countdown.
     */
    private static void pushHistory(int value) {
        recentValues[historyIndex] = value;
        historyIndex = (historyIndex + 1) % recentValues.length;
        historyTimer = 5;
    }

    /** Returns an earlier input; offset -1 is the latest one. */
    private static int historyAt(int offset) {
        // Adding the length keeps the index non-negative for offsets down to -9. With historyIndex
        // 0, offset -1 reads slot 8.
        return recentValues[(historyIndex + offset + recentValues.length) % recentValues.length];
    }

    /**
     * Wipes all entries and restarts at slot 0 when the flag is true. Callers pass active, so only
     * the active player clears the shared history.
     */
    private static void clearHistory(boolean clear) {
        if (!clear) {
            return;
        }
        for (int index = 0; index < recentValues.length; index++) {
            recentValues[index] = 0;
        }
        historyIndex = 0;
    }

    public final void setFacing(byte newFacing) {
        facing = newFacing;
        flip = facing == 3 ? 1 : 0;
    }

    /** Tests one hit box of the current frame (0 body, 1 weapon) against the given box. */
    private boolean collidesAt(byte part, int boxX, int boxY, int boxW, int boxH) {
        // Frame id in the part tables. The number of boxes in a frame is the difference between
        // consecutive partSubIndex entries, so asking for box 1 in a one-box frame returns false.
        int frame = LevelData.framePartStart[spriteId] + frameIndex;
        if (LevelData.partSubIndex[frame + 1] - LevelData.partSubIndex[frame] <= part) {
            return false;
        }
        int piece = LevelData.partSubIndex[frame] + part;
        int left;
        // Facing 3 mirrors the box about x. With frameCenterX 20, outlineX 5, width 10 and x 100,
        // facing 4 spans 85 to 95, while facing 3 spans 105 to 115.
        if (facing == 3) {
            left = x + LevelData.frameCenterX[spriteId] - LevelData.outlineW[piece] - LevelData.outlineX[piece];
        } else {
            left = x - LevelData.frameCenterX[spriteId] + LevelData.outlineX[piece];
        }
        return overlaps(boxX, boxY, boxW, boxH, left, y - LevelData.frameCenterY[spriteId] + LevelData.outlineY[piece],
                LevelData.outlineW[piece], LevelData.outlineH[piece]);
    }

    private static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Strict comparisons: boxes that only touch, such as 0 to 10 and 10 to 20, do not overlap.
        if (by + bh > ay && by < ay + ah && bx + bw > ax && bx < ax + aw) {
            return true;
        }
        return false;
    }

    /** Resolves hits between this actor and the stage's actors in both directions. */
    public final void resolveHits(StageScene stage) {
        // Three passes over the stage's actors. First, this actor's body box against the weapon
        // boxes of kinds 6 to 8, including the triple-attack rows. Second, this actor's weapon box
        // against everyone's body. Third, its body against the weapons of all other kinds. Frames
        // without boxes skip everything.
        int frame = LevelData.framePartStart[spriteId] + frameIndex;
        int parts;
        if ((parts = LevelData.partSubIndex[frame + 1] - LevelData.partSubIndex[frame]) > 0) {
            Monster[] actors = stage.actors;
            byte count = stage.actorCount;
            // Passes in which this actor takes damage are skipped while it is protected, charging
            // or in debug mode.
            if (cooldown == 0 && !charging && !GameWorld.debugMode) {
                short piece = LevelData.partSubIndex[frame];
                int boxX;
                if (facing == 3) {
                    boxX = x + LevelData.frameCenterX[spriteId] - LevelData.outlineW[piece] - LevelData.outlineX[piece];
                } else {
                    boxX = x - LevelData.frameCenterX[spriteId] + LevelData.outlineX[piece];
                }
                int boxY = y - LevelData.frameCenterY[spriteId] + LevelData.outlineY[piece];
                short boxW = LevelData.outlineW[piece];
                short boxH = LevelData.outlineH[piece];
                for (int index = 0; index < count; index++) {
                    Monster actor;
                    // Only kinds 6 to 8 attack in this pass; the third pass handles the rest.
                    if ((actor = actors[index]).kind == 6 || actor.kind == 7 || actor.kind == 8) {
                        if (!actor.consumed && actor != this && absolute(actor.y - y) <= 12
                                && actor.collidesAt((byte) 1, boxX, boxY, boxW, boxH)) {
                            actor.hitLanded = true;
                            onHit(actor, actor.attacking, false);
                        }
                        // During the triple attack, both extra rows are tested too. A row that
                        // connects marks the leader's hitLanded, but the row is passed as
                        // attacker, so its sprite 106 decides the damage.
                        if (actor.kind == 8 && actor.action == 6) {
                            if (!actor.consumed && actor != this && absolute(StageScene.slots[0].y - y) <= 12
                                    && StageScene.slots[0].collidesAt((byte) 1, boxX, boxY, boxW, boxH)) {
                                actor.hitLanded = true;
                                onHit(StageScene.slots[0], actor.attacking, false);
                            }
                            if (!actor.consumed && actor != this && absolute(StageScene.slots[1].y - y) <= 12
                                    && StageScene.slots[1].collidesAt((byte) 1, boxX, boxY, boxW, boxH)) {
                                actor.hitLanded = true;
                                onHit(StageScene.slots[1], actor.attacking, false);
                            }
                        }
                    }
                }
            }
            // Needs a second box (the weapon) in the current frame.
            if (parts > 1) {
                int piece = LevelData.partSubIndex[frame] + 1;
                int boxX;
                if (facing == 3) {
                    boxX = x + LevelData.frameCenterX[spriteId] - LevelData.outlineW[piece] - LevelData.outlineX[piece];
                } else {
                    boxX = x - LevelData.frameCenterX[spriteId] + LevelData.outlineX[piece];
                }
                int boxY = y - LevelData.frameCenterY[spriteId] + LevelData.outlineY[piece];
                short boxW = LevelData.outlineW[piece];
                short boxH = LevelData.outlineH[piece];
                for (int index = 0; index < count; index++) {
                    Monster actor;
                    // A target must be unprotected, have rank at most GameWorld.level, not be
                    // consumed, and share the lane within 12 pixels.
                    if ((actor = actors[index]).cooldown == 0 && actor.rank <= GameWorld.level && !actor.consumed
                            && actor != this && absolute(actor.y - y) <= 12
                            && actor.collidesAt((byte) 0, boxX, boxY, boxW, boxH)) {
                        hitLanded = true;
                        // The target takes the hit with this actor's attacking flag as heavy and
                        // the last flag true.
                        actor.onHit(this, attacking, true);
                    }
                }
            }
            // Weapons of every kind other than 6 to 8, including projectiles and the player kinds.
            if (cooldown == 0 && !charging && !GameWorld.debugMode) {
                short piece = LevelData.partSubIndex[frame];
                int boxX;
                if (facing == 3) {
                    boxX = x + LevelData.frameCenterX[spriteId] - LevelData.outlineW[piece] - LevelData.outlineX[piece];
                } else {
                    boxX = x - LevelData.frameCenterX[spriteId] + LevelData.outlineX[piece];
                }
                int boxY = y - LevelData.frameCenterY[spriteId] + LevelData.outlineY[piece];
                short boxW = LevelData.outlineW[piece];
                short boxH = LevelData.outlineH[piece];
                for (int index = 0; index < count; index++) {
                    Monster actor;
                    if ((actor = actors[index]).kind != 6 && actor.kind != 7 && actor.kind != 8 && !actor.consumed
                            && actor != this && absolute(actor.y - y) <= 12
                            && actor.collidesAt((byte) 1, boxX, boxY, boxW, boxH)) {
                        actor.hitLanded = true;
                        onHit(actor, actor.attacking, false);
                    }
                }
            }
        }
    }

    /** Takes hits from the weapons of the stage's traps. */
    public final void resolveTrapHits(StageScene stage) {
        // Like the first pass of resolveHits, but against the stage's traps; each trap's attacking
        // flag, set when it springs, makes its hit heavy.
        int frame = LevelData.framePartStart[spriteId] + frameIndex;
        int parts;
        if ((parts = LevelData.partSubIndex[frame + 1] - LevelData.partSubIndex[frame]) > 0) {
            Monster[] traps = stage.traps;
            byte count = stage.trapCount;
            if (cooldown == 0 && !charging && !GameWorld.debugMode) {
                short piece = LevelData.partSubIndex[frame];
                int boxX;
                if (facing == 3) {
                    boxX = x + LevelData.frameCenterX[spriteId] - LevelData.outlineW[piece] - LevelData.outlineX[piece];
                } else {
                    boxX = x - LevelData.frameCenterX[spriteId] + LevelData.outlineX[piece];
                }
                int boxY = y - LevelData.frameCenterY[spriteId] + LevelData.outlineY[piece];
                short boxW = LevelData.outlineW[piece];
                short boxH = LevelData.outlineH[piece];
                for (int index = 0; index < count; index++) {
                    Monster actor;
                    // Trap hits also need the trap's rank to be at least this actor's.
                    if (!(actor = traps[index]).consumed && actor != this && absolute(actor.y - y) <= 12
                            && rank <= actor.rank && actor.collidesAt((byte) 1, boxX, boxY, boxW, boxH)) {
                        onHit(actor, actor.attacking, false);
                    }
                }
            }
        }
    }

    private static int absolute(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /** Applies a hit from the attacker; a heavy hit knocks this actor down. */
    private void onHit(Monster attacker, boolean heavy, boolean byPlayer) {
        // Hitting a container gives scores[7] (53) and a projectile scores[8] (355) when the last
        // flag is true.
        if ((kind == 10 || kind == 11) && byPlayer) {
            GameWorld.score += scores[kind - 3];
        }
        // Pickups, containers, projectiles and traps take no damage; they only start action 11.
        if (kind > 8) {
            setAction((byte) 11);
            return;
        }
        if (byPlayer) {
            // Score by the attacker's sprite: 14 or 65 gives 125, 15 or 66 gives 177, 16 or 67
            // gives 201, 17 gives 254, 19 gives 173, and 68 gives 210, or 173 in action 14.
            short points = 0;
            switch (attacker.spriteId) {
                case 14:
                case 65:
                    points = scores[0];
                    break;
                case 15:
                case 66:
                    points = scores[1];
                    break;
                case 16:
                case 67:
                    points = scores[2];
                    break;
                case 17:
                    points = scores[3];
                    break;
                case 19:
                    attacker.superComboLanded = true;
                    points = scores[6];
                    break;
                case 68:
                    if (attacker.action == 14) {
                        attacker.superComboLanded = true;
                        points = scores[6];
                        break;
                    }
                    points = scores[4];
                    break;
                default:
                    break;
            }
            GameWorld.score += points;
            // Example: kind 2 loses 34, so 100 drops to 32 after two hits and is clamped to 0 on
            // the third. Kind 7 on difficulty 0 loses 5 + 2, so its 300 lasts 43 hits.
            if (kind >= 6 && GameWorld.difficulty == 0) {
                hitPoints -= damages[kind] + 2;
            } else {
                hitPoints -= damages[kind];
            }
        } else {
            // Damage from enemy sprites, read as costs[base + difficulty]. Sprites not listed deal
            // nothing.
            byte damage = 0;
            switch (attacker.spriteId) {
                case 28:
                case 29:
                    // Several attacks deal nothing to an actor already in action 11. For example,
                    // sprite 100 on difficulty 2 deals costs[38], which is 9, only when the target
                    // is not stunned.
                    if (action != 11) {
                        damage = costs[0 + GameWorld.difficulty];
                    }
                    break;
                case 35:
                case 36:
                case 37:
                    if (action != 11) {
                        damage = costs[3 + GameWorld.difficulty];
                    }
                    break;
                case 44:
                case 45:
                    if (action != 11) {
                        damage = costs[9 + GameWorld.difficulty];
                    }
                    break;
                case 46:
                    damage = costs[9 + GameWorld.difficulty];
                    break;
                case 54:
                    damage = costs[12 + GameWorld.difficulty];
                    break;
                // A landing sprite 65 primes the attacker's phase to -3, so planAttackDual follows
                // with 32 then 64. It then takes the damage of 66 and 67.
                case 65:
                    attacker.phase = -3;
                    // fall through
                case 66:
                case 67:
                    damage = costs[15 + GameWorld.difficulty];
                    break;
                case 68:
                    damage = costs[18 + GameWorld.difficulty];
                    break;
                case 82:
                    damage = costs[21 + GameWorld.difficulty];
                    break;
                case 83:
                    damage = costs[24 + GameWorld.difficulty];
                    break;
                case 84:
                    damage = costs[27 + GameWorld.difficulty];
                    break;
                case 85:
                    // Sprite 85 damages only when rapidHitCount is 1 modulo 5 before this hit is
                    // counted below.
                    if (rapidHitCount % 5 == 1) {
                        damage = costs[30 + GameWorld.difficulty];
                    }
                    break;
                case 99:
                    damage = costs[33 + GameWorld.difficulty];
                    break;
                case 100:
                    if (action != 11) {
                        damage = costs[36 + GameWorld.difficulty];
                    }
                    break;
                case 101:
                    damage = costs[39 + GameWorld.difficulty];
                    break;
                case 105:
                case 106:
                    if (action != 11) {
                        damage = costs[42 + GameWorld.difficulty];
                    }
                    break;
                case 111:
                    damage = costs[45 + GameWorld.difficulty];
                    break;
                case 130:
                    damage = costs[6 + GameWorld.difficulty];
                    break;
                default:
                    break;
            }
            hitPoints -= damage;
        }
        // Clamped so the knockdown code can test for exactly 0.
        if (hitPoints < 0) {
            hitPoints = 0;
        }
        if (!byPlayer) {
            // A projectile that hits starts its own hit animation. Otherwise, for hits without the
            // player flag, the target turns toward the attacker.
            if (attacker.kind == 11) {
                attacker.setAction((byte) 11);
            } else if (facing == 4 && attacker.x < x) {
                setFacing((byte) 3);
            } else if (facing == 3 && attacker.x > x) {
                setFacing((byte) 4);
            }
        }
        // One roll picks the spark: below 50 gives 3, otherwise 4, for knockdowns; for stuns the
        // thirds give 0, 1 or 2.
        int roll = GameWorld.randomInRange(100);
        // Sprite 100 holds the target (action 16). When its stunTimer runs out it falls into
        // knockdown 13.
        if (attacker.spriteId == 100) {
            effectType = roll < 50 ? 3 : 4;
            hitStreak = 0;
            setAction((byte) 16);
        } else if (attacker.spriteId == 85) {
            rapidHitCount++;
            if (rapidHitCount / 5 > 2) {
                effectType = roll < 50 ? 3 : 4;
                rapidHitCount = 0;
                hitStreak = 0;
                setAction((byte) 12);
            } else {
                effectType = roll < 33 ? 0 : roll < 66 ? 1 : 2;
                stunTimer = 5;
                setAction((byte) 11);
            }
        } else if (heavy || hitPoints == 0) {
            effectType = roll < 50 ? 3 : 4;
            hitStreak = 0;
            StageScene.flashTimer = 5;
            StageScene.flashType = 2;
            setAction((byte) 13);
        } else if (hitStreak >= 2 && !byPlayer || hitStreak >= 3 && byPlayer) {
            effectType = roll < 50 ? 3 : 4;
            hitStreak = 0;
            setAction((byte) 12);
        } else {
            // A hit without the player flag on an already stunned actor only counts toward the
            // streak when it comes from sprite 46. Such a hit refreshes stunTimer but does not
            // restart the stun animation.
            if (action != 11 || byPlayer || attacker.spriteId == 46) {
                hitStreak++;
            }
            if (byPlayer) {
                stunTimer = 6;
            } else {
                stunTimer = 5;
            }
            effectType = roll < 33 ? 0 : roll < 66 ? 1 : 2;
            if (action != 11 || byPlayer) {
                setAction((byte) 11);
            }
        }
        // With violence off no spark plays. Otherwise the spark restarts from frame 0 with its own
        // frame count and duration.
        if (!GameWorld.violence) {
            effectType = -1;
            return;
        }
        effectFrame = 0;
        effectFrameCount = LevelData.getFramePartCount(effectType);
        effectTimer = LevelData.getFramePartWidth(effectType, effectFrame);
    }

    /**
     * Draws a one-pixel-high bar inside a 2-pixel-high outline above fighters 0 to 8. The filled
     * part is hitPoints scaled to barWidth; layered health changes the colours per hundred.
     */
    public final void drawHealthBar(Renderer canvas, int viewX, int viewY, int barWidth) {
        if (!removed && kind < 9) {
            int barX;
            // Skips bars that would lie fully outside the 176-pixel view.
            if ((barX = x - viewX - widths[kind]) > -(barWidth + 2) && barX < 176) {
                int barY = y - viewY - heights[kind] + 35;
                // Actors with 100 or more hit points show one bar per hundred, in changing colours.
                boolean layered = maxHealth[kind] >= 100;
                int filled;
                if (!layered) {
                    filled = hitPoints * barWidth / 100;
                } else {
                    // Fill counts only the top hundred: 250 hit points give 50, so half of
                    // barWidth; 200 gives a full bar. At 0 hit points, Java's remainder makes (0 -
                    // 1) % 100 + 1 equal 0, so nothing is filled.
                    filled = ((hitPoints - 1) % 100 + 1) * barWidth / 100;
                }
                canvas.setColor(16777215);
                canvas.drawRect(barX + StageScene.shakeX, barY + StageScene.shakeY, barWidth + 2 - 1, 2);
                int emptyColor;
                int fillColor;
                if (!layered) {
                    emptyColor = 10357518;
                    fillColor = 65280;
                } else {
                    // Tier is (hitPoints - 1) / 100: 1 to 100 gives 0, 101 to 200 gives 1, and
                    // above that gives 2. The empty part of a tier is drawn in the fill colour of
                    // the tier below, so losing a layer reveals the next one.
                    switch ((hitPoints - 1) / 100) {
                        case 0:
                            emptyColor = 10357518;
                            fillColor = 65280;
                            break;
                        case 1:
                            emptyColor = 65280;
                            fillColor = 16711680;
                            break;
                        default:
                            emptyColor = 16711680;
                            fillColor = 39423;
                            break;
                    }
                }
                // A full bar needs no empty part.
                if (filled != barWidth) {
                    canvas.setColor(emptyColor);
                    // In tier 0 the empty part is not drawn, leaving only the outline.
                    if (emptyColor != 10357518) {
                        canvas.drawLine(barX + 1 + filled + StageScene.shakeX, barY + 1 + StageScene.shakeY,
                                barX + barWidth + StageScene.shakeX, barY + 1 + StageScene.shakeY);
                    }
                }
                if (filled != 0) {
                    canvas.setColor(fillColor);
                    canvas.drawLine(barX + 1 + StageScene.shakeX, barY + 1 + StageScene.shakeY,
                            barX + filled + StageScene.shakeX, barY + 1 + StageScene.shakeY);
                }
            }
        }
    }

    /**
     * Brings the actor back into play with 18 ticks of protection. Difficulty 0 restores full
     * health, difficulty 1 adds a third (33) up to the cap, and higher difficulties keep the
     * current hit points.
     */
    public final void respawn() {
        cooldown = 18;
        consumed = false;
        removed = false;
        charging = false;
        switch (GameWorld.difficulty) {
            case 0:
                hitPoints = maxHealth[0];
                break;
            case 1:
                hitPoints += maxHealth[0] / 3;
                if (hitPoints > maxHealth[0]) {
                    hitPoints = maxHealth[0];
                }
                break;
            default:
                break;
        }
        setAction((byte) 0);
    }

    /**
     * Puts the actor in sub-state 6 and sets a direction away from the player. That direction
     * survives because update does not clear direction bits and no planner handles state 6; update
     * then doubles speed until the actor leaves the spawn bounds.
     */
    public final void flee(StageScene stage) {
        subState = 6;
        // Equal x counts as being on the right, so the actor runs right.
        if (x >= StageScene.player.x) {
            reaction = 8;
            return;
        }
        reaction = 4;
    }

    /**
     * Planner for kinds 0, 2 and 3. Sub-state 2 walks to a point beside the player, or straight at
     * the player when the player is above y 110. Once in range it enters 4, waits two ticks,
     * attacks with 16 or 32 at random, then backs off (3), pauses (5) and approaches again.
     */
    private void planAttackSpread(StageScene stage, int dx, int distX, int dy, int distY, boolean inRange, int roll) {
        switch (subState) {
            case 2:
                // On the first tick, picks a target reach - 10 from the player. When the player
                // faces this actor, the side is random; when the player faces away, it is the side
                // behind the player. For kind 2 that is 20 pixels.
                if (subStateTicks == 0) {
                    int side = roll % 2;
                    if (StageScene.player.facing == 3 && dx >= 0 || StageScene.player.facing == 4 && dx < 0) {
                        targetOffset = side == 0 ? -attackRanges[kind][0] + 10 : attackRanges[kind][0] - 10;
                    } else if (StageScene.player.facing == 3 && dx < 0) {
                        targetOffset = attackRanges[kind][0] - 10;
                    } else {
                        targetOffset = -attackRanges[kind][0] + 10;
                    }
                }
                subStateTicks++;
                if (subStateTicks > subStateLimit) {
                    setSubState((byte) 2);
                }
                // Above y 110, the planner ignores the offset and heads for the player. A wall 5
                // pixels ahead makes it move vertically toward y 145, and a wall above or below
                // makes it move horizontally.
                if (StageScene.player.y < 110) {
                    if ((dx >= 0 && !LevelData.canMoveTo(level, x + 5, y, stage, false)
                            || dx < 0 && !LevelData.canMoveTo(level, x - 5, y, stage, false))
                            && distX > distY - 5) {
                        reaction = y < 145 ? 2 : 1;
                    } else if (dy >= 0 && !LevelData.canMoveTo(level, x, y + 5, stage, false)
                            || dy < 0 && !LevelData.canMoveTo(level, x, y - 5, stage, false)) {
                        reaction = dx > 0 ? 8 : 4;
                    } else if (distX > 10) {
                        reaction = dx > 0 ? 8 : 4;
                    } else if (distY > 10) {
                        reaction = dy > 0 ? 2 : 1;
                    } else {
                        reaction = (dy > 0 ? 2 : 1) | (dx > 0 ? 8 : 4);
                    }
                } else {
                    // Otherwise it steers for the target point. Within 10 pixels horizontally it
                    // lines up vertically, and once both are close it moves diagonally.
                    int targetDx;
                    int targetDist = LevelData.abs(targetDx = dx + targetOffset);
                    if ((targetDx >= 0 && !LevelData.canMoveTo(level, x + 5, y, stage, false)
                            || targetDx < 0 && !LevelData.canMoveTo(level, x - 5, y, stage, false))
                            && dy > 5) {
                        reaction = y < 145 ? 2 : 1;
                    } else if ((dy >= 0 && !LevelData.canMoveTo(level, x, y + 5, stage, false)
                            || dy < 0 && !LevelData.canMoveTo(level, x, y - 5, stage, false))
                            && targetDx > 5) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (targetDist > 10) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (distY > 10) {
                        reaction = dy > 0 ? 2 : 1;
                    } else {
                        reaction = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                }
                // In range switches to the attack state, whose setSubState call clears the
                // movement just chosen.
                if (inRange) {
                    setSubState((byte) 4);
                    return;
                }
                break;
            case 3:
                // Backing off: the first tick sets the direction away from the player, which
                // persists until the state's length runs out.
                if (subStateTicks == 0) {
                    reaction = dx >= 0 ? 4 : 8;
                } else if (subStateTicks > subStateLimit) {
                    setSubState((byte) 5);
                    return;
                }
                subStateTicks++;
                break;
            case 4:
                // Phase runs -1 → 1 → 0, so the attack comes two ticks after entering. Phase 0
                // waits for idle, fires, and moves to -2, which waits for idle again before
                // backing off.
                if (phase == -1) {
                    phase = 1;
                    return;
                }
                if (phase == -2) {
                    if (action == 0) {
                        setSubState((byte) 3);
                        return;
                    }
                    break;
                }
                if (phase == 0) {
                    if (action == 0) {
                        if (roll % 2 == 0) {
                            reaction = 16;
                        } else {
                            reaction = 32;
                        }
                        phase = -2;
                        return;
                    }
                    break;
                }
                phase--;
                return;
            // Pause with no new reaction, then approach again.
            case 5:
                if (subStateTicks > subStateLimit) {
                    setSubState((byte) 2);
                    return;
                }
                subStateTicks++;
                return;
            default:
                break;
        }
    }

    /**
     * Planner for kind 1. It follows the spread pattern but clamps the target point to stay 20
     * pixels inside the view, and always attacks with 16.
     */
    private void planAttackSweep(StageScene stage, int dx, int distX, int dy, int distY, boolean inRange, int roll) {
        switch (subState) {
            case 2:
                {
                    if (subStateTicks == 0) {
                        int side = roll % 2;
                        if (StageScene.player.facing == 3 && dx >= 0 || StageScene.player.facing == 4 && dx < 0) {
                            targetOffset = side == 0 ? -attackRanges[kind][0] + 10 : attackRanges[kind][0] - 10;
                        } else if (StageScene.player.facing == 3 && dx < 0) {
                            targetOffset = attackRanges[kind][0] - 10;
                        } else {
                            targetOffset = -attackRanges[kind][0] + 10;
                        }
                    }
                    subStateTicks++;
                    if (subStateTicks > subStateLimit) {
                        setSubState((byte) 2);
                    }
                    // Keep the target point inside the view.
                    int targetDx;
                    // Example: with cameraMinX 0, player x 150 and offset 116, min(116, 6) leaves
                    // the target at x 156, 20 pixels inside the right edge.
                    if (targetOffset > 0) {
                        targetDx = dx + LevelData.min(targetOffset, stage.cameraMinX + 176 - StageScene.player.x - 20);
                    } else {
                        targetDx = dx + LevelData.max(targetOffset, stage.cameraMinX - StageScene.player.x + 20);
                    }
                    int targetDist = LevelData.abs(targetDx);
                    if ((targetDx >= 0 && !LevelData.canMoveTo(level, x + 5, y, stage, false)
                            || targetDx < 0 && !LevelData.canMoveTo(level, x - 5, y, stage, false))
                            && dy > 5) {
                        reaction = y < 145 ? 2 : 1;
                    } else if ((dy >= 0 && !LevelData.canMoveTo(level, x, y + 5, stage, false)
                            || dy < 0 && !LevelData.canMoveTo(level, x, y - 5, stage, false))
                            && targetDx > 5) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (targetDist > 10) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (distY > 10) {
                        reaction = dy > 0 ? 2 : 1;
                    } else {
                        reaction = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                    if (inRange) {
                        setSubState((byte) 4);
                        return;
                    }
                    break;
                }
            case 3:
                if (subStateTicks == 0) {
                    reaction = dx >= 0 ? 4 : 8;
                } else if (subStateTicks > subStateLimit) {
                    setSubState((byte) 5);
                    return;
                }
                subStateTicks++;
                break;
            case 4:
                if (phase == -1) {
                    phase = 1;
                    return;
                }
                if (phase == -2) {
                    if (action == 0) {
                        setSubState((byte) 3);
                        return;
                    }
                    break;
                }
                if (phase == 0) {
                    if (action == 0) {
                        reaction = 16;
                        phase = -2;
                        return;
                    }
                    break;
                }
                phase--;
                return;
            case 5:
                if (subStateTicks > subStateLimit) {
                    setSubState((byte) 2);
                    return;
                }
                subStateTicks++;
                return;
            default:
                break;
        }
    }

    /**
     * Planner for kind 5. It follows the spread pattern without the upper-area chase. At phase 0
     * it rushes with 64 when more than 67 pixels away, and otherwise attacks with 16 or 32 at
     * random.
     */
    private void planAttackBurst(StageScene stage, int dx, int distX, int dy, int distY, boolean inRange, int roll) {
        switch (subState) {
            case 2:
                {
                    if (subStateTicks == 0) {
                        int side = roll % 2;
                        if (StageScene.player.facing == 3 && dx >= 0 || StageScene.player.facing == 4 && dx < 0) {
                            targetOffset = side == 0 ? -attackRanges[kind][0] + 10 : attackRanges[kind][0] - 10;
                        } else if (StageScene.player.facing == 3 && dx < 0) {
                            targetOffset = attackRanges[kind][0] - 10;
                        } else {
                            targetOffset = -attackRanges[kind][0] + 10;
                        }
                    }
                    subStateTicks++;
                    if (subStateTicks > subStateLimit) {
                        setSubState((byte) 2);
                    }
                    int targetDx;
                    int targetDist = LevelData.abs(targetDx = dx + targetOffset);
                    if ((targetDx >= 0 && !LevelData.canMoveTo(level, x + 5, y, stage, false)
                            || targetDx < 0 && !LevelData.canMoveTo(level, x - 5, y, stage, false))
                            && dy > 5) {
                        reaction = y < 145 ? 2 : 1;
                    } else if ((dy >= 0 && !LevelData.canMoveTo(level, x, y + 5, stage, false)
                            || dy < 0 && !LevelData.canMoveTo(level, x, y - 5, stage, false))
                            && targetDx > 5) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (targetDist > 10) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (distY > 10) {
                        reaction = dy > 0 ? 2 : 1;
                    } else {
                        reaction = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                    if (inRange) {
                        setSubState((byte) 4);
                        return;
                    }
                    break;
                }
            case 3:
                if (subStateTicks == 0) {
                    reaction = dx >= 0 ? 4 : 8;
                } else if (subStateTicks > subStateLimit) {
                    setSubState((byte) 5);
                    return;
                }
                subStateTicks++;
                break;
            case 4:
                if (phase == -1) {
                    phase = 1;
                    return;
                }
                if (phase == -2) {
                    if (action == 0) {
                        setSubState((byte) 3);
                        return;
                    }
                    break;
                }
                if (phase == 0) {
                    if (action == 0) {
                        // Beyond 67 pixels the rush (action 5), which moves forward, is used
                        // instead of a standing attack.
                        if (distX > 67) {
                            reaction = 64;
                        } else {
                            if (roll % 2 == 0) {
                                reaction = 16;
                            } else {
                                reaction = 32;
                            }
                        }
                        phase = -2;
                        return;
                    }
                    break;
                }
                phase--;
                return;
            case 5:
                if (subStateTicks > subStateLimit) {
                    setSubState((byte) 2);
                    return;
                }
                subStateTicks++;
                return;
            default:
                break;
        }
    }

    /**
     * Planner for kind 4. It takes up a position a full reach from the player inside the view and
     * fires only while on screen. Its cycle after an attack is pause (5), back off (3), then
     * approach (2).
     */
    private void planAttackAim(StageScene stage, int dx, int distX, int dy, int distY, boolean inRangeY, int roll) {
        switch (subState) {
            case 2:
                {
                    int side = roll % 2;
                    if (subStateTicks == 0) {
                        if (StageScene.player.facing == 3 && dx >= 0 || StageScene.player.facing == 4 && dx < 0) {
                            targetOffset = side == 0 ? -attackRanges[kind][0] : attackRanges[kind][0];
                        } else if (StageScene.player.facing == 3 && dx < 0) {
                            targetOffset = attackRanges[kind][0];
                        } else {
                            targetOffset = -attackRanges[kind][0];
                        }
                    }
                    subStateTicks++;
                    if (subStateTicks > subStateLimit) {
                        setSubState((byte) 2);
                    }
                    int targetDx;
                    // Clamps the full reach into the view and then pulls 20 pixels inward. With
                    // cameraMinX 0, player x 100 and offset 126, min(126, 76) - 20 puts the target
                    // at x 156.
                    if (targetOffset >= 0) {
                        targetDx = dx + (LevelData.min(targetOffset, stage.cameraMinX + 176 - StageScene.player.x) - 20);
                    } else {
                        targetDx = dx + (LevelData.max(targetOffset, stage.cameraMinX - StageScene.player.x) + 20);
                    }
                    int targetDist = LevelData.abs(targetDx);
                    if ((targetDx >= 0 && !LevelData.canMoveTo(level, x + 5, y, stage, false)
                            || targetDx < 0 && !LevelData.canMoveTo(level, x - 5, y, stage, false))
                            && dy > 5) {
                        reaction = y < 145 ? 2 : 1;
                    } else if ((dy >= 0 && !LevelData.canMoveTo(level, x, y + 5, stage, false)
                            || dy < 0 && !LevelData.canMoveTo(level, x, y - 5, stage, false))
                            && targetDx > 5) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (x < stage.cameraMinX && targetOffset >= 0 || x > stage.cameraMinX + 176 && targetOffset < 0) {
                        if (distY < 10) {
                            reaction = side == 0 ? 1 : 2;
                        } else {
                            reaction = targetDx > 0 ? 8 : 4;
                        }
                    } else if (x < stage.cameraMinX) {
                        reaction = (StageScene.player.y - y > 0 ? 2 : 1) | (stage.cameraMinX + 20 - x > 0 ? 8 : 4);
                    } else if (x > stage.cameraMinX + 176) {
                        reaction = (StageScene.player.y - y > 0 ? 2 : 1) | (stage.cameraMinX + 176 - 20 - x > 0 ? 8 : 4);
                    } else if (targetDist > 10) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (distY > 10) {
                        reaction = dy > 0 ? 2 : 1;
                    } else {
                        reaction = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                    // Attacks only when lined up vertically, on screen and within 20 pixels of its
                    // target point.
                    if (inRangeY && x - stage.cameraMinX < 176 && x > stage.cameraMinX && targetDist < 20) {
                        setSubState((byte) 4);
                        return;
                    }
                    break;
                }
            case 3:
                if (subStateTicks == 0) {
                    reaction = dx >= 0 ? 4 : 8;
                } else if (subStateTicks > subStateLimit) {
                    setSubState((byte) 2);
                    return;
                }
                subStateTicks++;
                break;
            case 4:
                if (phase == -1) {
                    phase = 1;
                    return;
                }
                if (phase == -2) {
                    if (action == 0) {
                        setSubState((byte) 5);
                        return;
                    }
                    break;
                }
                if (phase == 0) {
                    // Phase 0 fires only while idle and on screen, but moves to -2 either way, so
                    // an off-screen shot is skipped.
                    if (action == 0 && x - stage.cameraMinX < 176 && x > stage.cameraMinX) {
                        reaction = 16;
                    }
                    phase = -2;
                    return;
                }
                phase--;
                return;
            case 5:
                if (subStateTicks > subStateLimit) {
                    setSubState((byte) 3);
                    return;
                }
                subStateTicks++;
                return;
            default:
                break;
        }
    }

    /**
     * Planner for kind 6. The roll's parity picks reach 40 or 50. Far away it dashes, and when
     * blocked ahead it dodges up or down. In range it either attacks with 16, or backsteps with
     * 8192 and follows with 256.
     */
    private void planAttackDual(StageScene stage, int dx, int distX, int dy, int distY, boolean inRangeX,
            boolean inRangeY, boolean inRange, int roll) {
        // side is redrawn every tick, so the reach tested for engaging may differ from the one
        // that set targetOffset.
        int side = roll % 2;
        boolean closeX = distX < attackRanges[kind][side];
        boolean engage = closeX && inRangeY;
        switch (subState) {
            case 2:
                {
                    if (subStateTicks == 0) {
                        if (StageScene.player.facing == 3 && dx >= 0 || StageScene.player.facing == 4 && dx < 0) {
                            targetOffset = side == 0 ? -attackRanges[kind][side] + 10 : attackRanges[kind][side] - 10;
                        } else if (StageScene.player.facing == 3 && dx < 0) {
                            targetOffset = attackRanges[kind][side] - 10;
                        } else {
                            targetOffset = -attackRanges[kind][side] + 10;
                        }
                    }
                    subStateTicks++;
                    if (subStateTicks > subStateLimit) {
                        setSubState((byte) 2);
                    }
                    int targetDx;
                    int targetDist = LevelData.abs(targetDx = dx + targetOffset);
                    // Probes 20 pixels ahead on three rows (y - 1, y and y + 1). If any is
                    // blocked, it moves vertically. A wall 7 below sets up (1), a wall 7 above
                    // sets down (2), and with both blocked down wins.
                    if (targetDx >= 0 && (!LevelData.canMoveTo(level, x + 20, y, stage, false)
                            || !LevelData.canMoveTo(level, x + 20, y - 1, stage, false)
                            || !LevelData.canMoveTo(level, x + 20, y + 1, stage, false))
                            || targetDx < 0 && (!LevelData.canMoveTo(level, x - 20, y, stage, false)
                            || !LevelData.canMoveTo(level, x - 20, y - 1, stage, false)
                            || !LevelData.canMoveTo(level, x - 20, y + 1, stage, false))) {
                        // Blocked ahead: step up or down around the obstacle.
                        if (!LevelData.canMoveTo(level, x, y + 7, stage, false)) {
                            dodgeDirection = 1;
                        }
                        if (!LevelData.canMoveTo(level, x, y - 7, stage, false)) {
                            dodgeDirection = 2;
                        }
                        reaction = dodgeDirection;
                    } else if ((dy >= 0 && !LevelData.canMoveTo(level, x, y + 7, stage, false)
                            || dy < 0 && !LevelData.canMoveTo(level, x, y - 7, stage, false))
                            && targetDx > 5) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (targetDist > 80) {
                        reaction = 128;
                    } else if (targetDist > 10) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (distY > 10) {
                        reaction = dy > 0 ? 2 : 1;
                    } else {
                        reaction = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                    if (engage) {
                        setSubState((byte) 4);
                        phase = 0;
                        return;
                    }
                    break;
                }
            // Backing off: moves down while at y 120 or less, and otherwise repeats the backstep
            // 8192 whenever idle.
            case 3:
                if (subStateTicks > subStateLimit) {
                    setSubState((byte) 5);
                }
                if (y <= 120) {
                    reaction = 2;
                } else if (action == 0) {
                    reaction = 8192;
                }
                subStateTicks++;
                break;
            case 4:
                // All phase steps wait for action 0, so each reaction fires only once the previous
                // move has finished.
                if (action == 0) {
                    if (phase == -5) {
                        reaction = 8192;
                        phase = -6;
                        return;
                    }
                    if (phase == -6) {
                        reaction = 256;
                        phase = -2;
                        return;
                    }
                    if (phase == -3) {
                        reaction = 32;
                        phase = -4;
                        return;
                    }
                    if (phase == -4) {
                        reaction = 64;
                        phase = -2;
                        return;
                    }
                    if (phase == -1) {
                        phase = 1;
                        return;
                    }
                    if (phase == -2) {
                        if (action == 0) {
                            setSubState((byte) 3);
                            return;
                        }
                        break;
                    }
                    // Entered with phase 0 from the approach. Side 0 attacks with 16. Side 1
                    // backsteps with 8192, and on the next idle tick (phase -6) uses 256, which
                    // gives the action 14 move when more than 2 hit points remain.
                    if (phase == 0) {
                        if (side == 0) {
                            reaction = 16;
                            phase = -2;
                            return;
                        }
                        reaction = 8192;
                        phase = -6;
                        return;
                    }
                    phase--;
                    return;
                }
                break;
            case 5:
                if (subStateTicks > subStateLimit) {
                    setSubState((byte) 2);
                    return;
                }
                subStateTicks++;
                return;
            default:
                break;
        }
    }

    /**
     * Planner for kind 7. roll % 8 decides the side by parity and, through pattern % 4, the reach
     * (60, 70, 50 or 80) and the attack: 16, 32, 64 or 8192.
     */
    private void planAttackCycle(StageScene stage, int dx, int distX, int dy, int distY, boolean inRangeX,
            boolean inRangeY, boolean inRange, int roll) {
        // The pattern is redrawn every tick. The attack fired at phase 0 comes from that tick's
        // roll, not from the roll that chose the target.
        int pattern = roll % 8;
        boolean closeX = distX < attackRanges[kind][pattern % 4];
        boolean engage = closeX && inRangeY;
        switch (subState) {
            case 2:
                {
                    if (subStateTicks == 0) {
                        if (StageScene.player.facing == 3 && dx >= 0 || StageScene.player.facing == 4 && dx < 0) {
                            targetOffset = pattern % 2 == 0 ? -attackRanges[kind][pattern % 4] + 10
                                    : attackRanges[kind][pattern % 4] - 10;
                        } else if (StageScene.player.facing == 3 && dx < 0) {
                            targetOffset = attackRanges[kind][pattern % 4] - 10;
                        } else {
                            targetOffset = -attackRanges[kind][pattern % 4] + 10;
                        }
                    }
                    subStateTicks++;
                    if (subStateTicks > subStateLimit) {
                        setSubState((byte) 2);
                    }
                    int targetDx;
                    int targetDist = LevelData.abs(targetDx = dx + targetOffset);
                    if (targetDx >= 0 && !LevelData.canMoveTo(level, x + 5, y, stage, false)
                            || targetDx < 0 && !LevelData.canMoveTo(level, x - 5, y, stage, false)) {
                        reaction = y < 134 ? 2 : 1;
                    } else if (dy >= 0 && !LevelData.canMoveTo(level, x, y + 5, stage, false)
                            || dy < 0 && !LevelData.canMoveTo(level, x, y - 5, stage, false)) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (targetDist > 10) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (distY > 10) {
                        reaction = dy > 0 ? 2 : 1;
                    } else {
                        reaction = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                    if (engage) {
                        setSubState((byte) 4);
                        phase = 0;
                        return;
                    }
                    break;
                }
            case 3:
                if (subStateTicks == 0) {
                    // First tick of backing off: moves diagonally away, going down on even
                    // patterns and up on odd ones.
                    reaction = (pattern % 2 == 0 ? 2 : 1) | (dx >= 0 ? 4 : 8);
                } else if (subStateTicks > subStateLimit) {
                    setSubState((byte) 5);
                    return;
                }
                subStateTicks++;
                break;
            case 4:
                if (phase == -1) {
                    phase = 1;
                    return;
                }
                if (phase == -2) {
                    if (action == 0) {
                        setSubState((byte) 3);
                        return;
                    }
                    break;
                }
                if (phase == 0) {
                    if (action == 0) {
                        // pattern % 4 of 0, 1, 2 and 3 gives actions 3, 4, 5 and 6 in
                        // updateBehaviorSeven.
                        if (pattern % 4 == 0) {
                            reaction = 16;
                        } else if (pattern % 4 == 1) {
                            reaction = 32;
                        } else if (pattern % 4 == 2) {
                            reaction = 64;
                        } else if (pattern % 4 == 3) {
                            reaction = 8192;
                        }
                        phase = -2;
                        return;
                    }
                    break;
                }
                phase--;
                return;
            case 5:
                if (subStateTicks > subStateLimit) {
                    setSubState((byte) 2);
                    return;
                }
                subStateTicks++;
                return;
            default:
                break;
        }
    }

    /**
     * Planner for kind 8. roll % 24 picks the reach and attack by pattern % 4, with 3 starting the
     * triple attack. It dashes when far, backs off when at y 120 or above, and builds the two
     * extra rows before the triple attack starts.
     */
    private void planAttackRing(StageScene stage, int dx, int distX, int dy, int distY, boolean inRangeX,
            boolean inRangeY, boolean inRange, int roll) {
        int pattern = roll % 24;
        boolean closeX = distX < attackRanges[kind][pattern % 4];
        boolean engage = closeX && inRangeY;
        switch (subState) {
            case 2:
                {
                    if (subStateTicks == 0) {
                        // Pattern % 4 == 2 always targets the side behind the player; the other
                        // patterns pick a random side when the player faces this actor.
                        if ((StageScene.player.facing == 3 && dx >= 0 || StageScene.player.facing == 4 && dx < 0)
                                && pattern % 4 != 2) {
                            targetOffset = pattern % 2 == 0 ? -attackRanges[kind][pattern % 4] + 10
                                    : attackRanges[kind][pattern % 4] - 10;
                        } else if (StageScene.player.facing == 3) {
                            targetOffset = attackRanges[kind][pattern % 4] - 10;
                        } else if (StageScene.player.facing == 4) {
                            targetOffset = -attackRanges[kind][pattern % 4] + 10;
                        }
                    }
                    subStateTicks++;
                    if (subStateTicks > subStateLimit) {
                        setSubState((byte) 2);
                    }
                    int targetDx;
                    int targetDist = LevelData.abs(targetDx = dx + targetOffset);
                    if ((targetDx >= 0 && !LevelData.canMoveTo(level, x + 5, y, stage, false)
                            || targetDx < 0 && !LevelData.canMoveTo(level, x - 5, y, stage, false))
                            && dy > 5) {
                        reaction = y < 145 ? 2 : 1;
                    } else if ((dy >= 0 && !LevelData.canMoveTo(level, x, y + 5, stage, false)
                            || dy < 0 && !LevelData.canMoveTo(level, x, y - 5, stage, false))
                            && targetDx > 5) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (targetDist > 60 && pattern % 4 != 2 || targetDist > 40) {
                        reaction = 128;
                    } else if (targetDist > 10) {
                        reaction = targetDx > 0 ? 8 : 4;
                    } else if (distY > 10) {
                        reaction = dy > 0 ? 2 : 1;
                    } else {
                        reaction = (dy > 0 ? 2 : 1) | (targetDx > 0 ? 8 : 4);
                    }
                    // Engaging goes to the attack state with phase 0. Because setSubState cleared
                    // reaction, the check below then finds 0 and stays in that state.
                    if (engage && pattern % 4 != 2 || targetDist < 40 && inRangeY) {
                        setSubState((byte) 4);
                        phase = 0;
                    }
                    // A plain horizontal move or dash at y 120 or less switches to backing off,
                    // which moves the actor down first.
                    if (reaction != 8 && reaction != 4 && reaction != 128 || y > 120) {
                        break;
                    }
                    setSubState((byte) 3);
                    return;
                }
            case 3:
                if (subStateTicks == 0) {
                    // First tick of backing off: diagonally away, down for patterns 0 to 7 and up
                    // otherwise. While at y 120 or less it keeps moving down. When the time is up
                    // it approaches again from y 120 or less, and pauses otherwise.
                    reaction = (pattern <= 7 ? 2 : 1) | (dx >= 0 ? 4 : 8);
                } else {
                    if (subStateTicks > subStateLimit) {
                        if (y <= 120) {
                            setSubState((byte) 2);
                            return;
                        }
                        setSubState((byte) 5);
                        return;
                    }
                    if (y <= 120) {
                        reaction = 2;
                    }
                }
                subStateTicks++;
                break;
            case 4:
                if (phase == -1) {
                    phase = 1;
                    return;
                }
                if (phase == -2) {
                    if (action == 0) {
                        setSubState((byte) 3);
                        return;
                    }
                    break;
                }
                if (phase == 0) {
                    if (action == 0) {
                        if (pattern % 4 == 0) {
                            reaction = 16;
                        } else if (pattern % 4 == 1) {
                            reaction = 32;
                        } else if (pattern % 4 == 2) {
                            reaction = 64;
                        } else if (pattern % 4 == 3) {
                            // Reaction 8192 makes updateBehaviorEight start action 6 with sprite
                            // 105. The two rows built below join it through StageScene.slots.
                            reaction = 8192;
                            // Pick which two extra rows join the triple attack, based on the lane.
                            int row = 0;
                            if (y > 132 && y < 132) {
                                if (pattern % 3 == 0) {
                                    row = -1;
                                } else if (pattern % 3 != 1) {
                                    if (pattern % 3 == 2) {
                                        row = 1;
                                    }
                                } else {
                                    row = 0;
                                }
                            } else if (y > 132 && y < 148) {
                                // Between y 133 and 147 the pattern's parity picks the row: odd
                                // gives 1, even gives 0. Between 117 and 131 odd gives -1 and even
                                // gives 0. From 148 down the row is 1, up to 116 it is -1, and at
                                // 132 it is 0.
                                if (pattern % 2 != 0) {
                                    if (pattern % 2 == 1) {
                                        row = 1;
                                    }
                                } else {
                                    row = 0;
                                }
                            } else if (y > 116 && y < 132) {
                                if (pattern % 2 != 0) {
                                    if (pattern % 2 == 1) {
                                        row = -1;
                                    }
                                } else {
                                    row = 0;
                                }
                            } else if (y > 132) {
                                row = 1;
                            } else if (y < 132) {
                                row = -1;
                            } else {
                                row = 0;
                            }
                            // The chosen row decides which neighbours are built. -1 adds rows -1
                            // and -2, 0 adds 1 and -1, and 1 adds 1 and 2. A leader at y 120 with
                            // row -1 therefore gets rows at y 136 and 152.
                            if (row == -1) {
                                StageScene.slots[0] = new Monster(kind, level);
                                StageScene.slots[0].attachTo(this, 106, (byte) -1);
                                StageScene.slots[1] = new Monster(kind, level);
                                StageScene.slots[1].attachTo(this, 106, (byte) -2);
                            } else if (row == 0) {
                                StageScene.slots[0] = new Monster(kind, level);
                                StageScene.slots[0].attachTo(this, 106, (byte) 1);
                                StageScene.slots[1] = new Monster(kind, level);
                                StageScene.slots[1].attachTo(this, 106, (byte) -1);
                            } else if (row == 1) {
                                StageScene.slots[0] = new Monster(kind, level);
                                StageScene.slots[0].attachTo(this, 106, (byte) 1);
                                StageScene.slots[1] = new Monster(kind, level);
                                StageScene.slots[1].attachTo(this, 106, (byte) 2);
                            }
                            // The leader attaches to itself as row 0, taking sprite 105 and the
                            // slide frames 18 to 21 while keeping its own position.
                            attachTo(this, 105, (byte) 0);
                        }
                        phase = -2;
                        return;
                    }
                    break;
                }
                phase--;
                return;
            case 5:
                if (subStateTicks > subStateLimit) {
                    setSubState((byte) 2);
                    return;
                }
                subStateTicks++;
                return;
            default:
                break;
        }
    }
}
