/*
 * Walks the stage list from the main menu with two stages unlocked. Selecting index 2 leaves
 * startLevel false and scene at 1, the right soft key goes back to the menu, and a fresh selection
 * starts index 0, reaching scene 2 and then gameState 1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageListTest
{
	@Test
	public void lockedStagesRefuseTheRightSoftKeyReturnsAndAnUnlockedStageStarts() throws Exception
	{
		Host.start();
		Host.toMenu();
		Host.press(Host.SELECT);
		assertTrue(Host.waitFor("menuMode", 0, 3000));
		assertTrue(Host.waitFor("menuAnimState", -1, 3000));
		assertEquals(2, Host.get("unlockedStages"));

		Host.press(Host.DOWN);
		assertTrue(Host.waitFor("menuAnimState", -1, 3000));
		Host.press(Host.DOWN);
		assertTrue(Host.waitFor("menuAnimState", -1, 3000));
		assertEquals(2, Host.get("stageIndex"));
		Host.press(Host.SELECT);
		// Waits five cycles so that a start, had one happened, would show in startLevel and scene.
		Thread.sleep(5 * Host.CYCLE);
		assertFalse((Boolean) Host.field(Host.screen, "startLevel"));
		assertEquals(1, Host.get("scene"));

		Host.press(Host.SOFT_RIGHT);
		assertTrue(Host.waitFor("menuMode", -1, 3000));
		assertTrue(Host.waitFor("menuAnimState", -1, 3000));

		Host.press(Host.SELECT);
		assertTrue(Host.waitFor("menuMode", 0, 3000));
		assertTrue(Host.waitFor("menuAnimState", -1, 3000));
		assertEquals(0, Host.get("stageIndex"));
		Host.press(Host.SELECT);
		assertTrue(Host.waitFor("scene", 2, 2000));
		assertEquals(0, Host.get("stageIndex"));
		assertTrue(Host.waitFor("gameState", 1, 3000));
	}
}
