/*
 * Runs every menu, loading and story scene around gameplay, chosen each frame by the world's scene
 * index: onEnter builds the scene's state, update reads input and advances it, and render draws
 * it. Key events fill a bit set that update compares with the previous frame's bits to find fresh
 * presses. Most scenes reuse the shared fields menuItems, cursor, panelTop and idleTicks, so
 * onEnter must run before the first update or render of a scene. The static stageSequences table,
 * walked with sequenceGroup and sequenceStep, sets the order of scenes between the menu and scene
 * 18, which this class hands off to but does not handle.
 */
import javax.microedition.lcdui.Canvas;

public final class GameScreen implements GameScene {
    private int frameCounter = 0;
    
    private final GameWorld world;
    
    /**
     * Bit set of mapped keys currently down, filled by onKeyPressed: 1 and 2 move list cursors
     * back and forward, 4 and 8 move sideways, 16 is the centre key, and 32 and 64 match the left
     * and right soft-key labels drawn by paintSoftKeys.
     */
    private int keysHeld;
    /**
     * Bits released since the last update; clearReleased removes them from keysHeld only after the
     * frame's handlers have run, so a press and release that both land between two updates is
     * still seen once.
     */
    private int keysReleased;
    /**
     * keysHeld as it stood after the previous update, used by isJustPressed to find bits that
     * changed this frame.
     */
    private int keysPrevious;

    private final int fontHeight =
    LevelData.defaultFont.getHeight();

    /**
     * First image index of each of six loadable image groups; group k covers indices from entry k
     * up to entry k+1, and the last group runs on to 118. Indices below the first entry are the 14
     * images loaded once in scene 0.
     */
    private static int[] imageGroupStarts = {
    	14,15,16,17,18,19};
    
    /**
     * Indexed by GameWorld.stage when scene 17 opens; an entry that wraps to no lines makes scene
     * 17 go straight to scene 18 without showing anything.
     */
    private final String[] storyTexts = {
    		"Tiberius did not make the death of Augustus public until Agrippa was banished to Island of Planasia. Agrippa seeks revenge and swears to take back the throne.\n\nWhat a tragedy! Tribesmen on the Island were assigned to get rid of Agrippa!",
    		"", "",					    		
    		"The drainage was dark and long. It was believed that tons of citizens died here as blood stains were found everywhere.\n\nRed Warriors were dreadful and they had been long forgotten by the Caesar.It would be their chance to shine and Agrippa could never get a breath in the drainage.\n\nWATCH OUT! ",
    		"Unexpected earthquake! Angry granites fell! Evade from the attack or you would be injured as the Red Warriors did.",
    		"At the Coliseum, tigers were trained as killers; warriors were addicted to murder.\n\nAgrippa, it would be your last chance to get the throne. "};
    
    /**
     * One row per selectable character, indexed by the character-select cursor; each row lists
     * animation ids played one after another in a loop while that character is shown.
     */
    public static final int[][] characterAnimations =
    {{18,8,12,12,16},{65,67,62,69}};
    
    /**
     * Scene orders walked from step 0: row 0 is a new game, row 2 adds the stage-select scene 7
     * for Continue, and rows 1 and 3 are the same paths with the story scenes dropped, reached by
     * adding one to the group when the second character is picked.
     */
    public static final byte[][] stageSequences = {
    		{20,8,19,1,17,18},
    		{20,8,1,18}, 
    		{20,8,7,1,17,18}, 
    		{20,8,7,1,18}};

    /**
     * Group currently being loaded in scene 1 and the first index past it; loadedIndex moves
     * inside this range.
     */
    private int imageGroup;
    private int imageGroupEnd;

    /**
     * Shared static position in stageSequences; scenes advance or rewind sequenceStep and then
     * switch to the scene stored at that position.
     */
    public static int sequenceGroup;
    public static int sequenceStep;

    /**
     * Reused per scene: a countdown after the slide, a blink phase on the title screen, the number
     * of revealed score rows, and in menus the pixel gap between item text and the cursor arrows
     * (5 at rest, 10 for the frame a move happens).
     */
    private int idleTicks;

    private String[] menuItems;
    private String menuTitle;

    /**
     * Index of the highlighted entry in menuItems, or in scenes 13 and 14 the first text line
     * shown, which moves in steps of 10.
     */
    private int cursor;
    private int scrollOffset;
    /**
     * Shared blink phase, decremented once per render by whichever painter uses it; drawing
     * happens while it is below 5 and it resets to 10 once negative, so after the first cycle a
     * blinking element shows on 6 of every 11 frames.
     */
    private byte blinkTimer;
    /**
     * Main-menu entry last confirmed; onEnter of scene 5 restores the cursor to it, and
     * updateConfirmBox reads it to know whether Start Game or Continue asked for the confirmation.
     */
    private int selectedIndex;

    private int panelWidth;
    private int panelHeight;
    private int panelLeft;
    private int panelTop;

    /**
     * Five indices into the 27-character alphabet of letters plus space, one per name position.
     */
    private int[] nameLetters;

    /**
     * Progress from 0 to 100 shown as the loading bar.
     */
    private int loadPercent;

    private int animId;
    private int animFrame;
    private int animTimer;
    private int animFrameCount;
    
    /**
     * Next image index to load; it starts at 0 in scene 0 and at the first group start in scene 1,
     * and reaching 14 or 118 marks that loading as done.
     */
    private int loadedIndex = 0;

    private int animStep;

    /**
     * Title slide: slideX moves right each update, slideStartX and slideY place image 0, and
     * slideTargetX is passed as the animation's second coordinate.
     */
    private int slideTargetX;
    private int slideX;
    private int slideStartX;
    private int slideY;

    private int lineHeight;

    /**
     * Font height and half of it; one line of scrolling story text takes their sum.
     */
    private final int lineSpacingBase;
    
    private final int lineSpacingHalf;
    
    /**
     * Vertical limits of the story text area, derived from ten lines in the constructor.
     */
    private final int textBottom;
    
    private final int textTop;
    
    private int textY;

    private int rowShift;

