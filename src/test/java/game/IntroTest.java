/*
 * Goes from the menu into the space intro (scene 2) and confirms each dialog as it opens, keeping
 * each distinct id. The intro must show 12 to 15 in that order and land in stage 1 with the player
 * at x 84.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class IntroTest
{
	@Test
	public void theSpaceIntroPlaysItsDialogsAndGoesOnToStageOne() throws Exception
	{
		Host.start();
		Host.toMenu();
		Host.press(Host.SELECT);
		assertTrue(Host.waitFor("menuAnimState", -1, 3000));
		Host.press(Host.SELECT);
		assertTrue(Host.waitFor("scene", 2, 2000));

		Vector dialogs = new Vector();
		long end = System.currentTimeMillis() + 60000;
		while (Host.get("stageIndex") == 0 && System.currentTimeMillis() < end)
		{
			int dialog = Host.get("dialogId");
			if (dialog != 0)
			{
				if (!dialogs.contains(new Integer(dialog)))
					dialogs.addElement(new Integer(dialog));
				// the intro waits while a dialog is open
				int frame = Host.get("frameCounter");
				Thread.sleep(4 * Host.CYCLE);
				// An unchanged frameCounter after four cycles shows the open dialog holds the
				// intro.
				assertEquals(frame, Host.get("frameCounter"));
				Host.press(Host.SELECT);
			}
			// Polls every 10 ms, for at most 60 s, until stageIndex leaves 0.
			Thread.sleep(10);
		}
		assertEquals("[12, 13, 14, 15]", dialogs.toString());
		assertEquals(1, Host.get("stageIndex"));
		assertTrue("stage 1 lands and plays", Host.waitFor("gameState", 2, 10000));
		assertEquals(84, Play.x());
	}
}
