/*
 * Loads packed game assets and localized strings from class-path resources. load reads a 98-entry
 * offset table at the head of "r0", caches 88 images and 9 byte blobs, and then loads the locale
 * stored in setting 2. readBytes and openStream find any entry by its id, and getSize works out
 * its length from neighbouring offsets. Strings sit in the locale files "l0", "l1" and so on,
 * indexed by 137 offsets, and getFormattedText reads them through one shared stream. Both streams
 * track their position so that forward reads skip ahead instead of reopening; -2 marks the
 * position as unknown.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Resource ids carry the entry index in the low 15 bits and the packed file
 * number from bit 16 upwards; the sign bit marks an entry stored as its own file.
 */
public final class Resources {
	private static Resources instance = null;
	/**
	 * A non-negative value is a byte offset inside a packed file; a negative value is the negated
	 * size of an entry stored as its own file.
	 */
	private static int[] offsets;
	private static int[] textOffsets;
	/**
	 * The byte position of dataStream within the resource file resourceName.
	 */
	private static int streamPos = -2;
	private static DataInputStream dataStream;
	private static String resourceName;
	/**
	 * The index of the string that textStream is positioned at.
	 */
	private static int lastTextIndex = -2;
	private static DataInputStream textStream;
	private static Image[] images;
	private static byte[][] blobs;
	private static String[] locales;
	private static int localeIndex = 0;

	private Resources() {
	}

	public static void load() {
		if (instance == null) {
			instance = new Resources();
		}

		try {
			resourceName = "r0";
			InputStream input = instance.getClass().getResourceAsStream(resourceName);
			dataStream = new DataInputStream(input);
			offsets = new int[98];

			int i;
			for (i = 0; i < offsets.length; ++i) {
				offsets[i] = dataStream.readInt();
			}

			// The stream now sits just past the table, at 98 * 4 = 392 bytes.
			streamPos = offsets.length * 4;
			int file = 0;
			images = new Image[88];

			// Packed entries are read first and in table order, so each read only skips forward on
			// the open stream; separate-file reads reset streamPos, so they come afterwards.
			for (i = 0; i < 88; ++i) {
				if (offsets[i] >= 0) {
					// Entries in r0 start after the table, so an offset of 0 begins the next
					// packed file: the first such entry and those after it get file 1, which is
					// "r1".
					if (offsets[i] == 0) {
						++file;
					}

					images[i] = getImage(i | file << 16);
				}
			}

			file = 0;
			blobs = new byte[9][];

			for (i = 88; i < 97; ++i) {
				if (offsets[i] >= 0) {
					if (offsets[i] == 0) {
						++file;
					}

					blobs[i - 88] = readBytes(i | file << 16);
				}
			}

			for (i = 0; i < 88; ++i) {
				if (offsets[i] < 0) {
					images[i] = getImage(i | Integer.MIN_VALUE);
				}
			}

			for (i = 88; i < 97; ++i) {
				if (offsets[i] < 0) {
					blobs[i - 88] = readBytes(i | Integer.MIN_VALUE);
				}
			}

			lastTextIndex = -2;
			textOffsets = new int[137];
			loadLocale(SaveStore.getSetting(2));
		} catch (Exception e) {
		}

	}

	public static byte[] readBytes(int index) {
		byte[] bytes = null;
		if (index != -1) {
			// Blobs already cached are returned without any I/O.
			if ((index & 0x7fff) >= 88) {
				bytes = blobs[(index & 0x7fff) - 88];
			}

			if (bytes == null) {
				try {
					int file = (index & Integer.MAX_VALUE) >> 16;

					DataInputStream input;
					// The open stream is reused only when it is the same packed file and the entry
					// lies at or after the current position; otherwise it is reopened from the
					// start.
					if (streamPos != -2 && offsets[index & 0x7fff] >= streamPos && resourceName.equals("r" + file) && (index & Integer.MIN_VALUE) == 0) {
						dataStream.skipBytes(offsets[index & 0x7fff] - streamPos);
						input = dataStream;
					} else {
						if (dataStream != null) {
							dataStream.close();
							dataStream = null;
						}

						resourceName = "r" + file;
						input = openStream(index);
					}

					bytes = new byte[getSize(index)];
					input.readFully(bytes);
					// Only packed files keep their stream and position open for the next
					// sequential read.
					if ((index & Integer.MIN_VALUE) == 0) {
						streamPos = offsets[index & 0x7fff] + bytes.length;
						dataStream = input;
					} else {
						streamPos = -2;
						input.close();
					}
				} catch (Exception e) {
				}
			}
		}

		return bytes;
	}

	public static DataInputStream openStream(int index) {
		DataInputStream input = null;
		if (index != -1) {
			try {
				// A cached blob is served from memory, even when the caller wants a stream.
				if ((index & 0x7fff) >= 88) {
					int blobIndex = (index & 0x7fff) - 88;
					if (blobs[blobIndex] != null) {
						input = new DataInputStream(new ByteArrayInputStream(blobs[blobIndex]));
					}
				}

				if (input == null) {
					String name;
					if ((index & Integer.MIN_VALUE) != 0) {
						name = "" + (index & 0x7fff);
					} else {
						name = "r" + ((index & Integer.MAX_VALUE) >> 16);
					}

					input = new DataInputStream(instance.getClass().getResourceAsStream(name));
					if ((index & Integer.MIN_VALUE) == 0) {
						input.skipBytes(offsets[index & 0x7fff]);
					}
				}
			} catch (Exception e) {
			}
		}

		// The shared position is marked unknown, so the next readBytes reopens rather than
		// trusting dataStream.
		streamPos = -2;
		return input;
	}

