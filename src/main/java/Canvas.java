import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas. A thread updates the current mode every frame with the elapsed
 * milliseconds and repaints it. Modes: 0 the city, 1 the local high scores, 2 the main menu, 3
 * the online leaderboard. It also runs the one dialog on screen for the menu and the score
 * screens.
 */
public final class Canvas extends javax.microedition.lcdui.Canvas implements CommandHandler, CommandListener, Runnable {
	static final int CITY = 0;
	static final int HIGH_SCORES = 1;
	static final int MENU = 2;
	static final int ONLINE = 3;
	/** In the menu, state 4 shows the main list and state 5 the language list. */
	private static final int MAIN_LIST = 4;
	private static final int LANGUAGE_LIST = 5;
	private static int mode;
	private static int state;
	private final GameMIDlet midlet;
	/** The score screens by mode; the city and the menu are the canvas's own. */
	private final Screen[] screens = new Screen[4];
	private Screen screen;
	/** The open dialog: 0 a list, 1 a message, 3 a text entry. */
	private int dialogType;
	private int itemCount;
	private boolean digitsOnly;
	private Command clearCommand;
	/** The commands of the menu or the city. */
	private Command[] commands;
	/** The last key press, until handleInput applies it. */
	private int keyCode;
	private int gameAction;
	/** Set by fire or Select in the menu; the next frame acts on the selected item. */
	private boolean fire;
	private volatile boolean active = true;
	private boolean cityReady;
	/** Set when a score was submitted during the city visit. */
	private boolean scoreRecorded;

	Canvas(GameMIDlet midlet) {
		this.midlet = midlet;
		GameMIDlet.screenWidth = getWidth();
		GameMIDlet.screenHeight = getHeight();
		// no settings yet: the first launch takes the phone's language when a locale file has it
		boolean firstLaunch = SaveStore.openRecord("settings") == null;
		SaveStore.closeRecord();
		Resources.load();
		if (firstLaunch) {
			int locale = Resources.findLocale();
			if (locale >= 0) {
				Resources.loadLocale(locale);
				SaveStore.setSetting(2, locale);
			}
		}
		screens[HIGH_SCORES] = new HighScores();
		screens[ONLINE] = new OnlineSessionManager();
		screens[HIGH_SCORES].init(midlet, this, this);
		screens[ONLINE].init(midlet, this, this);
		setCommandListener(this);
		setMode(MENU, MAIN_LIST);
		setScreen(MENU);
		new Thread(this).start();
	}

	/**
	 * Sets the mode and its state; setScreen then shows it.
	 */
	static void setMode(int newMode, int newState) {
		mode = newMode;
		state = newState;
	}

	/**
	 * Leaves the current screen for the mode's: a score screen, or the menu in its state.
	 */
	void setScreen(int newMode) {
		mode = newMode;
		screen = screens[newMode];
		if (newMode == MENU) {
			showMenu();
		}
	}

	/**
	 * Shows the open dialog as a list of count items (type 0), a message (1) or a text entry (3,
	 * digits only when count is 1), with the commands and, in a text entry, Clear.
	 */
	void showDialog(int type, int count, Command[] dialogCommands) {
		dialogType = type;
		itemCount = count;
		digitsOnly = type == 3 && count == 1;
		if (type == 0) {
			SaveStore.selectedIndex = 0;
		}
		if (clearCommand != null) {
			removeCommand(clearCommand);
			clearCommand = null;
		}
		if (dialogCommands != null) {
			for (int i = 0; i < dialogCommands.length; i++) {
				addCommand(dialogCommands[i]);
			}
		}
		if (type == 3) {
			clearCommand = new Command(Resources.getText(8), Command.CANCEL, 1);
			addCommand(clearCommand);
		}
	}

	/**
	 * Keeps the key for the next handleInput.
	 */
	void handleKey(int keyCode, int gameAction) {
		this.keyCode = keyCode;
		this.gameAction = gameAction;
	}

	/**
	 * Applies the kept key to the open dialog: Up and Down move the list selection or scroll the
	 * message; in a text entry a typed character is added to input text 0.
	 */
	void handleInput(int elapsed, int frameTime) {
		int key = keyCode;
		keyCode = 0;
		if (key == 0) {
			return;
		}
		if (dialogType == 3) {
			if (key >= 32 && (!digitsOnly || (key >= '0' && key <= '9'))) {
				String text = SaveStore.getInputText(0);
				SaveStore.setInputText(0, (text != null ? text : "") + (char) key);
			}
		} else if (gameAction == UP || gameAction == DOWN) {
			int direction = gameAction == UP ? -1 : 1;
			if (dialogType != 0) {
				Dialog.scroll(direction);
			} else if (SaveStore.selectedIndex + direction >= 0 && SaveStore.selectedIndex + direction < itemCount) {
				SaveStore.selectedIndex += direction;
			}
		}
	}

