/*
 * Runs a city-building screen on a 5x5 grid: the player first picks a building tier in a side menu
 * (phase 0), then moves a cursor to place or replace a tower on a tile (phase 1). Funds are the
 * sum of the power values of all tiles, and they drive the city level, the unlocked tiers and
 * slots, and the quest step. keyPressed only sets flags; update reads them once per frame,
 * advances every timer, opens at most one hint dialog, and clears the flags; paint draws
 * everything from the same static state. init must run before start, and loadResources before
 * paint, because those calls fill the arrays, texts and images the other methods read. Placed
 * tiles and the flags for hints already shown are persisted together through SaveStore.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything is static, so the screen exists once and is driven entirely through these class
 * methods.
 */
public final class CityScreen {

	/** Gradient above the city. */ 
	private static final int[] 	skyGradient		= { 175, 229, 255, -87, -89, 0 };
	/** Sky bands. */
	private static final int[] 	bandColors		= { -8556946, -1318431, -3351282, -5399421, -11456464, -14475756, -14475756, -11456464, -1318431, -8556946, -15463412 };
	/** Tower type colors, shadow colors follow at index 4. */
	private static final int[]	accentColors	= { -12357161, -2024952, -15618292, -2449664, -16044658, -8122095, -16491520, -11520000 };
	/** Tile border colors per tier. */
	private static final int[]	levelColors		= { -12355561, -11506121, -10983088, -10329750 };
	/** Tile fill colors per tier. */
	private static final int[] 	shadowColors	= { -8864728, -8409274, -8084131, -7693196 };
	/** Tile highlight colors, start colors then end colors. */
	private static final int[]	tileColors		= { -16755552, -6290944, -16738304, -7120384, -12793601, -38586, -13107401, -983296 };
	/** City grid. {type, power, frame} for each tile, index=(y * 5 + x) * 3. type==0 if slot is empty. */
	private static int[] 		cityGrid		= null;
	/** City tiles ranks. */
	private static int[]		tileRank		= null;
	/** Set when the screen is done. */
	public static boolean		ready			= true;
	/** Screen phase. */
	private static int			phase;
	/** Player funds. */
	public static int			funds;
	/** City level. */
	private static int			cityLevel;
	/** City levels thresholds. */
	private static final int[]	levelThresholds		= { 0, 75, 150, 250, 400, 600, 800, 1000, 1400, 1800, 2200, 3000, 4000, 5000, 6500, 8000, 9500, 11500, 14000, 17000, 19000 };
	/** Levels unlocking the tiers. All tiers available at level 10. */
	private static final int[]	upgradeGates		= { 0, 3, 6, 10 };
	/** Building slots gates. All slots available at level 16. */
	private static final int[]	slotGates			= { 8, 12, 14, 16 };
	/** Quests completion gates. */
	private static final int[]	questGates			= { 0, 1, 4, 7, 9, 11, 13, 15, 18, 20 };
	/** Cursor coordinates. */
	private static int 			cursorCol, cursorRow;
	/** Selected tower type. */
	private static int 			selectedType;
	/** Selected tower value. */
	private static int			selectedPower;
	/** Selected tower frame. */
	private static int			selectedFrame;
	/** Cursor recoil. */
	private static int			recoilTimer, recoilX, recoilY;
	/** Placement animation running. */
	private static boolean		shooting;
	/** Placement animation timer. */
	private static int			shotTimer;
	/** Running player selection. */
	private static int			selectedSlot;
	/** Highest available building slot. */
	private static int			maxSlot;
	/** Popup font. */
	private static BitmapFont	font;
	/** Text to be shown on screen. */
	private static String[][]	menuTexts;
	/** Texts for tile selection screen. */
	private static String[]		upgradeTexts, buildTexts, emptyTexts;
	/** Texts for battle screen. */
	private static String[]		battleTexts;
	/** Available tier. */
	private static int			tier;
	/** Tower names. */
	private static String[]		towerNames;
	/** Unlock tips. */
	private static String[]		tierMessages;
	/** Quest names. */
	private static String[]		questNames;
	/** Current quest. */
	private static int			questStep;
	/** Set when every tile is built. */
	private static boolean		allBuilt;
	/** Active popup. */
	static boolean dialogOpen;
	/**	Flags. */
	static boolean		firstFrame;
	/** Hints already shown. */
	private static boolean[]	seenHints;
	/** Unlock tip. */
	public static int lastHint = -1;
	/** Icons. */
	private static Image borderImage, barImage, tickImage, pointerImage, hitImage, missImage, digitImage, highlightImage, alertImage;
	/** Quest images. */
	private static Image[] 	messageImages;
	/**
	 * bonusLevel is how many of the lowest fund digits changed on the last placement (0 to 5). It
	 * drops by one every 300 ms of bonusTimer while blinkPhase flips between 1 and 2.
	 */
	private static int		bonusTimer, blinkPhase, bonusLevel;
	/**
	 * Set to highlightImage on a gain or no change and to alertImage on a loss; paint uses it for
	 * the marker and the flashing fund digits.
	 */
	private static Image	statusImage;
	/**
	 * Cycles 0..499 ms in phase 0; the selected menu slot is drawn highlighted during the first
	 * 250 ms of each cycle.
	 */
	private static int		idleTimer;
	/**
	 * Records whether the target tile held a building before placement, which picks the timing and
	 * length of the hit effect in paint.
	 */
	private static boolean	wasBuilt;
	/** Cheat engine. */
	private static boolean		cheatEnabled = false;
	/**
	 * Typing these digits in order sets cheatEnabled. After that, every tier and slot is unlocked,
	 * placement checks are skipped, power can be rolled at random, and saveCity writes nothing.
	 */
	private static final char[]	cheatCode = "626428826".toCharArray();
	/**
	 * Position of the next expected digit in cheatCode.
	 */
	private static int			cheatIndex;

	// MODE CALLBACKS ..................................................................................................................
	/** Load resources, prepare data structures. */
	public static void init() {
		// font and popup size
		font = House.getFont();
		// The popup text area is 33 px tall with 2 px of padding; dividing by the font height
		// gives the lines per page, e.g. a 10 px font gives 31 / 10 = 3 lines.
		visibleLines = 33;
		visibleLines -= 2;
		visibleLines /= font.getHeight();
		// initialize arrays
		cityGrid	= new int[75];
		tileRank	= new int[25];
		// Hint indexes in use: 0-5, 4+cityLevel for levels 2-19 (6-23), 23+questStep (24-32), 33,
		// 33+tier (34-36), 37, 38, 39+maxSlot (39-42), 43, 44 and 45.
		seenHints	= new boolean[46];
		// Two entries (first, last) for each of the 4 vertical gaps between columns, then two for
		// each of the 4 horizontal gaps between rows.
		pathEdges   = new int[16];
		// tower menus
		towerNames = new String[] { Resources.getText(122), Resources.getText(116), Resources.getText(118), Resources.getText(120), Resources.getText(123), Resources.getText(117), Resources.getText(119), Resources.getText(121) };
		// Entries 0-3 hold the tier names, 4-7 the build prompts with tower name and price, and
		// 8-11 the locked messages giving the funds the tier needs.
		menuTexts	= new String[12][];
		// Text wraps 12 px narrower than the screen to match the 6 px inset of the text box.
		int wraplen = GameMIDlet.screenWidth - 12;
		String[] names = { Resources.getText(41), Resources.getText(50), Resources.getText(46), Resources.getText(51) };
		for (int i = 0; i < 4; i++) {
			menuTexts[i] = House.wrapText(names[i], font, wraplen);
			menuTexts[4 + i] = House.wrapText(Resources.getFormattedText(44, new String [] { towerNames[i], "" + House.towerPrices[i] }), font, wraplen);
			// The unlock amount is the funds threshold of the level that gates the tier, e.g. i =
			// 2 gives gate level 6, which is 800.
			menuTexts[8 + i] = House.wrapText(Resources.getFormattedText(45, new String [] { "" + levelThresholds[upgradeGates[i]] }), font, wraplen);
		}
		upgradeTexts	= House.wrapText(Resources.getText(39), font, wraplen);
		buildTexts		= House.wrapText(Resources.getText(40), font, wraplen);
		emptyTexts		= House.wrapText(Resources.getText(38), font, wraplen);
	}
	
