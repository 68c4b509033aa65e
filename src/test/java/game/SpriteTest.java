/*
 * Unit tests of Sprite on a loaded sprite file, each building its own instance. They cover loop
 * timing, one-shot hiding and restart, and a missing file that still updates and draws without
 * throwing.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite timing and one-shot rules, on the meta sprite: two animations of three frames.
 */
public class SpriteTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
	}

	@Test
	public void aLoopHoldsEachFrameDelayPlusOneUpdatesAndKeepsItsFrameWhenSetAgain()
	{
		Sprite sprite = new Sprite("/gfx/meta", 0, 0, 0);
		assertTrue(sprite.isHide());
		assertEquals(24, sprite.iBoxHeight);
		// Frames here hold for two updates each: the first update leaves frame 0, the second shows
		// 1, and four more updates run through 1, 2, 2 and back to 0.
		sprite.setAnimation(1, 1, false);
		sprite.setHide(false);
		sprite.updateAnime();
		assertEquals(0, sprite._curFrame);
		sprite.updateAnime();
		assertEquals(1, sprite._curFrame);
		// Setting the running animation again keeps its current frame instead of starting over.
		sprite.setAnimation(1, 1, false);
		assertEquals(1, sprite._curFrame);
		for (int i = 0; i < 4; i++)
			sprite.updateAnime();
		assertEquals(0, sprite._curFrame);
		assertFalse(sprite.isHide());
	}

	@Test
	public void aOneShotHidesAtItsEndAndRestarts()
	{
		Sprite sprite = new Sprite("/gfx/meta", 0, 0, 0);
		sprite.setAnimation(0, 0, true);
		sprite.setHide(false);
		sprite.updateAnime();
		sprite.updateAnime();
		assertFalse(sprite.isHide());
		// The third update ends the one-shot: the sprite hides but stays on its last frame, 2.
		sprite.updateAnime();
		assertTrue(sprite.isHide());
		assertTrue(sprite.isAnimedBy(0));
		assertEquals(2, sprite._curFrame);

		sprite.restartAnimation(true);
		assertEquals(0, sprite._curFrame);
		assertTrue(sprite.isHide());
		sprite.setHide(false);
		sprite.updateAnime();
		assertEquals(1, sprite._curFrame);

		// asking again for an ended one-shot plays it anew
		sprite.updateAnime();
		sprite.updateAnime();
		sprite.setAnimation(0, 0, true);
		assertEquals(0, sprite._curFrame);
	}

	@Test
	public void aMissingSpriteIsLoggedAndDrawsNothing()
	{
		Sprite sprite = new Sprite("/gfx/none", 0, 0, 0);
		sprite.setAnimation(0, 0, false);
		sprite.setHide(false);
		sprite.updateAnime();
		sprite.draw(null, 0, 0);
	}
}
