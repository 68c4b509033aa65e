package game;

/**
 * A static Keyboard class, holding the state of the keys that GameScreen reads. Direction keys
 * stay down until released; a consumed press is cleared with reset().
 */
public class Keyboard
{
	// Key codes of the MIDP host
	private static final int KEY_UP = -1;
	private static final int KEY_DOWN = -2;
	private static final int KEY_LEFT = -3;
	private static final int KEY_RIGHT = -4;
	private static final int KEY_SELECT = -5;
	private static final int KEY_SOFT_LEFT = -6;
	private static final int KEY_SOFT_RIGHT = -7;

	public static boolean up;
	public static boolean down;
	public static boolean left;
	public static boolean right;
	/**
	 * The select key, which fires the turtle's beam.
	 */
	public static boolean middle;
	/**
	 * The select key, which confirms in menus and dialogs.
	 */
	public static boolean validated;
	public static boolean menuLeft;
	public static boolean menuRight;
	/**
	 * A key is down, and was not consumed by reset().
	 */
	public static boolean pressed;
	/**
	 * The digit of the number key held down, or -1 when none.
	 */
	public static int nbrPress = -1;

	public static void keyPressed(int keyCode)
	{
		// Any press sets pressed, even for a code that matches no key below.
		pressed = true;
		setKey(keyCode, true);
	}

	public static void keyReleased(int keyCode)
	{
		// Any release clears pressed, even while another key is still held.
		pressed = false;
		setKey(keyCode, false);
	}

	/**
	 * Clears every key, so a press that was acted on is not seen again.
	 */
	public static void reset()
	{
		up = false;
		down = false;
		left = false;
		right = false;
		middle = false;
		validated = false;
		menuLeft = false;
		menuRight = false;
		pressed = false;
		nbrPress = -1;
	}

	private static void setKey(int keyCode, boolean state)
	{
		// Number keys arrive as their character codes. A release clears nbrPress only if it is the
		// digit now held, so releasing an earlier digit after pressing a later one keeps the later
		// one.
		if (keyCode >= '0' && keyCode <= '9')
		{
			if (state)
				nbrPress = keyCode - '0';
			else if (nbrPress == keyCode - '0')
				nbrPress = -1;
			return;
		}

		switch (keyCode)
		{
			case KEY_UP:
				up = state;
				break;
			case KEY_DOWN:
				down = state;
				break;
			case KEY_LEFT:
				left = state;
				break;
			case KEY_RIGHT:
				right = state;
				break;
			// One select press both fires the beam and confirms. reset() clears both flags.
			case KEY_SELECT:
				middle = state;
				validated = state;
				break;
			case KEY_SOFT_LEFT:
				menuLeft = state;
				break;
			case KEY_SOFT_RIGHT:
				menuRight = state;
				break;
		}
	}
}
