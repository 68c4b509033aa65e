/*
 * Plays stage 1 in one running game: pause and resume, death on a deadly cell with the restart
 * that follows, then leaving a pause for the menu. The tests run in name order because each one
 * starts where the one before left the player.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndDeathTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Play.toStage(1);
		Thread.sleep(10 * Host.CYCLE);
		Play.walkTo(140);
	}

	@Test
	public void a_keyZeroPausesAndAnyKeyResumes() throws Exception
	{
		Play.hold('0', 2);
		assertEquals(3, Host.get("gameState"));
		int x = Play.x();
		// While the game is paused, the held RIGHT must not move the player, yet the same press
		// ends the pause and takes gameState from 3 back to 2.
		Play.hold(Host.RIGHT, 4);
		assertEquals(x, Play.x());
		assertEquals(2, Host.get("gameState"));
	}

	@Test
	public void b_aDeadlyCellExplodesThePlayerAndConfirmRestartsKeepingTheZones() throws Exception
	{
		Play.walkTo(30);
		assertEquals(0, Host.get("life"));
		assertEquals(4, Host.get("gameState"));
		assertTrue(Play.player().isHide());
		assertTrue("the explosion shows", !((Sprite) Host.field(Host.screen, "explodeSprite")).isHide());
		// Confirming the restart brings life back to 400, while the actionDone flags keep the
		// values they had before the death.
		Play.restartAt(84, 982);
		assertEquals(400, Host.get("life"));
		assertTrue(((boolean[]) Host.field(Host.screen, "actionDone"))[0]);
		assertFalse(((boolean[]) Host.field(Host.screen, "actionDone"))[1]);
	}

	@Test
	public void c_theRightSoftKeyLeavesThePauseForTheMenu() throws Exception
	{
		Play.hold('0', 2);
		Play.hold(Host.SOFT_RIGHT, 2);
		assertTrue(Host.waitFor("scene", 1, 1000));
		assertTrue(Host.waitFor("menuMode", -1, 5000));
	}
}
