package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An area: its map, units, objects, doors, shop counters and signs, read from the resource file.
 */
public final class BattleState {
	// Sheets every area draws from; the first three are kept across a change of area.
	static final String[] sharedSheets = { "Items", "HItems", "Shadow", "Xplode" };
	// Quest items, held for the run of the game
	public static boolean[] questItems = new boolean[16];

	public GameMap map = new GameMap();
	public Unit hero;
	public int tileSheet;
	// Per sprite entry: its sheet's resource index, and its group (GameData.groupFrames index)
	public int[] sheets;
	public byte[] spriteGroups;
	public Sprite[][] unitSprites;
	public Sprite[][] iconSprites;
	// Rows of {target area, target spawn id, tile, id}; a target area of -1 is no door
	public int[][] spawns;
	// Shop counters
	public int[] counters;
	// Signs: rows of {tile, text index}
	public int[][] signs;
	// Villagers heard on this visit
	public boolean[] heard;
	// The units in drawing order
	private Unit[] order;

	/**
	 * Reads an area: shorts, tiles given as a column and a row, texts and sheets as resource
	 * indexes. Sets up GameMap and the units.
	 */
	public BattleState(byte[] data) throws IOException {
		// The layout is read strictly in order: size, tile sheet, frame sets, tile kinds, tiles,
		// sheets, units, objects, spawns, counters and signs. Every value is a big-endian short,
		// and every count shifts all that follows it.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// Width is set first, as every tile index below is column + row * width.
		GameMap.width = in.readShort();
		GameMap.height = in.readShort();
		tileSheet = in.readShort();
		GameMap.frameSets = new short[in.readShort()][];
		for (int i = 0; i < GameMap.frameSets.length; i++) {
			GameMap.frameSets[i] = read(in, in.readShort());
		}
		// Tile kinds: land type, movePhase, frame set
		short[][] kinds = new short[in.readShort()][];
		for (int i = 0; i < kinds.length; i++) {
			kinds[i] = read(in, 3);
		}
		GameMap.tiles = new Tile[GameMap.width * GameMap.height];
		for (int i = 0; i < GameMap.tiles.length; i++) {
			// Each map tile names its kind by index into kinds, so kinds are read before the
			// tiles.
			short[] kind = kinds[in.readShort()];
			Tile tile = GameMap.tiles[i] = new Tile();
			tile.landType = (byte) kind[0];
			tile.movePhase = (byte) kind[1];
			tile.frameSet = kind[2];
		}
		sheets = new int[in.readShort()];
		spriteGroups = new byte[sheets.length];
		for (int i = 0; i < sheets.length; i++) {
			sheets[i] = in.readShort();
			spriteGroups[i] = (byte) in.readShort();
		}
		GameMap.units = new Unit[in.readShort()];
		for (int i = 0; i < GameMap.units.length; i++) {
			// There are 24 shorts per unit. Most are narrowed to bytes, so a value outside -128 to
			// 127 wraps; dropAmount keeps the full short.
			short[] f = read(in, 24);
			Unit unit = GameMap.units[i] = new Unit();
			// For example, column 3, row 2 on a map 20 tiles wide gives tile 43.
			unit.tile = f[0] + f[1] * GameMap.width;
			unit.team = (byte) f[2];
			unit.spriteIndex = (byte) f[3];
			unit.hp = unit.maxHp = (byte) f[4];
			unit.hitW = (byte) f[5];
			unit.hitH = (byte) f[6];
			unit.walkSpeed = (byte) f[7];
			unit.moveMode = (byte) f[8];
			unit.aiMode = (byte) f[9];
			unit.aiRange = (byte) f[10];
			unit.aiSpeed = (byte) f[11];
			unit.shotsLeft = (byte) f[12];
			unit.shotRange = (byte) f[13];
			unit.fireInterval = (byte) f[14];
			unit.shotSpeed = (byte) f[15];
			unit.shotStatus = (byte) f[16];
			unit.dropEffect = (byte) f[17];
			unit.dropArg = (byte) f[18];
			unit.dropAmount = f[19];
			// -1 means no speech. Otherwise speech[0] holds the text index (the resource index
			// less 4), which enter and Hud read unsigned with & 0xff. speech[1] is the quest item,
			// -1 for none.
			if (f[20] != -1) {
				unit.speech = new byte[] { (byte) (f[20] - 4), (byte) f[21] };
			}
			unit.loops = (byte) f[22];
			unit.repeatAnim = f[23] != 0;
			int waypoints = in.readShort();
			if (waypoints > 0) {
				unit.animFrames = new short[waypoints];
				unit.frameSpeeds = new byte[waypoints];
				unit.frameDurations = new byte[waypoints];
				for (int j = 0; j < waypoints; j++) {
					short[] w = read(in, 4);
					// Waypoints are kept as tile numbers in a short, so a map of more than 32767
					// tiles would wrap.
					unit.animFrames[j] = (short) (w[0] + w[1] * GameMap.width);
					unit.frameSpeeds[j] = (byte) w[2];
					unit.frameDurations[j] = (byte) w[3];
				}
			}
			// init runs only after every field and waypoint of the unit is set.
			unit.init(i, map);
		}
		// Unit 0 is always the hero; an area with no units throws here.
		hero = GameMap.units[0];
		heard = new boolean[GameMap.units.length];
		order = new Unit[GameMap.units.length];
		int objects = in.readShort();
		// There are 16 spare slots beyond the stored objects for whatever is spawned in play.
		GameMap.effects = new EffectSpawner[objects + 16];
		for (int i = 0; i < GameMap.effects.length; i++) {
			GameMap.effects[i] = new EffectSpawner();
		}
		for (int i = 0; i < objects; i++) {
			// type, arg, column, row, amount, ratio, phase, hurt status, content type + 2, content arg
			short[] f = read(in, 10);
			// Each object stands at its tile's horizontal centre and bottom pixel row. + binds
			// tighter than <<, so the whole sum is shifted. For example, column 2, row 1 gives x =
			// 40 << 8 = 10240 and y = 31 << 8 = 7936.
			EffectSpawner effect = EffectSpawner.spawn(this, f[0], f[1], f[2] * GameMap.tileWidth + (GameMap.tileWidth >> 1) << 8,
					f[3] * GameMap.tileHeight + GameMap.tileHeight - 1 << 8, 0, 0, 0, 0, f[4], -1, -1);
			// spawn cannot return null here, as objects + 16 fresh slots are all free.
			effect.ratio = f[5];
			effect.phase = f[6];
			effect.hurtStatus = f[7];
			effect.contentType = f[8];
			effect.contentArg = f[9];
		}
		spawns = new int[in.readShort()][];
		for (int i = 0; i < spawns.length; i++) {
			short[] f = read(in, 5);
			spawns[i] = new int[] { f[0], f[1], f[2] + f[3] * GameMap.width, f[4] };
		}
		counters = new int[in.readShort()];
		for (int i = 0; i < counters.length; i++) {
			counters[i] = in.readShort() + in.readShort() * GameMap.width;
		}
		signs = new int[in.readShort()][];
		for (int i = 0; i < signs.length; i++) {
			short[] f = read(in, 3);
			// The text is stored as the resource index less 4, the same as speech.
			signs[i] = new int[] { f[0] + f[1] * GameMap.width, f[2] - 4 };
		}
	}

