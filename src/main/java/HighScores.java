/*
 * Keeps a per-level table of the three best scores with player names, persists it in the "HoF"
 * record and shows it through Dialog screens. init loads or seeds the table, and submitScore
 * inserts a qualifying result and returns its rank. The state field drives the display: whenever
 * state is nonzero, handleInput calls updateCommands, which builds the dialog and commands for
 * that state, stores it in previousState and then resets state to 0. Commands either set state to
 * nextState or raise commandPending, so that restoreState picks the follow-up state on the next
 * input pass. States -2 and -1 queue a screen change that fireAction carries out.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class HighScores implements Screen {
	/**
	 * Each level has four rows, but only rows 0 to 2 are saved and shown; row 3 takes the entry
	 * pushed out by insertScore.
	 */
	private String[][] names = null;
	private int[][][] scores = null;
	private String playerName;
	private int[] currentScore;
	private int selectedLevel;
	/**
	 * After insertScore this holds the 1-based rank reached, or stays 4 when the score did not
	 * place.
	 */
	private int remaining;
	private GameMIDlet midlet;
	private Canvas canvas;
	private int menuState = 4;
	/**
	 * 0 means there is no dialog to rebuild; any other value is consumed by the next handleInput.
	 */
	private int state;
	private int previousState;
	/**
	 * The state that BACK or CANCEL switches to; -2 leads to the menu.
	 */
	private int nextState;
	private boolean commandPending;
	private Command[] commands;
	/**
	 * A Canvas screen id that fireAction switches to; 0 means there is none.
	 */
	private int pendingAction = 0;
	private static CommandHandler commandHandler;
	private static boolean showHint;
	private static int[][] levels;
	private static Command backCommand;
	private static Command okCommand;

	public final void init(GameMIDlet midlet, Canvas canvas, CommandHandler commandHandler) {
		HighScores.commandHandler = commandHandler;
		this.midlet = midlet;
		this.canvas = canvas;
		Display.getDisplay(midlet);
		levels = this.midlet.getLevels();
		this.names = new String[levels.length][4];
		// Element 0 of a level row is the text id of the level name and the rest are column header
		// ids, so {40, 41, 42} gives 2 score columns; the minimum of 1 keeps column 0, which
		// ranking uses.
		int columns = levels[0].length - 1;
		if (columns == 0) {
			columns = 1;
		}

		this.currentScore = new int[columns];
		this.scores = new int[levels.length][4][columns];

		try {
			DataInputStream input;
			// The stream is only a presence check and is closed straight away, because loadScores
			// opens the record again.
			if ((input = SaveStore.openRecord("HoF")) != null) {
				input.close();
				SaveStore.closeRecord();
				this.loadScores();
			} else {
				SaveStore.closeRecord();
				this.playerName = "PLAYER";

				for (int level = 0; level < this.scores.length; ++level) {
					for (int i = 0; i < this.scores[level].length; ++i) {
						this.names[level][i] = "PLAYER";

						for (int n = 0; n < this.scores[level][i].length; ++n) {
							this.scores[level][i][n] = 0;
						}
					}
				}

				// On first run the table is seeded with "PLAYER" and zeros and written out at
				// once.
				this.saveScores();
			}
		} catch (Exception e) {
		}

	}

	private void saveScores() {
		try {
			DataOutputStream output = SaveStore.createRecord("HoF");
			output.writeUTF(this.playerName);

			for (int level = 0; level < levels.length; ++level) {
				// The layout is playerName, then for each level and each of ranks 0 to 2 a name
				// followed by its ints; loadScores must read in exactly this order.
				for (int i = 0; i < 3; ++i) {
					output.writeUTF(this.names[level][i]);

					for (int n = 0; n < this.scores[level][i].length; ++n) {
						output.writeInt(this.scores[level][i][n]);
					}
				}
			}

			output.close();
			SaveStore.closeRecord();
		} catch (Exception e) {
		}

	}

	/**
	 * score may not be longer than the column count set in init, and ranking compares only
	 * score[0].
	 */
	public final int submitScore(int level, int[] score) {
		showHint = true;
		this.remaining = 4;

		for (int i = 0; i < score.length; ++i) {
			this.currentScore[i] = score[i];
		}

		this.selectedLevel = level;
		// A score must beat third place strictly, so a tie does not enter the table.
		if (this.currentScore[0] > this.scores[level][2][0]) {
			this.insertScore(this.currentScore, "PLAYER");
			this.state = 4;
		} else {
			this.state = 4;
		}

		return this.remaining;
	}

	private void updateCommands() {
		int i;
		if (this.commands != null) {
			for (i = 0; i < this.commands.length; ++i) {
				commandHandler.removeCommand(this.commands[i]);
			}

			this.commands = null;
		}

		// State 5 is the level picker, state 6 is name entry, and states 2 and 4 show the table
		// for selectedLevel.
		if (this.state == 5) {
			if (levels.length != 1) {
				i = levels.length;
				Dialog.createList(i, null, Resources.getText(129), 0, 0, 0, -1, -1, null);

				for (int n = 0; n < i; ++n) {
					Dialog.setItem(n, null, Resources.getText(levels[n][0]), 0);
				}

				this.nextState = -2;
				backCommand = new Command(Resources.getText(30), Command.OK, 1);
				okCommand = new Command(Resources.getText(5), Command.BACK, 1);
				this.commands = new Command[]{backCommand, okCommand};
				this.canvas.showDialog(0, i, this.commands);
			} else {
				// With a single level the list is skipped, and the recursive call builds the state
				// 2 table directly.
				this.selectedLevel = 0;
				this.state = 2;
				this.updateCommands();
			}
		} else if (this.state == 6) {
			Dialog.create(null, Resources.getText(131), 0, 0, 0, -1, -1, null);
			// The entry field is prefilled with the last name used.
			SaveStore.setInputText(0, this.playerName);
			backCommand = new Command(Resources.getText(22), Command.OK, 1);
			this.commands = new Command[]{backCommand};
			this.canvas.showDialog(3, 0, this.commands);
		} else if (this.state == 2) {
			this.nextState = -2;
			Dialog.create(null, Resources.getText(levels[this.selectedLevel][0]), 0, 0, 0, -1, -1, "");
			Dialog.setText(this.buildScoreText());
			new Command(Resources.getText(128), Command.OK, 1);
			okCommand = new Command(Resources.getText(5), Command.BACK, 1);
			this.commands = new Command[]{okCommand};
			this.canvas.showDialog(1, 1, this.commands);
		} else if (this.state == 4) {
			this.nextState = -2;
			Dialog.create(null, Resources.getText(levels[this.selectedLevel][0]), 0, 0, 0, -1, -1, "");
			Dialog.setText(this.buildScoreText());
			new Command(Resources.getText(128), Command.BACK, 1);
			backCommand = new Command(Resources.getText(5), Command.BACK, 1);
			this.commands = new Command[]{backCommand};
			this.canvas.showDialog(1, 1, this.commands);
		}

		// From the table, BACK returns to the level list, or to the menu when only one level
		// exists.
		if (this.state == 2) {
			if (levels.length != 1) {
				this.nextState = 5;
			} else {
				this.nextState = -2;
			}
		}

		if (this.state == -2) {
			this.pendingAction = Canvas.MENU;
		}

		if (this.state == -1) {
			this.pendingAction = Canvas.HIGH_SCORES;
		}

		// handleKey, handleCommand and restoreState use this to tell which dialog is on screen.
		this.previousState = this.state;
	}

	private void restoreState() {
		// The list selection made in the level dialog.
		int i = SaveStore.selectedIndex;
		switch (this.previousState) {
			case 2:
			case 4:
				// State 1 matches no branch in updateCommands, so the next pass only removes the
				// current commands.
				this.state = 1;
				break;
			case 5:
				this.selectedLevel = i;
				this.state = 2;
				return;
			case 6:
				this.state = 4;
				this.playerName = SaveStore.getInputText(0);
				// The entered name replaces the "PLAYER" placeholder through a fresh insert, which
				// also saves the table.
				this.insertScore(this.currentScore, this.playerName);
				return;
			default:
				break;
		}

	}

	private void loadScores() {
		try {
			DataInputStream input = SaveStore.openRecord("HoF");
			this.playerName = input.readUTF();

			for (int i = 0; i < levels.length; ++i) {
				for (int n = 0; n < 3; ++n) {
					this.names[i][n] = input.readUTF();

					for (int k = 0; k < this.scores[i][n].length; ++k) {
						this.scores[i][n][k] = input.readInt();
					}
				}
			}

			input.close();
			SaveStore.closeRecord();
		} catch (Exception e) {
		}

	}

	private String buildScoreText() {
		StringBuffer text = new StringBuffer();
		// remaining at most 3 means the score placed, and the hint reports that rank; any other
		// value gives the fixed "3" hint.
		if (this.remaining <= 3 && showHint) {
			text.append(Resources.getFormattedText(124, new String[]{"" + this.remaining}) + "\\n");
		} else if (showHint) {
			text.append(Resources.getFormattedText(125, new String[]{"3"}) + "\\n");
		}

		// The header line appears only when a level has more than one score column.
		if (levels[this.selectedLevel].length > 2) {
			text.append("  ");

			for (int p = 1; p < levels[this.selectedLevel].length; ++p) {
				text.append(Resources.getText(levels[this.selectedLevel][p]) + "  ");
			}

			text.append("\\n");
		}

		for (int rank = 0; rank < 3; ++rank) {
			text.append((rank + 1) + ".");

			for (int l = 0; l < this.scores[this.selectedLevel][rank].length; ++l) {
				text.append("  " + this.midlet.formatScore(this.selectedLevel, l, this.scores[this.selectedLevel][rank][l]));
			}

			if (rank < 2) {
				text.append("\\n");
			}
		}

		// The hint is shown once per submission.
		showHint = false;
		return text.toString();
	}

	/**
	 * The walk goes from rank 2 to rank 0, shifting down each entry the score beats. With table
	 * 50/30/10 and score 40, rank 2 moves to 3, rank 1 moves to 2, and 40 goes into rank 1,
	 * leaving remaining at 2.
	 */
	private void insertScore(int[] score, String name) {
		int i = 0;
		int[] copy = new int[score.length];

		for (i = 0; i < score.length; ++i) {
			copy[i] = score[i];
		}

		i = 0;

		for (int pos = 2; pos >= 0; --pos) {
			if (score[0] > this.scores[this.selectedLevel][pos][0] && i == 0) {
				// Until it is overwritten, the row array is shared by both slots; that is harmless
				// because the higher slot is replaced or is the spare row 3.
				this.scores[this.selectedLevel][pos + 1] = this.scores[this.selectedLevel][pos];
				this.names[this.selectedLevel][pos + 1] = this.names[this.selectedLevel][pos];
				--this.remaining;
				if (pos == 0) {
					this.scores[this.selectedLevel][pos] = copy;
					this.names[this.selectedLevel][pos] = name;
					i = 1;
				}
			}

			if (score[0] <= this.scores[this.selectedLevel][pos][0] && i == 0) {
				this.scores[this.selectedLevel][pos + 1] = copy;
				this.names[this.selectedLevel][pos + 1] = name;
				i = 1;
			}
		}

		// Each insert saves the table at once.
		this.saveScores();
	}

	public final void fireAction() {
		// The screen change is made only when updateCommands has queued one, and it is done once.
		if (this.pendingAction != 0) {
			Canvas.setMode(Canvas.MENU, this.menuState);
			this.canvas.setScreen(this.pendingAction);
			this.pendingAction = 0;
		}

	}

	public final void checkStart() {
		// Setting 10 asks for the table to open straight at the level list without a hint; it is
		// cleared so this happens only once.
		if (SaveStore.getSetting(10) == 1) {
			showHint = false;
			this.state = 5;
			SaveStore.setSetting(10, 0);
		}

	}

	public final void handleInput(int elapsed, int frameTime) {
		// The dialog is rebuilt once per state change, and a pending command is applied on the
		// following pass.
		if (this.state != 0) {
			this.updateCommands();
			this.state = 0;
		}

		if (this.commandPending) {
			this.restoreState();
			this.commandPending = false;
		} else {
			this.canvas.handleInput(elapsed, frameTime);
		}

	}

	public final void paint(Graphics g, boolean firstLayer) {
		Dialog.paint(g);
	}

	public final void handleKey(int keyCode, int gameAction) {
		// The 5 key or fire confirms the level list. Name entry passes every key to the canvas.
		if ((keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) || this.previousState == 6) {
			this.canvas.handleKey(keyCode, gameAction);
		} else if (this.previousState == 5) {
			this.commandPending = true;
		}
	}

	public final void handleCommand(Command cmd) {
		switch (cmd.getCommandType()) {
			// BACK and CANCEL move to nextState, except during name entry, where the canvas handles
			// them.
			case Command.BACK:
			case Command.CANCEL:
				if (this.previousState == 6) {
					this.canvas.handleCommand(cmd);
					return;
				}

				this.state = this.nextState;
				break;
			// OK defers to restoreState on the next input pass.
			case Command.OK:
				this.commandPending = true;
		}

	}
}
