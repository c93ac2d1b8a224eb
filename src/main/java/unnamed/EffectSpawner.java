package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An object on the map, in GameMap.effects: 0 gold, 1 key, 4 arrows for bow arg, 5 potion, 6
 * scroll, 7 block or switch, 8 chest, 9 quest item, 10 arrow or shot, 11 spell.
 */
public final class EffectSpawner {
	// 0 free, 1 on the map, 2 collected: shown briefly, then freed
	public int active;
	public int type;
	public int arg;
	public int x; // fixed point, 8 fractional bits, the object's feet
	public int y;
	public int width;
	public int height;
	public int amount;
	// Blocks: 1 is not pushed, the hero's blow toggles it
	public int phase;
	// A pushed object takes (4 - ratio) / 4 of the push
	public int ratio;
	public boolean pulled;
	public int pusher;
	public int pushX;
	public int pushY;
	// The status a block hurts with, 0 none
	public int hurtStatus;
	// A chest: opened, and its content: type + 2 (0 none), arg, and amount
	public boolean opened;
	public int contentType;
	public int contentArg;
	// Shots: 1 left, 2 right, 3 up, 4 down, pixels per 1024 elapsed units
	public int direction;
	public int speed;
	public int damage;
	public int status;
	// The unit that shot it
	public int owner;
	// Counts down: the switch's pause between blows, the collected object's time on show
	public int timer;

	/**
	 * Fills a free slot of GameMap.effects.
	 *
	 * @param unused not used
	 * @return the object, or null when every slot is taken
	 */
	public static EffectSpawner spawn(BattleState world, int type, int arg, int x, int y, int direction, int speed,
			int damage, int status, int amount, int owner, int unused) {
		for (int i = 0; i < GameMap.effects.length; i++) {
			if (GameMap.effects[i].active == 0) {
				// A new object fills the slot, so nothing of the former one carries over.
				EffectSpawner effect = GameMap.effects[i] = new EffectSpawner();
				effect.active = 1;
				effect.type = type;
				effect.arg = arg;
				effect.x = x;
				effect.y = y;
				// Blocks, switches and chests are 16 pixels square; everything else is 12.
				effect.width = effect.height = type == 7 || type == 8 ? 16 : 12;
				effect.direction = direction;
				effect.speed = speed;
				effect.damage = damage;
				effect.status = status;
				effect.amount = amount;
				effect.owner = owner;
				return effect;
			}
		}
		return null;
	}

	/**
	 * @return the Items cell, ten a row, that shows an object
	 */
	public static int iconFrame(int type, int arg) {
		// For example, type 8, arg 0 gives cell 80, row 8 and column 0. An arg over 9 spills into
		// the next row.
		return type * 10 + arg;
	}

	public void trigger(int state) {
		active = state;
		// The timer restarts, so a collected object shows until update counts it past -256.
		timer = 0;
		if (state == 2 && type == 9) {
			BattleState.questItems[arg] = true;
		}
	}

	/**
	 * The hero's blow: toggles the phase once for a blow, however many frames it lasts.
	 */
	public void tick(int n) {
		if (timer <= 0) {
			// phase is XORed, so n = 1 flips between 0 and 1.
			phase ^= n;
		}
		timer = 300;
	}

	public void update(int elapsed) {
		timer -= elapsed;
		// The timer runs negative, freeing a collected object more than 256 elapsed units after
		// trigger.
		if (active == 2 && timer < -256) {
			active = 0;
		}
		if (pulled) {
			pulled = false;
			// A push lands only where no wall and no other block, switch or chest stands.
			if (isFree(x + pushX, y + pushY) && !meetsObject(x + pushX, y + pushY)) {
				x += pushX;
				y += pushY;
			} else {
				// A wall or another object holds it: the pusher stays where it was.
				GameMap.units[pusher].pushX = GameMap.units[pusher].pushY = 0;
			}
		}
		// Only arrows, shots and spells (type 10 and up) fly.
		if (active == 1 && type >= 10) {
			// speed pixels per 1024 elapsed units is speed * elapsed / 4 in fixed point. For
			// example, speed 4 over 100 gives 100, which is 100/256 of a pixel.
			int step = speed * elapsed >> 2;
			x += direction == 1 ? -step : direction == 2 ? step : 0;
			y += direction == 3 ? -step : direction == 4 ? step : 0;
			if (!isFree(x, y)) {
				// Leaving the map or meeting a wall frees the shot.
				active = 0;
				return;
			}
			Unit shooter = GameMap.units[owner];
			for (int i = 0; i < GameMap.units.length; i++) {
				Unit unit = GameMap.units[i];
				// The hero's shots hit teams 2 to 10, the others' hit the hero; team 1 never.
				if (unit.alive && unit.team != 1 && (unit.team == 0) != (shooter.team == 0)
						&& GameMap.overlaps(x, y, width, height, unit.pixelX, unit.pixelY, unit.hitW, unit.hitH, 256)) {
					// The struck unit is knocked one pixel per step the way the shot flew; the
					// shot hits one unit only.
					unit.velX = (short) (direction == 1 ? -256 : direction == 2 ? 256 : 0);
					unit.velY = (short) (direction == 3 ? -256 : direction == 4 ? 256 : 0);
					shooter.applyEffect(unit, GameData.teamKnockback[shooter.team], damage, status);
					active = 0;
					return;
				}
			}
		}
	}

	private boolean isFree(int x, int y) {
		return x >= 0 && y >= 0 && x < GameMap.width * GameMap.tileWidth << 8 && y < GameMap.height * GameMap.tileHeight << 8
				&& GameMap.blockingTile(x, y, width, height, false) == -1;
	}

	/**
	 * @return whether another live block, switch or chest stands in the way at x, y
	 */
	private boolean meetsObject(int x, int y) {
		for (int i = 0; i < GameMap.effects.length; i++) {
			EffectSpawner other = GameMap.effects[i];
			if (other != this && other.active == 1 && (other.type == 7 || other.type == 8)
					&& GameMap.overlaps(x, y, width, height, other.x, other.y, other.width, other.height, 256)) {
				return true;
			}
		}
		return false;
	}

	public void draw(Graphics graphics, Sprite items, int offsetX, int offsetY) {
		// A struck switch and an opened chest show the next cell of their row.
		int icon = iconFrame(type, arg) + phase + (opened ? 1 : 0);
		// The cell is drawn centred on x with its feet on y.
		items.paintRegion(graphics, icon % 10 * 16, icon / 10 * 16, offsetX + (x >> 8) - 8, offsetY + (y >> 8) - 15, 16, 16, 0, false);
	}
}
