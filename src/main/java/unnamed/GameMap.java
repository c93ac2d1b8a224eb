package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The map of the area in play. Its state is static, as its callers read it; BattleState.map is
 * its instance.
 */
public final class GameMap {
	public static int width;
	public static int height;
	public static final int tileWidth = 16;
	public static final int tileHeight = 16;
	public static Tile[] tiles;
	// Tile sheet cells shown in turn; set 0 is the floor
	public static short[][] frameSets;
	// Index = Unit.typeId, 0 is the hero
	public static Unit[] units;
	public static EffectSpawner[] effects;
	public static int animTime;

	/**
	 * @return the tile under a fixed point position (8 fractional bits)
	 */
	public static int toTile(int x, int y) {
		// For example, x = 40 << 8, y = 20 << 8 on a map 30 wide gives row 1, column 2, tile 32.
		return (y >> 8) / tileHeight * width + (x >> 8) / tileWidth;
	}

	/**
	 * Boxes of w x h pixels, centred on x with their feet at y, both scaled by slack / 256.
	 */
	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int slack) {
		// A width in pixels times slack is the scaled width in fixed point.
		return Math.abs(x1 - x2) << 1 < (w1 + w2) * slack && y1 - h1 * slack < y2 && y2 - h2 * slack < y1;
	}

	/**
	 * @return the first tile under a corner of the box that blocks it, or -1. Walls and locked
	 * tiles block every unit, barriers every unit but the hero. Corners off the map block nothing.
	 */
	public static int blockingTile(int x, int y, int w, int h, boolean hero) {
		for (int corner = 0; corner < 4; corner++) {
			// w << 7 is half the width in fixed point. The -1 and +1 keep the right and top edges
			// inside their own tiles.
			int cornerX = (corner & 1) == 0 ? x - (w << 7) : x + (w << 7) - 1;
			int cornerY = (corner & 2) == 0 ? y - (h << 8) + 1 : y;
			if (cornerX >= 0 && cornerY >= 0 && cornerX < width * tileWidth << 8 && cornerY < height * tileHeight << 8) {
				int tile = toTile(cornerX, cornerY);
				if (tiles[tile].landType == 1 || tiles[tile].landType == 6 || tiles[tile].landType == 2 && !hero) {
					return tile;
				}
			}
		}
		return -1;
	}

	/**
	 * @return whether a monster may walk onto the tile
	 */
	public static boolean isPassable(int tile) {
		// Tiles off the map count as impassable.
		if (tile < 0 || tile >= tiles.length) {
			return false;
		}
		int landType = tiles[tile].landType;
		return landType == 0 || landType == 3 || landType == 4 || landType == 5;
	}

	/**
	 * The locked tile turns floor.
	 */
	public static void unlock(int tile) {
		tiles[tile].landType = 0;
		tiles[tile].frameSet = 0;
		tiles[tile].frame = 0;
	}

	public static void update(int elapsed) {
		animTime += elapsed;
		for (int i = 0; i < tiles.length; i++) {
			// Frames advance every 512 elapsed units on one shared clock, so tiles of one set
			// change together.
			tiles[i].frame = (animTime >> 9) % frameSets[tiles[i].frameSet].length;
		}
	}

	/**
	 * Draws the tiles in view; offsetX and offsetY place the map's top-left corner on screen.
	 */
	public static void draw(Graphics graphics, Sprite sheet, int offsetX, int offsetY, int screenWidth, int screenHeight) {
		int columns = sheet.width / tileWidth;
		// Rows start at the first one in view; for example, offsetY -40 gives row 2.
		for (int row = Math.max(0, -offsetY / tileHeight); row < height && row * tileHeight + offsetY < screenHeight; row++) {
			for (int col = Math.max(0, -offsetX / tileWidth); col < width && col * tileWidth + offsetX < screenWidth; col++) {
				Tile tile = tiles[row * width + col];
				int cell = frameSets[tile.frameSet][tile.frame];
				sheet.paintRegion(graphics, cell % columns * tileWidth, cell / columns * tileHeight, offsetX + col * tileWidth,
						offsetY + row * tileHeight, tileWidth, tileHeight, 0, false);
			}
		}
	}
}
