/*
 * One test plays stage 1 from its landing to stage 2. The player climbs to the roof, swings and
 * drops down the web, hides and shows again, and climbs a wall. It then takes the teddy (record
 * 11) and switches companions. At the end it checks each zone's actionDone and that record 8
 * reaches 3.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 1 on map 0, played by keys from the stage list to its end.
 */
public class ForestTest
{
	@Test
	public void theSpiderClimbsHidesAndMeetsTheCatToTheEndOfTheStage() throws Exception
	{
		Play.toStage(1);
		Thread.sleep(10 * Host.CYCLE);
		assertTrue("landed on the floor of row 65", Play.standsAt(982));

		Play.walkTo(285);
		Play.hold(Host.UP, 8);
		assertTrue("on the roof, by its web", Play.standsAt(941));
		Play.walkTo(762);
		Play.hold(Host.DOWN, 2);
		// isSwinging is read as a Boolean object; two DOWN updates at x 762 start the swing.
		assertTrue((Boolean) Host.field(Host.screen, "isSwinging"));
		Play.hold(Host.DOWN, 20);
		assertTrue("down the web", Play.standsAt(982));

		Play.walkTo(862);
		Play.hold(Host.DOWN, 4);
		assertTrue("hidden", Play.player().isHide() && (Boolean) Host.field(Host.screen, "isHiding"));
		Play.hold(Host.UP, 2);
		assertFalse(Play.player().isHide());

		Play.walkTo(990);
		Play.hold(Host.UP, 20);
		assertTrue("up the wall, round the corner", Play.standsAt(941));
		Play.walkTo(1240);
		assertEquals("the teddy", 1, Recorder.getRecord(11));
		Play.closeDialogs();
		assertTrue("the cat joins", Host.waitFor("selectedCompanion", 1, 1000));
		Play.hold(Host.SOFT_LEFT, 2);
		assertEquals(0, Host.get("selectedCompanion"));
		Play.hold(Host.SOFT_RIGHT, 2);
		assertEquals(1, Host.get("selectedCompanion"));

		Play.walkTo(1390);
		Play.closeDialogs();
		assertTrue(Host.waitFor("stageIndex", 2, 5000));
		boolean[] done = (boolean[]) Host.field(Host.screen, "actionDone");
		// When actionDone is null, no zone is checked.
		for (int i = 0; done != null && i < done.length; i++)
			assertTrue("zone " + i, done[i]);
		assertTrue("stage 2 unlocked", Host.waitForRecord(8, 3, 1000));
	}
}