	private static short[] read(DataInputStream in, int count) throws IOException {
		short[] values = new short[count];
		for (int i = 0; i < count; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	/**
	 * Loads the area's sheets and texts, and places the hero beside the spawn with the given id.
	 */
	public void enter(int spawn) {
		// Everything is marked first and then loaded in one loadResources call.
		for (int i = 0; i < sheets.length; i++) {
			GameData.markLoad(sheets[i], false);
		}
		for (int i = 0; i < signs.length; i++) {
			GameData.markLoad(signs[i][1] + 4, false);
		}
		for (int i = 0; i < GameMap.units.length; i++) {
			if (GameMap.units[i].speech != null) {
				GameData.markLoad((GameMap.units[i].speech[0] & 0xff) + 4, false);
			}
		}
		GameData.markLoad(tileSheet, false);
		for (int i = 0; i < sharedSheets.length; i++) {
			// Only the first three shared sheets are flagged true, matching the sheets kept across
			// a change of area.
			GameData.markLoad(GameData.indexOfResource(sharedSheets[i]), i < 3);
		}
		GameData.loadResources();
		unitSprites = new Sprite[sheets.length][];
		for (int i = 0; i < sheets.length; i++) {
			Sprite sheet = GameData.spriteSets[sheets[i] - 193];
			unitSprites[i] = new Sprite[] { sheet, sheet.whitened() };
		}
		// Items is passed to every object's draw, HItems draws the overlay's item icons, and
		// Xplode is the selection sprite.
		iconSprites = new Sprite[][] { { sheet(0) } };
		Hud.icons = sheet(1);
		Unit.selectionSprite = sheet(3);
		hero.placeBesideSpawn(this, spawn);
	}

	private static Sprite sheet(int shared) {
		return GameData.spriteSets[GameData.indexOfResource(sharedSheets[shared]) - 193];
	}

	/**
	 * @return the spawn row the hero stands on if it is a door, else -1
	 */
	public int update(int elapsed) {
		GameMap.update(elapsed);
		for (int i = 0; i < GameMap.units.length; i++) {
			if (GameMap.units[i].alive) {
				GameMap.units[i].update(elapsed, this);
			}
		}
		// Objects move between the units' moves and their pushes, so a block that cannot move
		// holds its pusher back.
		for (int i = 0; i < GameMap.effects.length; i++) {
			GameMap.effects[i].update(elapsed);
		}
		for (int i = 0; i < GameMap.units.length; i++) {
			if (GameMap.units[i].alive) {
				GameMap.units[i].applyVelocity();
			}
		}
		for (int i = 0; i < spawns.length; i++) {
			// The first door row the hero stands on wins; rows with target area -1 never count.
			if (spawns[i][0] != -1 && hero.tile == spawns[i][2]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws the area with the camera on the hero.
	 */
	public void draw(Graphics graphics, int width, int height) {
		// The camera centres the hero, clamped so the map never leaves a gap at an edge; a map
		// narrower than the screen sits at 0. For example, screen 176, map 480 and hero x 100 give
		// max(-304, -12) = -12.
		int offsetX = Math.min(0, Math.max(width - GameMap.width * GameMap.tileWidth, width / 2 - (hero.pixelX >> 8)));
		int offsetY = Math.min(0, Math.max(height - GameMap.height * GameMap.tileHeight, height / 2 - (hero.pixelY >> 8)));
		GameMap.draw(graphics, GameData.spriteSets[tileSheet - 193], offsetX, offsetY, width, height);
		for (int i = 0; i < GameMap.effects.length; i++) {
			if (GameMap.effects[i].active != 0) {
				GameMap.effects[i].draw(graphics, iconSprites[0][0], offsetX, offsetY);
			}
		}
		// Units further down the map are drawn over those above them.
		for (int i = 0; i < order.length; i++) {
			int j = i;
			// The order is rebuilt each frame by insertion sort. The test is strict, so units on
			// the same drawTile keep their index order.
			for (; j > 0 && order[j - 1].drawTile > GameMap.units[i].drawTile; j--) {
				order[j] = order[j - 1];
			}
			order[j] = GameMap.units[i];
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i].alive) {
				order[i].draw(graphics, this, offsetX, offsetY);
			}
		}
		// Icons go in a second pass, so no unit covers another's icon.
		for (int i = 0; i < order.length; i++) {
			if (order[i].alive) {
				order[i].drawIcon(graphics, this, offsetX, offsetY);
			}
		}
	}

	/**
	 * @return whether villager i has something to say now: not heard on this visit, and its quest
	 * item held or none
	 */
	public boolean wantsToTalk(int i) {
		Unit unit = GameMap.units[i];
		return unit.team == 1 && unit.speech != null && !heard[i] && (unit.speech[1] == -1 || questItems[unit.speech[1]]);
	}

	/**
	 * @return whether villager i waits for a quest item the hero lacks
	 */
	public boolean awaitsQuestItem(int i) {
		Unit unit = GameMap.units[i];
		return unit.team == 1 && unit.speech != null && unit.speech[1] != -1 && !questItems[unit.speech[1]];
	}

	/**
	 * @return whether the hero stands beside the tile
	 */
	public boolean isBeside(int tile) {
		// Tile numbers run by rows: 1 apart is left or right, width apart is above or below, and
		// diagonals don't count.
		int distance = Math.abs(hero.tile - tile);
		return distance == 1 || distance == GameMap.width;
	}

	/**
	 * Leaving the area: releases its units and drops the map's arrays.
	 */
	public static void release() {
		// units is null before any area has been read.
		if (GameMap.units != null) {
			for (int i = 0; i < GameMap.units.length; i++) {
				GameMap.units[i].release();
			}
		}
		GameMap.units = null;
		GameMap.tiles = null;
		GameMap.frameSets = null;
		GameMap.effects = null;
	}
}
