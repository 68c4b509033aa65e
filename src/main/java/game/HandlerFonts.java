/*
 * Draws text either from bitmap font sheets of 13 by 6 frames or, when no font ids are given, with
 * the large bold system font in grey. loadTexts reads one language file into texts, one entry per
 * line, and must run before the print by text ID and before printDialogBoxe. The anchored print
 * methods compute an offset inside the box and hand it to the positional print, which maps each
 * character to a sheet frame. printDialogBoxe word-wraps a text into pages beside an optional
 * portrait.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HandlerFonts {
	// Constants

	public static final byte LANG_FR = 0;

	public static final byte LANG_EN = 1;

	public static final byte LANG_DE = 2;

	public static final byte LANG_SP = 3;

	public static final byte LANG_PT = 4;

	public static final byte LANG_IT = 5;

	private static final byte FONT_COLUMNS = 13;
	private static final byte FONT_ROWS = 6;

	// Properties

	private short boxWidth;

	/**
	 * This is the box size that the anchored prints align within; boxWidth also bounds the length
	 * of a dialog line.
	 */
	private short boxHeight;

	private String[] texts;

	private int textCount;

	private Bitmap[] dialogBitmaps;

	private Bitmap dialogueBoard;

	private int dialogCount;

	private Bitmap[] fontBitmaps;

	private int fontCount;

	private Font font;

	private int color;

	private boolean utf8;

	// Constructor

	public HandlerFonts(short width, short height, int[] ids, int txtCount,
			int dlgCount) {
		boxWidth = width;
		boxHeight = height;

		textCount = txtCount;

		int i = 0;
		dialogCount = dlgCount;
		dialogBitmaps = new Bitmap[dialogCount];

		for (i = 0; i < dialogCount; ++i) {
			dialogBitmaps[i] = new Bitmap("/gfx/dialog" + i + ".png", 1, 1);
		}

		dialogueBoard = new Bitmap("/gfx/dialogue_board.png", 1, 1);

		// Without font ids, fontBitmaps stays null, and getWidth, getHeight and the print methods
		// test for that to use the system font instead.
		if (ids != null) {
			fontCount = ids.length;
			fontBitmaps = new Bitmap[fontCount];

			for (i = 0; i < fontCount; ++i) {
				fontBitmaps[i] = new Bitmap("/gfx/font" + ids[i] + ".png",
						FONT_COLUMNS, FONT_ROWS);
			}
		} else {
			fontBitmaps = null;
			color = 0xaaaaaa;
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_LARGE);
		}
	}

	// Custom Methods

	public void delete() {
		int i = 0;

		for (i = 0; i < dialogCount; i++) {
			dialogBitmaps[i] = null;
		}
		dialogBitmaps = null;
		// texts is null until loadTexts, as when the host closes the game at the language choice.
		for (i = 0; texts != null && i < textCount; i++) {
			texts[i] = null;
		}
		texts = null;
		font = null;
		// fontCount stays 0 when no font ids were given, so this loop does not touch the null
		// fontBitmaps.
		for (i = 0; i < fontCount; i++) {
			fontBitmaps[i] = null;
		}

		fontBitmaps = null;
		System.gc();
	}

	public short getWidth(int id) {
		// The system font has no fixed width, so the width of 'X' stands for every character, and
		// id is ignored in that case.
		if (fontBitmaps == null)
			return (short) font.charWidth('X');
		return fontBitmaps[id].getWidth();
	}

	public short getHeight(int id) {
		if (fontBitmaps == null)
			return (short) font.getHeight();
		return fontBitmaps[id].getHeight();
	}

	public void loadTexts(byte language) {
		int i = 0;
		int index = 0;

		// Each entry starts empty, so lines missing from the file read as empty strings.
		texts = new String[textCount];
		for (i = 0; i < textCount; ++i) {
			texts[i] = "";
		}

		InputStream s = getClass().getResourceAsStream(
				"/txt/" + language + ".txt");
		try {
			byte[] buffer = new byte[3];
			s.read(buffer);

			// A UTF-8 byte order mark marks the file as UTF-8
			utf8 = (buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF);
			s.close();
			s = null;

			// The file is opened again so that decoding starts from its first byte after the
			// three-byte check.
			s = getClass().getResourceAsStream(
					"/txt/" + language + ".txt");
			buffer = new byte[1];

			if (utf8) {
				// Skip the byte order mark
				s.read(buffer);
				s.read(buffer);
				s.read(buffer);

				// Reading stops at end of file or once textCount lines are read. A lead byte below
				// 224 starts a two-byte sequence and a higher one a three-byte sequence, so C3 A9
				// gives (0x03 << 6) | 0x29 = 0xE9.
				while (s.read(buffer) != -1 && index < textCount) {

					int code = buffer[0] & (0xff);
					if (code >= 128) {
						if (code < 224) {
							code = (code & (0x1f)) << 6;
							s.read(buffer);
							code |= buffer[0] & 0x3f;
						} else {
							code = (code & (0xf)) << 12;
							s.read(buffer);
							code |= (buffer[0] & 0x3f) << 6;
							s.read(buffer);
							code |= buffer[0] & 0x3f;
							if (code == 0xfeff) // a byte order mark is skipped
								continue;
						}
					}

					// A carriage return moves to the next text; the line feed that follows is
					// skipped.
					if (code == 0xd) {
						s.read(buffer);
						index += 1;
						continue;
					}
					texts[index] += (char) code;
				}
			} else {
				// Without a byte order mark, each byte is taken as one character from 0 to 255.
				while (s.read(buffer) != -1 && index < textCount) {

					if (buffer[0] == 0xd) // If the byte represents a line-jump
					{
						s.read(buffer);
						index += 1;
					} else
						texts[index] += (char) (buffer[0] & 0xff);
				}
			}

			s.close();
		} catch (IOException exception) {
			System.out.println("ERROR: Invalide traduction file");
		}
	}

	// By ID
	public void print(Graphics gph, int boxX, int boxY, int textID,
			int anchor, int id) {
		if (textID >= textCount) {
			System.out.println("ERROR: Invalide text index");
			return;
		}

		int offsetX = 0;
		int offsetY = 0;

		int strWidth = 0;

		// Bitmap fonts are fixed-width, so the width is length times frame width: 4 characters of
		// 8 pixels give 32.
		if (fontBitmaps == null)
			strWidth = font.stringWidth(texts[textID]);
		else
			strWidth = texts[textID].length() * getWidth(id);

		if ((anchor & Graphics.RIGHT) != 0) {
			offsetX = boxWidth - strWidth;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			offsetY = boxHeight - getHeight(id);
		}
		// The centre tests come after the right and bottom tests, so HCENTER or VCENTER wins when
		// both are set. With boxWidth 176 and strWidth 32, HCENTER gives (176 - 32) >> 1 = 72, and
		// without these flags the offset stays 0.
		if ((anchor & Graphics.HCENTER) != 0) {
			offsetX = (boxWidth - strWidth) >> 1;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			offsetY = (boxHeight - getHeight(id)) >> 1;
		}
		print(gph, (short) (boxX + offsetX), (short) (boxY + offsetY),
				texts[textID], id);
	}

	// By text
	public void print(Graphics gph, int boxX, int boxY, String str, int anchor,
			int id) {
		int offsetX = 0;
		int offsetY = 0;
		int strWidth = 0;

		if (fontBitmaps == null)
			strWidth = font.stringWidth(str);
		else
			strWidth = str.length() * fontBitmaps[id].getWidth();

		if ((anchor & Graphics.RIGHT) != 0) {
			offsetX = boxWidth - strWidth;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			offsetY = boxHeight - getHeight(id);
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			offsetX = (boxWidth - strWidth) >> 1;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			offsetY = (boxHeight - getHeight(id)) >> 1;
		}
		print(gph, (short) (boxX + offsetX), (short) (boxY + offsetY), str, id);
	}

	public void print(Graphics gph, short x, short y, String str, int id) {
		if (fontBitmaps == null) {
			gph.setFont(font);
			gph.setColor(color);

			gph.drawString(str, x, y, 0);
		} else {
			int strLength = str.length();
			char character = ' ';
			int frame = 0;
			int frameEx = 0;

			for (int i = 0; i < strLength; ++i) {
				character = str.charAt(i);
				frame = character;
				frameEx = 0;

				// A space only advances x by one frame width and draws nothing.
				if (character == ' ') {
					x += fontBitmaps[id].getWidth();
					continue;
				}

				// In the sheet layout, A to Z are frames 0 to 25 and a to z are 26 to 51 ('a' is
				// 97 - 71). Digits are 52 to 61 and punctuation runs from 62 up, with '$' at 77,
				// the sheet's last frame.
				if (character >= 'a' && character <= 'z')
					frame = character - 65 - 6;
				else if (character >= 'A' && character <= 'Z')
					frame = character - 65;
				else if (character >= '0' && character <= '9')
					frame = character - 48 + 4 * FONT_COLUMNS;
				else if (character == '!')
					frame = 4 * FONT_COLUMNS + 10;
				else if (character == '?')
					frame = 4 * FONT_COLUMNS + 11;
				else if (character == ',')
					frame = 4 * FONT_COLUMNS + 12;
				else if (character == '.')
					frame = 4 * FONT_COLUMNS + 13;
				else if (character == ':')
					frame = 4 * FONT_COLUMNS + 14;
				else if (character == '\'')
					frame = 4 * FONT_COLUMNS + 15;
				else if (character == '`')
					frame = 4 * FONT_COLUMNS + 16;
				else if (character == '"')
					frame = 4 * FONT_COLUMNS + 17;
				else if (character == '/')
					frame = 4 * FONT_COLUMNS + 18;
				else if (character == '+')
					frame = 4 * FONT_COLUMNS + 19;
				else if (character == '-')
					frame = 4 * FONT_COLUMNS + 20;
				else if (character == '&')
					frame = 4 * FONT_COLUMNS + 21;
				else if (character == '(')
					frame = 4 * FONT_COLUMNS + 22;
				else if (character == ')')
					frame = 4 * FONT_COLUMNS + 23;
				else if (character == '$')
					frame = 4 * FONT_COLUMNS + 25;
				else {
					System.out
							.println(character + " is not supported.");
					frame = -1;
				}

				// An unsupported character gets frame -1, which drawFrame rejects as out of range.
				fontBitmaps[id].drawFrame(gph, x, y, frame);
				if (frameEx != 0)
					fontBitmaps[id].drawFrame(gph, x, y, frameEx);

				switch (id) {
				case 0:
					x += fontBitmaps[0].getWidth();
					break;
				case 1:
					x += fontBitmaps[1].getWidth();
					break;
				}
			}
		}
	}

	// Prints the text from startCharID on; returns where to continue, or -1 when done
	int printDialogBoxe(Graphics gph, int textID, int startCharID, int boxX,
			int boxY, int fontID, int maxLines) {
		// firstWord holds the current line and secondWord holds the word being read.
		String firstWord = "";
		String secondWord = "";
		String text = texts[textID];
		// The first character is a digit that chooses the portrait, and 9 means none, so the text
		// is centred and limited to maxLines lines. Otherwise the board is drawn at the left edge
		// under the portrait, text starts right of the portrait 2 pixels down, and the portrait's
		// height limits the page.
		int portraitId = text.charAt(0) - '0';
		int offsetX = 0;
		int offsetY = 0;
		int anchor = Graphics.HCENTER;
		int maxOffset = maxLines * fontBitmaps[fontID].getHeight();

		if (portraitId != 9) {
			anchor = Graphics.TOP | Graphics.LEFT;
			maxOffset = dialogBitmaps[portraitId].getHeight();
			offsetX = dialogBitmaps[portraitId].getWidth();
			dialogueBoard.draw(gph, 0, boxY);
			offsetY += 2;
		}

		// Line length is counted in characters: with boxWidth 176, boxX 0, a 48-pixel portrait and
		// an 8-pixel font, (176 - 48) / 8 = 16.
		int maxWidth = (boxWidth - (boxX + offsetX)) / fontBitmaps[fontID].getWidth();

		// Past the last character, a pending word is placed as an asterisk places it.
		for (int i = startCharID; i < text.length() || secondWord.length() != 0; ++i) {
			char character = i < text.length() ? text.charAt(i) : '*';

			// An asterisk ends a page once the word before it is placed; the returned index
			// resumes after it.
			if (character == '*' && secondWord.length() == 0) {
				if (portraitId != 9) {
					dialogBitmaps[portraitId].draw(gph, boxX, boxY);
				}
				print(gph, boxX + offsetX, boxY + offsetY, firstWord, anchor,
						fontID);
				return i + 1;
			}

			else if (character == ' ' || character == '*') {
				// A word that would overflow the line first flushes the line. With maxWidth 16, a
				// 12-character line and a 5-character word give 12 + 1 + 5 = 18, so the line is
				// printed and the word starts the next one.
				if (firstWord.length() + 1 + secondWord.length() > maxWidth) {
					print(gph, boxX + offsetX, boxY + offsetY, firstWord,
							anchor, fontID);
					firstWord = "";
					offsetY += fontBitmaps[fontID].getHeight();

					if (offsetY + fontBitmaps[fontID].getHeight() > maxOffset) {
						if (portraitId != 9) {
							dialogBitmaps[portraitId].draw(gph, boxX, boxY);
						}
						// Here i is the space or asterisk after the pending word, so the returned
						// index is that word's first character and the next call begins with it.
						return i - secondWord.length();
					}
				}

				// A reference check works because firstWord is empty only as the literal it is set
				// to.
				if (firstWord == "")
					firstWord = secondWord;
				else
					firstWord += " " + secondWord;
				secondWord = "";
				// The asterisk is read again, now with its word placed.
				if (character == '*')
					--i;
			} else {
				secondWord += character;
			}
		}
		// The text has ended, so the last line is printed and -1 signals that no page remains.
		if (portraitId != 9) {
			dialogBitmaps[portraitId].draw(gph, boxX, boxY);
		}

		print(gph, boxX + offsetX, boxY + offsetY, firstWord, anchor,
				fontID);
		return -1;
	}
}
