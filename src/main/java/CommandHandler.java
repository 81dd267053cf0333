import javax.microedition.lcdui.Command;

/**
 * What a screen may do with the canvas's commands and keys.
 */
public interface CommandHandler {
	void removeCommand(Command command);

	/**
	 * While inactive, key presses are ignored; commands still arrive.
	 */
	void setActive(boolean active);
}