    /**
     * Keeps the stage count used by scene 7 within 0 to 5; any other value becomes 0, so the stage
     * list always has between one and six entries.
     */
    private static byte toValidIndex(int value) {
        switch (value) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * The story area is ten lines tall and centred on the 208-pixel screen height: with a font
     * height of 12, spacing is 12 plus 6, textBottom is 180 and textTop is (208 - 180) / 2 = 14.
     */
    public GameScreen(GameWorld world) {
        lineSpacingBase =
        LevelData.defaultFont.getHeight();
        lineSpacingHalf = lineSpacingBase / 2;
        textBottom = 10 * (lineSpacingBase + lineSpacingHalf);		
        textTop =
        (208 - textBottom) / 2;
        rowShift = 0;
        this.world = world;
    }

    /**
     * Runs first in every onEnter, so each scene starts from the same defaults before its own case
     * overrides some of them.
     */
    private void resetState() {
        keysHeld = 0;
        keysReleased = 0;
        idleTicks = 0;
        menuItems = null;
        menuTitle = "";
        cursor = 0;
        scrollOffset = 0;
        blinkTimer = 10;
        animId = -1;
        // The text panel is sized from the first part group's extents with a margin, then centred
        // on the 176 by 208 screen.
        panelWidth =
        LevelData.groupShiftX[0] - 8;
        panelHeight =
        LevelData.groupShiftY[0] -
        fontHeight * 2 - 8;
        panelLeft =
        (176 - panelWidth) / 2;
        panelTop =
        (208 - panelHeight) / 2;
        loadPercent = 0;
        // Row height for list menus, one and a half font heights: multiplication binds before the
        // shift, so a font height of 12 gives 36 >> 1 = 18.
        lineHeight = 3 *
        fontHeight >> 1;

        // The array is created once and then only zeroed, so every name entry starts from the
        // first letter in each position.
        if (nameLetters == null) {
            nameLetters = new int[5];
        }
        for (int i = 0;
        i < nameLetters.length; i++) {
            nameLetters[i] = 0;
        }
    }

    /**
     * Restarts the current animId at its first frame; the part count is the frame count the update
     * methods compare against and the part width is the number of updates a frame stays on screen.
     */
    private void resetAnimation() {
        animFrame = 0;
        animFrameCount =
        LevelData.getFramePartCount(animId);
        animTimer =
        LevelData.getFramePartWidth(animId,
        animFrame);
    }

    /**
     * Sets up the scene the world has just switched to; cases without a branch keep only the
     * defaults from resetState.
     */
    public final void onEnter() {
        resetState();
        switch (world.getSceneIndex()) {
            case 0:
                animId = 50;
                resetAnimation();
                // Scene 0 loads images 0 to 13 from scratch.
                loadedIndex = 0;
                break;
            case 1:
                animId = 50;
                imageGroup = 0;
                imageGroupEnd = 0;
                resetAnimation();
                // Stage loading starts at group 0's first index, and the group images from the
                // previous stage are released first so they can be loaded again for the new stage.
                loadedIndex = imageGroupStarts[imageGroup];
	            SoundPlayer.stopAll();
	            for (int i = imageGroupStarts[0];i<imageGroupStarts[imageGroupStarts.length-1];i++) {	        
	             	world.getRenderer().releaseImage(i);
	            }
                break;
            case 2:
                break;
            case 3:
                // Image 0 is centred, while the animation starts off-screen at x -20 and sits 5
                // pixels below the image.
                slideStartX = (176 -
                LevelData.spriteWidths[0]) >> 1;
                slideY =
                (208 - LevelData.spriteHeights[0]) >> 1;
                slideX = -20;
                slideTargetX =
                slideY +
                LevelData.spriteHeights[0] + 5;
                animId = 12;
                idleTicks = 30;
                resetAnimation();
                break;
            case 4:
                GameWorld.queueSound((byte) 0, false);
                break;
            case 5:
                // Restores the last chosen entry and scrolls so it sits in the five visible rows,
                // e.g. cursor 6 gives scrollOffset 2.
                cursor = selectedIndex;
                scrollOffset =
                (cursor > 4) ?
                cursor - 4 : 0;
                idleTicks = 10;
                // With resumeState 1 a Resume Game entry is put first, which shifts every other
                // entry down by one; updateConfirmBox relies on that shift.
                if (GameWorld.resumeState == 1) {
                    menuItems = new String[] {
                        "Resume Game",
                        "Start Game",
                        "Continue",
                        "High Score",
                        "Settings",
                        "Instructions",
                        "About"
                    };
                } else {
                    menuItems = new String[] {
                        "Start Game",
                        "Continue",
                        "High Score",
                        "Settings",
                        "Instructions",
                        "About"
                    };
                }
                // Subtraction binds before the shift, so this centres the list vertically: six
                // rows of 18 give (208 - 108) >> 1 = 50.
                panelTop =
                208 - (menuItems.length * lineHeight) >> 1;
                break;
            case 6:
                menuItems =
                    new String[] {
                    	"This will erase saved",
                    	"game. Are you sure?"
                    };
                panelTop =
                208 - (menuItems.length * lineHeight) >> 1;
                break;
            case 7:
                idleTicks = 10;
                // The list holds stages 0 up to the highest one reached, e.g. maxStage 3 gives
                // four labels.
                byte maxIndex =
                toValidIndex(GameWorld.maxStage);
                menuItems =
                new String[maxIndex + 1];
                for (int i = 0; i < maxIndex + 1; i++) {
                    menuItems[i] =
                    StageScene.stageLabels[i];
                }
                panelTop =
                208 - (menuItems.length * lineHeight) >> 1;
                break;
            case 8:
                cursor = 0;
                animStep = 0;
                // Character select opens on the first character's first animation.
                animId =
                characterAnimations[0][0];
                resetAnimation();
                menuItems =
                new String[] {
                    "Agrippa",
                    "Claudia"
                };
                panelTop =
                208 - (menuItems.length * lineHeight) >> 1;
                break;
            case 9:
            case 10:
                // Labels are built from the current settings; updateSettings only flips these
                // strings and applies them when the scene is left.
                menuItems = new String[3];
                menuItems[0] =
                "Sound" + (SoundPlayer.isSfxEnabled() ?
                    " On" : " Off");
                menuItems[1] =
                "Vibration" +
                (SoundPlayer.isVibrationEnabled() ?
                    " On" : " Off");
                menuItems[2] =
                        "Violence" +
                        (GameWorld.violence ?" On" : " Off");
                menuTitle = "Settings";
                panelTop =
                208 - (menuItems.length * lineHeight) >> 1;
                break;
            case 11:
                menuItems = new String[] {
                    "Resume Game",
                    "Settings",
                    "Back to Title"
                };
                menuTitle = "Paused";
                panelTop =
                208 - (menuItems.length * lineHeight) >> 1;
                break;
            case 12:
                // The list shows the world's own name array.
                menuItems = GameWorld.highScoreNames;
                menuTitle = "High Score";
                panelTop = 30;
                break;
            case 13:
                char[] instructionChars =
                    "Your objective is to reach the Coliseum and get the throne. Knock down the upcoming enemies.  To apply Super Combo on enemies, part of your HP will be used up. After completing the quest in the role of Agrippa, an extra character can be used.\n\n2/Up:\n Move Up\n8/Down:\n Move Down\n4/Left:\n Move Left\n6/Right:\n Move Right\n5/Fire:\n Smash / Pick items\n0:\n Super Combo\n\nLeft Soft Key:\n Main Menu\nRight Soft Key:\n Paused\n\nYou may adjust the violence level at Settings."
                    .toCharArray();
                // Long text is wrapped to the panel width less a margin, giving one string per
                // screen line for paintScrollList.
                menuItems =
                LevelData.defaultFont.wrapText(instructionChars,
                        panelWidth - 5);
                menuTitle = "Instructions";
                // Ten rows are centred and then moved down one row to leave room for the title:
                // with a row height of 18, (208 - 180) >> 1 is 14, plus 18 gives 32.
                panelTop =
                (208 -
                (10 * lineHeight) >> 1) +
                lineHeight;
                break;
            case 14:
                char[] aboutChars =
                    "Brightleaf Games\nRome: Throne of Destiny\nV.1.0.0\n\nProgram by Brightleaf Games.\n(c) Brightleaf Games 2007.\nAll Rights Reserved.\nhttp://corp.brightleaf.example".toCharArray();
                menuItems =
                LevelData.defaultFont.wrapText(aboutChars,
                        panelWidth - 5);
                menuTitle = "About";
                panelTop =
                (208 -
                (10 * lineHeight) >> 1) +
                lineHeight;
                break;
            case 15:
                menuItems =
                new String[] {
                    "Your Name: "
                };
                menuTitle =
                "Input Your Name";
                panelTop =
                (208 -
                (10 * lineHeight) >> 1) +
                lineHeight;
                break;
            case 16:
                // With lives left the scene offers a retry; otherwise it only shows the Game Over
                // title over an empty line.
                if (GameWorld.lives > 0) {
                    menuItems =
                        new String[] {
                            "Do you want to retry?"
                        };
                    menuTitle = "Continue";
                } else {
                    menuItems =
                        new String[] { "" };
                    menuTitle = "Game Over";
                }
                cursor = 0;
                panelTop =
                208 - (menuItems.length * lineHeight) >> 1;
                break;
            case 17:
                menuItems =
                LevelData.defaultFont
                .wrapText(storyTexts[GameWorld.stage].toCharArray(), 140);
                // Story text starts below the visible area and scrolls up into it; with textBottom
                // 180 it starts at y 194.
                textY = (textBottom + 208) / 2;
                break;
            case 19:
                menuItems =
                LevelData.defaultFont
                .wrapText("Upon Augustus Caesar's death, Tiberius and his nephew, Agrippa had been named co-heirs of Roman Empire. Agrippa's lover, Venus augured that Tiberius will be a cruel and relentless tyrant and Agrippa must take the throne from his uncle. Tiberius heard the message behind the curtain.\n\nTo his surprise, Agrippa was condemned to be the assassinator of his brothers and was banished the next day. Agrippa will avenged the accusation and struggled to return to the Palace. Will Tiberius be able to keep his throne?".toCharArray(), 140);
                textY = (textBottom + 208) / 2;
                break;
            case 20:
                // The middle entry is preselected.
                cursor = 1;
                menuItems =
                        new String[] { "Easy", "Normal", "Hard" };
                panelTop =
                        208 - (menuItems.length * lineHeight) >> 1;
                break;
        }
    }

    /**
     * Every image the renderer holds is released whenever any scene handled here is left.
     */
    public final void onExit() {
        world.getRenderer().releaseAll();
    }

    public final void onPause() {
        SoundPlayer.stopAll();
    }

    /**
     * If the application resumes while paused, the game goes straight back to scene 18 with
     * resumeState 1 instead of showing the pause menu.
     */
    public final void onResume() {
        switch (world.getSceneIndex()) {
            case 11:
                GameWorld.resumeState = 1;
                world.switchScene((byte) 18);
                break;
        }
    }

    /**
     * Loads the 14 startup images in time slices while a looping animation plays, then lets the
     * animation finish and moves on to the title slide.
     */
    private void updateLoad() {
        if (animTimer > 0) {
            animTimer--;
        }
        // While images are still loading the frame wraps within the first five frames; once
        // loadedIndex reaches 14 it counts upward, so the scene ends only when the frame reaches
        // the part count.
        if (animTimer <= 0) {
        	if (loadedIndex==14) {
        		animFrame++;
        	} else {
        		animFrame =
        			(animFrame + 1) % 5;
        	}
            if (animFrame >=
                animFrameCount) {
            	GameWorld.requestStopSound();
                world.switchScene((byte) 3);
            } else {
                animTimer =
                LevelData.getFramePartWidth(animId,
                        animFrame);
            }
        }
        // Each update spends about 100 ms loading, five images per inner pass, so drawing and
        // input keep running between slices.
        if (loadedIndex != 14) {
            long startMillis =
            System.currentTimeMillis();
            Renderer renderer =
            world.getRenderer();
            while (System.currentTimeMillis() -
                startMillis < 100L &&
                loadedIndex < 14) {
            	int i;
                for (i = loadedIndex;
                i < loadedIndex + 5 && i < 14;
                i++) {
                    renderer.loadImage(i);
                }
                loadedIndex = i;
            }
            // Integer percent of the 14 images, e.g. 5 loaded gives 35.
            loadPercent =
            loadedIndex * 100 / 14;
        }
    }

    /**
     * Loads the image groups the current stage needs, in slices like updateLoad, then advances
     * stageSequences to the next scene.
     */
    private void updateStageLoad() {
        if (frameCounter>10000) frameCounter=0;
        frameCounter++;
    	// Groups 0 and 5 are loaded for every stage; the switch adds the stage-specific groups,
    	// and stages without a case (such as 4) get only the two common ones.
    	boolean[] neededGroups =
            {true, false, false, false, false, true};
        switch (GameWorld.stage) {
            case 0:
                neededGroups[4] = true;
                break;
            case 1:
                neededGroups[4] = true;
                break;
            case 2:
                neededGroups[1] = true;
                break;
            case 3:
                neededGroups[1] = true;
                neededGroups[2] = true;
                neededGroups[3] = true;
                break;
            case 5:
                neededGroups[1] = true;
                neededGroups[2] = true;
                neededGroups[4] = true;
                break;
        }
        if (animTimer > 0) {
            animTimer--;
        }
        // Same frame logic as updateLoad, with 118 as the finished index.
        if (animTimer <= 0) {
			if (loadedIndex==118) {
		    	animFrame++;
			} else {
	    		animFrame = (animFrame + 1) % 5;
	    	}
            if (animFrame >= animFrameCount) {
            	// The main menu next opens with its first entry selected.
            	selectedIndex = 0;
            	// The step stops at the row's last entry, so a stage load near the end of a row
            	// never indexes past it.
            	if (sequenceStep<stageSequences[sequenceGroup].length-1) sequenceStep++;
            	world.switchScene(stageSequences[sequenceGroup][sequenceStep]);
            } else {
                animTimer =
                LevelData.getFramePartWidth(animId,
                        animFrame);
            }
        }
        if (loadedIndex != 118) {
            long startMillis =
            System.currentTimeMillis();
            Renderer g2d =
            world.getRenderer();
            while (System.currentTimeMillis() -
                startMillis < 100L &&
                loadedIndex < 118) {
                // Skips groups this stage does not need by jumping loadedIndex to the start of the
                // next group; the last group is always needed, so the scan stops there.
                while (!neededGroups[imageGroup]) {
                	if (imageGroup<neededGroups.length-1) {
                    	imageGroup++;
                    	loadedIndex = imageGroupStarts[imageGroup];                		
                	}
				}
                // Work out where the current group ends: at the next group's start, or at 118 for
                // the last group.
                if (neededGroups[imageGroup]) {
                	if (imageGroup<neededGroups.length-1) {
	                	imageGroupEnd =
	                	imageGroupStarts[imageGroup + 1];                		
                	} else {
                		imageGroupEnd = 118;
                	}
                } else {
                    imageGroupEnd = 0;
                }
                int i;
                // Loads up to five images but never past the group's end, so images of skipped
                // groups are never loaded.
                for (i = loadedIndex;
                i < loadedIndex + 5 &&
                i < imageGroupEnd &&
                i < 118; i++) {
                    g2d.loadImage(i);
                }
                loadedIndex = i;
	            // Once a group is finished, loading continues at the next group's first index; the
	            // not-needed check at the top of the next pass then skips it if needed.
	            if (loadedIndex==imageGroupEnd && imageGroup<neededGroups.length-1) {
                    imageGroup++;
                    loadedIndex = imageGroupStarts[imageGroup];
                }
            }
            // Progress covers the 104 images from 14 to 118; because skipped groups jump
            // loadedIndex forward, the bar can jump, e.g. loadedIndex 66 gives 52 * 100 / 104 =
            // 50.
            loadPercent =
                ((loadedIndex -
                14) * 100) /
                104;
        }
    }

    /**
     * Either answer sets the sound flag and starts scene 0's loading.
     */
    private void updateEnableSound() {
        if (isHeld(32) &&
            isJustPressed(32)) {
            SoundPlayer.setSfxEnabled(true);
            world.switchScene((byte) 0);
            return;
        }
        if (isHeld(64) &&
            isJustPressed(64)) {
            SoundPlayer.setSfxEnabled(false);
            world.switchScene((byte) 0);
        }
    }

    /**
     * Moves the slide 15 pixels right each update while cycling its animation; after it leaves the
     * screen it waits out idleTicks (30 from onEnter) before the title screen.
     */
    private void updateSlide() {
        slideX += 15;
        if (animTimer > 0) {
            animTimer--;
        }
        if (animTimer <= 0) {
            animFrame =
            (animFrame + 1) % animFrameCount;
            animTimer =
            LevelData.getFramePartWidth(animId,
                    animFrame);
        }
        // slideX starts at -20, so it passes 176 on the 14th update (190); the 30-update wait then
        // follows.
        if (slideX > 176) {
            if (idleTicks != 0) {
                idleTicks--;
                if (idleTicks <= 0) {
                    world.switchScene((byte) 4);
                }
            }
        }
    }

    /**
     * Main menu handling: confirm acts on the entry under the cursor by its text, the right soft
     * key ends the program, and the vertical keys move the cursor with a five-row scroll window.
     */
    private void updateMenu() {
        // Reset each frame so a gap of 10 set by a cursor move lasts exactly one frame, which
        // makes the arrows jump.
        idleTicks = 5;
        if (isHeld(16) &&
            isJustPressed(16) ||
            isHeld(32) &&
            isJustPressed(32)) {
            selectedIndex = cursor;
            String choice;
            // Entries are matched by their text because their positions change when Resume Game is
            // present.
            if ((choice =
                menuItems[cursor]).equals("Resume Game")) {
                GameWorld.resumeState = 2;
                world.switchScene((byte) 18);
            } else if (choice.equals("Start Game")) {
            	// With no saved game (resumeState 0) a new game starts at once on row 0 of
            	// stageSequences; with a saved game (1) the player must confirm in scene 6 first.
            	if (GameWorld.resumeState == 0) {
            		sequenceGroup = 0;
            		sequenceStep = 0;
                	GameWorld.enterStage((byte) 0);
                	GameWorld.music = 1;
                    GameWorld.resumeState = 0;
                    world.switchScene(stageSequences[sequenceGroup][sequenceStep]);            		
                } else if (GameWorld.resumeState == 1) {
                    cursor = 0;
                    world.switchScene((byte) 6);
                }
            } else {
                // Continue walks row 2, which includes stage selection, and asks for confirmation
                // when a saved game would be dropped.
                if (choice.equals("Continue")) {
                    if (GameWorld.resumeState == 0) {
                    	sequenceGroup = 2;
                    	sequenceStep = 0;
                    	world.switchScene(stageSequences[sequenceGroup][sequenceStep]);
                    } else if (GameWorld.resumeState == 1) {
                        cursor = 1;
                        world.switchScene((byte) 6);
                    }
                } else if (choice.equals("High Score")) {
                    world.switchScene((byte) 12);
                } else if (choice.equals("Settings")) {
                    world.switchScene((byte) 9);
                } else if (choice.equals("Instructions")) {
                    world.switchScene((byte) 13);
                } else if (choice.equals("About")) {
                    world.switchScene((byte) 14);
                }
            }
        } else if (isHeld(64) &&
            isJustPressed(64)) {
            // The right soft key exits the application from the main menu.
            world.finish();
        } else if (isHeld(1) &&
            isJustPressed(1)) {
            // The scroll window follows the cursor so it always stays among the five visible rows.
            idleTicks = 10;
            if (cursor > 0) {
                cursor--;
                if (cursor <
                    scrollOffset) {
                    scrollOffset--;
                }
            }
        } else if (isHeld(2) &&
            isJustPressed(2)) {
            idleTicks = 10;
            if (cursor <
                menuItems.length - 1) {
                cursor++;
                if (cursor >
                    scrollOffset + 4) {
                    scrollOffset++;
                }
            }
        }
    }

    /**
     * Confirming drops the saved game: resumeState goes to 0, the stage images are released, and
     * the chosen path starts at step 0.
     */
    private void updateConfirmBox() {
        if (isHeld(32) &&
            isJustPressed(32)) {
            GameWorld.resumeState = 0;
    	    for (int i = imageGroupStarts[0];i<imageGroupStarts[imageGroupStarts.length-1];i++) {	        
            	world.getRenderer().releaseImage(i);
            }
            // selectedIndex counts Resume Game as entry 0 here, so 1 means Start Game and 2 means
            // Continue.
            if (this.selectedIndex==1) {
		    	sequenceGroup = 0;
		    	GameWorld.enterStage((byte) 0);
		    	GameWorld.music = 1;
		        GameWorld.resumeState = 0;
            } else if (this.selectedIndex==2) {
            	sequenceGroup = 2;
            }
            // The menu rebuilt on return no longer has Resume Game, so moving the index down by
            // one keeps it on the same entry, e.g. Continue goes from 2 to 1.
            selectedIndex--;
        	sequenceStep = 0;
        	world.switchScene(stageSequences[sequenceGroup][sequenceStep]);            		
        } else if (isHeld(64) &&
            isJustPressed(64)) {
            world.switchScene((byte) 5);
        }
    }

    /**
     * Difficulty choice: sets difficulty and the stage time limit, then jumps one step to
     * character select when the bonus character is unlocked, or two steps past it otherwise.
     */
    private void updateDifficulty()
    {
        idleTicks = 5;
        if (!(isHeld(16) &&
                isJustPressed(16)) &&
                !(isHeld(32) &&
                        isJustPressed(32))) {
            if (isHeld(64) &&
                    isJustPressed(64)) {
                world.switchScene((byte) 5);
            } else if (isHeld(1) &&
                    isJustPressed(1)) {
                idleTicks = 10;
                if (cursor > 0) {
                    cursor--;
                }
            } else if (isHeld(2) &&
                    isJustPressed(2)) {
                idleTicks = 10;
                if (cursor < menuItems.length - 1) {
                    cursor++;
                }
            }
        } else {
            switch (cursor) {
                case 0:
                    GameWorld.difficulty = 0;
                    break;
                case 1:
                    GameWorld.difficulty = 1;
                    break;
                case 2:
                    GameWorld.difficulty = 2;
                    break;
            }
            // Hard gets a time limit of 3, the others 5.
            if (GameWorld.difficulty == 2) {
                GameWorld.stageTimeLimit = 3;
            } else {
                GameWorld.stageTimeLimit = 5;
            }
            // On row 0 step 1 is character select and step 2 is the intro story (scene 19); on row
            // 2 step 2 is stage select.
            if (GameWorld.unlockedBonus) {
                sequenceStep++;
            } else {
                sequenceStep += 2;
            }
            world.switchScene(stageSequences[sequenceGroup][sequenceStep]);
        }
    }

    /**
     * Stage selection over the stages reached so far; confirming enters the stage with its music
     * number and steps on to stage loading.
     */
    private void updateStageSelect()
    {
        idleTicks = 5;
        if (!(isHeld(16) &&
            isJustPressed(16)) &&
            !(isHeld(32) &&
            isJustPressed(32)))
        {
            if (isHeld(64) &&
                isJustPressed(64)) {
                // Back undoes the forward jump from updateDifficulty; when the second character
                // was picked, the group is moved back too, undoing the increment made in
                // updateCharacterSelect.
                if (GameWorld.unlockedBonus) {
                	sequenceStep--;
                	if (GameWorld.characterId==6) {
                		sequenceGroup--;
                	}
                } else {
                	sequenceStep -= 2;
                }
            	world.switchScene(stageSequences[sequenceGroup][sequenceStep]);
            } else if (isHeld(1) &&
                isJustPressed(1)) {
                idleTicks = 10;
                if (cursor > 0) {
                    cursor--;
                    if (cursor < scrollOffset) {
                        scrollOffset--;
                    }
                }
            } else if (isHeld(2) &&
                isJustPressed(2)) {
                idleTicks = 10;
                // The cursor is bounded by maxStage rather than the list length; the list built in
                // onEnter has maxStage + 1 entries when maxStage is 0 to 5.
                if (cursor < GameWorld.maxStage) {
                    cursor++;
                    if (cursor > scrollOffset + 4) {
                        scrollOffset++;
                    }
                }
            }
        } else {
            GameWorld.resumeState = 0;
            // Stage index equals the cursor; music numbers per stage are 1, 2, 1, 3, 3, 4,
            // matching the table in updateSettings.
            switch (cursor) {
                case 0:
                    GameWorld.enterStage((byte) 0);
                    GameWorld.music = 1;
                    break;
                case 1:
                    GameWorld.enterStage((byte) 1);
                    GameWorld.music = 2;
                    break;
                case 2:
                    GameWorld.enterStage((byte) 2);
                    GameWorld.music = 1;
                    break;
                case 3:
                    GameWorld.enterStage((byte) 3);
                    GameWorld.music = 3;
                    break;
                case 4:
                    GameWorld.enterStage((byte) 4);
                    GameWorld.music = 3;
                    break;
                case 5:
                    GameWorld.enterStage((byte) 5);
                    GameWorld.music = 4;
                    break;
            }
	        sequenceStep++;
	        world.switchScene(stageSequences[sequenceGroup][sequenceStep]);
        }
    }

    /**
     * Character select: loops the highlighted character's animation list, changes character with
     * the sideways keys, and on confirm records the character id and advances the sequence.
     */
    private void updateCharacterSelect() {
        if (animTimer > 0) {
            animTimer--;
        }
        if (animTimer <= 0) {
            animFrame++;
            // When one animation ends, the next id in the character's list starts, wrapping to the
            // first, e.g. the first row of five ids goes 4 back to 0.
            if (animFrame >= animFrameCount) {
                animStep =
                (animStep + 1) %
                characterAnimations[cursor].length;
                animId =
                characterAnimations[cursor][animStep];
                resetAnimation();
            } else {
                animTimer =
                LevelData.getFramePartWidth(animId,
                        animFrame);
            }
        }
        idleTicks = 5;
        if (isHeld(16) &&
            isJustPressed(16) ||
            isHeld(32) &&
            isJustPressed(32)) {
            switch (cursor) {
                case 0:
                    GameWorld.characterId = 0;
                    break;
                case 1:
                    GameWorld.characterId = 6;
                    // Picking the second character moves to the next row of stageSequences, from 0
                    // to 1 or from 2 to 3, which drops the story scenes.
                    sequenceGroup++;
                    break;
            }
            sequenceStep++;
            world.switchScene(stageSequences[sequenceGroup][sequenceStep]);
        } else if (isHeld(64) &&
            isJustPressed(64)) {
            // Back steps back to the difficulty scene at step 0.
            sequenceStep--;
            world.switchScene(stageSequences[sequenceGroup][sequenceStep]);
        } else if (isHeld(4) &&
            isJustPressed(4)) {
            idleTicks = 10;
            // The cursor wraps at both ends of the two names, and the animation restarts on the
            // new character's first id.
            cursor--;
            if (cursor < 0) {
                cursor =
                menuItems.length - 1;
            }
            animStep = 0;
            animId =
            characterAnimations[cursor][0];
            resetAnimation();
        } else if (isHeld(8) &&
            isJustPressed(8)) {
            idleTicks = 10;
            cursor++;
            if (cursor >
                menuItems.length - 1) {
                cursor = 0;
            }
            animStep = 0;
            animId =
            characterAnimations[cursor][0];
            resetAnimation();
        }
    }

    /**
     * Scene 17 skips straight to scene 18 when the stage story has no lines; otherwise it scrolls
     * like the intro.
     */
    private void updateScroll() {
        if (isListEmpty()) {
            world.switchScene((byte) 18);
        } else {
            scrollText();
        }
    }

    /**
     * Scrolls the story up one pixel per update, or three while any mapped key is held, until the
     * text's lower end rises to one line below textTop; then, or when the left soft key is
     * pressed, it moves to the next step in stageSequences.
     */
    private void scrollText() {
    	int textEnd = 0;
        // textEnd is the y just past the last line. With 10 lines of 18 starting at 194 it is 374,
        // and scrolling stops once it is no more than textTop + 12 = 26, after 348 single-pixel
        // steps.
        if ((textEnd = textY + menuItems.length * (lineSpacingBase + lineSpacingHalf)) > textTop+lineSpacingBase) {
        	textY -= 1;
        } else {
        	if (sequenceStep<stageSequences[sequenceGroup].length-1) sequenceStep++;
        	world.switchScene(stageSequences[sequenceGroup][sequenceStep]);
        }
        // The left soft key skips the rest; the step is capped at the row's last entry.
        if (isHeld(32) &&
            isJustPressed(32)) {
        	if (sequenceStep<stageSequences[sequenceGroup].length-1) sequenceStep++;
        	world.switchScene(stageSequences[sequenceGroup][sequenceStep]);
        } else if (this.keysHeld != 0) {
            if (textEnd > textTop+lineSpacingBase) {
                textY -= 2;
            } else {
            	if (sequenceStep<stageSequences[sequenceGroup].length-1) sequenceStep++;
            	world.switchScene(stageSequences[sequenceGroup][sequenceStep]);
            }
        }
    }

    /**
     * Settings list used from the main menu (scene 9) and from the pause menu (scene 10); confirm
     * only flips the label text, and the right soft key applies all three labels, saves the
     * violence flag and returns to the scene that opened it.
     */
    private void updateSettings() {
        idleTicks = 5;
        if (isHeld(16) &&
            isJustPressed(16) ||
            isHeld(32) &&
            isJustPressed(32)) {
            if (this.cursor == 0) {
                if (menuItems[0].endsWith(" Off")) {
                    menuItems[0] =
                        "Sound On";
                } else {
                    menuItems[0] =
                        "Sound Off";
                }
            } else if (this.cursor == 1) {
                if (menuItems[1].endsWith(" Off")) {
                    menuItems[1] =
                        "Vibration On";
                    // Switching vibration on gives a vibration straight away as feedback.
                    SoundPlayer.vibrate();
                } else {
                    menuItems[1] =
                        "Vibration Off";
                }
            } else if (this.cursor == 2) {
                if (menuItems[2].endsWith(" Off")) {
                    menuItems[2] =
                            "Violence On";
                } else {
                    menuItems[2] =
                            "Violence Off";
                }
            }
        } else {
            // Each setting is written only when its label differs from the stored value, so
            // unchanged settings cause no calls.
            if (isHeld(64) &&
                isJustPressed(64)) {
                boolean flag = SoundPlayer.isSfxEnabled();
                if (!flag && menuItems[0].endsWith(" On")) {
                	if (!SoundPlayer.isSfxEnabled()) {
                		SoundPlayer.setSfxEnabled(true);
                		// When sound is turned back on, sound 0 is queued except when a game is
                		// waiting to be resumed (resumeState 1); the music number is then set for
                		// the current stage.
                		if (GameWorld.resumeState !=1) GameWorld.queueSound((byte) 0, false);
                	}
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
                        break;
                    }
                } else if (flag && menuItems[0].endsWith(" Off")) {
                	SoundPlayer.stopAll();
                    SoundPlayer.setSfxEnabled(false);
                }
                // Vibration and violence use the same compare-then-set rule as sound.
                flag = SoundPlayer.isVibrationEnabled();
                if (!flag && menuItems[1].endsWith(" On")) {
                    SoundPlayer.setVibrationEnabled(true);
                } else if (flag && menuItems[1].endsWith(" Off")) {
                    SoundPlayer.setVibrationEnabled(false);
                }
                flag = GameWorld.violence;
                if (!flag && menuItems[2].endsWith(" On")) {                        
                	GameWorld.violence = true;
                } else if (flag && menuItems[2].endsWith(" Off")) {
                	GameWorld.violence = false;
                }
                GameWorld.saveViolence();
                // Scene 9 returns to the main menu; scene 10 returns to the paused game through
                // scene 18 with resumeState 1.
                switch (world.getSceneIndex()) {
                    case 9:
                        world.switchScene((byte) 5);
                        break;
                    case 10:
                        GameWorld.resumeState = 1;
                        world.switchScene((byte) 18);
                        break;
                }
            } else if (isHeld(1) &&
                isJustPressed(1)) {
                idleTicks = 10;
                if (cursor > 0) cursor--;
            } else if (isHeld(2) &&
                isJustPressed(2)) {
                idleTicks = 10;
                if (cursor < menuItems.length - 1) {
                	cursor++;
                }
            }
        }
    }

