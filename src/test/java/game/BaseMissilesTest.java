/*
 * Plays stage 4 to the enemy's defeat, then presses the right soft key at the choice instead of
 * select. The test expects frameCounter 152, the missiles climbing past the top, frameCounter 153
 * with dialog 76, and scene 1 after a right press.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseMissilesTest
{
	@Test
	public void theRightSoftKeyLaunchesTheMissilesToTheCredits() throws Exception
	{
		Play.toStage(4);
		Thread.sleep(10 * Host.CYCLE);
		BaseTest.toTheArena();
		BaseTest.beatTheEnemy();
		Play.hold(Host.SOFT_RIGHT, 2);
		assertEquals(152, Host.get("frameCounter"));
		assertTrue("the missiles rise", Host.waitFor(new Host.Condition()
		{
			public boolean holds() throws Exception
			{
				return Host.get("missileY1") < 0 && Host.get("missileY3") < 30;
			}
		}, 10000));
		assertTrue(Host.waitFor("frameCounter", 153, 10000));
		assertEquals(76, Host.get("dialogId"));
		Play.hold(Host.RIGHT, 2);
		assertTrue(Host.waitFor("scene", 1, 2000));
	}
}
