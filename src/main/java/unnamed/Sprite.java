package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet from the resource file.
 */
public final class Sprite {
	public Image image;
	public int width;
	public int height;
	// A persistent sheet keeps its image through release, so it still draws while the next area
	// loads.
	public boolean persistent;

	public Sprite(byte[] png, boolean persistent) {
		this(Image.createImage(png, 0, png.length), persistent);
	}

	private Sprite(Image image, boolean persistent) {
		this.image = image;
		this.persistent = persistent;
		width = image.getWidth();
		height = image.getHeight();
	}

	/**
	 * @param b not used
	 */
	public void paint(Graphics graphics, int x, int y, int transform, boolean b) {
		paintRegion(graphics, 0, 0, x, y, width, height, transform, b);
	}

	/**
	 * @param b not used
	 */
	public void paintRegion(Graphics graphics, int srcX, int srcY, int x, int y, int w, int h, int transform, boolean b) {
		graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The hurt flash: a copy of the sheet with every pixel turned white, its transparency kept.
	 */
	public Sprite whitened() {
		// getRGB fills a width * height buffer, one row every width entries, starting at the
		// top-left corner.
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int i = 0; i < rgb.length; i++) {
			// ORing with 0xffffff sets red, green and blue to full and leaves the alpha byte
			// alone, so transparent pixels stay transparent.
			rgb[i] |= 0xffffff;
		}
		// The true flag makes createRGBImage use the copied alpha. The flash copy is as persistent
		// as its sheet.
		return new Sprite(Image.createRGBImage(rgb, width, height, true), persistent);
	}

	public void release() {
		if (!persistent) {
			// Only a sheet that is not persistent drops its image here. dispose below drops it
			// either way.
			image = null;
		}
	}

	public void dispose() {
		image = null;
	}
}