	/** Rebuild texts. */
	public static void reloadText() {
		System.out.println("Text reloaded");
		// tower menus
		towerNames = new String[] { Resources.getText(122), Resources.getText(116), Resources.getText(118), Resources.getText(120), Resources.getText(123), Resources.getText(117), Resources.getText(119), Resources.getText(121) };
		menuTexts	= new String[12][];
		int wraplen = GameMIDlet.screenWidth - 12;
		String[] names = { Resources.getText(41), Resources.getText(50), Resources.getText(46), Resources.getText(51) };
		for (int i = 0; i < 4; i++) {
			menuTexts[i] = House.wrapText(names[i], font, wraplen);
			menuTexts[4 + i] = House.wrapText(Resources.getFormattedText(44, new String [] { towerNames[i], "" + House.towerPrices[i] }), font, wraplen);
			menuTexts[8 + i] = House.wrapText(Resources.getFormattedText(45, new String [] { "" + levelThresholds[upgradeGates[i]] }), font, wraplen);
		}
		upgradeTexts	= House.wrapText(Resources.getText(39), font, wraplen);
		buildTexts		= House.wrapText(Resources.getText(40), font, wraplen);
		emptyTexts		= House.wrapText(Resources.getText(38), font, wraplen);
	}

	/** Initialize screen. */
	public static void start() {
		// ready stays false until the build transition ends in update.
		ready = false;
		phase = 0;
		cursorCol = 2;
		cursorRow = 2;
		// loadCity adds each loaded tile's power onto funds, so funds must start from 0 here.
		funds = 0;
		bonusLevel = 0;
		cheatIndex = 0;
		// -1 means no slot is unlocked; recomputeLevel only raises it.
		maxSlot = -1;
		dialogOpen = false;
		firstFrame = true;
		recoilTimer = 0;
		shooting = false;
		bonusTimer = 0;
		// recomputeLevel reads funds + animOffset, so a leftover offset from an earlier placement
		// would shift the level.
		animOffset = 0;
		hitPending = false;
		// -1 marks both timers as idle; update only counts them down while they are 0 or more.
		buildTimer = -1;
		slideTimer = -1;
		loadCity();
		// Level, tier, slots and quest must follow the loaded funds before tile ranks and menu
		// texts are used.
		recomputeLevel();
		computeTileRanks();
		selectedSlot = 0;
		// The welcome hint is shown once per save and remembered through the saved hint flags.
		if (!seenHints[0]) {
			House.showDialog(Resources.getText(72), null, null);
			seenHints[0] = true;
			dialogOpen = true;
			lastHint = 0;
		}
	}
	
	/** Reset. */
	public static void reset() {
		// Clears every tile and hint flag and writes the empty state back to the store.
		for (int i = 0; i < cityGrid.length; i++)
			cityGrid[i] = 0;
		for (int i = 0; i < seenHints.length; i++)
			seenHints[i] = false;
		funds = 0;
		cityLevel = 0;
		saveCity();
	}
	
	/** Load drawable resources. */
	public static boolean loadResources() {
		// load resources
		Resources.load();
		borderImage		= Resources.getImage(29);
		barImage		= Resources.getImage(30);
		tickImage		= Resources.getImage(31);
		// Loading is split into steps with a progress percentage; as soon as House.loadingStep
		// returns false, this returns false and leaves the later resources unloaded.
		if (!House.loadingStep(20)) return false;
		pointerImage	= Resources.getImage(32);
		// Entries 0-3 are the tower types, drawn as 4-frame strips. Entry 4 is a 5-cell strip used
		// for the slot backdrop and the cursor base.
		towerImages		= new Image[5];
		towerImages[0] = Resources.getImage(33);
		if (!House.loadingStep(25)) return false;
		towerImages[1] = Resources.getImage(34);
		towerImages[2] = Resources.getImage(35);
		towerImages[3] = Resources.getImage(36);
		if (!House.loadingStep(30)) return false;
		towerImages[4] = Resources.getImage(37);
		hitImage		= Resources.getImage(38);
		if (!House.loadingStep(40)) return false;
		missImage		= Resources.getImage(39);
		digitImage		= Resources.getImage(23);
		highlightImage	= Resources.getImage(24);
		if (!House.loadingStep(50)) return false;
		alertImage		= Resources.getImage(25);
		// Quest images are indexed by questStep - 1.
		messageImages	= new Image[9];
		messageImages[0]   = Resources.getImage(79);
		// resources batch 2
		if (!House.loadingStep(60)) return false;
		messageImages[1]   = Resources.getImage(80);
		messageImages[2]   = Resources.getImage(81);
		if (!House.loadingStep(70)) return false;
		messageImages[3]   = Resources.getImage(82);
		messageImages[4]   = Resources.getImage(83);
		if (!House.loadingStep(80)) return false;
		messageImages[5]   = Resources.getImage(84);
		messageImages[6]   = Resources.getImage(85);
		if (!House.loadingStep(90)) return false;
		messageImages[7]   = Resources.getImage(86);
		messageImages[8]   = Resources.getImage(87);
		// resources batch 3
		if (!House.loadingStep(100)) return false;
		// Index 0 is a placeholder, so indexes line up with questStep.
		questNames = new String [] { "-", Resources.getText(97), Resources.getText(98), Resources.getText(99), Resources.getText(100), Resources.getText(101), Resources.getText(102), Resources.getText(103), Resources.getText(104), Resources.getText(105) };
		tierMessages = new String [] { Resources.getText(85), Resources.getText(87), Resources.getText(88) };
		
		return true;
	}

	/** Start placing a tower. */
	public static void beginPlacement(int type, int power, int frame) {
		// Enters placement mode with a tower chosen outside this code; update sets ready again
		// once the next menu selection is confirmed.
		ready = false;
		phase = 1;
		selectedType = type;
		selectedPower = power;
		selectedFrame = frame;
		// reset cursor
		cursorCol = 2;
		cursorRow = 2;
		// For 700 ms the cursor slides in and placement input is ignored.
		lockTimer = 700;
		idleClock = 0;
		// Makes the first expiry of shotTimer write the tile and save before the finishing pass
		// runs.
		saveNeeded = true;
		// In cheat mode, a tower passed with power 0 gets a random frame and power.
		if (cheatEnabled && power == 0)
			rollTowerStats();
		// placement tip
		if (!seenHints[3]) {
			House.showDialog(Resources.getText(90), null, null);
			seenHints[3] = true;
			dialogOpen = true;
			lastHint = 3;
		}
		// level 5 tip
		if (!seenHints[38] && cityLevel == 5) {
			House.showDialog(Resources.getText(74), null, null);
			seenHints[38] = true;
			dialogOpen = true;
		}
	}
	
	/**
	 * Returns selectedSlot + 5 when the selected slot is unlocked by maxSlot, otherwise
	 * selectedSlot + 1; e.g. slot 2 with maxSlot 3 gives 7, and with maxSlot 1 gives 3.
	 */
	public static int getSlotLimit() {
		if (maxSlot >= selectedSlot)
			return selectedSlot + 5;
		else
			return selectedSlot + 1; 
	}
	
	/** Process input. */ 
	public static void keyPressed(int keyCode, int gameAction) {
		// find key code
		int code = keyToAction(keyCode, gameAction);
		// set flag
		if (code == 0)
			upPressed = true;
		else if (code == 1)
			downPressed = true;
		else if (code == 2)
			leftPressed = true;
		else if (code == 3)
			rightPressed = true;
		else if (code == 5)
			firePressed = true;
		// validate cheat code
		int value;
		// cheatIndex only advances when the key is a digit that matches the expected one. Any
		// other key sends the sequence back to the start, and that key does not count as a new
		// first digit. Digit keys also set the movement flags above, so typing the code moves the
		// cursor too.
		if ((value = keyCode - '0') >= 0 && value <= 9 && value == cheatCode[cheatIndex++] - '0') {
			if (cheatIndex == cheatCode.length) {
				cheatEnabled = true;
				cheatIndex = 0;
				// Recomputing right away unlocks every tier and slot without waiting for the next
				// placement.
				recomputeLevel();
			}
		} else
			cheatIndex = 0;
	}
	
