/*
 * Picks flag 2 with two DOWN presses and 5. The first text the fonts hold must match the first
 * line of /txt/2.txt, read as ASCII, and read Spielen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

public class LanguageTest
{
	@Test
	public void theFlagChosenLoadsTheTextsOfItsLanguage() throws Exception
	{
		Host.start();
		assertTrue(Host.waitFor("splashState", 3, 5000));
		// 0 FR, 1 EN, 2 DE: two steps down, confirmed with 5
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		assertEquals(2, Host.get("flagCursor"));
		Host.press('5');
		assertTrue(Host.waitFor("scene", 1, 2000));

		BufferedReader file = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/txt/2.txt"), "US-ASCII"));
		String play = file.readLine();
		file.close();
		String[] texts = (String[]) Host.field(Host.field(Host.screen, "fonts"), "texts");
		assertEquals(play, texts[0]);
		assertEquals("Spielen", texts[0]);
	}
}
