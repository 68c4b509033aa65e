/*
 * Pauses the midlet during the splash and checks that splashTimer stays fixed over ten cycles,
 * then starts it again and expects splash state 3.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class HostPauseTest
{
	@Test
	public void theHostsPauseStopsTheCyclesAndItsStartRunsThemAgain() throws Exception
	{
		Host.start();
		assertTrue("splash shown", Host.waitFor("splashState", 1, 3000));
		MIDletAccess access = MIDletBridge.getMIDletAccess(Host.midlet);
		access.pauseApp();
		// Two cycles give a cycle already under way time to finish before the timer is read.
		Thread.sleep(2 * Host.CYCLE);
		int timer = Host.get("splashTimer");
		Thread.sleep(10 * Host.CYCLE);
		assertEquals("no cycle while paused", timer, Host.get("splashTimer"));
		access.startApp();
		assertTrue("cycles run again", Host.waitFor("splashState", 3, 5000));
	}
}