	/** Maps key codes and game actions to actions: 0 up, 1 down, 2 left, 3 right, 5 fire. */
	private static int keyToAction(int keyCode, int gameAction) {
		// Unmapped keys return -1 and set no flag. Digit keys are checked before game actions, so
		// '2' counts as up even if the device maps it differently.
		int ret = -1;
		if (keyCode == '2')
			ret = 0;
		else if (keyCode == '8')
			ret = 1;
		else if (keyCode == '4')
			ret = 2;
		else if (keyCode == '6')
			ret = 3;
		else if (keyCode == '5')
			ret = 5;
		else if (gameAction == Canvas.UP)
			ret = 0;
		else if (gameAction == Canvas.DOWN)
			ret = 1;
		else if (gameAction == Canvas.LEFT)
			ret = 2;
		else if (gameAction == Canvas.RIGHT)
			ret = 3;
		else if (gameAction == Canvas.FIRE)
			ret = 5;
		return ret;
	}

	/** Keys. */
	private static boolean upPressed, downPressed, leftPressed, rightPressed, firePressed;

	/**
	 * Called when the build transition ends, so presses from the menu do not carry over into the
	 * next mode.
	 */
	private static void clearKeys() {
		upPressed = downPressed = leftPressed = rightPressed = firePressed = false;
	}

	// GAME LOOP .............................................................................................................

	/** Returns true when the screen is done. */
	public static boolean isReady() { return ready; }
	
