/*
 * Draws a sprite at any angle from frames that cover one quarter turn, and reuses them for the
 * other quarters with flips and rotation.
 */
package luma;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotationRenderer extends Tile
{
	public RotationRenderer(Image image, int frameCount)
	{
		super(image, frameCount);
	}

	public final void paintRotated(Graphics graphic, int x, int y, int degree)
	{
		// Brings the angle into 0..359, e.g. -90 becomes 270.
		if ((degree %= 360) < 0)
		{
			degree += 360;
		}
		// frame within a quarter turn; the quarter itself is drawn with flips
		degree = World.round(degree
			* (frameCount << 2) / 360.0f);
		// With 4 frames a turn has 16 steps: 100 degrees rounds 4.44 to 4, giving quarter 1 and
		// frame 0.
		int frame = degree % frameCount;
		boolean rotate = false;
		boolean flipY = false;
		boolean flipX = false;

		switch (degree / frameCount)
		{
			case 1:
				rotate = flipY = flipX = true;
				break;

			case 2:
				flipY = flipX = true;
				break;

			case 3:
				rotate = true;
				break;

			default:
				break;
		}
		drawFrame(graphic, x, y, frame, flipY, flipX, rotate);
	}
}