    /**
     * Pause menu, shown one entry at a time: the sideways keys cycle with wrap-around, and confirm
     * resumes, opens settings (scene 10) or leaves to the title with the game kept for resuming
     * (resumeState 1).
     */
    private void updatePauseMenu() {
        idleTicks = 5;
        if (isHeld(16) &&
            isJustPressed(16) ||
            isHeld(32) &&
            isJustPressed(32)) {
            if (cursor == 0) {
                GameWorld.resumeState = 2;
                world.switchScene((byte) 18);
            } else if (cursor == 1) {
            	world.switchScene((byte) 10);
            } else if (cursor == 2) {
                GameWorld.resumeState = 1;
                GameWorld.queueSound((byte) 0, false);
                world.switchScene((byte) 5);
            }
        } else if (isHeld(4) &&
            isJustPressed(4)) {
            idleTicks = 10;
            if (--cursor < 0) {
                cursor =
                menuItems.length - 1;
            }
        } else if (isHeld(8) &&
            isJustPressed(8)) {
            idleTicks = 10;
            if (++cursor >
                menuItems.length - 1) {
                cursor = 0;
            }
        }
    }

    /**
     * Five-letter name entry for the high score table: sideways keys pick a position, vertical
     * keys change its letter, confirm stores the name and shows the scores.
     */
    private void updateNameInput() {
        if (isHeld(4) &&
            isJustPressed(4)) {
            if (cursor > 0) {
                cursor--;
            }
        } else if (isHeld(8) &&
            isJustPressed(8)) {
            if (cursor <
                nameLetters.length - 1) {
                cursor++;
            }
        } else if (isHeld(1) &&
            isJustPressed(1)) {
            // Adding the alphabet length before the modulo keeps the result non-negative, so
            // letter 0 steps back to 26, the space.
            nameLetters[cursor] =
            (nameLetters[cursor] +
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() -
            1) %
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
        } else if (isHeld(2) &&
            isJustPressed(2)) {
            nameLetters[cursor] =
            (nameLetters[cursor] + 1) %
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
        } else if (isHeld(16) &&
            isJustPressed(16) ||
            isHeld(32) &&
            isJustPressed(32)) {
            // Builds the name from all five positions, including trailing spaces.
            String name = "";
            for (int i = 0;
            i < 5; i++) {
                name =
                name +
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameLetters[i]);
            }
            world.addHighScore(name);
            GameWorld.queueSound((byte) 0, false);
            world.switchScene((byte) 12);
        }
    }

    /**
     * Continue screen: with lives left, confirm retries the stage and the right soft key gives up;
     * with no lives, confirm ends the game.
     */
    private void updateGameOver() {
        idleTicks = 5;
        if (GameWorld.lives > 0) {
            if (isHeld(16) &&
                isJustPressed(16) ||
                isHeld(32) &&
                isJustPressed(32)) {
                // A retry costs one life, resets the score, sets the time limit to 4 on hard or 6
                // otherwise, and reloads the stage through scene 1 with resumeState 2.
                GameWorld.resumeState = 2;
                GameWorld.lives--;
                if (GameWorld.difficulty == 2) {
                    GameWorld.stageTimeLimit = 4;
                } else {
                    GameWorld.stageTimeLimit = 6;
                }
                GameWorld.score = 0;
                world.switchScene((byte) 1);
            } else if (isHeld(64) &&
                isJustPressed(64)) {
                world.onGameOver();
            }
        } else if (isHeld(16) &&
            isJustPressed(16) ||
            isHeld(32) &&
            isJustPressed(32)) {
            world.onGameOver();
        }
    }

    /**
     * Runs the current scene's logic, then flushes any queued sound and rolls the key state
     * forward; the key bookkeeping must stay after the scene code, or fresh presses would be lost.
     */
    public final void update() {
        switch (world.getSceneIndex()) {
            case 0:
                updateLoad();
                break;
            case 1:
                updateStageLoad();
                break;
            case 2:
                updateEnableSound();
                break;
            case 3:
                updateSlide();
                break;
            case 4:
                // The title screen cycles idleTicks 0 to 9 as a blink phase and leaves on any
                // mapped key, releasing the two title images first.
                idleTicks =
                (idleTicks + 1) % 10;
                if (this.keysHeld != 0) {
                	world.getRenderer().releaseImage(0);
            		world.getRenderer().releaseImage(1);
                    world.switchScene((byte) 5);
                }
                break;
            case 5:
                updateMenu();
                break;
            case 6:
                updateConfirmBox();
                break;
            case 7:
                updateStageSelect();
                break;
            case 8:
                updateCharacterSelect();
                break;
            case 9:
            case 10:
                updateSettings();
                break;
            case 11:
                updatePauseMenu();
                break;
            case 12:
                // Counts up to 15; paintScores shows one more row every three updates, up to five.
                if (idleTicks < 15) {
                    idleTicks++;
                }
                if (isHeld(64) &&
                    isJustPressed(64)) {
                    world.switchScene((byte) 5);
                }
                break;
            case 13:
            case 14:
                if (isHeld(64) &&
                    isJustPressed(64)) {
                    world.switchScene((byte) 5);
                } else if (isHeld(1) &&
                    isJustPressed(1)) {
                    // Scenes 13 and 14 page through the wrapped text ten lines at a time; since
                    // the cursor stays a multiple of 10 it never goes below zero, and down stops
                    // once fewer than ten lines remain beyond the current page.
                    if (cursor > 0) {
                        cursor -= 10;
                    }
                } else if (isHeld(2) &&
                    isJustPressed(2) &&
                    cursor <
                    menuItems.length - 10) {
                    cursor += 10;
                }
                break;
            case 15:
                updateNameInput();
                break;
            case 16:
                updateGameOver();
                break;
            case 17:
                updateScroll();
                break;
            case 19:
            	scrollText();
                break;
            case 20:
                updateDifficulty();
                break;
        }
        GameWorld.flushPendingSound();
        // Released bits are cleared before keysPrevious is copied, so the next update sees a
        // released key as neither held nor newly pressed.
        clearReleased();
        this.keysPrevious =
        this.keysHeld;
    }

    /**
     * Draws the current scene; scene 0 and scene 1 share the loading painter, and scenes without a
     * case draw nothing.
     */
    public final void render(Renderer g2d) {
        switch (world.getSceneIndex()) {
            case 0:
            case 1:
                paintLoading(g2d);
                return;
            case 2:
                paintEnableSound(g2d);
                return;
            case 3:
                paintSlide(g2d);
                return;
            case 4:
                paintPressAnyKey(g2d);
                return;
            case 5:
                paintMainMenu(g2d);
                return;
            case 6:
                paintConfirmBox(g2d);
                return;
            case 7:
                paintStageSelect(g2d);
                return;
            case 8:
            	paintCharacterSelect(g2d);
                return;
            case 9:
            case 10:
                paintListMenu(g2d);
                return;
            case 11:
                paintQuestion(g2d);
                return;
            case 12:
                paintScores(g2d);
                return;
            case 13:
                paintInstructions(g2d);
                return;
            case 14:
                paintAbout(g2d);
                return;
            case 15:
                paintNameInput(g2d);
                return;
            case 16:
                paintGameOver(g2d);
                break;
            case 17:
            	paintStoryCheck(g2d);
                return;
            case 19:
                paintStory(g2d);
                return;
            case 20:
                paintDifficulty(g2d);
                return;
        }
    }

    /**
     * Loading screen: the animation at the screen centre (half of 176 by 208) above a bar whose
     * fill follows loadPercent.
     */
    private void paintLoading(Renderer g2d) {
        g2d.setColor(1380872);
        g2d.fillRect(0, 0, 176, 208);
        LevelData.drawFramePieces(g2d,
            animId, animFrame, 88, 104, 0);
        g2d.setColor(16777215);
        g2d.drawRect(20, 114, 136, 7);
        g2d.setColor(16711680);
        // The fill is at most 133 pixels inside the 136-pixel outline, e.g. 35 percent fills 46
        // pixels.
        g2d.fillRect(22, 116,
            loadPercent * 133 / 100, 4);
    }

    private void paintEnableSound(Renderer g2d) {
        g2d.setColor(1380872);
        g2d.fillRect(0, 0, 176, 208);
        LevelData.defaultFont.drawAligned(g2d, 88,
            (208 - this.fontHeight) >> 1,
            "Enable Sound?", (byte) 1);
        paintSoftKeys(g2d, "Yes", "No");
    }

    /**
     * Uncovers image 0 from its left edge up to the moving animation, so the picture seems to be
     * drawn in behind it.
     */
    private void paintSlide(Renderer g2d) {
        g2d.setColorRgb(255, 255, 255);
        g2d.fillRect(0, 0, 176, 208);
        if (this.slideX > this.slideStartX) {
            g2d.drawImageRegion(0, this.slideStartX,
                this.slideY, this.slideX -
                this.slideStartX,
                LevelData.spriteHeights[0], 0, 0);
        }
        LevelData.drawFramePieces(g2d,
            this.animId, this.animFrame,
            this.slideX, this.slideTargetX, 0);
    }

    /**
     * The title image with blinking text: shown while idleTicks is 0 to 6, so on 7 of every 10
     * frames.
     */
    private void paintPressAnyKey(Renderer g2d) {
        g2d.drawImage(1, 0, 0);
        if (this.idleTicks <= 6) {
            LevelData.defaultFont.drawAligned(g2d,
                88, 125, "Press Any Key",
                (byte) 1);
        }
    }

    /**
     * Main menu: logo, five visible entries from scrollOffset, blinking scroll arrows when there
     * are more than five, and arrows either side of the highlighted entry.
     */
    private void paintMainMenu(Renderer g2d) {
        g2d.setColor(1380872);
        g2d.fillRect(0, 0, 176, 208);
        LevelData.drawParts(g2d, 1,
            (176 - LevelData.groupShiftX[1]) / 2, 10,
            0);
        int itemY = 96;
        for (int row = this.scrollOffset;
        row < this.scrollOffset + 5; row++) {
            LevelData.defaultFont.drawAligned(g2d,
                88, itemY, menuItems[row],
                (byte) 1);
            itemY +=
            3 * this.lineSpacingBase >> 1;
        }
        // Arrows sit 2 pixels below the text row of the highlighted entry, counted from the top of
        // the scroll window.
        int cursorY =
            98 + (3 * this.lineSpacingBase >> 1) *
            (this.cursor - this.scrollOffset);
        // The up arrow shows unless the list is at the top and the down arrow unless the last five
        // are showing; both blink through blinkTimer.
        if (this.menuItems.length > 5) {
            if (--this.blinkTimer < 5) {
                if (this.scrollOffset != 0) {
                    g2d.drawImage(4, 83, 91);
                }
                if (this.scrollOffset !=
                    this.menuItems.length - 5) {
                    g2d.drawImage(3, 83, 171);
                }
            }
            if (this.blinkTimer < 0) {
                this.blinkTimer = 10;
            }
        }
        // Arrows flank the highlighted text's width, pushed outward by idleTicks, with the left
        // one drawn through transform mode 1.
        g2d.drawImageTransformed(2,
            (176 - LevelData.defaultFont.stringWidth(menuItems[cursor]) >> 1) -
            this.idleTicks -
            LevelData.spriteWidths[2], cursorY,
            1);
        g2d.drawImage(2,
            (176 + LevelData.defaultFont.stringWidth(menuItems[cursor]) >> 1) +
            this.idleTicks, cursorY);
        paintSoftKeys(g2d, "Select", "Exit");
    }

    /**
     * Two-line question drawn in a 52-pixel strip at the bottom, its lines placed above and below
     * y 182.
     */
    private void paintConfirmBox(Renderer g2d) {
        g2d.setColor(1380872);
        g2d.fillRect(0, 156, 176, 52);
        LevelData.defaultFont.drawAligned(g2d, 88,
            182 -
            (this.fontHeight * 3 >> 1) - 1,
            menuItems[0], (byte) 1);
        LevelData.defaultFont.drawAligned(g2d, 88,
            182 - (this.fontHeight >> 1) + 1,
            menuItems[1], (byte) 1);
        paintSoftKeys(g2d, "Confirm", "Back");
    }

    /**
     * Difficulty list: three entries spaced two font heights apart, with the same flanking arrows
     * as the main menu.
     */
    private void paintDifficulty(Renderer g2d) {
        g2d.setColor(1380872);
        g2d.fillRect(0, 0, 176, 208);
        LevelData.drawParts(g2d, 1,
                (176 - LevelData.groupShiftX[1]) / 2, 10,
                0);
        int itemY = 106;
        for (int i = 0; i < 3; i++) {
            LevelData.defaultFont.drawAligned(g2d,
                    88, itemY, this.menuItems[i],
                    (byte) 1);
            itemY += this.lineSpacingBase << 1;
        }
        int cursorY = 108 + (this.lineSpacingBase << 1) * this.cursor;
        g2d.drawImageTransformed(2,
                (176 -
                        LevelData.defaultFont.stringWidth(this.menuItems[this.cursor]) >> 1) -
                        this.idleTicks -
                        LevelData.spriteWidths[2], cursorY, 1);
        g2d.drawImage(2, (176 +
                LevelData.defaultFont.stringWidth(this.menuItems[this.cursor]) >> 1) +
                this.idleTicks, cursorY);
        paintSoftKeys(g2d, "Select", "Back");
    }

    /**
     * Stage list painted like the main menu, but its window and arrows are sized from maxStage
     * rather than the list length.
     */
    private void paintStageSelect(Renderer g2d) {
        g2d.setColor(1380872);
        g2d.fillRect(0, 0, 176, 208);
        LevelData.drawParts(g2d, 1,
            (176 - LevelData.groupShiftX[1]) / 2, 10,
            0);
        int itemY = 96;
        // Shows at most five rows, and fewer when fewer than five stages are unlocked, e.g.
        // maxStage 2 shows three.
        for (int row = this.scrollOffset;
        row < (GameWorld.maxStage > 4 ?
            this.scrollOffset + 5 :
            this.scrollOffset +
            GameWorld.maxStage + 1); row++) {
            LevelData.defaultFont.drawAligned(g2d,
                88, itemY, menuItems[row],
                (byte) 1);
            itemY +=
            3 * this.lineSpacingBase >> 1;
        }
        int cursorY =
            98 + (3 * this.lineSpacingBase >> 1) *
            (this.cursor - this.scrollOffset);
        // The down arrow hides once the window's first row is maxStage - 4, the last full window.
        if (GameWorld.maxStage + 1 > 5) {
            if (--this.blinkTimer < 5) {
                if (this.scrollOffset != 0) {
                    g2d.drawImage(4, 83, 91);
                }
                if (this.scrollOffset !=
                    GameWorld.maxStage - 4) {
                    g2d.drawImage(3, 83, 171);
                }
            }
            if (this.blinkTimer < 0) {
                this.blinkTimer = 10;
            }
        }
        g2d.drawImageTransformed(2,
            (176 - LevelData.defaultFont.stringWidth(menuItems[cursor]) >> 1) -
            this.idleTicks -
            LevelData.spriteWidths[2], cursorY,
            1);
        g2d.drawImage(2,
            (176 + LevelData.defaultFont.stringWidth(menuItems[cursor]) >> 1) +
            this.idleTicks, cursorY);
        paintSoftKeys(g2d, "Select", "Back");
    }

    /**
     * Character select: logo, the highlighted character's animation, its name below, and blinking
     * arrows beside the name.
     */
    private void paintCharacterSelect(Renderer g2d) {
        g2d.setColor(1380872);
        g2d.fillRect(0, 0, 176, 208);
        LevelData.drawParts(g2d, 1,
            (176 - LevelData.groupShiftX[1]) / 2, 10,
            0);
        LevelData.drawFramePieces(g2d,
            this.animId, this.animFrame, 88,
            148, 0);
        // The name sits below the animation's anchor at y 148, offset by half a font height plus
        // 10.
        int nameY =
            138 + (this.lineSpacingBase >> 1) + 10;
        LevelData.defaultFont.drawAligned(g2d, 88,
            nameY, menuItems[this.cursor],
            (byte) 1);
        if (--this.blinkTimer < 5) {
            g2d.drawImage(2,
                (176 -
                LevelData.defaultFont.stringWidth(menuItems[cursor]) >> 1) -
                this.idleTicks -
                LevelData.spriteWidths[2],
                nameY +
                (LevelData.spriteHeights[2] >> 1));
            g2d.drawImageTransformed(2,
                (176 +
                LevelData.defaultFont.stringWidth(menuItems[cursor]) >> 1) +
                this.idleTicks,
                nameY +
                (LevelData.spriteHeights[2] >> 1),
                1);
        }
        if (this.blinkTimer < 0) {
            this.blinkTimer = 10;
        }
        paintSoftKeys(g2d, "Select", "Back");
    }

    /**
     * Scene 17 draws the story only when there are lines, matching the skip in updateScroll.
     */
    private void paintStoryCheck(Renderer g2d) {
        if (!isListEmpty()) {
            paintStory(g2d);
        }
    }

    /**
     * Story screen: a centred background part with text lines drawn from textY downward, spaced
     * one and a half font heights, and a blinking Skip label.
     */
    private void paintStory(Renderer g2d) {
        g2d.setColor(1380872);
        g2d.fillRect(0, 0, 176, 208);
        LevelData.drawParts(g2d, 2,
            (176 - LevelData.groupShiftX[2]) / 2,
            (208 - LevelData.groupShiftY[2]) / 2,
            0);
        int lineY = 0;
        for (int i = 0;
        i < this.menuItems.length; i++) {
            // Lines at or above textTop are not drawn, and the loop stops after the first line
            // below textBottom, so only the window between them is painted.
            if ((lineY = this.textY + i *
                (this.lineSpacingBase +
                this.lineSpacingHalf)) > this.textTop) {
                LevelData.defaultFont.drawAligned(g2d,
                    18, lineY, menuItems[i],
                    (byte) 0);
            }
            if (lineY > this.textBottom) {
                break;
            }
        }
        if (--this.blinkTimer < 5) {
            paintSoftKeys(g2d, "Skip", null);
        }
        if (this.blinkTimer < 0) {
            this.blinkTimer = 10;
        }
    }

    /**
     * Settings list: title at the top, every entry on its own row from panelTop, and arrows
     * centred on the highlighted row.
     */
    private void paintListMenu(Renderer g2d) {
        g2d.setColor(1380872);
        g2d.fillRect(0, 0, 176, 208);
        LevelData.defaultFont.drawAligned(g2d, 88,
            10, menuTitle, (byte) 1);
        int itemY =
            this.panelTop + (this.lineHeight >> 1);
        for (int i = 0;
        i < this.menuItems.length; i++) {
            LevelData.defaultFont.drawAligned(g2d,
                88, itemY -
                (this.fontHeight >> 1),
                menuItems[i], (byte) 1);
            itemY += this.lineHeight;
        }
        itemY =
            this.panelTop + (this.lineHeight >> 1) +
            this.lineHeight * this.cursor;
        g2d.drawImageTransformed(2,
            (176 - LevelData.defaultFont.stringWidth(menuItems[cursor]) >> 1) -
            this.idleTicks -
            LevelData.spriteWidths[2],
            itemY -
            (LevelData.spriteHeights[2] >> 1),
            1);
        g2d.drawImage(2,
            (176 + LevelData.defaultFont.stringWidth(menuItems[cursor]) >> 1) +
            this.idleTicks,
            itemY -
            (LevelData.spriteHeights[2] >> 1));
        paintSoftKeys(g2d, "Select", "Confirm");
    }

    /**
     * Bottom-strip dialog that shows the title and only the entry under the cursor; arrows appear
     * only when there is more than one entry to cycle through.
     */
    private void paintQuestion(Renderer g2d) {
        g2d.setColor(1380872);
        g2d.fillRect(0, 156, 176, 52);
        LevelData.defaultFont.drawAligned(g2d, 88,
            161, menuTitle, (byte) 1);
        LevelData.defaultFont.drawAligned(g2d, 88,
            182 - (this.fontHeight >> 1),
            menuItems[this.cursor], (byte) 1);
        if (this.menuItems.length > 1) {
            g2d.drawImage(2,
                (176 -
                LevelData.defaultFont.stringWidth(menuItems[cursor]) >> 1) -
                this.idleTicks -
                LevelData.spriteWidths[2],
                182 -
                (LevelData.spriteHeights[2] >> 1));
            g2d.drawImageTransformed(2,
                (176 +
                LevelData.defaultFont.stringWidth(menuItems[cursor]) >> 1) +
                this.idleTicks,
                182 -
                (LevelData.spriteHeights[2] >> 1),
                1);
        }
        paintSoftKeys(g2d, "Select", null);
    }

    /**
     * High score table: rank, name and right-aligned score per row, with rows revealed one at a
     * time as idleTicks grows.
     */
    private void paintScores(Renderer g2d) {
        g2d.setColor(1380872);
        g2d.fillRect(0, 0, 176, 208);
        LevelData.defaultFont.drawAligned(g2d, 88,
            10, menuTitle, (byte) 1);
        int scores[] = GameWorld.highScores;
        // idleTicks grows to 15, so at most five rows are drawn, and entries past the fifth are
        // never read.
        int visibleRows = this.idleTicks / 3;
        for (int i = 0; i < visibleRows; i++) {
            LevelData.defaultFont.drawString(g2d,
                this.panelLeft + 4, this.panelTop +
                4 +
                (i - this.cursor) *
                (this.fontHeight + 2),
                i + 1 + ". ");
            LevelData.defaultFont.drawString(g2d,
                this.panelLeft + 4 + 15,
                this.panelTop + 4 +
                (i - this.cursor) *
                (this.fontHeight + 2),
                menuItems[i]);
            LevelData.defaultFont.drawAligned(g2d,
                this.panelLeft +
                this.panelWidth - 15, this.panelTop +
                4 +
                (i - this.cursor) *
                (this.fontHeight + 2), "" + scores[i],
                (byte) 2);
        }
        paintSoftKeys(g2d, null, "Back");
    }

    /**
     * Instructions and About share this painter: background part, title, the current ten-line page
     * of wrapped text and a Back label.
     */
    private void paintInstructions(Renderer g2d) {
        g2d.setColor(1380872);
        g2d.fillRect(0, 0, 176, 208);
        LevelData.drawParts(g2d, 0,
            (176 - LevelData.groupShiftX[0]) / 2,
            208 - LevelData.groupShiftY[0] - 20,
            0);
        LevelData.defaultFont.drawAligned(g2d, 88,
            10, menuTitle, (byte) 1);
        paintScrollList(g2d, this.panelLeft,
            this.panelTop, this.panelWidth,
            this.panelHeight);
        paintSoftKeys(g2d, null, "Back");
    }
    
    private void paintAbout(Renderer g2d) {
        paintInstructions(g2d);
    }    

    /**
     * Name entry: prompt line, a row of five letters 10 pixels apart centred in the panel, and
     * images 4 and 3 above and below the selected letter.
     */
    private void paintNameInput(Renderer g2d) {
        g2d.setColor(1380872);
        g2d.fillRect(0, 0, 176, 208);
        LevelData.defaultFont.drawAligned(g2d, 88,
            10, menuTitle, (byte) 1);
        LevelData.defaultFont.drawString(g2d,
            this.panelLeft + 4,
            this.panelTop + 4 + 0 *
            (this.fontHeight + 1), menuItems[0]);
        // The five letters span 40 pixels, so starting 20 left of the panel's centre centres them.
        int lettersX =
            this.panelLeft + (this.panelWidth >> 1) - 20;
        g2d.drawImage(4, lettersX + this.cursor * 10 -
            2,
            this.panelTop + 8 +
            1 * (this.fontHeight + 1) + 2);
        for (int i = 0; i < 5; i++) {
            LevelData.defaultFont.drawAligned(g2d,
                lettersX + i * 10, this.panelTop +
                4 + 2 * (this.fontHeight + 1),
                "" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameLetters[i]),
                (byte) 1);
        }
        g2d.drawImage(3, lettersX + this.cursor * 10 -
            2,
            this.panelTop + 4 +
            3 * (this.fontHeight + 1));
        paintSoftKeys(g2d, "Confirm", null);
    }

    /**
     * The continue dialog with its bottom row wiped and redrawn, so the soft keys and, when lives
     * remain, the lives count beside Yes replace the Select label.
     */
    private void paintGameOver(Renderer g2d) {
        paintQuestion(g2d);
        g2d.setColor(1380872);
        g2d.fillRect(0, 208 - this.fontHeight - 2,
            176, 208 - this.fontHeight - 2);
        if (GameWorld.lives > 0) {
            paintSoftKeys(g2d, "Yes", "No");
            // Placed just after the Yes label, at 3 * 7 + 5 = 26 pixels.
            LevelData.defaultFont.drawString(g2d,
                "Yes".length() * 7 + 5, 208 -
                this.fontHeight - 1, "(" +
                GameWorld.lives + ")");
        } else {
            paintSoftKeys(g2d, "Confirm", null);
        }
    }

    /**
     * Draws up to ten lines of the text page starting at cursor, each font height plus 2 apart,
     * with blinking page arrows when the text is longer than ten lines.
     */
    private void paintScrollList(Renderer g2d,
        int left, int top, int width, int height) {
        for (int row = this.cursor;
        row < this.cursor + 10 &&
        row < this.menuItems.length;
        row++) {
            if (row == this.cursor) {
                // rowShift is set to 0 on the first row, so each line's offset is simply its
                // distance from cursor.
                this.rowShift = 0;
            }
            LevelData.defaultFont.drawString(g2d,
                left + 3, top + 6 +
                (row + this.rowShift -
                this.cursor) *
                (this.fontHeight + 2),
                this.menuItems[row]);
        }
        if (this.menuItems.length > 10) {
            if (--this.blinkTimer < 5) {
                if (this.cursor != 0) {
                    g2d.drawImage(4, width, top + 4);
                }
                // The down arrow hides on the last page: with 23 lines, cursor 20 gives 20 / 10 =
                // 2, the same as 23 / 10.
                if (this.cursor / 10 !=
                    this.menuItems.length / 10) {
                    g2d.drawImage(3, width, top +
                        height + 8);
                }
            }
            if (this.blinkTimer < 0) {
                this.blinkTimer = 10;
            }
        }
    }

    /**
     * Draws the two soft-key labels on the bottom row, left-aligned at x 2 and right-aligned at x
     * 174; a null label is skipped.
     */
    private void paintSoftKeys(Renderer g2d, String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            LevelData.defaultFont.drawString(g2d, 2,
                208 - this.fontHeight - 1, leftLabel);
        }
        if (rightLabel != null) {
            LevelData.defaultFont.drawAligned(g2d, 174,
                208 - this.fontHeight - 1,
                rightLabel, (byte) 2);
        }
    }

	// number keys and device key codes map to input bits
	public final void onKeyPressed(int keyCode) {
    	// Unmapped key codes leave keysHeld unchanged, so they count as no key everywhere.
    	switch(keyCode){
			case Canvas.KEY_NUM2: case -1:
				this.keysHeld |= 1;
			break;
			case Canvas.KEY_NUM8: case -2:
				this.keysHeld |= 2;
			break;
			case Canvas.KEY_NUM4: case -3:
				this.keysHeld |= 4;
			break;
			case Canvas.KEY_NUM6: case -4:
				this.keysHeld |= 8;
			break;
			case Canvas.KEY_NUM5: case -5:
				this.keysHeld |= 16;
			break;				
			case -6: 
				this.keysHeld |= 32;
			break;					
			case -7: 
				this.keysHeld |= 64;
			break;					
    	}
    }
    
    /**
     * Mirrors onKeyPressed into keysReleased; the bits are applied to keysHeld only at the end of
     * the next update.
     */
    public final void onKeyReleased(int keyCode) {
    	switch(keyCode){
			case Canvas.KEY_NUM2: case -1:
				this.keysReleased |= 1;
			break;
			case Canvas.KEY_NUM8: case -2:
				this.keysReleased |= 2;
			break;
			case Canvas.KEY_NUM4: case -3:
				this.keysReleased |= 4;
			break;
			case Canvas.KEY_NUM6: case -4:
				this.keysReleased |= 8;
			break;
			case Canvas.KEY_NUM5: case -5:
				this.keysReleased |= 16;
			break;				
			case -6: 
				this.keysReleased |= 32;
			break;					
			case -7: 
				this.keysReleased |= 64;
			break;					
    	}
    }
    
    /**
     * Any bit of the mask is enough; all callers pass a single bit.
     */
    private boolean isHeld(int mask) {
        if ((this.keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the bit differs from the previous frame, on release as well as press, so callers
     * pair it with isHeld to get only the press.
     */
    private boolean isJustPressed(int mask) {
        if (((this.keysPrevious ^ this.keysHeld) & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops released keys from the held set and starts a new release set for the next frame.
     */
    private void clearReleased() {
        this.keysHeld &= ~this.keysReleased;
        this.keysReleased = 0;
    }

    /**
     * True when the current list has no entries.
     */
    private boolean isListEmpty() {
        if (this.menuItems.length == 0) {
            return true;
        }
        return false;
    }
}