	/** Update mode state. */
	public static void update(int delta, int frameTime) {
		// cursor recoil
		if (recoilTimer >= 0) recoilTimer -= delta;
		// cash bonus
		if (bonusTimer >= 0) {
			bonusTimer -= delta;
			// blinkPhase steps 0→1→2→1→2 each frame. When bonusTimer runs out, the next digit gets
			// 300 ms; after the last one, 1199 ms more keep the marker visible. E.g. bonusLevel 3
			// blinks for 900 ms and then holds for about 1.2 s.
			if (bonusLevel > 0) {
				// blinking
				blinkPhase = (blinkPhase % 2) + 1;
				// reset
				if (bonusTimer < 0)
				{
					if (--bonusLevel > 0)
						bonusTimer = 300;	// next digit
					else
						bonusTimer = 1200 - 1;
				}
			}
		}
		// scrolling
		scrollX += (delta >> 4);
		// Keeps scrollX in 0..70, advancing by delta/16 per frame; paint turns it into the offset
		// of the path dots.
		scrollX %= 71;
		// idle
		if (phase == 0) {
			idleTimer += delta;
			// Only the menu phase needs this blink clock.
			idleTimer %= 500;
		}
		tickPhase += delta;
		// tickPhase loops every 800 ms and drives the tile glow in paint.
		tickPhase %= 800;
		// game tips
		if (!dialogOpen && !seenHints[1]) {
			// Each hint is guarded by !dialogOpen, so at most one opens per update and the order
			// below sets their priority. The flag is set as the dialog opens and is saved when the
			// dialog closes.
			House.showDialog(Resources.getText(73), null, null);
			seenHints[1] = true;
			dialogOpen = true;
		}
		if (!dialogOpen && !seenHints[2]) {
			House.showDialog(Resources.getText(75), null, null);
			seenHints[2] = true;
			dialogOpen = true;
		}
		if (!dialogOpen && !seenHints[5] && cityLevel == 1) {
			House.showDialog(Resources.getFormattedText(76, new String[] { "" + levelThresholds[cityLevel] }), null, null);
			seenHints[5] = true;
			dialogOpen = true;
		}
		// Levels 2 to 19 each show a hint once, using index 4 + level. Levels 5, 17 and 19 use
		// their own texts.
		if (!dialogOpen && !seenHints[4 + cityLevel] && cityLevel > 1 && cityLevel < 20) {
			int textId = 78;
			if (cityLevel == 5)
				textId = 81;
			else if (cityLevel == 17)
				textId = 82;
			else if (cityLevel == 19)
				textId = 83;
			House.showDialog(Resources.getFormattedText(textId, new String[] { "" + levelThresholds[cityLevel] }), null, null);
			seenHints[4 + cityLevel] = true;
			dialogOpen = true;
		}
		if (!dialogOpen && !seenHints[43] && cityLevel == 20) {
			House.showDialog(Resources.getText(84), null, null);
			seenHints[43] = true;
			dialogOpen = true;
		}
		// The first quest has its own text; later quests name both the finished quest and the new
		// one.
		if (!dialogOpen && !seenHints[24] && questStep == 1) {
			House.showDialog(Resources.getText(80), null, messageImages[0]);
			seenHints[24] = true;
			dialogOpen = true;
		}
		if (!dialogOpen && !seenHints[23 + questStep] && questStep > 1) {
			House.showDialog(Resources.getFormattedText(79, new String [] { questNames[questStep - 1], questNames[questStep] }), null, messageImages[questStep - 1]);
			seenHints[23 + questStep] = true;
			dialogOpen = true;
		}
		if (!dialogOpen && !seenHints[33] && cityLevel == 2) {
			House.showDialog(Resources.getText(77), null, null);
			seenHints[33] = true;
			dialogOpen = true;
		}
		// Tier unlock hints wait until the placement animation is over, so they do not interrupt
		// it.
		if (!dialogOpen && !seenHints[33 + tier] && tier > 0 && !shooting) {
			House.showDialog(tierMessages[tier - 1], null, null);
			seenHints[33 + tier] = true;
			dialogOpen = true;
		}
		// A follow-up hint that becomes available once the first tier unlock hint (34) has been
		// seen.
		if (!dialogOpen && !seenHints[37] && seenHints[34]) {
			House.showDialog(Resources.getText(86), null, null);
			seenHints[37] = true;
			dialogOpen = true;
		}
		// Announces the newest unlocked slot by its tower name; towerNames[4 + maxSlot] covers
		// maxSlot 0-3.
		if (!dialogOpen && !seenHints[39 + maxSlot] && maxSlot >= 0 && !shooting) {
			House.showDialog(Resources.getFormattedText(91, new String [] { towerNames[4 + maxSlot] }), null, null);
			seenHints[39 + maxSlot] = true;
			dialogOpen = true;
		}
		// allBuilt is refreshed by computeTileRanks after each placement.
		if (!dialogOpen && !seenHints[44] && allBuilt) {
			House.showDialog(Resources.getFormattedText(70, new String [] { questNames[questStep] }), null, null);
			seenHints[44] = true;
			dialogOpen = true;
		}
		if (!dialogOpen && !seenHints[45] && seenHints[44]) {
			House.showDialog(Resources.getFormattedText(71, new String [] { "" + levelThresholds[20] }), null, null);
			seenHints[45] = true;
			dialogOpen = true;
		}
		// selection lock
		if (buildTimer >= 0) {
			// 500 ms after a menu selection, the screen reports ready and drops any pending keys.
			buildTimer -= delta;
			if (buildTimer < 0) {
				ready = true;
				clearKeys();
			}
		}
		// The lock countdown runs first; only after it expires does idleClock loop over 2000 ms
		// for the cursor bob.
		if (phase == 1) {
			if (lockTimer >= 0)
				lockTimer -= delta;
			else {
				idleClock += delta;
				idleClock %= 2000;
			}
		}
		// After a placement, the 1500 ms slide switches back to the menu phase at its midpoint
		// (750 ms), so the grid slides out in phase 1 and the menu slides in during phase 0.
		if (slideTimer >= 0) {
			slideTimer -= delta;
			if (phase == 1 && slideTimer < 750)
				phase = 0;
		}
		// shooting
		if (shooting && !dialogOpen) {
			// While a dialog is open, the animation freezes.
			shotTimer -= delta;
			// funds slide
			if (cursorCol >= 0) {
				// animOffset shrinks linearly to 0 over 3000 ms, so funds + animOffset moves from
				// the old value to the new one. E.g. 500 → 800 gives -150 at shotTimer 1500, so
				// 650 is shown on the bar.
				animOffset = 0;
				if (shotTimer > 0)
					animOffset = (previousFunds - funds) * shotTimer / 3000;
			}
			// finish
			if (shotTimer < 0 && saveNeeded && cursorCol >= 0) {
				// On the first update after expiry, the chosen tower is written into the tile (its
				// type was zeroed on fire), saved, and the level is recomputed. animOffset is 0 by
				// then, so the final funds are used. The placement at cursorCol -1 skips this
				// write.
				cityGrid[(cursorRow * 5 + cursorCol) * 3 + 0] = selectedType;
				cityGrid[(cursorRow * 5 + cursorCol) * 3 + 1] = selectedPower;
				cityGrid[(cursorRow * 5 + cursorCol) * 3 + 2] = selectedFrame;
				saveCity();
				recomputeLevel();
				saveNeeded = false;
			}
			else if (shotTimer < 0) {
				// On the next update, the placement finishes. It sets the hit flag and refreshes
				// ranks and paths for tiles, shows the first-placement hint once, starts the 1500
				// ms slide, and re-arms saveNeeded for the next placement.
				if (cursorCol >= 0) {
					hitPending = true;
					computeTileRanks();
				}
				if (!seenHints[4]) {
					House.showDialog(Resources.getText(89), null, null);
					seenHints[4] = true;
					dialogOpen = true;
				}
				shooting = false;
				slideTimer = 1500;
				saveNeeded = true;
			}
		}
		// process keys
		if (dialogOpen) {
			// navigate dialog
			if (upPressed)
				House.navigate(-1);
			else if (downPressed) {
				// navigate(1) and navigate(0) return true when the dialog should close. Closing
				// saves, so the hint flags set on opening persist.
				if (House.navigate(1)) {
					dialogOpen = false;
					firstFrame = true;
					saveCity();
				}
			}
			else if (firePressed) {
				if (House.navigate(0))
				{
					dialogOpen = false;
					firstFrame = true;
					saveCity();
				}
			}
		}
		else if (phase == 0) {
			// select a slot
			if ((buildTimer < 0 && slideTimer < 0)) {
				// The menu ignores keys during the build transition and while the slide is still
				// running.
				if (upPressed) {
					if (selectedSlot > 0) selectedSlot--;
				} else if (downPressed) {
					if (selectedSlot < 3)
						selectedSlot++;
				}
				else if (firePressed) {
					// A slot can be built only up to the unlocked tier and only up to maxRank, the
					// best tile rank on the grid. An empty grid has maxRank 0, so only slot 0 is
					// accepted there unless cheat mode is on.
					if ((selectedSlot <= tier && selectedSlot <= maxRank) || cheatEnabled)
						buildTimer = 500;
				}
			}
		} else if (lockTimer < 0 && !shooting && slideTimer < 0) {
			// placement mode
			if (upPressed) {
				// Up is blocked at cursorCol -1. Each move sets recoil to the pixel offset from
				// the new tile back to the old one; it shrinks to 0 over 150 ms, so the cursor
				// glides between tiles.
				if (cursorCol >= 0 && cursorRow > 0) {
					cursorRow--;
					recoilX = 0;
					recoilY = 26;
					recoilTimer = 150;
				}
			}
			else if (downPressed) {
				// Moving down starts the cursor 26 px above its new tile.
				if (cursorRow < 5 - 1) {
					cursorRow++;
					recoilX = 0;
					recoilY = -26;
					recoilTimer = 150;
				}
			}
			else if (leftPressed) {
				// Moving left starts the cursor 26 px to the right of its new tile.
				if (cursorCol > 0) {
					cursorCol--;
					recoilX = 26;
					recoilY = 0;
					recoilTimer = 150;
				}	
				else if (cursorCol == 0) {
					// Leaving column 0 moves to cursorCol -1, drawn at (x0 - 26, y0 + 125), and
					// forces the row to 4. Recoil is the distance from there to the old tile: x is
					// 7 + 26 = 33, and for row 2, y is 22 + 52 - 125 = -51.
					recoilX = 7 + cursorCol * 26 - (-26);
					recoilY = 22 + cursorRow * 26 - 125;
					cursorCol--;
					cursorRow = 5 - 1;
					recoilTimer = 150;
				}
			}
			else if (rightPressed) {
				if (cursorCol < 0) {
					cursorCol++;
					// Returning lands on column 0 in row 4; recoil is -26 - 7 = -33 horizontally
					// and 125 - (22 + 104) = -1 vertically, the offset from the tile back to the
					// off-grid spot.
					recoilX = (-26) - (7 + cursorCol * 26);
					recoilY = 125 - (22 + cursorRow * 26);
					recoilTimer = 150;
				}
				else if (cursorCol < 5 - 1) {
					// Moving right starts the cursor 26 px to the left of its new tile.
					cursorCol++;
					recoilX = -26;
					recoilY = 0;
					recoilTimer = 150;
				}
			}
			else if (firePressed) {
				// A tower type needs a tile whose rank is at least type - 1. Type 1 fits anywhere;
				// type 3 needs neighbours of types 1 and 2. The off-grid position accepts fire
				// without any check.
				if (cursorCol < 0 || tileRank[cursorRow * 5 + cursorCol] >= selectedType - 1 || cheatEnabled)
				{
					shooting = true;
					// The placement animation runs for 3000 ms.
					shotTimer = 3000;
					if (cursorCol >= 0) {
						// previousFunds is kept for the funds slide, the change message and the
						// bonus digit count.
						previousFunds = funds;
						// current info
						funds -= cityGrid[(cursorRow * 5 + cursorCol) * 3 + 1];
						// Subtracting the old tile's power and adding the new one keeps funds
						// equal to the sum of tile powers; e.g. replacing 120 with 300 adds 180.
						funds += selectedPower;
						// animOffset starts at the full difference, so funds + animOffset first
						// shows the old value.
						animOffset = previousFunds - funds;
						// status message
						statusImage = highlightImage;
						int wrapWidth = GameMIDlet.screenWidth - 12;
						// Whether funds rose, fell or stayed the same picks the message, its
						// amount and statusImage.
						if (funds > previousFunds) {
							battleTexts = House.wrapText(Resources.getFormattedText(48, new String [] { "" + (funds - previousFunds) }), font, wrapWidth);
						} else if (funds < previousFunds) {
							battleTexts = House.wrapText(Resources.getFormattedText(47, new String [] { "" + (previousFunds - funds) }), font, wrapWidth);
							statusImage = alertImage;
						} else
							battleTexts = House.wrapText(Resources.getText(49), font, wrapWidth);
						// cash bonus
						bonusLevel = 0;
						// Counts how many low digits change by comparing the two values at each
						// power of ten, from the highest down. E.g. 980 → 1020 differs at /1000,
						// so bonusLevel is 4.
						if (funds / 10000 != previousFunds / 10000)
							bonusLevel = 5;
						else if (funds / 1000 != previousFunds / 1000)
							bonusLevel = 4;
						else if (funds / 100 != previousFunds / 100)
							bonusLevel = 3;
						else if (funds / 10 != previousFunds / 10)
							bonusLevel = 2;
						else if (funds != previousFunds)
							bonusLevel = 1;
						if (bonusLevel > 0)
							bonusTimer = 300;
						// remove current tile
						wasBuilt = cityGrid[(cursorRow * 5 + cursorCol) * 3 + 0] != 0;
						// Clearing the type hides the old building during the animation, because
						// paint skips type 0. The cursor carries the new tower until update writes
						// it in.
						cityGrid[(cursorRow * 5 + cursorCol) * 3 + 0] = 0;
					}
				}
			}
		}
		// clear flags
		upPressed = downPressed = leftPressed = rightPressed = firePressed = false;
		// scroll text
		String[] previousText = currentText;
		// The menu shows the build prompt for unlocked slots, the tier name for tiers reached
		// without a slot, and otherwise the locked message with its funds target.
		if (phase == 0) {
			if (selectedSlot <= maxSlot)
				currentText = menuTexts[4 + selectedSlot];
			else if (selectedSlot <= tier)
				currentText = menuTexts[selectedSlot];
			else
				currentText = menuTexts[8 + selectedSlot];
		}
		else {
			// At the off-grid position the empty text is shown; on a tile, the build or upgrade
			// text follows the same rank test as fire. During the animation and slide, the
			// placement message is shown.
			if (cursorCol < 0)
				currentText = emptyTexts;
			else {
				if (!shooting && slideTimer < 0) {
					if (tileRank[cursorRow * 5 + cursorCol] < selectedType - 1)
						currentText = buildTexts;
					else
						currentText = upgradeTexts;
				}
				else
					currentText = battleTexts;
			}
		}
		// textScroll counts down the pause before the next page.
		textScroll -= frameTime;
		// Arrays compare by identity here, so any newly assigned array, even one with the same
		// lines, restarts at page one with a 2000 ms pause.
		if (!currentText.equals(previousText)) {
			// start with a pause
			textScroll = 2000;
			scrollTimer = 0;
		}
		if (textScroll < 0) {
			// Long texts page forward by visibleLines every pause. They go back to the first page
			// once scrollTimer reaches the end.
			if (currentText.length > visibleLines) {
				textScroll = 2000;
				scrollTimer += visibleLines;
				if (scrollTimer >= currentText.length)
					scrollTimer = 0;
			}
		}
	}
	
