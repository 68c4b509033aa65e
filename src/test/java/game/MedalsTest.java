/*
 * Writes records 0 to 6 as 1 except record 3, then goes to the menu. Each earned record must have
 * a medal bitmap, record 3 none, and medal 7 none, since one of the seven is missing.
 */
package game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MedalsTest
{
	@Test
	public void theMenuShowsTheEarnedMedalsAndMedalSevenOnlyWithAllSeven() throws Exception
	{
		Host.start();
		assertTrue(Host.waitFor("splashState", 3, 5000));
		for (int i = 0; i < 7; i++)
			Recorder.saveRecord(i, (byte) (i == 3 ? 0 : 1));
		Host.toMenu();
		Bitmap[] medals = (Bitmap[]) Host.field(Host.screen, "medalBitmaps");
		for (int i = 0; i < 7; i++)
		{
			if (i == 3)
				assertNull(medals[i]);
			else
				assertNotNull(medals[i]);
		}
		assertNull(medals[7]);
	}
}
