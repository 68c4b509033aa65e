/*
 * Checks that the menu's text pages open at their first page even when the game is left from a
 * pause taken while the zone 6 shake is still counting. It reuses the first two steps of CavesTest
 * on stage 2 to reach that zone.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 2's zone 6 shakes the screen for 10 updates, counted in frameCounter, which the menu's
 * text pages count with too.
 */
public class PauseInAShakeTest
{
	@Test
	public void theTextPagesStartAtTheirFirstPageAfterLeavingFromThePauseInAShake() throws Exception
	{
		Play.toStage(2);
		CavesTest caves = new CavesTest();
		caves.a_theTurtleJoinsAndItsBeamClearsTheBlock();
		caves.b_zoneFourRefusesWithoutTheItemAndPassesWithIt();
		Play.closeDialogs();
		Host.screen.keyPressed(Host.RIGHT);
		assertTrue("the shake of zone 6", Host.waitFor(new Host.Condition()
		{
			public boolean holds() throws Exception
			{
				return Host.get("frameCounter") > 0;
			}
		}, 5000));
		Host.screen.keyReleased(Host.RIGHT);
		Play.hold('0', 2);
		assertEquals(3, Host.get("gameState"));
		assertTrue(Host.get("frameCounter") > 0);

		Play.hold(Host.SOFT_RIGHT, 2);
		assertTrue(Host.waitFor("menuMode", -1, 5000));
		assertTrue(Host.waitFor("menuAnimState", -1, 5000));
		MenuTest.moveTo(3);
		Host.press(Host.SELECT);
		assertTrue(Host.waitFor("menuMode", 3, 3000));
		// Reaching 35 shows that the pages start at their first page, although frameCounter was
		// above zero when the pause began.
		assertTrue(Host.waitFor("menuTextBase", 35, 1000));
	}
}
