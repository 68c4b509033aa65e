/*
 * Tests HandlerWorld on maps loaded straight through Host, outside play: map size and cells,
 * markers spawning as the view moves, the collision of each tile type, a killed walker's end, and
 * which zone wins a touch. Touches take world coordinates while collisions come back in screen
 * coordinates, hence values such as 975 - 840 with the view at y 840.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the tile world that stage 1 rests on, on map 0.
 */
public class WorldTest
{
	/**
	 * The shared map, reloaded by load() at the start of the tests that need a fresh one.
	 */
	static HandlerWorld world;

	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
		Host.waitFor("splashState", 1, 3000);
	}

	static void load()
	{
		world = Host.world(0);
	}

	static void touch(int x0, int y0, int x1, int y1)
	{
		Host.touch(world, x0, y0, x1, y1, true);
	}

	@Test
	public void theMapLoadsItsSizeCellsAndMarkersThatSpawnWhenInView() throws Exception
	{
		load();
		assertEquals(100, world._mapWdth);
		// Cells are indexed row * 100 + column and keep one value in the high byte and one in the
		// low byte. Column 36 of row 64 holds 0x80 in its high byte until the view moves over it.
		assertEquals((13 << 8) | 3, world._map[64 * 100 + 2]);
		assertEquals(0x80, (world._map[64 * 100 + 36] >> 8) & 0xff);
		boolean[] active = (boolean[]) Host.field(world, "_pnjActive");
		assertFalse(active[0]);

		// Moving the view to (480, 840) spawns the walker in slot 0 at (540, 960) and clears its
		// map cell.
		world.move(480, 840);
		assertTrue("the walker of column 36", active[0]);
		assertEquals(0, world._map[64 * 100 + 36]);
		Sprite walker = ((Sprite[]) Host.field(world, "_pnjs"))[0];
		assertEquals(540, walker._posWorldX);
		assertEquals(960, walker._posWorldY);

		world.move(620, 0);
		assertTrue("the teddy of column 78, in view", active[2]);
		// _tileTypes is indexed here from row 56 and column 73, so entry [8][5] is the teddy's
		// cell.
		assertEquals("its cell is empty", 0, ((byte[][]) Host.field(world, "_tileTypes"))[64 - 56][78 - 73]);
	}

	@Test
	public void eachTileTypeGivesItsCollision() throws Exception
	{
		load();
		world.move(0, 840);
		touch(76, 966, 92, 982);
		assertEquals("floor top", 975 - 840, HandlerWorld._collisions[HandlerWorld.COL_BTM + 1]);
		touch(30, 962, 44, 970);
		assertEquals("deadly", 1, world._actions[HandlerWorld.ACT_DED]);
		touch(121, 900, 130, 910);
		assertEquals("zone 0", 0, world._actions[HandlerWorld.ACT_SCT]);
		touch(5, 900, 20, 910);
		assertEquals("block", 1, HandlerWorld._collisions[HandlerWorld.COL_BLK]);

		world.move(200, 0);
		touch(290, 925, 300, 941);
		assertEquals("ceiling bottom", 930 - 840, HandlerWorld._collisions[HandlerWorld.COL_TOP + 1]);

		world.move(640, 0);
		touch(860, 966, 870, 982);
		assertEquals("hiding place", 1, HandlerWorld._collisions[HandlerWorld.COL_HID]);
		assertEquals(975 - 840, HandlerWorld._collisions[HandlerWorld.COL_BTM + 1]);
		touch(955, 945, 962, 958);
		assertEquals("wall on the right", 960 - 840, HandlerWorld._collisions[HandlerWorld.COL_RGT]);
		touch(950, 966, 962, 982);
		assertEquals("inner corner at the foot of the wall", 960 - 840, HandlerWorld._collisions[HandlerWorld.COL_BRC]);
		touch(955, 925, 965, 935);
		assertEquals("outer corner at its top", 930 - 840, HandlerWorld._collisions[HandlerWorld.COL_TLE + 1]);
	}

	@Test
	public void aKilledWalkerPlaysItsDeathOnceThenFreesItsSlotAndCounts() throws Exception
	{
		load();
		world.move(480, 840);
		Sprite walker = ((Sprite[]) Host.field(world, "_pnjs"))[0];
		boolean[] active = (boolean[]) Host.field(world, "_pnjActive");
		int kills = Recorder.getRecord(9);
		walker._pdv = 0;
		int updates = 0;
		// Setting _pdv to 0 kills the walker. The loop runs at most 20 updates and checks that
		// animation 4 plays while the slot is still active.
		while (active[0] && updates < 20)
		{
			world.updatePnjs((short) -100, (short) -100, false, (byte) 0, false, false, 0);
			updates++;
			if (active[0])
				assertTrue(walker.isAnimedBy(4));
		}
		assertFalse(active[0]);
		assertTrue(updates <= 6);
		assertEquals(kills + 1, Recorder.getRecord(9));
		// The slot is freed within six updates, record 9 grows by one, and _pdv is back at 20.
		assertEquals(20, walker._pdv);
	}

	@Test
	public void aZoneZeroCellBelowATrapZoneWinsTheScan() throws Exception
	{
		world = Host.world(3);
		world.move(660, 975);
		// Two boxes on map 3, seven pixels apart: the right one covers only trap zone 1, while the
		// left one also reaches a zone 0 cell, which wins.
		touch(752, 1055, 768, 1075);
		assertEquals("trap zone 1 alone", 1, world._actions[HandlerWorld.ACT_SCT]);
		touch(745, 1055, 761, 1075);
		assertEquals("zone 0 with it", 0, world._actions[HandlerWorld.ACT_SCT]);
	}
}
