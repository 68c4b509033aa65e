/*
 * Checks the text files and HandlerFonts. Each of the six languages must hold 80 CR LF lines of
 * plain ASCII, every text must be non-empty, and every listed dialog must start with a portrait
 * character and end with a space. The later tests use data files 6 and 7 to check UTF-8 and
 * single-byte decoding, and compare pages drawn by printDialogBoxe pixel by pixel.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextsTest
{
	/**
	 * Every text that the code prints as a dialog box.
	 */
	static final int[] DIALOGS = { 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 26, 27, 28, 29, 60, 61, 62,
			63, 64, 67, 68, 69, 71, 72, 73, 74, 75, 76, 77, 78, 79 };

	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
	}

	@Test
	public void everyLanguageHoldsEightyTextsAndEveryDialogBeginsWithAPortrait() throws Exception
	{
		HandlerFonts fonts = new HandlerFonts((short) 128, (short) 160, new int[] { 0, 1 }, 80, 3);
		for (byte language = 0; language < 6; language++)
		{
			InputStream file = getClass().getResourceAsStream("/txt/" + language + ".txt");
			int lineEnds = 0;
			int previous = 0;
			// Reads raw bytes so that each LF can be checked against the byte before it, which
			// must be CR, and every byte must be below 0x80.
			for (int c = file.read(); c != -1; c = file.read())
			{
				if (c == '\n')
				{
					assertEquals("CR LF in " + language, '\r', previous);
					lineEnds++;
				}
				assertTrue("plain ASCII in " + language, c < 0x80);
				previous = c;
			}
			file.close();
			// 80 line ends for 80 texts means that the last text also ends in CR LF.
			assertEquals(80, lineEnds);

			fonts.loadTexts(language);
			String[] texts = (String[]) Host.field(fonts, "texts");
			for (int id = 0; id < 80; id++)
				assertTrue("text " + id + " of " + language, texts[id].length() > 0 && texts[id].indexOf('\n') < 0);
			for (int i = 0; i < DIALOGS.length; i++)
			{
				String dialog = texts[DIALOGS[i]];
				// The first character must be 0, 1, 2 or 9, and the text must end in a space.
				assertTrue("portrait of " + DIALOGS[i] + " in " + language, "0129".indexOf(dialog.charAt(0)) >= 0);
				assertTrue("last word of " + DIALOGS[i] + " in " + language, dialog.endsWith(" "));
			}
		}
	}

	/**
	 * Test data: txt/6.txt, UTF-8 with a byte order mark and CR LF line ends; txt/7.txt, one
	 * single-byte line.
	 */
	static HandlerFonts fonts(int language)
	{
		HandlerFonts fonts = new HandlerFonts((short) 128, (short) 160, new int[] { 0, 1 }, 80, 3);
		fonts.loadTexts((byte) language);
		return fonts;
	}

	/**
	 * Where the last page drawn by page ends.
	 */
	static int end;

	/**
	 * The pixels of the first page of a dialog.
	 */
	static String page(HandlerFonts fonts, int textID)
	{
		Image image = Image.createImage(128, 160);
		Graphics g = image.getGraphics();
		// the glyphs are white
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		// The return value is kept in end for the tests. For the test data it is -1 when text 1
		// ends on this page, and 10 or 9 for texts 2 and 3.
		end = fonts.printDialogBoxe(g, textID, 1, 0, 0, 0, 7);
		int[] pixels = new int[128 * 160];
		image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
		StringBuffer page = new StringBuffer();
		// Each pixel is written as a number followed by a comma, so two pages compare equal
		// exactly when every pixel matches.
		for (int i = 0; i < pixels.length; i++)
			page.append(pixels[i]).append(',');
		return page.toString();
	}

	@Test
	public void aUtf8FileWithCrLfStartsEachTextWithItsPortrait() throws Exception
	{
		HandlerFonts fonts = fonts(6);
		assertEquals("9one two", ((String[]) Host.field(fonts, "texts"))[1]);
		page(fonts, 1);
		assertEquals(-1, end);
	}

	@Test
	public void aDialogShowsItsLastWordAndTheWordBeforeAPageEnd() throws Exception
	{
		HandlerFonts fonts = fonts(6);
		// Equal pixel strings for texts 0 and 1 show that the last word draws the same way in
		// both.
		assertTrue("no space after the last word", page(fonts, 0).equals(page(fonts, 1)));
		String spaced = page(fonts, 2);
		assertEquals(10, end);
		assertTrue("no space before the asterisk", spaced.equals(page(fonts, 3)));
		assertEquals(9, end);
	}

	@Test
	public void aSingleByteFileKeepsItsAccentedLetters() throws Exception
	{
		assertEquals("caf\u00e9", ((String[]) Host.field(fonts(7), "texts"))[0]);
	}

	@Test
	public void theSystemFontPrintsAtTheBottomAndTheCentre() throws Exception
	{
		HandlerFonts fonts = new HandlerFonts((short) 128, (short) 160, null, 80, 3);
		Graphics g = Image.createImage(128, 160).getGraphics();
		// With null in place of the font list, both anchored prints only need to complete.
		fonts.print(g, 0, 0, "Pause", Graphics.BOTTOM | Graphics.LEFT, 0);
		fonts.print(g, 0, 0, "Pause", Graphics.VCENTER | Graphics.HCENTER, 0);
	}
}
