/*
 * Runs the online leaderboard and account screens of a MIDP game as a state machine. nextState
 * names the dialog that showState builds on the next tick, and advanceState maps a confirmed
 * choice in currentState to the following nextState. Network steps go through startRequest, which
 * fills requestUrl and requestBody and starts a worker thread in run. run posts the body, then,
 * under the object lock, parseResponse reads the JSON reply and handleResponse either chains the
 * next request or picks a result or error state. A login or account creation chains into a stats
 * report (type 4), and a successful report chains into the leaderboard fetch (type 5), whose
 * tables parseTable copies into scoreRows and leaderboardStats. Local high scores, counters, user
 * name and token persist in record store "ml" through saveRecord and loadRecord, which must write
 * and read fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that startRequest can run the HTTP exchange in run on its own thread
 * while handleInput keeps ticking.
 */
public final class OnlineSessionManager implements Screen, Runnable {
	private Canvas display;
	private CommandHandler commandPanel;
	private GameMIDlet midlet;
	private Command[] commands;
	/**
	 * Passed to Canvas.setMode in fireAction when leaving this screen; checkStart resets it to 4.
	 */
	public int menuState = 4;
	//the current screen, like the menu number
	private int nextState;
	//inserted into the account creation URL
	private String accountType = "";
	/**
	 * Filled from the profile's "hotc" field and appended to the online score dialogs; fireAction
	 * nulls it.
	 */
	private String hotText = "";
	//the various error return codes
	private int errorCode, serverCode, resultCode;
	//text ids of each table's title and columns
	private int[][] tableLabels;
	/**
	 * Entries per label row minus the title at index 0, so a row {title, colA, colB} gives 2 score
	 * columns per table.
	 */
	private int columnCount;
	/**
	 * In state 4 this is the shown table; in state 9, 0 means the chip leaders page and 1 means
	 * the user's own profile page.
	 */
	private int selectedIndex = 0;
    /**
     * Set by states 1 and 2 and consumed by fireAction, which switches the canvas to that screen.
     */
    private int pendingEffect = 0;
    private String messageText = "";
    private String phoneNumber;
    private JsonNode lastResponse;
    /**
     * State whose dialog is currently on screen; advanceState, handleKey and handleCommand branch
     * on it.
     */
    private int currentState;
    /**
     * Where Back goes from the current dialog, and where Cancel goes while a request is waiting;
     * each case of showState sets it.
     */
    private int pendingState;
    /**
     * Thread of the running request; run applies a reply only while this still equals itself and
     * cancelled is false, so clearing it on cancel or timeout makes a late reply get dropped.
     */
    private Thread worker;
    private boolean dirty = true;
    /**
     * Set by OK or fire and consumed on the next handleInput, so advanceState always runs on the
     * ticking thread rather than inside the event callback.
     */
    private boolean keyPending;
    /**
     * -1 while no request is waiting; startRequest sets 0 and parseResponse sets -1 again.
     */
    private int timeoutCounter = -1;
    private int tableCount;
    /**
     * Indexed [table][row 0..3][cell]; cell 0 is rank, 1 is user, 2 onward are score columns, and
     * table index tableCount holds the chip leaders with chips in cell 2.
     */
    private String[][][] scoreRows;
    /**
     * Per table plus one chip leaders row: [0] cols, [1] rows, [2] user count, [3] user rank, [4]
     * first-row value of cell 2, the only entry that is persisted.
     */
    private int[][] leaderboardStats;
    private int totalChips;
    private String userName;
    private String authToken;
    private int requestCode;
    private int returnState;
    private int chips;
    private int globalChips;
    private int gamesPlayed;
    private boolean retryAllowed = false;
    private int requestType;
    /**
     * Indexed [table][slot 0..3][column]; only slots 0 to 2 are ranked and shown, and slot 3
     * receives the entry pushed out by submitScore.
     */
    private int[][][] scores;
    /**
     * Sent as "ucnt"; a login raises it from 0 to 1, account creation sets 1, each successful
     * report adds 1, and forgetting the account resets it to 0.
     */
    private int playCount;
    /**
     * True while local high scores are shown; online mode adds the chip leaders and profile rows
     * to the board list.
     */
    private boolean localMode = true;
    private boolean cancelled;
    private String serverMessage;
    /**
     * requestBody and requestUrl are built by startRequest for the worker and cleared by run once
     * used.
     */
    private byte[] requestBody;
    private String requestUrl;
    private String responseCharset;
    private String pinCode;
    /**
     * Fixed form-parameter prefixes that startRequest picks by index; the one at index 8 is
     * prefixed to the carrier property value.
     */
    private static final String[] requestParams;
    
    static {
    	requestParams = (new String[] { 
    		"&fph=", 
    		"&l=", 
    		"&c=" + LocalizedText.text(160), 
    		"&aid=APP_ID", 
    		"&ver=", 
    		"&did=", 
    		"&maxtop=3", 
    		"&maxadj=1", 
    		"&cid=" 
    	});
    }
    
	
	
    /**
     * Must run before any other call. It assumes at least one label row, since it reads
     * tableLabels[0], and it sizes the score arrays before loadRecord fills them from storage.
     */
    public final void init(GameMIDlet midlet, Canvas display, CommandHandler commandHandler) {
        this.midlet = midlet;
        this.display = display;
        this.commandPanel = commandHandler;
        tableLabels = midlet.getLevels();
        tableCount = tableLabels.length;
        columnCount = tableLabels[0].length - 1;
        scores = new int[tableCount][4][columnCount];
        leaderboardStats = new int[tableCount + 1][5];
        loadRecord();
    }