	public static Image getImage(int index) {
		Image image = null;
		// A cached image is returned directly; otherwise its bytes are read and decoded.
		if (index != -1 && (image = images[index & 0x7fff]) == null) {
			byte[] data = readBytes(index);

			try {
				image = Image.createImage(data, 0, data.length);
			} catch (Exception e) {
			}
		}

		return image;
	}

	private static int getSize(int index) {
		int size = 0;
		if (index != -1) {
			int first = index & 0x7fff;
			if ((index & Integer.MIN_VALUE) == 0) {
				int last;
				// skip entries that are stored as separate files
				for (last = first + 1; offsets[last] < 0; ++last) {
				}

				// The size runs to the next packed entry: with offsets[3]=500, offsets[4]=-200 and
				// offsets[5]=820, entry 3 has 320 bytes.
				if (last < 97 && offsets[last] > offsets[first]) {
					size = offsets[last] - offsets[first];
				} else {
					// When no later entry starts after this one, the end offset for the file comes
					// from slot 97 plus the file number.
					size = offsets[97 + ((index & Integer.MAX_VALUE) >> 16)] - offsets[first];
				}
			} else {
				// separate files store their negated size in the table
				size = -offsets[first];
			}
		}

		return size;
	}

	public static void closeStreams() {
		try {
			if (dataStream != null) {
				streamPos = -2;
				dataStream.close();
				dataStream = null;
			}

			if (textStream != null) {
				lastTextIndex = -2;
				textStream.close();
				textStream = null;
			}
		} catch (Exception e) {
		}

	}

	public static String[] getLocales() {
		if (locales == null) {
			Vector list = new Vector();

			try {
				int n = 0;

				InputStream input;
				// Locale files are probed in order until the first missing one.
				while ((input = instance.getClass().getResourceAsStream("l" + n)) != null) {
					if (textStream != null) {
						textStream.close();
					}
					textStream = new DataInputStream(input);
					// The 7 leading bytes hold the code string that findLocale reads; the display
					// name follows them.
					textStream.skipBytes(7);
					list.addElement(textStream.readUTF());
					textStream.close();
					textStream = null;
					++n;
				}
			} catch (IOException e) {
			}

			locales = new String[list.size()];

			for (int i = 0; i < locales.length; ++i) {
				locales[i] = (String) list.elementAt(i);
			}

			// textStream was replaced, so the cached text position no longer holds.
			lastTextIndex = -2;
		}

		return locales;
	}

	public static int findLocale() {
		int index = -1;

		try {
			int n = 0;
			String language;
			if ((language = System.getProperty("microedition.locale")) != null) {
				InputStream input;
				while ((input = instance.getClass().getResourceAsStream("l" + n)) != null) {
					if (textStream != null) {
						textStream.close();
					}
					textStream = new DataInputStream(input);
					String code = textStream.readUTF();
					textStream.close();
					textStream = null;
					// Only the first two characters are compared; for example, a device locale
					// "en-GB" matches a code that starts "en". The result is -1 when nothing
					// matches.
					if (code.substring(0, 2).equals(language.substring(0, 2))) {
						index = n;
						break;
					}

					++n;
				}
			}

			lastTextIndex = -2;
		} catch (Exception e) {
		}

		return index;
	}

	public static void loadLocale(int index) {
		try {
			InputStream input;
			// If the file is missing, the current locale and its offsets are kept.
			if ((input = instance.getClass().getResourceAsStream("l" + index)) == null) {
				return;
			}

			if (textStream != null) {
				textStream.close();
			}
			textStream = new DataInputStream(input);
			textStream.skipBytes(7);
			textStream.readUTF();

			for (int i = 0; i < textOffsets.length; ++i) {
				textOffsets[i] = textStream.readInt();
			}

			lastTextIndex = -2;
			localeIndex = index;
		} catch (Exception e) {
		}

	}

	/**
	 * Only the first occurrence is replaced.
	 */
	static String replace(String text, String from, String to) {
		int index = text.indexOf(from);
		return index >= 0 ? text.substring(0, index) + to + text.substring(index + from.length()) : text;
	}

	public static synchronized String getText(int index) {
		return getFormattedText(index, null);
	}

	/**
	 * Strings are usually fetched in ascending order, so after reading index n the stream is left
	 * at n+1 and a later index only needs a forward skip; a lower index reopens the file. The
	 * method is synchronized because textStream is shared.
	 */
	public static synchronized String getFormattedText(int index, String[] arg) {
		String text = null;
		if (index != -1) {
			try {
				if (lastTextIndex != -2 && index >= lastTextIndex) {
					textStream.skipBytes(textOffsets[index] - textOffsets[lastTextIndex]);
				} else {
					if (textStream != null) {
						textStream.close();
						textStream = null;
					}

					InputStream input = instance.getClass().getResourceAsStream("l" + localeIndex);
					textStream = new DataInputStream(input);
					textStream.skipBytes(textOffsets[index]);
				}

				text = textStream.readUTF();
				// 136 is the last string, so after it there is no next position to keep.
				if (index < 136) {
					lastTextIndex = index + 1;
				} else {
					lastTextIndex = -2;
				}

				if (arg != null) {
					int i;
					// A single argument fills "%U"; several arguments fill "%0U", "%1U" and so on,
					// the first match of each.
					if (arg.length == 1) {
						text = replace(text, "%U", arg[0]);
					} else {
						for (i = 0; i < arg.length; ++i) {
							text = replace(text, "%" + i + "U", arg[i]);
						}
					}
				}
			} catch (Exception e) {
			}
		}

		return text;
	}
}