	// UTILS ..........................................................................................................

	private static void recomputeLevel() {
		// update level
		for (int i = 0; i < levelThresholds.length; i++) {
			// The thresholds ascend, so the last one reached wins; e.g. 900 funds passes 800
			// (index 6) but not 1000, giving level 6.
			if (funds + animOffset >= levelThresholds[i])
				cityLevel = i;
		}
		// update upgrade tier
		int previous = tier;
		// Gate index 0 holds at level 0, so tier is at least 0. slotGates start at level 8, so
		// maxSlot stays -1 before that unless cheat mode is on.
		for (int i = 0; i < upgradeGates.length; i++) {
			// update tier
			if (cityLevel >= upgradeGates[i] || cheatEnabled)
				tier = i;
			// update slots
			if (cityLevel >= slotGates[i] || cheatEnabled)
				maxSlot = i;
		}
		// When a new tier unlocks, the menu selection jumps to it.
		if (previous != tier)
			selectedSlot = tier;
		// update quest
		for (int i = 0; i < questGates.length; i++) {
			// The quest step is the last quest gate the level has reached, giving 0 to 9.
			if (cityLevel >= questGates[i])
				questStep = i;
		}	
	}
	
	/**
	 * The highest tile rank on the grid; it caps which menu slot can be built.
	 */
	private static int maxRank;
	