    // builds the dialog of nextState
    public final void showState() {
        			
		// Drops the previous dialog's commands before new ones are built, so commands from earlier
		// states do not pile up on the panel.
		if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                commandPanel.removeCommand(commands[i]);
            }
        }
        commands = null;
        StringBuffer message = new StringBuffer(messageText);
		 int title = 0;
		
		
		int cellCount = 0;
		switch(nextState) {
			//text entry
			case -4:
		
		
				// The prompt label is the text of requestCode: 131 and 132 ask for a name, 133 for
				// the pin and 155 for the phone number.
				Dialog.create(null, LocalizedText.text(requestCode), 0, 0, 0, -1, -1, null);
				commands = new Command[] {
					 new Command(LocalizedText.text(5), Command.OK, 1),
					 new Command(LocalizedText.text(7), Command.BACK, 1)
				 };
				switch (requestCode) {
					case 131:
					case 132:
					// Both name prompts are prefilled with the stored userName.
					SaveStore.setInputText(0, userName);
					 display.showDialog(3, 0, commands);
					 break;
					case 155:
					String suggestion;
					if ((suggestion = LocalizedText.text(153)) == null) {
						 suggestion = "";
					}
					// The phone prompt is prefilled with text 154 followed by text 153, or by
					// nothing when 153 is missing.
					SaveStore.setInputText(0, LocalizedText.text(154) + suggestion);
					 display.showDialog(3, 1, commands);
					 break;
					default:
					SaveStore.setInputText(0, "");
					 display.showDialog(3, 1, commands);
					 break;
				}
				// Back from any text prompt returns to the main menu.
				pendingState = -1;
				break;
		
		
		
			//board selection menu
			case -3:
		
		
				// Online mode appends two rows after the tables, which advanceState maps to state
				// 9; e.g. with 3 tables online there are 5 rows, and row 4 opens the profile page.
				int itemCount = localMode ? tableCount : tableCount + 2;
				commands = (new Command[] {
					new Command(LocalizedText.text(4), Command.OK, 1), 
					new Command(LocalizedText.text(7), Command.BACK, 1) 
				});
				Dialog.createList(itemCount, null, LocalizedText.text(120), 0, 0, 0, -1, -1, SaveStore.icons);
				for (int i = 0; i < tableCount; i++) {
					 Dialog.setItem(i, null, LocalizedText.text(tableLabels[i][0]), 0);
				}
				if (!localMode) {
					 Dialog.setItem(tableCount, null, LocalizedText.text(147), 0);
					 Dialog.setItem(tableCount + 1, null, LocalizedText.text(148), 0);
				}
				
				display.showDialog(0, itemCount, commands);
		
		
		
				// Puts the cursor back on the table that was viewed last.
				SaveStore.selectedIndex = selectedIndex;
				pendingState = -1;
				break;
		
		
		
			//login or register menu
			case -2:
		
		
				
				commands = (new Command[] {
					new Command(LocalizedText.text(4), Command.OK, 1), 
					new Command(LocalizedText.text(7), Command.BACK, 1) 
				});
				Dialog.createList(2, null, LocalizedText.text(120), 0, 0, 0, -1, -1, null);
				Dialog.setItem(0, null, LocalizedText.text(138), 0);
				Dialog.setItem(1, null, LocalizedText.text(139), 0);
				
		
				display.showDialog(0, 2, commands);
		
		
		
		
				SaveStore.selectedIndex = 0;
				pendingState = -1;
				break;
		
		
		
			//main leaderboard menu
			case -1:
		
		
				// Without a token itemCount is 3, so the info row at itemCount - 1 overwrites the
				// account row just set at index 2; with a token the info row lands at index 3.
				itemCount = (authToken == null || authToken == "") ? 3 : 4;
				commands = (new Command[] {
					new Command(LocalizedText.text(4), Command.OK, 1), 
					new Command(LocalizedText.text(7), Command.BACK, 1) 
				});
				Dialog.createList(itemCount, null, LocalizedText.text(120), 0, 0, 0, -1, -1, SaveStore.icons);
				Dialog.setItem(0, null, LocalizedText.text(121), 0);
				Dialog.setItem(1, null, LocalizedText.text(123), 0);
				Dialog.setItem(2, null, LocalizedText.text(126) + " (" + userName + ")", 0);
				Dialog.setItem(itemCount - 1, null, LocalizedText.text(124), 0);
				
		
				display.showDialog(0, itemCount, commands);
		
		
		
		
 				SaveStore.selectedIndex = 0;
		 		// Back from the main menu goes to state 2, which only sets pendingEffect 2 so that
		 		// fireAction leaves this screen.
		 		pendingState = 2;
				break;
		
            case 1:
		
				// States 1 and 2 build no dialog; they only record which screen fireAction
				// switches to.
				pendingEffect = 1;
				break;
			case 2:
				pendingEffect = 2;
				break;
            
		
			//request in progress
			case 3:
		
				
				// The waiting dialog offers only Cancel, which handleCommand turns into dropping
				// the worker and going back to pendingState -1.
				title = 127;
		
		
				message = new StringBuffer(LocalizedText.text(128));
		
		
		
				pendingState = -1;
		
				commands = (new Command[] { 
					new Command(LocalizedText.text(8), Command.CANCEL, 1) 
				});
				break;
		
		
		
			//scores of one table
			case 4:
		
				
			title = tableLabels[selectedIndex][0];
		
		
				//local scores are shown
			if (localMode) {
				// Local view: each of the three ranked slots is shown with every column passed
				// through midlet.formatScore.
				for (int i = 0; i < 3; i++) {
					message.append((i + 1) + ". ");
					for (int j = 0; j < columnCount; j++) {
						message.append(" ").append(midlet.formatScore(selectedIndex, j, scores[selectedIndex][i][j])).append(" ");
					}
					message.append("\\n");
				}
		
				// The column-name legend is added only when a table has more than one column.
				if (columnCount > 1) {
					message.append("\\n").append(LocalizedText.text(150)).append("\\n");
					for (int i = 1; i <= columnCount; i++) {
						message.append("  ").append(LocalizedText.text(tableLabels[selectedIndex][i]));
					}
				}
		
				message.append("\\n\\n").append(LocalizedText.text(140)).append(": ").append(totalChips);
			}
				//online scores
				else {
					// Online view: up to four rows, ending at the first row with no rank; score
					// cells run from index 2 to columnCount + 1.
					for (int i = 0; i < 4; i++) {
						if (scoreRows[selectedIndex][i][0] == null) {
							break;
						}
						message.append(scoreRows[selectedIndex][i][0] + ". " + scoreRows[selectedIndex][i][1] + ":\\n   ");
						int j = 2;
						while (j < columnCount + 2) {
							message.append(scoreRows[selectedIndex][i][j] + "  ");
							j++;
						}
						message.append("\\n");
					}
					
					
					if (columnCount > 1) {
						message.append("\\n").append(LocalizedText.text(150)).append("\\n");
						for (int i = 1; i <= columnCount; i++) {
							message.append("  ").append(LocalizedText.text(tableLabels[selectedIndex][i]));
						}
					}
		
					
					// Adds the user's rank and the number of ranked users from leaderboardStats.
					message.append("\\n\\n")
					.append(LocalizedText.format(144, new String[] { 
						"" + leaderboardStats[selectedIndex][3], 
						"" + leaderboardStats[selectedIndex][2] 
					}))
					.append("\\n\\n").append(hotText);
				}
		
				
			// A single local table has nothing to page to, so only Back is offered; otherwise OK
			// pages through tables via advanceState case 4, and Back returns to the board list.
			if (tableCount <= 1 && localMode) {
				commands = (new Command[] { 
					new Command(LocalizedText.text(7), Command.BACK, 1) 
				});
			pendingState = -1;
			} else {
				commands = (new Command[] {
				new Command(LocalizedText.text(149), Command.OK, 1),
				new Command(LocalizedText.text(7), Command.BACK, 1) 
				});
				pendingState = -3;
			}
		
			break;
		
			//confirm forgetting the stored account
			case 5:
		
				title = 145;
				pendingState = -1;
				message = new StringBuffer(LocalizedText.text(146));
				commands = (new Command[] {
					new Command(LocalizedText.text(5), Command.OK, 1),
					new Command(LocalizedText.text(7), Command.BACK, 1) 
				});
				break;
		
			//information text
			case 6:
		
				title = 124;
				message = new StringBuffer(LocalizedText.format(125, new String[] {
					LocalizedText.text(0)
				}));
				pendingState = -1;
				commands = (new Command[] {
					new Command(LocalizedText.text(7), Command.BACK, 1) 
				});
				break;
		
			//error message
			case 7:
		
				
				title = 129;
		
		
				// serverMessage copied from a reply can be null, so it is turned into an empty
				// string before being appended.
				if (messageText == null) {
					messageText = "";
				}
		
		
				message = new StringBuffer(LocalizedText.text(130) + "\\n\\n" + messageText);
				pendingState = -1;
				commands = (new Command[] {
					new Command(LocalizedText.text(7), Command.BACK, 1) 
				});
				break;
		
			
			//message, continues to returnState
			case 8:
		
				
				title = 136;
				pendingState = -1;
		
		
				// The message body is the messageText taken at the top. OK always moves on to
				// returnState; when retryAllowed is set, Back is left out so the user must go on.
				if (!retryAllowed) {
					commands = (new Command[] { 
						new Command(LocalizedText.text(5), Command.OK, 1), 
						new Command(LocalizedText.text(7), Command.BACK, 1) 
					});
				} else {
				commands = (new Command[] { 
					new Command(LocalizedText.text(5), Command.OK, 1) 
				});
				}
				break;
			// Page 0 lists chip leaders from scoreRows[tableCount] as rank, user and chips; page 1
			// shows the user's chips and the global chips from the profile reply.
			case 9:
		
				//online top scores
				if (selectedIndex == 0) {
					message = new StringBuffer("");
					title = 147;
					for (int i = 0; i < 4; i++) {
						if (scoreRows[tableCount][i][0] == null) {
							break;
						}
						message.append("  " + scoreRows[tableCount][i][0] + ". " + scoreRows[tableCount][i][1] + ": " + scoreRows[tableCount][i][2] + "\\n");
					}
		
					message.append("\\n" + LocalizedText.format(144, new String[] { 
						"" + leaderboardStats[tableCount][3],
						 "" + leaderboardStats[tableCount][2] 
					 }) + "\\n\\n" + hotText);
				} else {
				title = 148;
				message = new StringBuffer(LocalizedText.text(151) + ": " + userName
				+ "\\n"
				+ "\\n"
				+ LocalizedText.text(0)
				+ " "
				+ LocalizedText.text(141)
				+ ": "
				+ chips
				+ "\\n"
				+ LocalizedText.text(142)
				+ ": "
				+ globalChips
				+ "\\n" + "\\n" + hotText);
				}
		
				pendingState = -3;
				commands = (new Command[] {
					 new Command(LocalizedText.text(149), Command.OK, 1),
					 new Command(LocalizedText.text(7), Command.BACK, 1) 
				 });
				break;
		
			default:
			   break;
		}
		
		
		
		
		
		
		// Negative states already showed a list or text entry dialog in their case, so only
		// Dialog.reset runs; other states except 2 get a text dialog with the title and message
		// built above.
		if (nextState < 0) {
			Dialog.reset(0);
		} else if (nextState != 2) {
		
			display.showDialog(1, 1, commands);
			Dialog.create(null, LocalizedText.text(title), 0, 0, 0, -1, -1, null);
			Dialog.setText(message.toString());
		}
		// messageText is used once, so it is cleared for the next dialog.
		messageText = "";
		currentState = nextState;
		dirty = false;
    }

    // sets the next state
    public final void advanceState() {
		
		// Reads the highlighted row before any branch changes the state.
		int selected = SaveStore.selectedIndex;
		
		switch (currentState) {
			//text entry
			case -4:
		
				// Text entry chains: 131 (login name) goes to 133 (pin) and then login request 2;
				// 132 (new name) goes to 155 (phone) and then account request 1.
				switch (requestCode) {
					case 131: 
					userName = SaveStore.getInputText(0);
					nextState = -4;
					requestCode = 133;
					break;
		
					case 132: 
					userName = SaveStore.getInputText(0);
					nextState = -4;
					requestCode = 155;
					break;
		
					case 133: 
					pinCode = SaveStore.getInputText(0);
					startRequest(2);
					break;
		
					case 155: 
					phoneNumber = SaveStore.getInputText(0);
					int index;
					// Removes every '+' from the number, e.g. "+4412" becomes "4412".
					while ((index = phoneNumber.indexOf("+")) > -1) {
						phoneNumber = phoneNumber.substring(0, index) + phoneNumber.substring(index + 1);
					}
					startRequest(1);
					break;
				}
				
			break;
					
			//select local/online scores
			case -3:
		
				
				// Rows past the tables open state 9; e.g. with 3 tables, row 3 sets selectedIndex
				// 0 (chip leaders) and row 4 sets 1 (profile).
				selectedIndex = selected;
				if (selectedIndex >= tableCount) {
					nextState = 9;
					selectedIndex = selected - tableCount;
				} else {
					nextState = 4;
				}
				break;
		
			//login or register menu
			case -2:
		
				
				// Row 1 is login; any other row is register, which first wipes and saves the
				// stored account before asking for a new name.
				if (selected == 1) {
					nextState = 8;
					messageText = LocalizedText.text(143);
					returnState = -4;
					requestCode = 131;
				} else {
					playCount = 0;
					pinCode = null;
					authToken = null;
					phoneNumber = null;
					saveRecord();
					nextState = 8;
					messageText = LocalizedText.text(156);
					returnState = -4;
					requestCode = 132;
				}
				break;
		
		
			//main menu
			case -1:
		
				
				// Row 0 is local scores, which goes straight to state 4 when there is only one
				// table; row 1 is online; row 2 is forget account only with a token; any other row
				// is the info page.
				if (selected == 0) {
					localMode = true;
					if (tableCount > 1) {
						nextState = -3;
					} else {
						nextState = 4;
					}
				} else if (selected == 1) {
					localMode = false;
					// With a token the stats report runs first and chains into the leaderboard
					// fetch; without one a message leads to the login or register menu.
					if (authToken != null && authToken != "") {
						startRequest(4);
					} else {
						retryAllowed = false;
						messageText = LocalizedText.text(137);
						nextState = 8;
						returnState = -2;
					}
				} else if (selected == 2 && (authToken != null && authToken != "")) {
					nextState = 5;
				} else {
					nextState = 6;
				}
				break;
					
			case 4:
        		// Pages to the next table. Local mode wraps to table 0, while online mode goes on
        		// to the chip leaders page after the last table; e.g. with 2 tables online, index
        		// 1 becomes 2, which resets to 0 and opens state 9.
        		selectedIndex++;
        		if (selectedIndex >= tableCount && localMode) {
        			selectedIndex = 0;
        			nextState = 4;
        		} else if (selectedIndex >= tableCount) {
        			selectedIndex = 0;
        			nextState = 9;
        		} else {
        			nextState = currentState;
        		}
        		break;
        		
			case 5:
		
				
				// Confirmed forget: clears the stored counters and credentials, saves, and returns
				// to the main menu.
				playCount = 0;
				pinCode = null;
				authToken = null;
				phoneNumber = null;
				saveRecord();
				nextState = -1;
				break;
		
				
			case 8:
		
				
				nextState = returnState;
				break;
		
			case 9:
		
				
				// Page 0 moves to page 1 (profile); page 1 wraps around to table 0 in state 4.
				selectedIndex++;
				if (selectedIndex == 2) {
					selectedIndex = 0;
					nextState = 4;
				} else {
					nextState = 9;
				}
				break;
		
			default:
				break;
        }
        dirty = true;
    }

    // stores a result in the local high-score table
    public final int submitScore(int table, int[] values) {
		
		// Table -1 only adds values[0] to the chip total and returns 1, without counting a game.
		if (table == -1) {
	         totalChips = totalChips + values[0];
	         saveRecord();
	         return 1;
        }
		
		
        // Every other result counts as a game. It is ranked by its first value against the three
        // slots, and a tie does not beat an existing entry.
        gamesPlayed++;
        boolean highScore = false;
        int i = 0;
        while (i < 3) {
            if (values[0] > scores[table][i][0]) {
                // Shifts lower slots down one place, as far as slot 3, and writes the new entry;
                // e.g. first columns {50,30,10} and values[0]=40 give i=1, 30 moves to slot 2, 10
                // to slot 3, and the method returns 2.
                for (int j = 0; j < columnCount; j++) {
                    for (int k = 3; k > i; k--) {
                        scores[table][k][j] = scores[table][k - 1][j];
                    }
                    scores[table][i][j] = values[j];
                }
                saveRecord();
                highScore = true;
                selectedIndex = table;
                break;
            }
            i++;
        }
		
        
		// Returns the rank 1 to 3 when placed, or 4 when not placed.
		return highScore ? i + 1 : 4;
    }

    // called once per tick
    public final void handleInput(int elapsed, int frameTime) {
        // The timeout does not advance while the error dialog is shown. Once it passes 90000 the
        // worker is abandoned, the same way Cancel does it, and the error state follows.
        if (timeoutCounter >= 0 && currentState != 7) {
            timeoutCounter += frameTime;
            if (timeoutCounter > 90000) {
                timeoutCounter = -1;
                if (worker != null) {
                    cancelled = true;
                    worker = null;
                }
                nextState = 7;
                commandPanel.setActive(true);
                dirty = true;
            }
        }
        
        //state change
		if (nextState != 0 && dirty) {
        	// Runs under the lock that run holds while handling a reply, so a reply cannot change
        	// the state while a dialog is being built; 0 then marks that no state is pending.
        	synchronized (this) {
        		showState();
           		nextState = 0;
			}
        }
        if (keyPending) {
        	advanceState();
        	keyPending = false;
        } else {
        	display.handleInput(elapsed, frameTime);
        }
    }

    //releases unnecessary resources
    public final void fireAction() {
        // Only acts when state 1 or 2 set a screen switch. It frees the online data and commands
        // before handing control to the other screen.
        if (pendingEffect != 0) {
            scoreRows = null;
            serverMessage = null;
            hotText = null;
            if (commands != null) {
                for (int i = 0; i < commands.length; i++) {
                    commandPanel.removeCommand(commands[i]);
                }
            }
            commands = null;
            Canvas.setMode(Canvas.MENU, menuState);
            display.setScreen(pendingEffect);
            pendingEffect = 0;
            System.gc();
            return;
        }
    }

    //hook for drawing graphics
    public final void paint(Graphics g, boolean firstLayer) {
          	Dialog.paint(g);
    }

    public final void handleCommand(Command command) {
        switch (command.getCommandType()) {
        	// Back goes to the current dialog's pendingState and resets the page index.
        	case Command.BACK:
        		timeoutCounter = -1;
        		selectedIndex = 0;
        		nextState = pendingState;
        		break;
			case Command.CANCEL:
        		timeoutCounter = -1;
            	// Outside text entry, Cancel abandons the request and turns the panel back on;
            	// during text entry it goes to the display.
            	if (currentState != -4 && currentState != -5) {
            		if (worker != null) {
                		cancelled = true;
                		worker = null;
            		}
            		nextState = pendingState;
            		commandPanel.setActive(true);
            		break;
            	}
            	display.handleCommand(command);
            	break;
        	case Command.OK:
        		keyPending = true;
        		break;
        	case Command.EXIT:
        		timeoutCounter = -1;
        		midlet.notifyDestroyed();
        		break;
        	default:
        		break;
       }
       
       // Every command sets dirty so that a changed nextState is shown on the next tick.
       dirty = true;
    }

    public final void checkStart() {
		
        // Setting 10 equal to 1 opens the main menu once and clears the flag; otherwise the online
        // flow starts right away, reporting stats when a token is stored.
        if (SaveStore.getSetting(10) == 1) {
        	menuState = 4;
        	nextState = -1;
        	SaveStore.setSetting(10, 0);
        } else {
			localMode = false;
        	if (authToken != null && authToken != "") {
        		nextState = 3;
           		startRequest(4);
        	} else {
        		retryAllowed = false;
        		messageText = LocalizedText.text(137);
        		nextState = 8;
        		returnState = -2;
        	}
        }
    	dirty = true;
    }

    public final void handleKey(int key, int action) {
        // Key 5 or fire confirms the dialog, except during text entry, where the keys go to the
        // display.
        if ((key == Canvas.KEY_NUM5 || action == Canvas.FIRE) && currentState != -4 && currentState != -5) {
            keyPending = true;
            return;
        }
        display.handleKey(key, action);
    }

    //load existing username, authtoken, etc
    private boolean loadRecord() {
        try {
            // Opens without creating, so a first run throws, the catch keeps the defaults, and the
            // method returns false.
            RecordStore rs = RecordStore.openRecordStore("ml", false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
            // Reads in exactly the order saveRecord writes: counters, name, token, every score
            // slot, then each table's stat [4]; empty strings come back as null.
            playCount = is.readInt();
            gamesPlayed = is.readInt();
            totalChips = is.readInt();
            userName = is.readUTF();
            if (userName.length() == 0) {
                userName = null;
            }
            authToken = is.readUTF();
            if (authToken.length() == 0) {
                authToken = null;
            }
            for (int i = 0; i < tableCount; i++) {
                for (int j = 0; j < scores[0].length; j++) {
                    for (int k = 0; k < columnCount; k++) {
                        scores[i][j][k] = is.readInt();
                    }
                }
            }
            for (int i = 0; i < tableCount; i++) {
                leaderboardStats[i][4] = is.readInt();
            }
            is.close();
            return true;
        } catch (Exception e) {
       		//new player defaults
        }
        return false;
    }

    private void saveRecord() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.writeInt(playCount);
            os.writeInt(gamesPlayed);
            os.writeInt(totalChips);
            // Null strings are written as empty strings so that loadRecord can turn them back into
            // null.
            if (userName == null) {
                os.writeUTF("");
            } else {
                os.writeUTF(userName);
            }
			if (authToken == null) {
                os.writeUTF("");
            } else {
                os.writeUTF(authToken);
            }
            for (int i = 0; i < tableCount; i++) {
                for (int j = 0; j < scores[0].length; j++) {
                    for (int k = 0; k < columnCount; k++) {
                        os.writeInt(scores[i][j][k]);
                    }
                }
            }
            for (int i = 0; i < tableCount; i++) {
                os.writeInt(leaderboardStats[i][4]);
            }
            byte[] data = baos.toByteArray();
            // Deletes and recreates the store, so its single record is the one loadRecord reads as
            // record 1.
            try {
                RecordStore.deleteRecordStore("ml");
            } catch (Exception e) {
            }
            RecordStore rs = RecordStore.openRecordStore("ml", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            os.close();
            baos.close();
            return;
        } catch (Exception ex) {
            return;
        }            
    }

    //called after an http request completes
    private void handleResponse(int request, boolean success) {
        if (!success) {
            // Result codes 100 and 200 also drop the stored name, phone, token and pin before the
            // error is shown.
            if (resultCode == 100 || resultCode == 200) {
                userName = null;
                phoneNumber = null;
                authToken = null;
                pinCode = "";
                saveRecord();
                serverCode = 0;
            }
            // The server's message is shown when one came back; otherwise text 167 is used.
            if (serverMessage == null) {
                messageText = LocalizedText.text(167);
            } else {
                messageText = serverMessage;
            }
            commandPanel.setActive(true);
            nextState = 7;
        }
        //success
		else {
            switch (request) {
				//login done
				case 2:
				// Login (and types 7 and 8) go straight on to reporting stats.
				case 7:
				case 8:
				startRequest(4);
				break;
				//account created
				case 1:
		
					// After account creation only OK is offered; it leads to the login or register
					// menu, so the user can log in with the new name.
					retryAllowed = true;
					returnState = -2;
					messageText = LocalizedText.format(135, new String[] {
						 userName 
					 });
					nextState = 8;
			
					
					commandPanel.setActive(true);
					break;
		
				//stats reported
				 case 4: 
					// Allocates a fresh grid before the fetch: one entry per table plus the chip
					// leaders, 4 rows, rank, user and columnCount cells.
					scoreRows = new String[tableCount + 1][4][columnCount + 2];
		
					startRequest(5);
					break;
				//done with get leaderboard
				case 5:
		
				//parse each table
				for (int i = 0; i <= tableCount; i++) {
					 parseTable(i);
				}
	
				lastResponse = null;
				saveRecord();
				commandPanel.setActive(true);
				nextState = -3;
				break;
			}
        }
        dirty = true;
    }

    // places an HTTP call to the server
	private void startRequest(int requestType) {
		
		// Starts the timeout, asks for the waiting dialog and disables the panel; each path of
		// handleResponse that ends in a dialog turns it back on.
		timeoutCounter = 0;
		nextState = 3;
		commandPanel.setActive(false);
		this.requestType = requestType;
		cancelled = false;
		
		String carrierParam = "";
		String carrierId;
		// The carrier parameter is added only when the application property is defined.
		if ((carrierId = midlet.getAppProperty("DChoc-Carrier-ID")) != null) {
			carrierParam = requestParams[8] + carrierId;
		}
		String domainName = "";
		
		switch (requestType) {
			// Type 7 falls through and builds the same account creation request as type 1.
			case 7:
			//create account
			case 1:
			requestUrl = "https://api.example/services/create" + accountType + "Account?";
					
			String deviceId;
			if ((deviceId = midlet.getAppProperty("DChoc-Device-ID")) == null) {
				deviceId = "0";
			}
					
			String locale;
			String language;
			// Takes the part after the separator of a five-character locale, e.g. "en-US" gives
			// "US"; any other form sends an empty value.
			if ((locale = System.getProperty("microedition-locale")) != null && locale.length() == 5) {
				language = locale.substring(3);
			} else {
				language = "";
			}
			requestBody = ("un=" + userName + requestParams[0] + phoneNumber
			+ requestParams[1] + LocalizedText.text(159) + requestParams[2] + language
			+ requestParams[3] + requestParams[4] + midlet.getAppProperty("MIDlet-Version") + requestParams[5]
			+ deviceId + carrierParam + domainName).getBytes();
			break;
			//login with username and pin
				
			case 2:
			requestUrl = "https://api.example/services/login?";
			requestBody = ("un=" + userName + "&pin=" + pinCode + requestParams[3]
			+ requestParams[4] + midlet.getAppProperty("MIDlet-Version") + carrierParam).getBytes();
			break;
		
			//pass scores to server
			case 4:
		
				// The stats report carries the unsent counters and the best entry of each table as
				// JSON.
				String scoreString = buildScoreJson();
		
				requestUrl = "https://api.example/services/reportStats?";
					
				requestBody = ("tok=" + authToken + requestParams[3]
				+ requestParams[4] + midlet.getAppProperty("MIDlet-Version") + "&ucnt=" + playCount
				+ "&ngame=" + gamesPlayed + "&chips=" + totalChips + "&data=" + scoreString
				+ carrierParam).getBytes();
			break;
		
		
			case 5:
		
				requestUrl = "https://api.example/services/getLeaderBoard?";
		
				String params = "&tok=" + authToken + requestParams[3]
				+ requestParams[4] + midlet.getAppProperty("MIDlet-Version") + requestParams[6] + requestParams[7]
				+ carrierParam + "&table=";
					
				// Lists every table for the fetch, e.g. 3 tables give "T-0,T-1,T-2".
				String tablesToGet = params + "T-0";
					
				for (int i = 1; i < tableCount; i++) {
					tablesToGet = tablesToGet + ",T-" + i;
				}
				requestBody = tablesToGet.getBytes();
				break;
			default:
				break;
		}
        // serverMessage is cleared before the thread starts so that a message from an older reply
        // is not shown.
        worker = new Thread(this);
        serverMessage = null;
        worker.start();
    }

		
	private String buildScoreJson() {
		// Builds one object per table keyed "T-j", each with a list holding the slot-0 value of
		// every column; e.g. one table with one column scoring 50 gives
		// {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[50]}]}}.
		StringBuffer json = new StringBuffer("{");
		for (int j = 0; j < tableCount; j++) {
			if (j > 0) {
				json.append(",");
			}
			json.append("\"T-" + j + "\":{\"key\":\"T-" + j + "-C-0\",\"order\":\"d\",\"table\":[");
		
			int k = 0;
			while (k < columnCount) {
				if (k > 0) {
					json.append(",");
				}
				json.append("{\"T-").append(j).append("-C-").append(k).append("\":[").append(scores[j][0][k]).append("]}");
				k++;
			}
		
			json.append("]}");
		}
		json.append("}");
		return json.toString();
	}

	private boolean parseResponse(int type, byte[] responseBytes) {
		timeoutCounter = -1;
		String responseString;
		try {
			// Decodes with the charset from the reply header and falls back to the platform
			// default when it is null or unknown.
			responseString = new String(responseBytes, responseCharset);
		} catch (Exception e) {
			responseString = new String(responseBytes);
		}
		JsonNode root = JsonNode.parse(responseString);
		errorCode = 0;
		if (root == null) {
			return false;
		}
		JsonNode authTokenNode;
		// Login-type replies must carry a token; if it is missing, errorCode marks the reply as
		// failed.
		if (type == 2 || type == 7 || type == 8) {
			if ((authTokenNode = root.find("tok", false)) != null) {
				authToken = (String) authTokenNode.value;
			} else {
				errorCode = 10204;
			}
		}
		JsonNode messageNode;
		if ((messageNode = root.find("msg", false)) != null) {
			serverMessage = (String) messageNode.value;
		}
		JsonNode result;
		if ((result = root.find("retc", false)) != null) {
			// A "retc" field is required; without it the reply counts as failed, and any value
			// other than 0 fails too.
			resultCode = (short) ((Integer) result.value).intValue();
			if (resultCode == 0) {
				switch (type) {
					case 2:
					case 7:
					case 8:
						// A login raises playCount to 1 only when no report has been counted yet.
						if (playCount == 0) {
							playCount = 1;
						}
					saveRecord();
					break;
					
					case 1:
					playCount = 1;
					saveRecord();
					break;
					
					case 5:
					// The leaderboard reply also holds the profile fields, which parseProfile
					// reads and keeps for parseTable.
					if (parseProfile(root) != 0) {
						return false;
					}
		
					break;
					case 4:
					// The counters were just sent with the report, so they restart at zero.
					gamesPlayed = 0;
					totalChips = 0;
					playCount++;
					saveRecord();
					break;
					default:
					break;
				}
			}
			if (resultCode != 0 || errorCode != 0 || serverCode != 0) {
				return false;
			}
		} else {
			return false;
		}
		
		return true;
	}

    public final void run() {
        HttpConnection request = null;
        InputStream httpInputStream = null;
        OutputStream httpOutputStream = null;
        try {
            request = (HttpConnection) Connector.open(requestUrl);
            // Cleared once the connection is open; startRequest sets a new one for each request.
            requestUrl = null;
            request.setRequestProperty("User-Agent", "Example Studio");
            request.setRequestMethod("POST");
            request.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            request.setRequestProperty("Accept-Language", LocalizedText.text(159));
            httpOutputStream = request.openOutputStream();
            httpOutputStream.write(requestBody);
            try {
                httpOutputStream.close();
            } catch (Exception e) {
            }
            requestBody = null;
            httpInputStream = request.openInputStream();
            try {
                // Takes the text after "charset=" in the content type; a missing header throws
                // here, which leaves the charset null.
                responseCharset = request.getHeaderField("content-type");
                responseCharset = responseCharset.substring(responseCharset.indexOf("charset=") + 8);
            } catch (Exception ignore) {
                responseCharset = null;
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int nextByte;
            while ((nextByte = httpInputStream.read()) != -1) {
                os.write(nextByte);
            }
            byte[] responseBytes = os.toByteArray();
            try {
                os.close();
                httpInputStream.close();
            } catch (Exception e) {
            	//already closed
            }
            // Holds the lock that handleInput also takes to build dialogs, and ignores replies to
            // a request that was cancelled, timed out or replaced.
            synchronized (this) {
                if (!cancelled && worker == Thread.currentThread()) {
                	boolean isOk = parseResponse(requestType, responseBytes);
                    handleResponse(requestType, isOk);
                }
            }
        } catch (IOException ignore) {
            synchronized (this) {
                if (!cancelled && worker == Thread.currentThread()) {
                    handleResponse(requestType, false);
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                if (!cancelled && worker == Thread.currentThread()) {
                    // Non-I/O failures set serverCode 10002 only while handleResponse runs.
                    serverCode = 10002;
                    handleResponse(requestType, false);
                    serverCode = 0;
                }
            }
        }
        if (httpInputStream != null) {
            try {
                httpInputStream.close();
            } catch (IOException ignore) {
            }
        }
        if (request != null) {
            try {
                request.close();
            } catch (IOException ignore) {
            }
        }
        // Clears worker only when handleResponse did not start a chained request, which has
        // already replaced it.
        if (worker == Thread.currentThread()) {
            worker = null;
        }
        System.gc();
    }

    /**
     * Reads the optional profile fields that are present and keeps the whole reply in lastResponse
     * for parseTable; it always returns 0.
     */
    private int parseProfile(JsonNode profile) {
        JsonNode hotTextNode;
        if ((hotTextNode = profile.find("hotc", false)) != null) {
            hotText = (String) hotTextNode.value;
        }
        JsonNode globalChipsNode;
        if ((globalChipsNode = profile.find("gchips", false)) != null) {
            globalChips = ((Integer) globalChipsNode.value).intValue();
        }
        JsonNode myChipsNode;
        if ((myChipsNode = profile.find("chips", false)) != null) {
            chips = ((Integer) myChipsNode.value).intValue();
        }
		JsonNode appearedNode;
        if ((appearedNode = profile.find("cn", false)) != null) {
            ((Integer) appearedNode.value).intValue();
        }
        JsonNode scoresUntilPlayNode;
		if ((scoresUntilPlayNode = profile.find("cd", false)) != null) {
            ((Integer) scoresUntilPlayNode.value).intValue();
        }
        lastResponse = profile;
        return 0;
    }

    private int parseTable(int table) {
        JsonNode board;
        // per-game tables first, the last index is the chip leaders table
        if (table < tableCount) {
            // A missing table node returns 10005, and zero columns, zero rows or a missing "table"
            // node return 10007, leaving that table's rows empty.
            if ((board = lastResponse.find("T-" + table, false)) == null) {
                return 10005;
            }
        } else if ((board = lastResponse.find("chipsleaders", false)) == null) {
            return 10005;
        }
        JsonNode node;
        if ((node = board.find("cols", false)) != null) {
            leaderboardStats[table][0] = ((Integer) node.value).intValue();
        }
        if ((node = board.find("rows", false)) != null) {
            leaderboardStats[table][1] = ((Integer) node.value).intValue();
        }
        JsonNode top;
        if ((top = board.find("users", false)) != null) {
            leaderboardStats[table][2] = ((Integer) top.value).intValue();
        } else {
            leaderboardStats[table][2] = 0;
        }
        JsonNode userRank;
        if ((userRank = board.find("userrank", false)) != null) {
            leaderboardStats[table][3] = ((Integer) userRank.value).intValue();
        } else {
            leaderboardStats[table][3] = 0;
        }
        if (leaderboardStats[table][0] == 0 || leaderboardStats[table][1] == 0) {
            return 10007;
        }
        JsonNode tableNode;
        if ((tableNode = board.find("table", false)) == null) {
            return 10007;
        }
        // The table node's value is a linked list of column nodes, and each column's value is a
        // linked list with one entry per row.
        JsonNode rowNode = (JsonNode) tableNode.value;
        while (rowNode != null) {
            int colIndex = -1;
            JsonNode cellNode;
            if ((cellNode = (JsonNode) rowNode.value) == null) {
                break;
            }
            if (cellNode.key.equals("rank")) {
                colIndex = 0;
            } else if (cellNode.key.equals("user")) {
                colIndex = 1;
            } else if (cellNode.key.equals("chips")) {
                colIndex = 2;
            } else {
                // Game columns are keyed "T-t-C-i" and map to cell i + 2, e.g. "T-1-C-0" on table
                // 1 goes to cell 2; unknown keys keep -1 and are skipped.
                for (int i = 0; i < columnCount; i++) {
                    if (cellNode.key.equals("T-" + table + "-C-" + i)) {
                        colIndex = i + 2;
                    }
                }
            }
            JsonNode value = (JsonNode) cellNode.value;
            int j = 0;
            // Reads at most the reported row count and never more than the 4 rows that scoreRows
            // holds.
            while (value != null && colIndex != -1 && j < leaderboardStats[table][1] && j < 4) {
                try {
                    switch (value.type) {
                        // number
                        case 1:
                            // Game score columns are formatted through the midlet, while rank,
                            // user and chip values are written as plain numbers.
                            if (table < tableCount && colIndex > 1) {
                                scoreRows[table][j][colIndex] = midlet.formatScore(table, colIndex - 2, ((Integer) value.value).intValue());
                            } else {
                                scoreRows[table][j][colIndex] = "" + ((Integer) value.value).intValue();
                            }
                            // Cell 2 of the first row is copied to stat [4], which saveRecord
                            // persists.
                            if (j == 0 && colIndex == 2) {
                                leaderboardStats[table][4] = ((Integer) value.value).intValue();
                            }
                            break;
                        // text
                        case 2:
                            scoreRows[table][j][colIndex] = (String) value.value;
                            break;
                        default:
                            break;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // An index out of range switches to the error state with no text; any other
                    // failure shows "?" in that cell.
                    nextState = 7;
                    messageText = "";
                } catch (Exception e) {
                    scoreRows[table][j][colIndex] = "?";
                }
                value = value.next;
                j++;
            }
            rowNode = rowNode.next;
        }
        return 0;
    }

}
