import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Saved records (one record store each), the settings, and what the dialogs hand back: the list
 * selection and the typed texts.
 */
public final class SaveStore {
	/** Index of the selected list item. */
	static int selectedIndex;
	/** List icons; this version has none. */
	static Image[] icons;
	private static String[] inputTexts = new String[2];
	private static int[] settings;
	private static DataInputStream input;
	private static ByteArrayOutputStream output;
	private static String outputName;

	private SaveStore() {
	}

	/**
	 * Returns a stream over the stored record, or null when there is none.
	 */
	static DataInputStream openRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			input = new DataInputStream(new ByteArrayInputStream(data));
			return input;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a stream whose bytes closeRecord stores as the record, replacing the old one.
	 */
	static DataOutputStream createRecord(String name) {
		outputName = name;
		output = new ByteArrayOutputStream();
		return new DataOutputStream(output);
	}

	/**
	 * Stores what was written since createRecord; after a read it only closes the stream.
	 */
	static void closeRecord() {
		try {
			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				byte[] data = output.toByteArray();
				output = null;
				RecordStore store = RecordStore.openRecordStore(outputName, true);
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Settings are ints in a record of their own; an unset one is 0. Setting 2 is the language,
	 * setting 10 opens the score screens on their menus.
	 */
	static int getSetting(int index) {
		if (settings == null) {
			settings = new int[16];
			try {
				DataInputStream in = openRecord("settings");
				for (int i = 0; i < settings.length; i++) {
					settings[i] = in.readInt();
				}
			} catch (Exception e) {
			}
			closeRecord();
		}
		return settings[index];
	}

	static void setSetting(int index, int value) {
		getSetting(index);
		settings[index] = value;
		try {
			DataOutputStream out = createRecord("settings");
			for (int i = 0; i < settings.length; i++) {
				out.writeInt(settings[i]);
			}
		} catch (Exception e) {
		}
		closeRecord();
	}

	static String getInputText(int index) {
		return inputTexts[index];
	}

	static void setInputText(int index, String text) {
		inputTexts[index] = text;
	}
}
