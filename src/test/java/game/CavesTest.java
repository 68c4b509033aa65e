/*
 * Every test shares one game started at stage 2 and runs in name order, each beginning where the
 * last left the player. The tests cover the turtle's beam, zone 4's item check, a death after the
 * checkpoint and the gorilla ending. b_ writes collectedCount by reflection to try zone 4 with and
 * without an item.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 2 on map 1, played by keys on one running game, from the stage list to its end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CavesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Play.toStage(2);
	}

	@Test
	public void a_theTurtleJoinsAndItsBeamClearsTheBlock() throws Exception
	{
		assertEquals("walked in from the left", 64, Play.x());
		Play.walkTo(140);
		// Reaching x 140 selects companion 2, the turtle, and sets maxCompanion to 2.
		assertTrue(Host.waitFor("selectedCompanion", 2, 1000));
		assertEquals(2, Host.get("maxCompanion"));

		Play.walkTo(200);
		// Figure 2, the block, stops the walk before x 180 until the beam hides it.
		assertTrue("the block stops the turtle", Play.x() < 180);
		Play.hold('5', 2);
		assertTrue("the beam destroys the block", Host.waitFor(new Host.Condition()
		{
			public boolean holds() throws Exception
			{
				return ((Sprite[]) Host.field(Play.world(), "_pnjs"))[2].isHide();
			}
		}, 1000));
		Play.walkTo(220);
		assertEquals(220, Play.x());
	}

	@Test
	public void b_zoneFourRefusesWithoutTheItemAndPassesWithIt() throws Exception
	{
		// Starting from companion 2, two right soft key presses leave companion 1.
		Play.hold(Host.SOFT_RIGHT, 2);
		Play.hold(Host.SOFT_RIGHT, 2);
		assertEquals("the cat", 1, Host.get("selectedCompanion"));
		Play.walkTo(660);
		assertEquals("the key and zone 3", 1, Host.get("collectedCount"));

		// collectedCount is a byte field, so a Byte is written. With 0, zone 4 shows dialog 27 and
		// keeps the player before x 700.
		Host.setField(Host.screen, "collectedCount", new Byte((byte) 0));
		Play.walkTo(700);
		assertEquals(27, Host.get("dialogId"));
		assertTrue(Play.x() < 700);
		Play.closeDialogs();

		Host.setField(Host.screen, "collectedCount", new Byte((byte) 1));
		Play.walkTo(720);
		assertTrue(Play.x() >= 720);
		// With one item, zone 4 lets the player through and marks actionDone[4].
		assertTrue(((boolean[]) Host.field(Host.screen, "actionDone"))[4]);
	}

	@Test
	public void c_aDeathAfterTheCheckpointRestartsThere() throws Exception
	{
		Play.walkTo(1520);
		assertTrue("down the shaft", Host.waitFor(new Host.Condition()
		{
			public boolean holds() throws Exception
			{
				return Play.y() > 840;
			}
		}, 5000));
		Thread.sleep(5 * Host.CYCLE);
		Play.walkTo(1400);
		// Passing x 1400 sets the restart point to 1380; the walk back to 600 then ends in
		// gameState 4.
		assertEquals(1380, Host.get("spawnX"));
		Play.walkTo(600);
		assertEquals(4, Host.get("gameState"));
		Play.restartAt(1444, 847);
	}

	@Test
	public void d_theGorillaTakesThePlayerAtTheEndAndStageThreeOpens() throws Exception
	{
		Play.hold(Host.SOFT_RIGHT, 2);
		Play.walkTo(758);
		Play.hold(Host.UP, 60);
		assertTrue("up the ladder", Play.y() < 500);
		Play.walkTo(20);
		assertEquals("the teddy", 1, Recorder.getRecord(12));
		assertEquals(4, Host.get("gameState"));
		assertTrue(Host.waitFor("dialogId", 27, 10000));
		assertTrue(Host.waitFor("dialogId", 29, 10000));
		assertTrue(Host.waitFor("stageIndex", 3, 20000));
		// Record 8 reaches 4 when stage 3 opens; ForestTest sees it reach 3 for stage 2.
		assertTrue("stage 3 unlocked", Host.waitForRecord(8, 4, 1000));
	}
}
