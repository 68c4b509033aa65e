/*
 * Every test shares one running game and runs in name order, so each starts where the previous one
 * left the player. a_ dies at the first trap and restarts, b_ reaches the arena and dies there, c_
 * beats the enemy, and d_ enters stage 1. toTheArena and beatTheEnemy are static so that
 * BaseMissilesTest can reuse them.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 4 on map 3, played by keys on one running game, to the ending where the enemy explodes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaseTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Play.toStage(4);
		// Writes records 11 to 13 (11 + map, for maps 0 to 2) as 1 before play, so b_ can expect
		// record 14 as the last of four.
		for (int map = 0; map < 3; map++)
			Recorder.saveRecord(11 + map, (byte) 1);
		// Ten frame delays let the stage settle before the first walk.
		Thread.sleep(10 * Host.CYCLE);
	}

	/**
	 * From the start through the four traps to the arena.
	 */
	static void toTheArena() throws Exception
	{
		Play.walkTo(740);
		assertNull("trap 1 cleared by zone 0", Host.field(Host.screen, "trapLines"));
		Play.walkTo(82);
		assertEquals("trap 2 in the shaft", 1, Host.get("trapKind"));
		// Holds UP for 150 updates to climb the shaft; after the climb, trapLines must be null
		// again.
		Play.hold(Host.UP, 150);
		assertNull(Host.field(Host.screen, "trapLines"));
		Play.walkTo(170);
		// Passing x 170 moves the restart point to 105.
		assertEquals(105, Host.get("spawnX"));
		Play.walkTo(250);
		assertNull(Host.field(Host.screen, "trapLines"));
		Play.walkTo(660);
		Play.hold(Host.UP, 60);
		assertTrue("on the arena floor", Play.standsAt(100));
		Play.walkTo(690);
		// Past x 690 the restart point is 630.
		assertEquals(630, Host.get("spawnX"));
	}

	/**
	 * The turtle meets the enemy, fires at it from its right, then from its left until its health is
	 * spent.
	 */
	static void beatTheEnemy() throws Exception
	{
		// One right soft key press selects companion 2, the turtle, as in CavesTest.
		Play.hold(Host.SOFT_RIGHT, 2);
		assertEquals(2, Host.get("selectedCompanion"));
		Play.walkTo(640);
		// Each poll closes any open dialog so that it cannot hold the enemy back. The enemy counts
		// as come near once its drawn x, getPosX, is 0 or more.
		assertTrue("the enemy comes near", Host.waitFor(new Host.Condition()
		{
			public boolean holds() throws Exception
			{
				Play.closeDialogs();
				return ((Sprite) Host.field(Host.screen, "activeEnemy")).getPosX() >= 0;
			}
		}, 20000));
		assertEquals(300, Host.get("enemyHealth"));
		// The enemy starts at 300 health; holding 5 for two updates fires the beam.
		Play.hold('5', 2);
		assertTrue("the beam takes the enemy's health", Host.get("enemyHealth") < 300);
		int health = Host.get("enemyHealth");
		// past the enemy, then facing it from its left
		Play.walkTo(((Sprite) Host.field(Host.screen, "activeEnemy"))._posWorldX - 30);
		Play.hold(Host.RIGHT, 1);
		Play.hold('5', 2);
		assertTrue("the beam to the right takes its health too", Host.get("enemyHealth") < health);
		// Fires up to 60 times while gameState stays 2, closing dialogs between shots. It stops
		// once health is below 0 and gameState is 4.
		for (int i = 0; i < 60 && Host.get("gameState") == 2; i++)
		{
			Play.closeDialogs();
			Play.hold('5', 2);
		}
		assertTrue(Host.get("enemyHealth") < 0);
		assertEquals(4, Host.get("gameState"));
		// The choice waits at frameCounter 150. c_ and BaseMissilesTest press from here and expect
		// 153 and 152.
		assertTrue("the choice", Host.waitFor("frameCounter", 150, 10000));
	}

	/**
	 * Walking to 765 arms trap kind 0. Going on to 859 leaves life at 0, and the restart at (859,
	 * 1075) has no trap lines.
	 */
	@Test
	public void a_theFirstTrapKillsUnlessZoneZeroFollows() throws Exception
	{
		Play.walkTo(765);
		assertEquals(0, Host.get("trapKind"));
		assertNotNull(Host.field(Host.screen, "trapLines"));
		Play.walkTo(859);
		assertEquals(0, Host.get("life"));
		Play.restartAt(859, 1075);
		assertNull(Host.field(Host.screen, "trapLines"));
	}

	/**
	 * Waits up to 5 s until the active enemy is the very sprite held in the named field (compared
	 * by ==) and its world y equals worldY.
	 */
	static boolean enemyIs(String form, final int worldY) throws Exception
	{
		final Object sprite = Host.field(Host.screen, form);
		return Host.waitFor(new Host.Condition()
		{
			public boolean holds() throws Exception
			{
				return Host.field(Host.screen, "activeEnemy") == sprite && ((Sprite) sprite)._posWorldY == worldY;
			}
		}, 5000);
	}

	/**
	 * With the spider chosen, the enemy takes its spider form on the ceiling at world y 15. It
	 * knocks the player back to the floor and returns as its turtle form at y 90. The stage ends
	 * with life 0 and a restart at (694, 100).
	 */
	@Test
	public void b_theEnemyFollowsTheSpiderToTheCeilingKillsItAndTheStageRestartsAtTheCheckpoint() throws Exception
	{
		toTheArena();
		assertEquals("the teddy, the last of four", 1, Recorder.getRecord(14));
		assertEquals(1, Recorder.getRecord(6));
		Play.hold(Host.SOFT_LEFT, 2);
		assertEquals("the spider", 0, Host.get("selectedCompanion"));
		Play.walkTo(640);
		assertTrue(Host.waitFor("dialogId", 71, 10000));
		Play.closeDialogs();
		Play.hold(Host.UP, 8);
		assertTrue("on the roof", Play.y() < 50);
		assertTrue("the enemy's spider form on the ceiling", enemyIs("enemySpider", 15));
		assertTrue("knocked off, back to the floor", Play.standsAt(97));
		assertTrue("the enemy's turtle form on the floor", enemyIs("enemyTurtle", 90));
		assertTrue(Host.waitFor("gameState", 4, 20000));
		assertEquals(0, Host.get("life"));
		Play.restartAt(694, 100);
	}

	/**
	 * Select at the choice gives dialog 78 and sets records 10 and 0 to 1. Back on the menu, with
	 * menuMode -1, the first medal bitmap is loaded.
	 */
	@Test
	public void c_explodingTheEnemyCountsTheCompletionAndGivesItsMedal() throws Exception
	{
		beatTheEnemy();
		Play.hold(Host.SELECT, 2);
		assertTrue(Host.waitFor("frameCounter", 153, 10000));
		assertEquals("credits with the medal", 78, Host.get("dialogId"));
		assertEquals(1, Recorder.getRecord(10));
		assertEquals(1, Recorder.getRecord(0));
		Play.hold(Host.SELECT, 2);
		assertTrue(Host.waitFor("scene", 1, 2000));
		assertTrue(Host.waitFor("menuMode", -1, 2000));
		assertNotNull(((Bitmap[]) Host.field(Host.screen, "medalBitmaps"))[0]);
	}

	/**
	 * Runs last on the same game and checks that a new stage still takes walking input after the
	 * ending.
	 */
	@Test
	public void d_anotherStagePlaysAfterThisOne() throws Exception
	{
		Play.enterStage(1);
		int x = Play.x();
		Play.walkTo(x + 30);
		assertTrue("the player walks", Play.x() > x);
	}
}
