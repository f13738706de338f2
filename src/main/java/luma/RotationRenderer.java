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
		// Java's % keeps the sign, so -90 becomes 270 here.
		if ((degree %= 360) < 0)
		{
			degree += 360;
		}
		// frame within a quarter turn; the quarter itself is drawn with flips
		degree = World.atanPoly2(degree
			* (frameCount << 2) / 360.0f);
		int frame = degree % frameCount;
		boolean bRot90CW = false;
		boolean flipY = false;
		boolean bRot90CCW = false;

		// Rounding can give exactly 4*frameCount near 360 degrees; that falls to the default case,
		// so it is drawn like quadrant 0.
		switch (degree / frameCount)
		{
			case 1:
				bRot90CW = flipY = bRot90CCW = true;
				break;

			case 2:
				flipY = bRot90CCW = true;
				break;

			case 3:
				bRot90CW = true;
				break;

			default:
				break;
		}
		drawFrame(graphic, x, y, frame, flipY, bRot90CCW, bRot90CW);
	}
}
