/*
 * Loads an image as a sprite sheet cut into a grid of equal frames, and draws either the whole
 * image or one frame clipped out of it. getWidth and getHeight give one frame's size, which is the
 * sheet size divided by the grid.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bitmap
{
	// Properties

	private Image image;

	private String path;

	private short columns;

	private short rows;

	private short frameCount;

	private short frameWidth;

	private short frameHeight;

	// Constructor

	public Bitmap(String imagePath, int columnCount, int rowCount)
	{
		columns = (short) columnCount;
		if (columnCount < 1)
			columns = 1;
		rows = (short) rowCount;
		if (rowCount < 1)
			rows = 1;
		// The frame count uses the counts as passed, while columns and rows are raised to at least
		// 1 for the divisions below.
		frameCount = (short) (columnCount * rowCount);

		try
		{
			path = imagePath;
			image = Image.createImage(path);
			frameWidth = (short)(image.getWidth() / columns);
			frameHeight = (short)(image.getHeight() / rows);
		}
		catch (Exception exception)
		{
			// If the load fails, image stays null and both frame sizes stay 0.
			System.out.println("Error Bitmap : " + path + " doesn't exist.");
		}
	}

	public void draw(Graphics gph, int x, int y)
	{
		gph.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Custom Methods

	public void delete()
	{
		path = null;
		image = null;
		System.gc();
	}

	public short getWidth()
	{
		return frameWidth;
	}

	public short getHeight()
	{
		return frameHeight;
	}

	void drawFrame(Graphics gph, int x, int y, int frame)
	{
		int saveClipX = gph.getClipX();
		int saveClipY = gph.getClipY();
		int saveClipWidth = gph.getClipWidth();
		int saveClipHeight = gph.getClipHeight();

		if (frame >= 0 && frame < frameCount)
		{
			gph.setClip(x, y, frameWidth, frameHeight);
			// Shifting the sheet left and up by the frame's cell brings that cell under the clip.
			// With 13 columns, frame 15 is column 2, row 1, so the sheet is drawn at x - 2 *
			// frameWidth, y - frameHeight.
			gph.drawImage(image, x - (frame % columns) * frameWidth, y - (frame / columns) * frameHeight, Graphics.TOP | Graphics.LEFT);
			// The caller's clip is restored so that later drawing is not confined to this frame.
			gph.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
		}
		else
		{
			System.out.println("Error Bitmap : Frame " + frame + " doesn't exist in " + path + ".");
		}
	}
}
