/*
 * Checks the saved record store: slot 8 starts at 2, and a byte saved in slot 3 reads back without
 * changing slot 8.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecorderTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
		Host.waitFor("splashState", 1, 3000);
	}

	@Test
	public void theStoreStartsWithTwoStagesAndKeepsAByte()
	{
		assertEquals(2, Recorder.getRecord(8));
		Recorder.saveRecord(3, (byte) 7);
		assertEquals(7, Recorder.getRecord(3));
		assertEquals(2, Recorder.getRecord(8));
	}
}
