package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest
{
	@Test
	public void theGameStartsAndRunsItsCycleThroughTheSplash() throws Exception
	{
		// Host.start returns once GameEngine has built its screen.
		Host.start();
		assertTrue("splash shown", Host.waitFor("splashState", 1, 3000));
		// 30 updates of splash, then the flags are loaded and the language choice waits
		assertTrue("language choice reached", Host.waitFor("splashState", 3, 5000));
	}
}
