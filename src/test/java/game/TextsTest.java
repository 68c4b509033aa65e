package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

public class TextsTest
{
	/**
	 * Every text that the code prints as a dialog box.
	 */
	static final int[] DIALOGS = { 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 26, 27, 28, 29, 60, 61, 62,
			63, 64, 67, 68, 69, 71, 72, 73, 74, 75, 76, 77, 78, 79 };

	@Test
	public void everyLanguageHoldsEightyTextsAndEveryDialogBeginsWithAPortrait() throws Exception
	{
		Host.start();
		HandlerFonts fonts = new HandlerFonts((short) 128, (short) 160, new int[] { 0, 1 }, 80, 3);
		for (byte language = 0; language < 6; language++)
		{
			InputStream file = getClass().getResourceAsStream("/txt/" + language + ".txt");
			int lineEnds = 0;
			int previous = 0;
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
			assertEquals(80, lineEnds);

			fonts.loadTexts(language);
			String[] texts = (String[]) Host.field(fonts, "texts");
			for (int id = 0; id < 80; id++)
				assertTrue("text " + id + " of " + language, texts[id].length() > 0 && texts[id].indexOf('\n') < 0);
			for (int i = 0; i < DIALOGS.length; i++)
			{
				String dialog = texts[DIALOGS[i]];
				assertTrue("portrait of " + DIALOGS[i] + " in " + language, "0129".indexOf(dialog.charAt(0)) >= 0);
				assertTrue("last word of " + DIALOGS[i] + " in " + language, dialog.endsWith(" "));
			}
		}
	}
}
