/*
 * Runs enemy rules on a HandlerWorld of its own for map 1, beside a game started only to the
 * splash. load rebuilds that world for each test and reads its sprite and active arrays by
 * reflection. touch and update clear the world's actions first, so each check sees the result of
 * one step.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The enemy rules of map 1 that stage 2 rests on: key and door, the droppers.
 */
public class CavesRulesTest
{
	static HandlerWorld world;

	static Sprite[] pnjs;

	static boolean[] active;

	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
		Host.waitFor("splashState", 1, 3000);
	}

	static void load() throws Exception
	{
		world = Host.world(1);
		pnjs = (Sprite[]) Host.field(world, "_pnjs");
		active = (boolean[]) Host.field(world, "_pnjActive");
	}

	static void touch(int x0, int y0, int x1, int y1)
	{
		Host.touch(world, x0, y0, x1, y1, false);
	}

	/**
	 * Converts the player's world point to screen points for updatePnjs; collected is the count of
	 * items held, and the other arguments stay fixed.
	 */
	static void update(int worldX, int worldY, int collected)
	{
		world.clearAction();
		world.updatePnjs(world.getScreenPtX(worldX), world.getScreenPtY(worldY), false, (byte) 0, false, false, collected);
	}

	@Test
	public void theKeyIsTakenOnceAndTheDoorBlocksUntilAnItemIsHeld() throws Exception
	{
		load();
		world.move(540, 100);
		// With the view at (540, 100), figures 8 (key) and 9 (door) are active.
		assertTrue("key and door in view", active[8] && active[9]);
		touch(520, 200, 530, 215);
		assertEquals(1, world._actions[HandlerWorld.ACT_KEY]);
		assertFalse(active[8]);
		// The same box touched again gives no key action, since figure 8 is no longer active.
		touch(520, 200, 530, 215);
		assertEquals(0, world._actions[HandlerWorld.ACT_KEY]);

		update(400, 220, 0);
		touch(625, 200, 635, 215);
		assertEquals("closed", 1, HandlerWorld._collisions[HandlerWorld.COL_BLK]);
		// Eight updates with one item held bring the door to animation 1, still shown; the next
		// touch is no longer blocked.
		for (int i = 0; i < 8; i++)
			update(400, 220, 1);
		assertTrue("open", pnjs[9].isAnimedBy(1) && !pnjs[9].isHide());
		touch(625, 200, 635, 215);
		assertEquals(0, HandlerWorld._collisions[HandlerWorld.COL_BLK]);
	}

	@Test
	public void aDropperFallsOnThePlayerBelowItAndHurts() throws Exception
	{
		load();
		world.move(300, 100);
		Sprite dropper = pnjs[4];
		assertEquals(315, dropper._posWorldX);
		assertEquals(165, dropper._posWorldY);

		update(315, 220, 0);
		assertTrue("falls", dropper.isAnimedBy(4));
		int hurt = 0;
		// Four updates with the player below at (315, 220) add up to 15 damage. The dropper lands
		// at world y 210 and is then deactivated.
		for (int i = 0; i < 4; i++)
		{
			update(315, 220, 0);
			hurt += world._actions[HandlerWorld.ACT_DAM];
		}
		assertEquals(15, hurt);
		assertEquals("on the floor", 210, dropper._posWorldY);
		assertFalse("gone after its impact", active[4]);

		Sprite next = pnjs[5];
		// With the player at x 600, figure 5 stays in animation 0.
		update(600, 220, 0);
		assertTrue("no fall without the player below", next.isAnimedBy(0));
	}
}
