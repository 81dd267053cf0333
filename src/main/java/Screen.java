import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen the canvas runs in place of its own modes: the local high scores and the online
 * leaderboard.
 */
public interface Screen {
	void init(GameMIDlet midlet, Canvas canvas, CommandHandler commandHandler);

	/**
	 * Records the values for the table and returns the rank reached, 1 to 3, or 4.
	 */
	int submitScore(int table, int[] values);

	/**
	 * Called when the screen is opened from the main menu, after setting 10 is set to 1.
	 */
	void checkStart();

	/**
	 * Called every frame with the elapsed milliseconds twice.
	 */
	void handleInput(int elapsed, int frameTime);

	/**
	 * Called every frame after handleInput; hands control back to the canvas when the screen is done.
	 */
	void fireAction();

	void paint(Graphics g, boolean firstLayer);

	void handleKey(int keyCode, int gameAction);

	void handleCommand(Command command);
}
