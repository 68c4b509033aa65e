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

	public void destroyApp(boolean forced) {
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
	 * cycle returns false. While the host has paused the MIDlet, it waits for startApp.
	 */
	public Thread gameLoop = new Thread() {
		public void run() {
			exiting = !screen.init();

			while (!exiting) {
				synchronized (this) {
					while (paused) {
						try {
							wait();
						} catch (InterruptedException exception) {
						}
					}
				}

				now = System.currentTimeMillis();

				if (now > nextFrameTime) {
					nextFrameTime = now + FRAME_DELAY;

					exiting = !screen.gameCycle();
				}
			}
			// Runs when the loop ends, so a false from init or a cycle closes the MIDlet.
			destroyApp(false);
		}
	};
}