	/**
	 * Clear deletes the last typed character.
	 */
	void handleCommand(Command command) {
		String text = SaveStore.getInputText(0);
		if (command == clearCommand && text != null && text.length() > 0) {
			SaveStore.setInputText(0, text.substring(0, text.length() - 1));
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public synchronized void commandAction(Command command, Displayable displayable) {
		if (screen != null) {
			screen.handleCommand(command);
		} else if (mode == CITY) {
			// Back, the city's only command
			leaveCity();
		} else if (command.getCommandType() == Command.EXIT) {
			midlet.notifyDestroyed();
		} else if (command.getCommandType() == Command.BACK) {
			setMode(MENU, MAIN_LIST);
			setScreen(MENU);
		} else {
			fire = true;
		}
	}

	protected synchronized void keyPressed(int key) {
		if (!active) {
			return;
		}
		int action = 0;
		try {
			action = getGameAction(key);
		} catch (IllegalArgumentException e) {
		}
		if (mode == CITY) {
			CityScreen.keyPressed(key, action);
		} else if (screen != null) {
			screen.handleKey(key, action);
		} else {
			handleKey(key, action);
			if (action == FIRE || key == KEY_NUM5) {
				fire = true;
			}
		}
	}

	protected synchronized void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (mode == CITY) {
			CityScreen.paint(g);
		} else if (screen != null) {
			screen.paint(g, true);
		} else {
			Dialog.paint(g);
		}
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			update((int) (now - last));
			last = now;
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
	}

	private synchronized void update(int elapsed) {
		if (mode == MENU) {
			handleInput(elapsed, elapsed);
			if (fire) {
				fire = false;
				choose(SaveStore.selectedIndex);
			}
		}
		if (mode == CITY) {
			updateCity(elapsed);
		} else if (screen != null) {
			screen.handleInput(elapsed, elapsed);
			screen.fireAction();
		}
	}

	private void updateCity(int elapsed) {
		CityScreen.update(elapsed, elapsed);
		if (CityScreen.isReady()) {
			// a limit past 4 marks an unlocked slot
			int slot = CityScreen.getSlotLimit();
			slot = slot > 4 ? slot - 5 : slot - 1;
			int type = slot + 1;
			CityScreen.beginPlacement(type, (type - 1) * 100 + House.random(type * 100), House.random(3));
		}
		if (CityScreen.consumeHitFlag() && !CityScreen.isCheatEnabled()) {
			int[] score = { CityScreen.getFunds() };
			screens[HIGH_SCORES].submitScore(0, score);
			screens[ONLINE].submitScore(0, score);
			scoreRecorded = true;
		}
	}

	private void choose(int item) {
		if (state == LANGUAGE_LIST) {
			Resources.loadLocale(item);
			SaveStore.setSetting(2, item);
			if (cityReady) {
				CityScreen.reloadText();
			}
			setMode(MENU, MAIN_LIST);
			setScreen(MENU);
		} else if (item == 0) {
			initCity();
			CityScreen.loadResources();
			CityScreen.start();
			setCommands(new Command[] { new Command(Resources.getText(30), Command.BACK, 1) });
			setScreen(CITY);
		} else if (item == 1) {
			setCommands(null);
			SaveStore.setSetting(10, 1);
			screens[ONLINE].checkStart();
			setScreen(ONLINE);
		} else if (item == 2) {
			initCity();
			CityScreen.reset();
		} else {
			setMode(MENU, LANGUAGE_LIST);
			setScreen(MENU);
		}
	}

	private void initCity() {
		if (!cityReady) {
			CityScreen.init();
			cityReady = true;
		}
	}

	private void leaveCity() {
		CityScreen.freeResources();
		setCommands(null);
		setMode(MENU, MAIN_LIST);
		setScreen(scoreRecorded ? HIGH_SCORES : MENU);
		scoreRecorded = false;
	}

	private void showMenu() {
		String[] items = Resources.getLocales();
		if (state == MAIN_LIST) {
			items = new String[] { Resources.getText(1), Resources.getText(2), Resources.getText(3), Resources.getText(4) };
		}
		Dialog.createList(items.length, null, Resources.getText(state == MAIN_LIST ? 0 : 4), 0, 0, 0, -1, -1, null);
		for (int i = 0; i < items.length; i++) {
			Dialog.setItem(i, null, items[i], 0);
		}
		showDialog(0, items.length, null);
		setCommands(new Command[] { new Command(Resources.getText(6), Command.OK, 1),
				state == MAIN_LIST ? new Command(Resources.getText(7), Command.EXIT, 1) : new Command(Resources.getText(30), Command.BACK, 1) });
	}

	/**
	 * Replaces the menu's or the city's commands.
	 */
	private void setCommands(Command[] newCommands) {
		for (int i = 0; commands != null && i < commands.length; i++) {
			removeCommand(commands[i]);
		}
		commands = newCommands;
		for (int i = 0; newCommands != null && i < newCommands.length; i++) {
			addCommand(newCommands[i]);
		}
	}
}
