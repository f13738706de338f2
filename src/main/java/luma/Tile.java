/*
 * Cuts one strip image into frameCount equal frames side by side and draws the chosen frame with a
 * Sprite transform picked from the flip and rotate flags. Frame f starts at x f × tileWidth and
 * takes the full image height.
 */
package luma;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One image holding frameCount frames side by side, drawn plain, mirrored or turned. The offsets
 * are the frame's centre.
 */
public class Tile
{
	int frameCount;
	private final Image image;
	private final int tileWidth;

	public Tile(Image image, int frameCount)
	{
		this.image = image;
		this.frameCount = frameCount;
		// Integer division: for example, 90 pixels and 3 frames give 30-pixel frames.
		this.tileWidth = image.getWidth() / frameCount;
	}

	public final int getWidth()
	{
		return image.getWidth();
	}

	public final int getHeight()
	{
		return image.getHeight();
	}

	public final int getTileWidth()
	{
		return tileWidth;
	}

	public final int getTileHeight()
	{
		return image.getHeight();
	}

	/**
	 * Half a frame, not half the image: a 3-frame strip 90 by 20 gives 15 and 10.
	 */
	public final int getOffsetX()
	{
		return tileWidth / 2;
	}

	public final int getOffsetY()
	{
		return image.getHeight() / 2;
	}

	public final void draw(Graphics g, int x, int y)
	{
		drawFrame(g, x, y, 0, false, false, false);
	}

	public final void drawFrame(Graphics g, int x, int y, int frame, boolean flipY, boolean flipX)
	{
		drawFrame(g, x, y, frame, flipY, flipX, false);
	}

	/**
	 * Both flips together turn the frame half round; rotate turns it a quarter clockwise after
	 * them.
	 */
	public final void drawFrame(Graphics g, int x, int y, int frame, boolean flipY, boolean flipX,
		boolean rotate)
	{
		if (!rotate)
		{
			drawRegion(g, x, y, frame * tileWidth, 0, tileWidth, image.getHeight(), flipX, flipY);
			return;
		}
		int transform = flipX ? (flipY ? Sprite.TRANS_ROT270 : Sprite.TRANS_MIRROR_ROT90)
			: (flipY ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90);
		g.drawRegion(image, frame * tileWidth, 0, tileWidth, image.getHeight(),
			transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawRegion(Graphics g, int x, int y, int sx, int sy, int w, int h,
		boolean mirrorX, boolean mirrorY)
	{
		// Both mirrors together equal a half turn, so TRANS_ROT180 is used; mirrorY alone is a
		// mirror plus a half turn.
		int transform = mirrorX ? (mirrorY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
			: (mirrorY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
		// Anchored at the top left, so x, y is the frame's corner, not the centre that the offsets
		// give.
		g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
