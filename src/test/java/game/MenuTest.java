/*
 * Every test shares one game at the main menu and runs in name order. Cursor moves wait for
 * menuAnimState -1, the end of the scroll. The five plates wrap, so UP from 0 gives 4; e_ ends the
 * midlet and must stay last.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu, in order on one running game: scrolling, plates 1, 2 and 3, and plate 4 last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
		Host.toMenu();
	}

	/**
	 * Steps only downward, waiting out each scroll; from 4 to 1 it takes two presses (4, 0, 1).
	 */
	static void moveTo(int cursor) throws Exception
	{
		while (Host.get("menuCursor") != cursor)
		{
			Host.press(Host.DOWN);
			assertTrue(Host.waitFor("menuAnimState", -1, 3000));
		}
	}

	@Test
	public void a_upAndDownScrollThePlatesWithWrap() throws Exception
	{
		assertEquals(0, Host.get("menuCursor"));
		Host.press(Host.UP);
		assertTrue(Host.waitFor("menuAnimState", -1, 3000));
		assertEquals(4, Host.get("menuCursor"));
		Host.press(Host.DOWN);
		assertTrue(Host.waitFor("menuAnimState", -1, 3000));
		assertEquals(0, Host.get("menuCursor"));
	}

	@Test
	public void b_plateOneStaysOnTheMenu() throws Exception
	{
		moveTo(1);
		Host.press(Host.SELECT);
		Thread.sleep(10 * Host.CYCLE);
		assertEquals(-1, Host.get("menuMode"));
		assertEquals(-1, Host.get("menuAnimState"));
	}

	@Test
	public void c_plateTwoOpensTheMedalPageAndConfirmReturns() throws Exception
	{
		moveTo(2);
		// Plate 2 opens on the right soft key, setting menuMode 2.
		Host.press(Host.SOFT_RIGHT);
		assertTrue(Host.waitFor("menuMode", 2, 3000));
		Host.press(Host.SELECT);
		assertTrue(Host.waitFor("menuMode", -1, 1000));
		assertTrue(Host.waitFor("menuAnimState", -1, 3000));
	}

	@Test
	public void d_plateThreeShowsTheTextPagesUntilConfirm() throws Exception
	{
		moveTo(3);
		Host.press(Host.SELECT);
		assertTrue(Host.waitFor("menuMode", 3, 3000));
		// Plate 3 starts at text base 35, and confirm sets the base back to 0.
		assertTrue(Host.waitFor("menuTextBase", 35, 1000));
		assertTrue(Host.waitFor("menuAnimState", -1, 3000));
		Host.press(Host.SELECT);
		assertTrue(Host.waitFor("menuMode", -1, 3000));
		assertEquals(0, Host.get("menuTextBase"));
	}

	@Test
	public void e_plateFourEndsTheMidlet() throws Exception
	{
		// Waits out any scroll left over from d_ before moving again.
		assertTrue(Host.waitFor("menuAnimState", -1, 3000));
		moveTo(4);
		Host.press(Host.SELECT);
		assertTrue(Host.waitFor(new Host.Condition()
		{
			public boolean holds() throws Exception
			{
				return Host.field(Host.midlet, "screen") == null;
			}
		}, 5000));
		// Once the midlet has ended, the screen's world is null too.
		assertNull(Host.field(Host.screen, "world"));
	}
}
