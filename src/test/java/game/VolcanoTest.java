/*
 * Each test continues from where the one before left the player. The tests cover the start with
 * the cat and a rolling gorilla that kills, the gorilla's own death on a deadly cell, a zone that
 * stays shut without enough diamonds, and the exit that opens with them and unlocks stage 4.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 3 on map 2, played by keys on one running game, from the stage list to its end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VolcanoTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Play.toStage(3);
	}

	static Sprite[] pnjs() throws Exception
	{
		return (Sprite[]) Host.field(Play.world(), "_pnjs");
	}

	@Test
	public void a_theRollingGorillaKillsOnContact() throws Exception
	{
		assertEquals("the cat first", 1, Host.get("selectedCompanion"));
		assertTrue("falls and lands", Play.standsAt(340));
		assertTrue("the gorilla comes", Host.waitFor("gameState", 4, 20000));
		assertEquals(0, Host.get("life"));
		// The gorilla, in sprite slot 1, has rolled past world x 90 when it kills.
		assertTrue(pnjs()[1]._posWorldX > 90);
		Play.restartAt(184, 340);
	}

	@Test
	public void b_theGorillaExplodesOnTheDeadlyCellWithItsThreeExplosions() throws Exception
	{
		Thread.sleep(30 * Host.CYCLE);
		Play.walkTo(1000);
		assertTrue("crossed the crumbling bridge", Play.standsAt(340));
		assertTrue(Host.waitFor(new Host.Condition()
		{
			public boolean holds() throws Exception
			{
				return !((boolean[]) Host.field(Play.world(), "_pnjActive"))[1];
			}
		}, 10000));
		Sprite[] pnjs = pnjs();
		assertTrue("its death played", pnjs[1].isAnimedBy(4) && pnjs[1].isHide());
		assertTrue("stopped at the deadly cell", pnjs[1]._posWorldX < 750);
		// Slot 3 sits at the gorilla's origin, slot 2 at origin plus iBoxXpos, which is its box's
		// left edge, and slot 4 at origin plus iBoxXpos plus iBoxWidth, which is the right edge.
		assertEquals("explosions at its left, middle and right", -pnjs[1].iBoxXpos, pnjs[3].getPosX() - pnjs[2].getPosX());
		assertEquals(pnjs[1].iBoxWidth + pnjs[1].iBoxXpos, pnjs[4].getPosX() - pnjs[3].getPosX());
		assertEquals(400, Host.get("life"));
	}

	@Test
	public void c_zoneTwoStaysShutWithFewerThanThreeDiamonds() throws Exception
	{
		Play.walkTo(1180);
		// Soft right, then 5, then soft left are held in turn before walking on. After the walk no
		// diamond is collected and map cell 21 * 300 + 194 is still 0.
		Play.hold(Host.SOFT_RIGHT, 2);
		Play.hold('5', 2);
		Play.hold(Host.SOFT_LEFT, 2);
		Play.walkTo(3004);
		assertTrue(((boolean[]) Host.field(Host.screen, "actionDone"))[2]);
		assertEquals(0, Host.get("collectedCount"));
		assertEquals(0, Play.world()._map[21 * 300 + 194] & 0xff);
		assertTrue("the door stays shut", pnjs()[11].isAnimedBy(1) && !pnjs()[11].isHide());
	}

	@Test
	public void d_threeDiamondsOpenTheWayOutAndStageFourOpens() throws Exception
	{
		Play.walkTo(3604);
		// Record 3 reads 1 after the first visit to zone 1, and the spawn point moves to x 3540.
		assertEquals("first time ever at zone 1", 1, Recorder.getRecord(3));
		Play.closeDialogs();
		Thread.sleep(3 * Host.CYCLE);
		Play.closeDialogs();
		assertEquals(3540, Host.get("spawnX"));
		Play.walkTo(4384);
		assertEquals(3, Host.get("collectedCount"));
		Play.walkTo(2926);
		assertEquals(4, Host.get("collectedCount"));
		// Once the collected count reaches 4, the same map cell holds 0x2c instead of 0.
		assertEquals(0x2c, Play.world()._map[21 * 300 + 194] & 0xff);
		Play.walkTo(2880);
		assertTrue(Host.waitFor("stageIndex", 4, 5000));
		assertTrue("stage 4 unlocked", Host.waitForRecord(8, 5, 1000));
		assertEquals("the teddy", 1, Recorder.getRecord(13));
		assertFalse(Recorder.getRecord(6) == 1);
	}
}
