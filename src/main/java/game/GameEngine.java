package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameEngine extends MIDlet {
	// Properties

	private boolean exiting;

	private boolean paused;

	private GameScreen screen;

	// Constructor

	public GameEngine() {
		screen = new GameScreen();
		Display.getDisplay(this).setCurrent(screen);

		exiting = false;
		nextFrameTime = 0;
		now = 0;
	}

	// Overriden Methods

	public void startApp() {
		synchronized (gameLoop) {
			if (paused) {
				paused = false;
				gameLoop.notify();
			} else
				gameLoop.start();
		}
	}

	public void pauseApp() {
		synchronized (gameLoop) {
			paused = true;
		}
	}

	/**
	 * The loop's closing call releases the game and ends the MIDlet. The host's call, from its own
	 * thread, stops the loop and waits for it to end, so that no cycle runs after it.
	 */
	public void destroyApp(boolean forced) {
		if (Thread.currentThread() != gameLoop) {
			synchronized (gameLoop) {
				exiting = true;
				gameLoop.notify();
			}
			try {
				gameLoop.join();
			} catch (InterruptedException exception) {
			}
			return;
		}
		screen.exit();
		screen = null;
		System.gc();
		notifyDestroyed();
	}

	// Thread

	// Constant

	static final int FPS = 22;
	/**
	 * Integer division: 1000 / 22 gives 45 ms per frame, about 22.2 frames per second.
	 */
	static final int FRAME_DELAY = 1000 / FPS;

	// Variable

	private long nextFrameTime;

	private long now;

	/**
	 * Busy-waits, running one game cycle at most every FRAME_DELAY milliseconds until init or a
	 * cycle returns false, or the host destroys the MIDlet. While the host has paused the MIDlet, it
	 * waits for startApp.
	 */
	public Thread gameLoop = new Thread() {
		public void run() {
			if (!screen.init())
				exiting = true;

			while (!exiting) {
				synchronized (this) {
					while (paused && !exiting) {
						try {
							wait();
						} catch (InterruptedException exception) {
						}
					}
				}

				now = System.currentTimeMillis();

				if (!exiting && now > nextFrameTime) {
					nextFrameTime = now + FRAME_DELAY;

					// Only sets exiting, so that a close asked by the host during the cycle holds.
					if (!screen.gameCycle())
						exiting = true;
				}
			}
			// Runs when the loop ends, so a false from init or a cycle closes the MIDlet.
			destroyApp(false);
		}
	};
}
