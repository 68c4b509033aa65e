package game;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An animated figure: a sheet of frames (NAME.png, cut as a Bitmap) and its data file (NAME.spr).
 * The data file is plain text. Its first line holds eight numbers: the sheet's columns and rows,
 * the hot spot (the point of the frame drawn at the position) and the hit box (x, y, width and
 * height, relative to the position). Each following line is one animation, the frame numbers it
 * shows in order; the first is animation 0.
 */
public class Sprite
{
	// Properties

	public int _posWorldX;

	public int _posWorldY;

	public short _speedX;

	public short _speedY;

	public short _airSpeed;

	/**
	 * Highest fall speed while _airMod is set.
	 */
	public short _airMaxSp = 30;

	public boolean _airMod;

	public boolean _lookLft;

	/**
	 * Hit points.
	 */
	public short _pdv;

	/**
	 * Frame within the current animation, from 0.
	 */
	public int _curFrame;

	public short iBoxXpos;

	public short iBoxYpos;

	public short iBoxWidth;

	public short iBoxHeight;

	private Bitmap sheet;

	private short hotX;

	private short hotY;

	private byte[][] animations;

	private short posX;

	private short posY;

	/**
	 * Current animation, or -1 before the first setAnimation.
	 */
	private byte anime = -1;

	private int delay;

	private int tick;

	private boolean oneShot;

	private boolean ended;

	/**
	 * A new sprite starts hidden, so updateAnime and draw do nothing until setHide(false).
	 */
	private boolean hide = true;

	// Constructor

	public Sprite(String path, int speedX, int speedY, int hitPoints)
	{
		_speedX = (short) speedX;
		_speedY = (short) speedY;
		_pdv = (short) hitPoints;

		// Left empty when the data file is missing or not valid, so updateAnime and draw return
		// early.
		animations = new byte[0][];

		String dataPath = path + ".spr";
		InputStream s = getClass().getResourceAsStream(dataPath);
		if (s == null)
		{
			System.out.println("Error Sprite : " + dataPath + " doesn't exist.");
			return;
		}

		try
		{
			Vector lines = new Vector();
			Vector numbers = new Vector();
			int value = 0;
			int sign = 1;
			boolean inNumber = false;
			int c;

			do
			{
				// Digits build the number. Any other character ends it, and a newline or the end
				// of the stream closes the line. A line with no numbers is skipped and is not an
				// animation: "2 3\n\n5\n" gives {2,3} and {5}.
				c = s.read();
				if (c >= '0' && c <= '9')
				{
					value = value * 10 + c - '0';
					inNumber = true;
				}
				else if (c == '-')
				{
					// The sign stays negative until the number ends, so "-12" reads as -12.
					sign = -1;
				}
				else
				{
					if (inNumber)
						numbers.addElement(new Integer(sign * value));
					value = 0;
					sign = 1;
					inNumber = false;
					if ((c == '\n' || c == -1) && numbers.size() > 0)
					{
						int[] line = new int[numbers.size()];
						for (int i = 0; i < line.length; i++)
							line[i] = ((Integer) numbers.elementAt(i)).intValue();
						lines.addElement(line);
						numbers.removeAllElements();
					}
				}
			}
			while (c != -1);
			s.close();

			// An empty file, or a header of fewer than eight numbers, throws here and is caught
			// below. The fields set before the throw keep their values.
			int[] header = (int[]) lines.elementAt(0);
			sheet = new Bitmap(path + ".png", header[0], header[1]);
			hotX = (short) header[2];
			hotY = (short) header[3];
			iBoxXpos = (short) header[4];
			iBoxYpos = (short) header[5];
			iBoxWidth = (short) header[6];
			iBoxHeight = (short) header[7];

			animations = new byte[lines.size() - 1][];
			for (int i = 0; i < animations.length; i++)
			{
				int[] line = (int[]) lines.elementAt(i + 1);
				animations[i] = new byte[line.length];
				for (int j = 0; j < line.length; j++)
					animations[i][j] = (byte) line[j];
			}
		}
		catch (Exception exception)
		{
			System.out.println("Error Sprite : " + dataPath + " is not valid.");
		}
	}

	// Custom Methods

	public void delete()
	{
		sheet = null;
		animations = null;
	}

	/**
	 * Plays the animation with this index, each frame held delay + 1 updates; a one-shot hides the
	 * sprite at its end. Asking again for the current animation keeps its frame.
	 */
	public void setAnimation(int index, int delayCount, boolean once)
	{
		delay = delayCount;
		oneShot = once;
		// delay and oneShot change even when the same animation keeps playing. A one-shot that has
		// ended starts again from frame 0.
		if (index == anime && !ended)
			return;
		anime = (byte) index;
		restartAnimation(once);
	}

	public void restartAnimation(boolean once)
	{
		oneShot = once;
		ended = false;
		_curFrame = 0;
		tick = 0;
	}

	/**
	 * This is the one-shot flag of the current animation, not whether a cycle has finished.
	 */
	public boolean isAnimedOneCycle()
	{
		return oneShot;
	}

	public boolean isAnimedBy(int index)
	{
		return anime == index;
	}

	public byte getAnime()
	{
		return anime;
	}

	public boolean isHide()
	{
		return hide;
	}

	public void setHide(boolean hidden)
	{
		hide = hidden;
	}

	public void updateAnime()
	{
		if (hide || anime < 0 || anime >= animations.length)
			return;

		// The frame advances on every (delay + 1)th call. With delay 2, calls 1 and 2 return here
		// and call 3 advances.
		if (++tick <= delay)
			return;
		tick = 0;

		if (++_curFrame >= animations[anime].length)
		{
			if (oneShot)
			{
				// A one-shot stays on its last frame and hides. Being hidden then stops further
				// updates.
				_curFrame--;
				ended = true;
				hide = true;
			}
			else
				_curFrame = 0;
		}
	}

	public short getPosX()
	{
		return posX;
	}

	public short getPosY()
	{
		return posY;
	}

	public short getSpeedX()
	{
		return _speedX;
	}

	public short getSpeedY()
	{
		return _speedY;
	}

	public void setPosition(int x, int y)
	{
		posX = (short) x;
		posY = (short) y;
	}

	/**
	 * posX and posY are shorts, so sums past 32767 wrap. The world fields are not changed.
	 */
	public void move(int dx, int dy)
	{
		posX += dx;
		posY += dy;
	}

	public void draw(Graphics gph, int dx, int dy)
	{
		// A sheet that failed to load has frames of size 0 and is not drawn.
		if (hide || sheet == null || sheet.getWidth() == 0 || anime < 0 || anime >= animations.length
				|| animations[anime].length == 0)
			return;

		// The hot spot lands on the position. With hotX 8, posX 50 and dx 0, the frame's left edge
		// is at 42.
		sheet.drawFrame(gph, posX - hotX + dx, posY - hotY + dy, animations[anime][_curFrame]);
	}
}
