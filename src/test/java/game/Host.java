package game;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.GameEngine in MicroEmulator without a window, as the README start command does with
 * one, and drives the running game with key codes through GameScreen.keyPressed/keyReleased.
 * Each test class runs in its own JVM, so each gets a fresh game and record store.
 */
class Host
{
	/**
	 * The same MIDP key codes that Keyboard reads.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * The time of one game cycle. The tests wait in multiples of it.
	 */
	static final int CYCLE = GameEngine.FRAME_DELAY;

	static GameEngine midlet;

	static GameScreen screen;

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static GameScreen start() throws Exception
	{
		// The system class loader keeps the game's classes the same as the tests' own, so static
		// state such as Keyboard and Recorder is shared.
		Headless.main(new String[] { "--usesystemclassloader", "game.GameEngine" });
		midlet = (GameEngine) MIDletBridge.getCurrentMIDlet();
		// If the screen does not appear within 5 s, screen stays null.
		waitFor(new Condition()
		{
			public boolean holds() throws Exception
			{
				return field(midlet, "screen") != null;
			}
		}, 5000);
		screen = (GameScreen) field(midlet, "screen");
		return screen;
	}

	static Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField finds only fields declared in the owner's own class, not inherited
		// ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void setField(Object owner, String name, Object value) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	static int get(String name) throws Exception
	{
		// Reads byte, short and int fields alike. A boolean field throws ClassCastException.
		return ((Number) field(screen, name)).intValue();
	}

	/**
	 * Waits until the condition holds; false when it still fails after the time given.
	 */
	static boolean waitFor(Condition condition, long millis) throws Exception
	{
		// The condition is checked before the time, so one that already holds returns true even
		// with 0 ms. Otherwise it is polled every 5 ms.
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(5);
		}
		return true;
	}

	static boolean waitFor(final String name, final int value, long millis) throws Exception
	{
		return waitFor(new Condition()
		{
			public boolean holds() throws Exception
			{
				return get(name) == value;
			}
		}, millis);
	}

	static boolean waitForRecord(final int index, final int value, long millis) throws Exception
	{
		return waitFor(new Condition()
		{
			public boolean holds()
			{
				return Recorder.getRecord(index) == value;
			}
		}, millis);
	}

	/**
	 * A press that the game acts on: held until the game consumes it, or for three cycles.
	 */
	static void press(int keyCode) throws Exception
	{
		screen.keyPressed(keyCode);
		waitFor(new Condition()
		{
			public boolean holds()
			{
				// reset() clears pressed when the game acts on the press.
				return !Keyboard.pressed;
			}
		}, 3 * CYCLE);
		screen.keyReleased(keyCode);
		// Two idle cycles after the release keep the next press from merging with this one.
		Thread.sleep(2 * CYCLE);
	}

	/**
	 * A world of its own with a map loaded, beside the running game.
	 */
	static HandlerWorld world(int map)
	{
		HandlerWorld world = new HandlerWorld((short) 128, (short) 160, (byte) 15);
		if (!world.loadMap((byte) map, true, true))
			throw new AssertionError("map " + map + " does not load");
		return world;
	}

	/**
	 * Tests a box given in world pixels against the tiles and figures around it.
	 */
	static void touch(HandlerWorld world, int x0, int y0, int x1, int y1, boolean spider)
	{
		world.clearAction();
		// testCollision takes screen points, so the world pixels are converted first.
		world.testCollision(world.getScreenPtX(x0), world.getScreenPtY(y0), world.getScreenPtX(x1), world.getScreenPtY(y1), spider);
	}

	/**
	 * From the start to the main menu with language 1 (English), plates in place.
	 */
	static void toMenu() throws Exception
	{
		waitFor("splashState", 3, 5000);
		// Down moves the flag cursor from 0 to 1, English.
		press(DOWN);
		press(SELECT);
		waitFor("scene", 1, 2000);
		waitFor("menuAnimState", -1, 5000);
	}
}
