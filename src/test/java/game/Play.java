package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Plays a running stage as a player would, with held keys, reading where the player stands in the
 * world. Dialogs met on the way are confirmed.
 */
class Play
{
	/**
	 * From the start, with the stage unlocked in the saved progress, through the stage list into
	 * the stage, until it plays.
	 */
	static void toStage(int stage) throws Exception
	{
		Host.start();
		assertTrue(Host.waitFor("splashState", 3, 5000));
		// Record 8 counts the unlocked stages from stage 0, so stage s needs s + 1. The store
		// starts at 2, which already opens stages 0 and 1.
		if (stage > 1)
			Recorder.saveRecord(8, (byte) (stage + 1));
		Host.toMenu();
		enterStage(stage);
	}

	/**
	 * From the main menu through the stage list into the stage, until it plays.
	 */
	static void enterStage(int stage) throws Exception
	{
		assertTrue(Host.waitFor("menuAnimState", -1, 5000));
		Host.press(Host.SELECT);
		assertTrue(Host.waitFor("menuAnimState", -1, 3000));
		// The list starts at index 0, so it takes one DOWN per stage, each after the menu
		// animation ends.
		for (int i = 0; i < stage; i++)
		{
			Host.press(Host.DOWN);
			assertTrue(Host.waitFor("menuAnimState", -1, 3000));
		}
		Host.press(Host.SELECT);
		assertTrue(Host.waitFor("gameState", 2, 10000));
	}

	static HandlerWorld world() throws Exception
	{
		return (HandlerWorld) Host.field(Host.screen, "world");
	}

	static Sprite player() throws Exception
	{
		return (Sprite) Host.field(Host.screen, "player");
	}

	/**
	 * World x of the player's feet.
	 */
	static int x() throws Exception
	{
		return world().getPosX() + 64;
	}

	/**
	 * World y of the player's feet.
	 */
	static int y() throws Exception
	{
		return world().getPosY() + 80;
	}

	static void closeDialogs() throws Exception
	{
		// The cap of 10 presses ends the loop even if a dialog never closes.
		for (int i = 0; i < 10 && Host.get("dialogId") != 0; i++)
			Host.press(Host.SELECT);
	}

	/**
	 * Holds left or right until the feet pass the world x given, or the player stops for a second
	 * or is held back for a minute; confirms the dialogs that stop play, and goes on.
	 */
	static void walkTo(int worldX) throws Exception
	{
		// The direction is fixed once. Starting exactly at worldX presses nothing, because the
		// loop test fails at once.
		int key = worldX > x() ? Host.RIGHT : Host.LEFT;
		int last = x();
		int still = 0;
		long end = System.currentTimeMillis() + 60000;
		while ((key == Host.RIGHT ? x() < worldX : x() > worldX) && System.currentTimeMillis() < end)
		{
			// A pause, a death or a stage end stops the walk.
			if (Host.get("gameState") != 2)
				break;
			// Confirms only after dialogTimer has run out. The key is released for the
			// confirmation and pressed again below.
			if (Host.get("dialogId") != 0 && Host.get("dialogTimer") <= 0)
			{
				Host.screen.keyReleased(key);
				closeDialogs();
			}
			Host.screen.keyPressed(key);
			Thread.sleep(Host.CYCLE);
			// Counts updates in a row without a move. After 23 of them the walk ends.
			still = x() == last ? still + 1 : 0;
			last = x();
			if (still > 22)
				break;
		}
		Host.screen.keyReleased(key);
		Thread.sleep(2 * Host.CYCLE);
	}

	/**
	 * After a death, waits for the end of the explosion, confirms the restart, and checks that the
	 * player comes to rest at the restart point given (world x and y of the feet).
	 */
	static void restartAt(int worldX, int worldY) throws Exception
	{
		assertTrue("the explosion ends", Host.waitFor(new Host.Condition()
		{
			public boolean holds() throws Exception
			{
				return ((Sprite) Host.field(Host.screen, "explodeSprite")).isHide();
			}
		}, 3000));
		// The restart is confirmed only after the explosion has hidden.
		Host.press(Host.SELECT);
		assertTrue("restarted", Host.waitFor("gameState", 2, 1000));
		// Waits for the feet to land first, so x is read at rest.
		assertTrue("restarted on the floor", standsAt(worldY));
		assertEquals("restart point", worldX, x());
	}

	/**
	 * Waits until the feet come to rest at the world y given.
	 */
	static boolean standsAt(final int worldY) throws Exception
	{
		return Host.waitFor(new Host.Condition()
		{
			public boolean holds() throws Exception
			{
				return y() == worldY;
			}
		}, 3000);
	}

	/**
	 * Holds a key for some updates.
	 */
	static void hold(int key, int cycles) throws Exception
	{
		Host.screen.keyPressed(key);
		Thread.sleep(cycles * Host.CYCLE);
		Host.screen.keyReleased(key);
		Thread.sleep(2 * Host.CYCLE);
	}
}
