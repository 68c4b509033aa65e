package game;

/**
 * Plays a running stage as a player would, with held keys, reading where the player stands in the
 * world. Dialogs met on the way are confirmed.
 */
class Play
{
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
		for (int i = 0; i < 10 && Host.get("dialogId") != 0; i++)
			Host.press(Host.SELECT);
	}

	/**
	 * Holds left or right until the feet pass the world x given, or the player stops for a second;
	 * confirms the dialogs that stop play, and goes on.
	 */
	static void walkTo(int worldX) throws Exception
	{
		int key = worldX > x() ? Host.RIGHT : Host.LEFT;
		int last = x();
		int still = 0;
		while (key == Host.RIGHT ? x() < worldX : x() > worldX)
		{
			if (Host.get("gameState") != 2)
				break;
			if (Host.get("dialogId") != 0 && Host.get("dialogTimer") <= 0)
			{
				Host.screen.keyReleased(key);
				closeDialogs();
			}
			Host.screen.keyPressed(key);
			Thread.sleep(Host.CYCLE);
			still = x() == last ? still + 1 : 0;
			last = x();
			if (still > 22)
				break;
		}
		Host.screen.keyReleased(key);
		Thread.sleep(2 * Host.CYCLE);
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
