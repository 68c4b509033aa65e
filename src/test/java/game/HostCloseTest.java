/*
 * Walks right in stage 1, then calls the host's destroyApp. The world's x must stop changing, the
 * game loop thread must have ended, and the midlet's screen must be null.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostCloseTest
{
	@Test
	public void theHostsCloseInAStageReleasesTheGameAndNoCycleRunsAfterIt() throws Exception
	{
		Play.toStage(1);
		HandlerWorld world = Play.world();
		int start = world.getPosX();
		// RIGHT is pressed and never released, so the walk would go on if any cycle still ran
		// after the close.
		Host.screen.keyPressed(Host.RIGHT);
		Thread.sleep(10 * Host.CYCLE);
		assertTrue("walking", world.getPosX() != start);
		MIDletBridge.getMIDletAccess(Host.midlet).destroyApp(true);
		int x = world.getPosX();
		Thread.sleep(10 * Host.CYCLE);
		assertEquals("no cycle after the close", x, world.getPosX());
		assertFalse("the loop has ended", Host.midlet.gameLoop.isAlive());
		assertNull("the game is released", Host.field(Host.midlet, "screen"));
	}
}
