/*
 * Checks a crumbling floor on map 2 without playing. Sprite slot 5 stands at world x 900, and
 * touches with world updates in between show that it acts as a floor until animation 1 starts, and
 * as no floor afterwards.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VolcanoRulesTest
{
	@Test
	public void aCrumblingFloorHoldsThenCrumblesUnderThePlayer() throws Exception
	{
		Host.start();
		Host.waitFor("splashState", 1, 3000);
		HandlerWorld world = Host.world(2);
		world.move(840, 200);
		Sprite[] pnjs = (Sprite[]) Host.field(world, "_pnjs");
		boolean[] active = (boolean[]) Host.field(world, "_pnjActive");
		Sprite friable = pnjs[5];
		assertTrue(active[5]);
		assertEquals(900, friable._posWorldX);
		world.updatePnjs((short) -100, (short) -100, false, (byte) 0, false, false, 0);

		int updates = 0;
		do
		{
			// The touch box spans world y 325 to 345, and the floor top comes back in screen
			// coordinates, which getScreenPtY gives for y 335.
			Host.touch(world, 905, 325, 915, 345, false);
			assertEquals("holds as a floor", world.getScreenPtY(335), HandlerWorld._collisions[HandlerWorld.COL_BTM + 1]);
			world.updatePnjs((short) -100, (short) -100, false, (byte) 0, false, false, 0);
			updates++;
		}
		while (!friable.isAnimedBy(1));
		// The floor holds for exactly 31 updates before animation 1 begins.
		assertEquals(31, updates);

		while (active[5] && updates < 60)
		{
			Host.touch(world, 905, 325, 915, 345, false);
			assertEquals("no floor once crumbling", 0, HandlerWorld._collisions[HandlerWorld.COL_BTM + 1]);
			world.updatePnjs((short) -100, (short) -100, false, (byte) 0, false, false, 0);
			updates++;
		}
		// The loop stops after at most 60 updates in all. By then the slot must be freed, with
		// _pdv left at 50.
		assertFalse(active[5]);
		assertEquals(50, friable._pdv);
	}
}