	/**
	 * A tile's rank comes from the types of its four orthogonal neighbours, counting only types
	 * 1-3. All three present gives 3, types 1 and 2 give 2, type 1 alone gives 1, and type 2 or 3
	 * without type 1 gives 0. This pass also sets maxRank and allBuilt, then rebuilds pathEdges.
	 */
	private static void computeTileRanks() {
		int[] neighbours = new int[4]; 
		boolean[] present = new boolean[3];
		maxRank = 0;
		allBuilt = true;
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 5; x++) {
				// reset temp
				for (int i = 0; i < neighbours.length; i++)
					neighbours[i] = 0;
				for (int i = 0; i < present.length; i++) 
					present[i] = false;
				// neighbours
				if (x - 1 >= 0) neighbours[0] = cityGrid[(y * 5 + (x - 1)) * 3 + 0];
				// Neighbours outside the grid stay 0, so edge tiles can only count the neighbours
				// they have.
				if (x + 1 < 5) neighbours[1] = cityGrid[(y * 5 + (x + 1)) * 3 + 0];
				if (y - 1 >= 0) neighbours[2] = cityGrid[((y - 1) * 5 + x) * 3 + 0];
				if (y + 1 < 5) neighbours[3] = cityGrid[((y + 1) * 5 + x) * 3 + 0];
				// find present
				for (int i = 0; i < neighbours.length; i++)
					if (neighbours[i] > 0 && neighbours[i] < 4)
						present[neighbours[i] - 1] = true;
				// tile rank
				int rank = 0;
				if (present[0] && present[1] && present[2])
					rank = 3;
				else if (present[0] && present[1])
					rank = 2;
				else if (present[0])
					rank = 1;
				// E.g. a tile with a type-1 neighbour on its left and a type-2 neighbour below
				// gets rank 2.
				tileRank[y * 5 + x] = rank;
				if (rank > maxRank) maxRank = rank;
				if (cityGrid[(y * 5 + x) * 3 + 0] == 0) allBuilt = false;
			}
		// paths
		for (int x = 0; x < 4; x++) {
			// search pattern in column
			int first = -1, last = -1;
			// For the vertical gap right of column x, this records the first row where the tiles
			// on both sides are built and the row after the last such row. Gaps between those rows
			// are included, and -1/-1 means none.
			for (int y = 0; y < 5; y++) {
				int a1 = cityGrid[(y * 5 + x) * 3 + 0];
				int a2 = cityGrid[(y * 5 + x + 1) * 3 + 0];
				if (a1 > 0 && a2 > 0) {
					// first point
					if (first < 0)
						first = y;
					// Stored as one past the row, so the span reaches the far edge of the last
					// tile.
					last = y + 1;
				}
			}
			// store
			pathEdges[x * 2 + 0] = first;
			pathEdges[x * 2 + 1] = last;
		}
		// The same scan for the horizontal gap below row y, over columns, stored from index 8.
		for (int y = 0; y < 4; y++) {
			// search pattern in row
			int first = -1, last = -1;
			for (int x = 0; x < 5; x++) {
				int a1 = cityGrid[(y * 5 + x) * 3 + 0];
				int a2 = cityGrid[((y + 1) * 5 + x) * 3 + 0];
				if (a1 > 0 && a2 > 0) {
					// first point
					if (first < 0)
						first = x;
					last = x + 1;
				}
			}
			// store
			pathEdges[8 + y * 2 + 0] = first;
			pathEdges[8 + y * 2 + 1] = last;
		}
		
	}

	
	/////////////////////
	// public
	/////////////////////

	public static boolean isCheatEnabled() {
		return cheatEnabled;
	}
	
	private static void rollTowerStats() {
		// The frame is House.random(3), and the power is (type - 1) * 100 plus House.random(type *
		// 100). E.g. type 3 gives 200 plus House.random(300).
		selectedFrame = House.random(3);
		selectedPower = (selectedType - 1) * 100 + House.random(selectedType * 100);
	}
	
	// shooting
	
	private static boolean hitPending;
	private static int 		animOffset, previousFunds;
	
	/** Grid animation. */
	private static int		tickPhase;
	private static Image[]	towerImages;
	
	private static int[]	pathEdges;
	/** Available lines in popup. */
	private static int visibleLines;
	/** Scrolled text. */
	private static String[] currentText;
	private static int	textScroll, scrollTimer, lockTimer, idleClock;
	/** Transition time, cursor scroll time. */
	private static int		buildTimer, slideTimer, scrollX;
	private static boolean	saveNeeded = true;
	
	/**
	 * Returns the flag set when a placement finishes and clears it, so each placement is reported
	 * once.
	 */
	public static boolean consumeHitFlag() {
		boolean ret = hitPending;
		hitPending = false;
		return ret;
	}
	
	public static int getFunds() {
		return funds;
	}

	// RESOURCE SUPPORT  ...............................................................................................

	/** Free resources. */
	public static void freeResources() {
		// free icons
		borderImage		= null;
		// After these are cleared, paint needs loadResources to run again first.
		barImage		= null;
		tickImage		= null;
		pointerImage	= null;
		towerImages		= null;
		hitImage		= null;
		missImage		= null;
		digitImage		= null;
		highlightImage	= null;
		alertImage		= null;
		messageImages	= null;
		questNames		= null;
		tierMessages	= null;
		// force GC
		System.gc();
	}
	
	// SAVE ENGINE ........................................................................................................
	
	private static void loadCity() {
		// get store streams
		try
		{
			// Record layout per tile: a byte type, an int power and a byte frame, followed by one
			// boolean per hint flag. saveCity must write the same order.
			DataInputStream input = SaveStore.openRecord("citymode");
			// read info
			for (int i = 0; i < 25; i++) {
				cityGrid[i * 3 + 0] = input.readByte();
				cityGrid[i * 3 + 1] = input.readInt();
				cityGrid[i * 3 + 2] = input.readByte();
				// Funds are rebuilt from the saved tile powers and are not stored themselves.
				funds += cityGrid[i * 3 + 1];
			}
			for (int i = 0; i < seenHints.length; i++)
				seenHints[i] = input.readBoolean();
			// Any exception, such as a missing record on the first run, is ignored. The grid keeps
			// its current contents and funds keep whatever was added before the failure.
			SaveStore.closeRecord();
		}
		catch (Exception exception)
		{
		}
	}
	
	private static void saveCity() {
		// Cheat mode never writes the store, so cheated placements and hints last only for the
		// session.
		if (cheatEnabled) return;
		// get streams
		try
		{
			// The layout must match loadCity field for field.
			DataOutputStream output = SaveStore.createRecord("citymode");	
			// write grid
			for (int i = 0; i < 25; i++) {
				output.writeByte(cityGrid[i * 3 + 0]);
				output.writeInt(cityGrid[i * 3 + 1]);
				output.writeByte(cityGrid[i * 3 + 2]);
			}
			// write hints
			for (int i = 0; i < seenHints.length; i++)
				output.writeBoolean(seenHints[i]);
			SaveStore.closeRecord();
		}
		catch (Exception exception)
		{
		}
	}
	
	// DRAWING ............................................................................................................

	/** Draws the screen. */
	public static void paint(Graphics graphics) {
		// background
		for (int y = 30, yMax = GameMIDlet.screenHeight - 37; y <= yMax; y++) {
			// Each RGB component goes linearly from its start value to start plus delta between y
			// = 30 and yMax; e.g. red runs from 175 to 175 - 87 = 88.
			graphics.setColor(
					skyGradient[0] + skyGradient[3] * (y - 30) / (yMax - 30),
					skyGradient[1] + skyGradient[4] * (y - 30) / (yMax - 30),
					skyGradient[2] + skyGradient[5] * (y - 30) / (yMax - 30));
			graphics.drawLine(0, y, GameMIDlet.screenWidth, y);
		}
		int height = 0;
		// Nine bands are 1 px lines. Band 2 draws a 43x23 box, and band 3 fills the rest of that
		// 23 px strip and then skips past it, so the header ends at y = 32.
		for (int i = 0; i < bandColors.length; i++) {
			graphics.setColor(bandColors[i]);
			if (i == 2)
				graphics.fillRect(3, height, 43, 23);
			else if (i == 3) {
				graphics.fillRect(46, height, GameMIDlet.screenWidth - 6 - 43, 23);
				height += 23;
			}
			else {
				graphics.drawLine(3, height, GameMIDlet.screenWidth - 3, height);
				height++;
			}
		}
		// exp bar
		int exp = GameMIDlet.screenWidth - 6;
		// The bar shows progress through the current level; e.g. level 6 (800-1000) at 900 fills
		// half of screenWidth - 6. At the last level it stays full width.
		if (cityLevel < levelThresholds.length - 1) {
			int min = levelThresholds[cityLevel];
			int max = levelThresholds[cityLevel + 1];
			exp = (funds + animOffset - min) * exp / (max - min); 
		}
		graphics.setColor(-89856);
		graphics.drawLine(3, 26, 3 + exp, 26);
		graphics.setColor(-130816);
		graphics.drawLine(3, 27, 3 + exp, 27);
		// top corners
		graphics.setClip(0, 0, 3, borderImage.getHeight());
		// Clipping and then offsetting the image picks one part of a sprite strip; the same method
		// is used for every strip below.
		graphics.drawImage(borderImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(GameMIDlet.screenWidth - 3, 0, 3, borderImage.getHeight());
		graphics.drawImage(borderImage, GameMIDlet.screenWidth - 3 - 3, 0, Graphics.LEFT | Graphics.TOP);
		// calculate bar
		int back = 0;
		int fore = -15922164;
		// At level 0 the level box takes a different strip offset and fill colour.
		if (cityLevel == 0) {
			back = -32;
			fore = -4602071;
		}
		graphics.setClip(5, 7, 11, barImage.getHeight());
		graphics.drawImage(barImage, 5 + back, 7, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		graphics.setColor(-5858534);
		graphics.drawLine(19, 8, 41, 8);
		graphics.setColor(fore);
		graphics.fillRect(19, 9, 23, 9);
		graphics.setColor(-1971082);
		graphics.drawLine(19, 18, 41, 18);
		// current level
		if (cityLevel > 0)
			drawNumber(graphics, digitImage, "" + cityLevel + "<" + 20, 41, 10, 5, 4, 1, 0);
		// progress
		graphics.setClip(49, 7, 11, barImage.getHeight());
		graphics.drawImage(barImage, 38, 7, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		// funds
		if (bonusTimer >= 0)
			drawNumber(graphics, statusImage, ":", 69, 9, 7, 0, 0, 0);
		int blink;
		// Six tick cells: the last uses strip column 3, cells within bonusLevel of the right edge
		// use blinkPhase, and the rest use column 0.
		for (int i = 0; i < 6; i++) {
			if (i == 5) blink = 3;
			else if (5 - i <= bonusLevel) blink = blinkPhase;
			else blink = 0;
			graphics.setClip(70 + i * 11, 4, 11, 20);
			graphics.drawImage(tickImage, 70 + (i - blink) * 11, 4, Graphics.LEFT | Graphics.TOP);
		}
		// Once the digit blink is over, the fund digits alternate with statusImage every 200 ms
		// while bonusTimer is still running.
		Image numberImage = highlightImage;
		if (bonusLevel == 0)
			if (bonusTimer >= 0 && bonusTimer % 400 < 200)
				numberImage = statusImage;
		// Funds are padded to 5 digits, and the lowest bonusLevel digits are not drawn while the
		// ticks blink.
		drawNumber(graphics, numberImage, "" + funds, 123, 9, 7, 11, 5, bonusLevel);
		
		// building slot
		int back2 = -1907998;
		// Two boxes: the upper shows the tower being placed and the lower shows the tile under the
		// cursor. Both are greyed in the menu phase and during the slide.
		int fore2 = -15922164;
		int shift = -22;
		int slotLevel = 0;
		if (cursorCol >= 0)
			slotLevel = cityGrid[(cursorRow * 5 + cursorCol) * 3 + 0];
		if (phase == 0 || slideTimer >= 0) {
			back2 = -3686478;
			fore2 = -5399421;
			shift -= 21;
		}		
		// base level
		int baseX = GameMIDlet.screenWidth - 46;
		// The bar image is shifted 21 px further left when greyed, which selects another cell of
		// the strip.
		graphics.setClip(baseX, 7, 10, barImage.getHeight());
		graphics.drawImage(barImage, baseX + shift, 7, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		baseX += 13;
		graphics.setColor(back2);
		graphics.fillRect(baseX, 4, 28, 9);
		graphics.setColor(fore2);
		graphics.fillRect(baseX + 1, 5, 26, 7);
		// top level
		if (slotLevel == 0) {
			// The lower box stays grey when the tile under the cursor is empty.
			back2 = -3686478;
			fore2 = -5399421;
		}
		graphics.setColor(back2);
		graphics.fillRect(baseX, 14, 28, 9);
		graphics.setColor(fore2);
		graphics.fillRect(baseX + 1, 15, 26, 7);
		// tooltips
		if (phase == 1 && slideTimer < 0) {
			// Each type has a main colour at index type - 1 and a shadow at 4 + type - 1. The
			// shadow is drawn 1 px larger underneath the main square.
			graphics.setColor(accentColors[4 + selectedType - 1]);
			graphics.fillRect(baseX + 1, 5, 7, 7);
			graphics.setColor(accentColors[selectedType - 1]);
			graphics.fillRect(baseX + 1, 5, 6, 6);
			drawNumber(graphics, digitImage, "" + selectedPower, baseX + 26, 5, 5, 4, 1, 0);
			if (slotLevel > 0)
			{
				graphics.setColor(accentColors[4 + slotLevel - 1]);
				graphics.fillRect(baseX + 1, 15, 7, 7);
				graphics.setColor(accentColors[slotLevel - 1]);
				graphics.fillRect(baseX + 1, 15, 6, 6);
				// Shows the power of the tile that would be replaced.
				int curPrice = cityGrid[(cursorRow * 5 + cursorCol) * 3 + 1];
				drawNumber(graphics, digitImage, "" + curPrice, baseX + 26, 15, 5, 4, 1, 0);
			}
		}
		
		// text
		int textY = GameMIDlet.screenHeight - 38;
		// The text box takes the bottom 38 px, with a 33 px white body.
		graphics.setColor(-15463412);
		graphics.drawLine(3, textY, GameMIDlet.screenWidth - 3, textY);
		graphics.setColor(-8556946);
		graphics.drawLine(3, textY + 1, GameMIDlet.screenWidth - 3, textY + 1);
		graphics.setColor(-1318431);
		graphics.drawLine(3, textY + 2, GameMIDlet.screenWidth - 3, textY + 2);
		graphics.setColor(-1);
		graphics.fillRect(3, textY + 3, GameMIDlet.screenWidth - 6, 33);
		graphics.setColor(-1318431);
		graphics.drawLine(3, textY + 38 - 2, GameMIDlet.screenWidth - 3, textY + 38 - 2);
		graphics.setColor(-8556946);
		graphics.drawLine(3, textY + 38 - 1, GameMIDlet.screenWidth - 3, textY + 38 - 1);
		// corners
		graphics.setClip(0, textY, 3, borderImage.getHeight());
		graphics.drawImage(borderImage, 0 - 6, textY, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(GameMIDlet.screenWidth - 3, textY, 3, borderImage.getHeight());
		graphics.drawImage(borderImage, GameMIDlet.screenWidth - 3 - 9, textY, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		// text
		textY += 4;
		graphics.setColor(-16777216);
		// Draws one page of up to visibleLines lines starting at scrollTimer.
		for (int i = scrollTimer; i < scrollTimer + visibleLines && i < currentText.length; i++) {
			font.drawString(graphics, currentText[i], 6, textY, Graphics.LEFT | Graphics.TOP);
			textY += font.getHeight();
		}
		// slide = 750 - |slideTimer - 750|. It rises from 0 to 750 at the midpoint and falls back;
		// e.g. slideTimer 1125 gives 375.
		int slide = 0;
		if (slideTimer >= 0) {
			int value = slideTimer - 750;
			if (value > 0)
				value = -value;
			slide = 750 + value;
		}
		
		
		// city grid
		int x0 = (GameMIDlet.screenWidth - 28 - 5 - 133 >> 1) + 28 + 5;
		// The 133 px grid is centred horizontally right of a 33 px menu column, and vertically
		// between the 32 px header and the 38 px text box.
		int y0 = 32 + (GameMIDlet.screenHeight - 32 - 38 - 133 + 1 >> 1);
		if (phase == 1) {
			// enter animation
			int dx = 0;
			if (slideTimer >= 0) {
				// At the peak of the slide, the pointer has moved far enough left to leave the
				// screen.
				dx = -(x0 - 31 + (pointerImage.getWidth() << 1));
				dx *= slide;
				dx /= 750;
			}
			graphics.drawImage(pointerImage, x0 - 31 + dx, y0 + 104, Graphics.LEFT | Graphics.TOP);
		}
		// frame
		graphics.setColor(-1);
		graphics.fillRect(x0, y0, 133, 133);
		graphics.setColor(-12566464);
		graphics.fillRect(x0 + 1, y0 + 1, 131, 131);
		// tile color
		int colorIndex = selectedSlot;
		// In the menu, the glow colour follows the selected slot; in placement, it follows the
		// selected type. Both index tileColors 0-3, with end colours at +4.
		if (phase == 1)
			colorIndex = selectedType - 1;
		int r1 = (tileColors[colorIndex] >> 16) & 0xff;
		int g1 = (tileColors[colorIndex] >> 8) & 0xff;
		int b1 = tileColors[colorIndex] & 0xff;
		int r2 = (tileColors[colorIndex + 4] >> 16) & 0xff;
		int g2 = (tileColors[colorIndex + 4] >> 8) & 0xff;
		int b2 = tileColors[colorIndex + 4] & 0xff;
		// weight is a triangle wave, 0 → 400 → 0 over the 800 ms tickPhase, blending start to end
		// colour; e.g. tickPhase 200 gives weight 200, so halfway.
		int weight = tickPhase - 400;
		if (weight > 0) weight = -weight;
		int period = 400;
		weight += period;
		r1 += (r2 - r1) * weight / period;
		g1 += (g2 - g1) * weight / period;
		b1 += (b2 - b1) * weight / period;
		int anim = r1 << 16 | g1 << 8 | b1; 
		// tiles
		for (int y = 0; y < 5; y++)
			for (int i = 0; i < 5; i++) {
				int shadow = shadowColors[tier];
				int color = levelColors[tier];
				// glow
				if (tileRank[y * 5 + i] >= colorIndex
					&& !shooting && slideTimer < 0 && selectedSlot <= tier && (lockTimer < 0 || phase != 1)) {
					// The glow marks tiles whose rank allows the chosen type, matching the fire
					// test in update. It shows only when no animation, slide or lock is running
					// and the slot is within the unlocked tier.
					shadow = anim;
					color = anim;
				}
				// tile surface
				graphics.setColor(levelColors[tier]);
				// Four nested squares (21, 19, 17 and 15 px) form the border, shadow, glow and
				// fill of each tile.
				graphics.fillRect(x0 + 4 + i * 26, y0 + 4 + y * 26, 21, 21);
				graphics.setColor(shadow);
				graphics.fillRect(x0 + 4 + 1 + i * 26, y0 + 4 + 1 + y * 26, 19, 19);
				graphics.setColor(color);
				graphics.fillRect(x0 + 4 + 2 + i * 26, y0 + 4 + 2 + y * 26, 17, 17);
				graphics.setColor(shadowColors[tier]);
				graphics.fillRect(x0 + 4 + 3 + i * 26, y0 + 4 + 3 + y * 26, 15, 15);
			}
		// grid lines
		graphics.setStrokeStyle(Graphics.DOTTED);
		// Dotted lines sit in the 5 px gaps of the 26 px tile pitch.
		graphics.setColor(-7171438);
		for (int i = 0; i < 4; i++) {
			int x = x0 + 4 + 21 + 2 + i * 26;
			graphics.drawLine(x, y0 + 4 + 1, x, y0 + 133 - 4 - 2);
		}
		for (int i = 0; i < 4; i++) {
			int y = y0 + 4 + 21 + 2 + i * 26;
			graphics.drawLine(x0 + 4 + 1, y, x0 + 133 - 4 - 2, y);
		}
		graphics.setStrokeStyle(Graphics.SOLID);
		// movement path
		graphics.setColor(-13108);
		// speed is scrollX / 8, from 0 to 8, just under the 9 px dot spacing, so the dots seem to
		// flow. They move in opposite directions on either side of each gap line.
		int speed = (32 * scrollX) >> 8;
		for (int i = 0; i < 4; i++) {
			// line touches corners, avoid
			int y1 = y0 + 4 + pathEdges[i * 2 + 0] * 26;
			// The end is pulled in 6 px short of the last tile edge. With first and last at -1, y1
			// ends up above y2, so no dots are drawn.
			int y2 = y0 + 4 + pathEdges[i * 2 + 1] * 26 - 5 - 1;
			int x = x0 + 4 + 21 + 2 + i * 26;
			for (int y = y1 + speed; y < y2; y += 9) {
				graphics.drawLine(x - 1, y, x - 1, y + 1);
			}	
			for (int y = y2 - speed; y > y1; y -= 9) {
				graphics.drawLine(x + 1, y, x + 1, y + 1);
			}	
		}
		for (int i = 0; i < 4; i++) {
			// line touches corners, avoid
			int x1 = x0 + 4 + pathEdges[8 + i * 2 + 0] * 26;
			int x2 = x0 + 4 + pathEdges[8 + i * 2 + 1] * 26 - 5 - 1;
			int y = y0 + 4 + 21 + 2 + i * 26;
			for (int x = x1 + speed; x < x2; x += 9) {
				graphics.drawLine(x, y + 1, x + 1, y + 1);
			}	
			for (int x = x2 - speed; x > x1; x -= 9) {
				graphics.drawLine(x, y - 1, x + 1, y - 1);
			}	
		}
		
		// icons
		for (int i = 0; i < 25; i++) {
			// tile
			int type = cityGrid[i * 3 + 0];
			int frame = cityGrid[i * 3 + 2];
			// skip empty slots
			if (type == 0)
				continue;
			// draw tile
			int x = x0 + 7 + (i % 5) * 26;
			// Towers are bottom-aligned 22 px down in their tile, and the frame selects one of 4
			// columns in the strip.
			int y = y0 + 22 + (i / 5) * 26 - towerImages[type - 1].getHeight();
			graphics.setClip(x, y, towerImages[type - 1].getWidth() / 4, towerImages[type - 1].getHeight());
			graphics.drawImage(towerImages[type - 1], x - frame * (towerImages[type - 1].getWidth() / 4), y,
					Graphics.LEFT| Graphics.TOP);
		}
		// clip
		graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		// cursor
		if (phase == 1 && slideTimer < 0) {
			int dx, dy;
			int phaseTime;
			// Off the grid, the cursor sits under the pointer image at the lower left.
			if (cursorCol >= 0) {
				dx = x0 + 7 + cursorCol * 26;
				dy = y0 + 22 + cursorRow * 26;
			} else {
				dx = x0 - 31 + 5;
				dy = y0 + 104 + 21;
			}
			if (shooting) {
				// backup position
				int frame = 0;
				phaseTime = shotTimer - 2250;
				// In the first 750 ms (shotTimer 3000 to 2250), the tower descends from the hover
				// offset (+7, -7) onto the tile.
				if (phaseTime > 0 && cursorCol >= 0) {
					dx += 7 * phaseTime / 750;
					dy += -7 * phaseTime / 750;
				}
				// hit/miss frame
				if (cursorCol >= 0) {
					// An occupied tile plays hit frames 0-5 over shotTimer 3000-2250. An empty one
					// plays frames 2-5 over 2250-1500; e.g. phaseTime 749 gives 5 - 3 = 2.
					if (wasBuilt)
						frame = 5 - 6 * phaseTime / 750;
					else {
						phaseTime = shotTimer - 1500;
						frame = 5 - 4 * phaseTime / 750;
					}	
					if (phaseTime >= 0 && phaseTime < 750) {
						graphics.setClip(dx - 8, dy - (24 - 1), hitImage.getWidth() / 6, hitImage.getHeight());
						graphics.drawImage(hitImage, dx - 8 - frame * (hitImage.getWidth() / 6), dy - (24 - 1),
							Graphics.LEFT| Graphics.TOP);
					}
				}
				else if (phaseTime >= 0 && phaseTime < 750) {
					// At the off-grid position, the miss strip plays frames 0-5 over the first 750
					// ms, and no building is drawn.
					frame = 5 - 6 * phaseTime / 750;
					graphics.setClip(dx - 8, dy - 24, missImage.getWidth() / 6, missImage.getHeight());
					graphics.drawImage(missImage, dx - 8 - frame * (missImage.getWidth() / 6), dy - 24,
						Graphics.LEFT| Graphics.TOP);
				}
			} else {
				// Away from placement, the tower hovers 7 px up and right of its base.
				dx += 7;
				dy -= 7;
				// During the lock, an extra offset of up to 15 px makes the cursor slide in from
				// the upper right.
				if (lockTimer >= 0)
				{
					dx += 15 * lockTimer / 700;
					dy += -15 * lockTimer / 700;
				}
				else {
					// The bob is a triangle wave 0 → 1000 → 0 over the 2000 ms idleClock; scaled
					// by 3/1001, it moves at most 2 px.
					phaseTime = idleClock - 1000;
					if (phaseTime > 0) phaseTime = -phaseTime;
					phaseTime += 1000;
					dx += -3 * phaseTime / (1001);
					dy += 3 * phaseTime / (1001);
				}
				// recoil
				if (recoilTimer > 0)
				{
					// Recoil starts at the full offset back to the previous tile and fades to 0
					// over 150 ms.
					dx += recoilX * recoilTimer / 150;
					dy += recoilY * recoilTimer / 150;
				}
				if (lockTimer < 0) {
					// back-up
					graphics.setClip(dx - 2, dy - 27, towerImages[4].getWidth() / 5, towerImages[4].getHeight());
					// Cell 4 of the base strip is drawn under the hovering cursor.
					graphics.drawImage(towerImages[4], dx - 2 - (towerImages[4].getWidth() / 5) * 4, dy - 27,
						Graphics.LEFT| Graphics.TOP);
				}
			}
			// building
			if (!shooting || cursorCol >= 0)
			{
				// Uses the selected frame of the selected type's 4-frame strip.
				int top = dy - towerImages[selectedType - 1].getHeight();
				graphics.setClip(dx, top, towerImages[selectedType - 1].getWidth() / 4, towerImages[selectedType - 1].getHeight());
				graphics.drawImage(towerImages[selectedType - 1], dx - selectedFrame * (towerImages[selectedType - 1].getWidth() / 4), top,
					Graphics.LEFT| Graphics.TOP);
			}
			// finish
			graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		}
		// select menu
		x0 -= 33;
		// The menu column sits 33 px left of the grid.
		if (phase == 0) {
			// slide
			if (slideTimer >= 0) {
				// At the peak of the slide, the menu is pushed left past the screen edge.
				int dx = -(x0 + 56);
				dx *= slide;
				dx /= 750;
				x0 += dx;
			}
			// frame
			graphics.setColor(-8556946);
			graphics.fillRect(x0, y0, 28, 100);
			graphics.setColor(-1);
			graphics.fillRect(x0 + 1, y0 + 1, 26, 98);
			// slots
			for (int i = 0; i < 4; i++) {
				// frame
				int x = x0 + 3;
				int y = y0 + 3 + i * 24;
				graphics.setColor(-5460820);
				// The selected slot blinks orange for half of each 500 ms idleTimer cycle.
				if (i == selectedSlot && idleTimer < 250)
					graphics.setColor(-89856);
				graphics.fillRect(x, y, 22, 22);
				// An arrow marks each slot unlocked by maxSlot.
				if (i <= maxSlot) {
					// arrow
					graphics.setClip(x - 5, y + 12, 7, barImage.getHeight());
					graphics.drawImage(barImage, x - 5 - 22 - 11 - 20, y + 12, Graphics.LEFT | Graphics.TOP);
				}
				// building
				if (i <= tier) {
					// Only tiers already reached show their tower.
					x += 3;
					y += 22 - 3;
					if (i == selectedSlot) {
						// enter button
						if (buildTimer < 250) {
							// The selected button sits 2 px up and to the right, except during the
							// first 250 ms of the 500 ms build transition, which reads as a press.
							x += 2;
							y -= 2;
						}
						// Slot i uses cell i of the base strip as its button.
						graphics.setClip(x - 2, y - 27, towerImages[4].getWidth() / 5, towerImages[4].getHeight());
						graphics.drawImage(towerImages[4], x - 2 - i * (towerImages[4].getWidth() / 5), y - 27,
							Graphics.LEFT| Graphics.TOP);
					}
					int top = y - towerImages[i].getHeight();
					graphics.setClip(x, top, towerImages[i].getWidth() / 4, towerImages[i].getHeight());
					// Menu towers always use frame column 3.
					graphics.drawImage(towerImages[i], x - 3 * (towerImages[i].getWidth() / 4), top,
						Graphics.LEFT| Graphics.TOP);	
				}
				// clip
				graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			}
		}
		// dialog
		if (dialogOpen)
			House.drawDialog (graphics);
		// state
		firstFrame = false;
	}
	
	/**
	 * Draws text right-aligned at x, one strip cell per character, clipped to digitWidth.
	 * Characters other than digits, such as '<' and ':', pick cells by their char code minus '0'.
	 * Positions past the text are drawn as cell 0.
	 */
	private static void drawNumber(Graphics graphics, Image digitStrip, String text, int x, int y, int digitWidth, int digitSpacing,
			int leadingZeroes, int skippedDigits) {
		int start, digit;
		char[] digits = text.toCharArray();
		int height = digitStrip.getHeight();
		int length = digits.length;
		// Padding can only widen the output, never cut it.
		if (leadingZeroes > length)
			length = leadingZeroes;
		// Digits are drawn right to left, with the lowest skippedDigits digits skipped and zero
		// padding up to leadingZeroes positions. Example: "1234" with skippedDigits 2 and padding 5
		// draws 2, 1, 0.
		start = digits.length - 1 - skippedDigits;
		// E.g. "42" with padding 5 and nothing skipped draws 2, 4, 0, 0, 0 from right to left.
		for (int i = skippedDigits; i < length; i++) {
			digit = 0;
			if (start >= 0)
				digit = digits[start] - '0';
			graphics.setClip(x - i * digitSpacing - digitWidth, y, digitWidth, height);
			// The strip is shifted left by digit * digitWidth, so the clip shows that character's
			// cell.
			graphics.drawImage(digitStrip, x - i * digitSpacing - digitWidth - digit * digitWidth, y, Graphics.LEFT | Graphics.TOP);
			start--;
		}
		graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}
}
