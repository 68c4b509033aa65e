/*
 * Sends host key codes straight to GameScreen while the game waits at the language choice, then
 * reads Keyboard's static fields. All three tests share that one game, so each releases every key
 * it presses.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Key codes of the host reach Keyboard through GameScreen as the code reads them. The game waits
 * at the language choice, which consumes only up, down and confirm.
 */
public class KeyboardTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
		assertTrue(Host.waitFor("splashState", 3, 5000));
	}

	@Test
	public void heldKeysStayDownUntilReleased() throws Exception
	{
		Host.screen.keyPressed(Host.LEFT);
		// The language choice does not consume LEFT, so Keyboard.left stays set across three
		// cycles.
		Thread.sleep(3 * Host.CYCLE);
		assertTrue(Keyboard.left);
		Host.screen.keyReleased(Host.LEFT);
		assertFalse(Keyboard.left);

		Host.screen.keyPressed(Host.RIGHT);
		assertTrue(Keyboard.right && Keyboard.pressed);
		Host.screen.keyReleased(Host.RIGHT);
		// A release clears pressed as well as the key.
		assertFalse(Keyboard.right || Keyboard.pressed);

		Host.screen.keyPressed(Host.SOFT_LEFT);
		assertTrue(Keyboard.menuLeft);
		Host.screen.keyReleased(Host.SOFT_LEFT);
		assertFalse(Keyboard.menuLeft);

		Host.screen.keyPressed('7');
		// Number keys arrive as their character codes: '7' gives nbrPress 7.
		assertEquals(7, Keyboard.nbrPress);
		Host.screen.keyReleased('7');
		assertEquals(-1, Keyboard.nbrPress);
	}

	@Test
	public void resetClearsAConsumedPress() throws Exception
	{
		Host.screen.keyPressed('4');
		Host.screen.keyPressed(Host.LEFT);
		Keyboard.reset();
		assertEquals(-1, Keyboard.nbrPress);
		assertFalse(Keyboard.left || Keyboard.pressed);
		// The later releases find the fields already cleared and leave them so.
		Host.screen.keyReleased(Host.LEFT);
		Host.screen.keyReleased('4');
	}

	@Test
	public void upAndDownMoveTheFlagCursorOnceAPress() throws Exception
	{
		int start = Host.get("flagCursor");
		Host.screen.keyPressed(Host.DOWN);
		Thread.sleep(4 * Host.CYCLE);
		Host.screen.keyReleased(Host.DOWN);
		// One DOWN held for four cycles moves the cursor only once, wrapping over six flags. Two
		// UP presses then give start + 5 mod 6; from 0, for example, the cursor goes to 1, then 0,
		// then 5.
		assertEquals((start + 1) % 6, Host.get("flagCursor"));
		Host.press(Host.UP);
		Host.press(Host.UP);
		assertEquals((start + 5) % 6, Host.get("flagCursor"));
	}
}
