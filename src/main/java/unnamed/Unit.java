/*
 * Holds the full state of one battle actor and advances it one step per update call. update copies
 * the committed position into moveX/moveY. It then runs timers and either player input (team 0) or
 * AI to pick an action. move proposes a new position, which findCollision, touchObjects and the
 * tile-blocking test may pull back. Only then are moveX/moveY committed to pixelX/pixelY, tile,
 * row and col. The units, effects and tiles arrays on GameMap and the Hud input flags are shared
 * by all units. init must run after tile is set and before update, because it allocates the path
 * and inventory arrays. draw and drawIcon read the animBuffer that update last stored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Positions are fixed point with 8 fractional bits, so a pixel is 256 units and tile and pixel
 * maths shift by 8 first.
 */
public final class Unit {
	// Facing / animation states
	static final int IDLE = 0;
	/**
	 * The four WALK values double as shot directions 1 to 4 (left, right, up, down) in shoot and
	 * updateShooting.
	 */
	static final int WALK_LEFT = 1;
	static final int WALK_RIGHT = 2;
	static final int WALK_UP = 3;
	static final int WALK_DOWN = 4;
	/**
	 * As an action, ATK_LEFT is the generic attack request set by input, AI contact and shooting;
	 * updateState turns it into the ATK state matching the current facing.
	 */
	static final int ATK_LEFT = 5;
	static final int ATK_RIGHT = 6;
	static final int ATK_UP = 7;
	static final int ATK_DOWN = 8;
	/**
	 * Set by startDying; while it holds, updateState is skipped, getFrame returns null and draw
	 * paints the selectionSprite flash until updateTimers restores IDLE.
	 */
	static final int HURT = 9;

	// Unit fields
	public byte kind;
	public int pixelX; // fixed point, 8 fractional bits
	/**
	 * Subtracted from the screen y in draw and drawIcon to lift the sprite above the foot
	 * position.
	 */
	public int spriteBaseY;
	public int pixelY; // fixed point, 8 fractional bits
	/**
	 * pixelY moved by the frame's height minus its anchor when those differ; see the end of
	 * update.
	 */
	public int drawY;
	/**
	 * moveX/moveY are this frame's proposed position; update resets them to pixelX/pixelY first
	 * and commits them at the end.
	 */
	public int moveX;
	public int moveY;
	/**
	 * Push offsets set by touchObjects and consumed by applyVelocity.
	 */
	public int pushX;
	public int pushY;
	public int tile;
	public int drawTile;
	/**
	 * For AI units the destination tile chosen by updateAi; setTile makes it equal to tile.
	 */
	public int lastTile;
	/**
	 * Stack of tiles with room for three, filled by applyEffect; updateAi heads for the top entry
	 * and updateDirection pops it once reached.
	 */
	public int[] path;
	public int pathLength;
	/**
	 * Tile under moveX/moveY, committed to tile at the end of update.
	 */
	public int targetTile;
	/**
	 * Set only by setTile, so it stays the home cell that moveMode 0 returns to and
	 * randomNearbyTile wanders around.
	 */
	public int prevCol;
	public int prevRow;
	public int col;
	public int row;
	/**
	 * Tile that blocked the last move, or -1; checkCounter reads it for keys, counters and signs.
	 */
	public int hitTile;
	/**
	 * Movement rate shifted left by 8; move advances speed * elapsed / 1024 units per step.
	 */
	public int speed;
	public int moveTimer;
	/**
	 * Reset whenever action changes, so it measures how long the current action has run.
	 */
	public int stateTimer;
	public int frameTimer;
	public int shotTimer;

	/**
	 * Knockback direction, plus or minus 256 on one axis, set by applyMoveEffect.
	 */
	public short velX;
	public short velY;
	/**
	 * Time since the last hit; damage is taken when it is 0, knockback ends at 256 and marked
	 * clears at 1500.
	 */
	public short fadeTimer;
	public short effectTimer;
	public short mimicTimer;
	public short deathTimer;
	public short deathDuration;
	public short gold;
	/**
	 * -1 until checkCounter stores the value of a sign the hero faces.
	 */
	public short sign;
	/**
	 * AI rethink interval for updateAi, 2048 after init.
	 */
	public short attackCooldown;
	public short moveAccum;
	public short iconTimer;
	public short iconDuration;
	/**
	 * For moveMode 2, the tile indices of a scripted route; nextFrame walks them using
	 * frameDurations and frameSpeeds.
	 */
	public short[] animFrames;
	/**
	 * Frame record from getFrame, or null while HURT. Entries 4 and 5 are subtracted from the draw
	 * position; the others are passed to paintRegion.
	 */
	public short[] animBuffer;
	public short dropAmount;

	public byte typeId;
	public byte spriteIndex;
	/**
	 * 0 is player-driven. Team 1 units with speech are talked to instead of hit, and team 10 has
	 * special rules in applyEffect and updateAi.
	 */
	public byte team;
	public byte state;
	public byte action;
	public byte hitW;
	public byte hitH;
	public byte cachedState;
	public byte cachedFrame;
	/**
	 * Index into GameMap.units of the unit touched this move, or 127 for none.
	 */
	public byte targetUnit;
	public byte speaker;
	public byte walkSpeed;
	public byte knockback;
	public byte hp;
	public byte maxHp;
	/**
	 * Pending damage, subtracted from hp by takeDamage on the first timer tick after a hit.
	 */
	public byte damage;
	/**
	 * 0 means none; 2 and 3 halve walking speed, and 4 repeats 1 damage over time.
	 */
	public byte statusEffect;
	/**
	 * Index of the unit whose sprite is borrowed, or 0 for none.
	 */
	public byte mimic;
	/**
	 * 2 fires arrows[bow] and 4 fires scrolls[scroll] in shoot.
	 */
	public byte weaponType;
	/**
	 * Effect type stored plus 2, with 0 meaning no drop; spawned when the unit dies.
	 */
	public byte dropEffect;
	public byte dropArg;
	public byte[] weapons;
	public byte weapon;
	public byte[] armours;
	public byte armour;
	public byte[] arrows;
	public byte bow;
	public byte[] potions;
	public byte potion;
	public byte[] scrolls;
	public byte scroll;
	public byte keys;
	/**
	 * A non-null value makes a team 1 unit talkable in actOnContact.
	 */
	public byte[] speech;
	public byte rangeBonus;
	/**
	 * 0 means none, 1 to 3 are small marks, and 4 draws a boxed item picture in drawIcon.
	 */
	public byte iconType;
	public byte iconItemType;
	public byte iconItemArg;
	/**
	 * 0 returns home, 1 wanders near home, and 2 follows the scripted route in animFrames.
	 */
	public byte moveMode;
	/**
	 * 1 chases the hero, 2 steps away, and 3 chases while isHealthy and steps away otherwise.
	 */
	public byte aiMode;
	public byte aiRange; // Detection range in tiles
	public byte aiSpeed; // Movement speed during AI action
	/**
	 * When 1 the scripted route plays back and forth instead of wrapping or stopping.
	 */
	public byte loops;
	public byte frameIndex;
	public byte[] frameSpeeds;
	public byte[] frameDurations;
	public byte shotStatus;
	/**
	 * Counts down per shot; 7 is never decremented.
	 */
	public byte shotsLeft;
	public byte shotRange; // Range in tiles for shooting
	/**
	 * Shot period in units of 1024 elapsed time.
	 */
	public byte fireInterval;
	public byte shotSpeed;

	public boolean knockedBack;
	/**
	 * Set on every accepted hit. While true, isNear reports false for this unit, and a team 0 unit
	 * ignores further hits.
	 */
	public boolean marked;
	public boolean alive;
	public boolean inputLocked;
	/**
	 * When false, move skips the tile-blocking test for one call; move then sets it back to true.
	 */
	public boolean recheck;
	public boolean arrived;
	public boolean isFrozen;
	public boolean repeatAnim;
	public boolean animFinished;
	public boolean reversing;

	/**
	 * Shared by all units; release on any unit disposes it for every unit.
	 */
	public static Sprite selectionSprite;

	// Utility methods

	public void setTile(int tile, GameMap gameMap, int prevTile) {
		this.tile = tile;
		this.lastTile = this.tile;
		row = (this.tile / GameMap.width);
		col = (this.tile - row * GameMap.width);
		this.prevRow = row;
		this.prevCol = col;
		// Centre column and bottom pixel row of the tile. Example with width 10 and 16x16 tiles,
		// tile 23: row 2, col 3, pixelX (48+8)<<8, pixelY (32+15)<<8.
		pixelX = (this.tile % GameMap.width * GameMap.tileWidth + (GameMap.tileWidth >> 1) << 8);
		pixelY = ((this.tile / GameMap.width) * GameMap.tileHeight + (GameMap.tileHeight - 1) << 8);
		// Facing is derived from the step just made: one less means left, one more means right,
		// any other smaller index means up, and otherwise down.
		if (prevTile != -1) {
			if (this.tile == prevTile - 1)
				state = WALK_LEFT;
			else if (this.tile == prevTile + 1)
				state = WALK_RIGHT;
			else if (this.tile < prevTile)
				state = WALK_UP;
			else
				state = WALK_DOWN;
		} else if (this.tile >= GameMap.tiles.length / 2) {
			state = WALK_UP;
		} else {
			state = WALK_DOWN;
		}
	}

	public void init(int index, GameMap world) {
		typeId = (byte) index;
		action = IDLE;
		state = IDLE;
		// Uses the tile already stored in the field, so a caller must set tile before init.
		setTile(tile, world, -1);
		path = new int[3];
		pathLength = 0;
		// 127 is the "no unit" value that findCollision returns and that update and actOnContact
		// test for.
		speaker = targetUnit = 127;
		// Inventory counts indexed by item kind: four weapons, armours and bows, three potions and
		// scrolls.
		weapons = new byte[4];
		armours = new byte[4];
		arrows = new byte[4];
		potions = new byte[3];
		scrolls = new byte[3];
		recheck = (alive = true);
		attackCooldown = 2048;
		shotTimer = 0;
		sign = -1;
	}

	public void release() {
		// Drops per-unit arrays, but the static selectionSprite goes away for every unit.
		path = null;
		if (selectionSprite != null) {
			selectionSprite.dispose();
			selectionSprite = null;
		}
		if (speech != null) {
			speech = null;
		}
		if (animFrames != null) {
			animFrames = (null);
			frameSpeeds = (null);
			frameDurations = (null);
		}
		weapons = (armours = (arrows = (potions = (scrolls = null))));
	}

	/**
	 * The unit is placed on the first passable neighbour (land type 0 or 5) of the first spawn with
	 * the given id that has a neighbour like that. Spawn rows hold the tile at [2] and the id
	 * at [3], and -1 marks an unused spawn. If nothing fits, the unit is left where it was.
	 */
	public void placeBesideSpawn(BattleState battle, int id) {
		// Reused for each candidate spawn; a -1 entry marks a side that leaves the row.
		int[] neighbors = { 0, 0, 0, 0 };
		for (int i = 0; i < battle.spawns.length; i++) {
			if (battle.spawns[i][2] != -1 && battle.spawns[i][3] == id) {
				// In the first or last column the order is left, right, up, down, with the side
				// that leaves the row set to -1; elsewhere it is up, down, left, right.
				if (battle.spawns[i][2] % GameMap.width == 0 || battle.spawns[i][2] % GameMap.width == GameMap.width - 1) {
					if (battle.spawns[i][2] % GameMap.width != 0) {
						neighbors[0] = battle.spawns[i][2] - 1;
					} else {
						neighbors[0] = -1;
					}
					if (battle.spawns[i][2] % GameMap.width != GameMap.width - 1) {
						neighbors[1] = battle.spawns[i][2] + 1;
					} else {
						neighbors[1] = -1;
					}
					neighbors[2] = battle.spawns[i][2] - GameMap.width;
					neighbors[3] = battle.spawns[i][2] + GameMap.width;
				} else {
					neighbors[0] = battle.spawns[i][2] - GameMap.width;
					neighbors[1] = battle.spawns[i][2] + GameMap.width;
					neighbors[2] = battle.spawns[i][2] - 1;
					neighbors[3] = battle.spawns[i][2] + 1;
				}
				for (int k = 0; k < 4; k++) {
					// Drops neighbours above the first row or below the last.
					if (neighbors[k] >= 0 && neighbors[k] < GameMap.tiles.length) {
						if (GameMap.tiles[neighbors[k]].landType == 0
								|| GameMap.tiles[neighbors[k]].landType == 5) {
							// Passing the spawn as the previous tile makes setTile face the unit
							// away from it; a unit placed at spawn - 1 faces left.
							setTile(neighbors[k], battle.map, battle.spawns[i][2]);
							return;
						}
					}
				}
			}
		}
	}

	public void showIcon(int type, int argA, int argB, int duration) {
		iconType = (byte) type;
		// updateTimers clears the icon once iconTimer reaches duration, so duration 0 lasts only
		// until the next timer tick.
		iconTimer = 0;
		iconDuration = (short) duration;
		iconItemType = (byte) argA;
		iconItemArg = (byte) argB;
	}

	public void startDying(int duration) {
		// Also used as a short flash when mimic starts or ends; updateTimers returns state to IDLE
		// after duration.
		state = HURT;
		deathTimer = 0;
		deathDuration = (short) duration;
	}

	public void takeDamage() {
		// hp is a byte, so it is clamped to 0 below before the 256-unit HURT flash starts.
		hp -= damage;
		if (hp <= 0) {
			hp = 0;
			startDying(256);
		}
	}

	public boolean isCounter(BattleState battle, int tile) {
		for (int i = 0; i < battle.counters.length; i++) {
			if (battle.counters[i] == tile)
				return true;
		}
		return false;
	}

	public int getFacingSign(BattleState battle, int tile) {
		switch (state) {
			case ATK_LEFT:
			case ATK_RIGHT:
			case ATK_UP:
			case ATK_DOWN:
				// Only attacking units read signs; the sign at the tile in front supplies its
				// value at index 1.
				for (int i = 0; i < battle.signs.length; i++) {
					if (getFacingTile(battle.map) == battle.signs[i][0])
						return battle.signs[i][1];
				}
				break;
		}
		return -1;
	}

	public void checkLand(GameMap world) {
		// Reads the tile under the proposed position, so damage follows where the unit is moving.
		switch (GameMap.tiles[targetTile].landType) {
			case 3:
				// For team 0 each movePhase bit arms one quarter of the tile: 1 top-left, 2
				// top-right, 4 bottom-left, 8 bottom-right. With 16-pixel tiles, offsets (5, 12)
				// fall in bit 4's quarter.
				if (team == 0) {
					if ((GameMap.tiles[targetTile].movePhase & 0x1) != 0) {
						if ((moveX >> 8) % GameMap.tileWidth < GameMap.tileWidth / 2
								&& (moveY >> 8) % GameMap.tileHeight < GameMap.tileHeight / 2) {
							applyEffect(this, 0,
									GameData.weaponDamage[GameData.hazardStatus[Hud.currentLevel] - 1],
									GameData.hazardStatus[Hud.currentLevel]);
						}
					}
					if ((GameMap.tiles[targetTile].movePhase & 0x2) != 0) {
						if ((moveX >> 8) % GameMap.tileWidth >= GameMap.tileWidth / 2
								&& (moveY >> 8) % GameMap.tileHeight < GameMap.tileHeight / 2) {
							applyEffect(this, 0,
									GameData.weaponDamage[GameData.hazardStatus[Hud.currentLevel] - 1],
									GameData.hazardStatus[Hud.currentLevel]);
						}
					}
					if ((GameMap.tiles[targetTile].movePhase & 0x4) != 0) {
						if ((moveX >> 8) % GameMap.tileWidth < GameMap.tileWidth / 2
								&& (moveY >> 8) % GameMap.tileHeight >= GameMap.tileHeight / 2) {
							applyEffect(this, 0,
									GameData.weaponDamage[GameData.hazardStatus[Hud.currentLevel] - 1],
									GameData.hazardStatus[Hud.currentLevel]);
						}
					}
					if ((GameMap.tiles[targetTile].movePhase & 0x8) != 0) {
						if ((moveX >> 8) % GameMap.tileWidth >= GameMap.tileWidth / 2
								&& (moveY >> 8) % GameMap.tileHeight >= GameMap.tileHeight / 2) {
							applyEffect(this, 0,
									GameData.weaponDamage[GameData.hazardStatus[Hud.currentLevel] - 1],
									GameData.hazardStatus[Hud.currentLevel]);
							return;
						}
					}
					break;
				}
				// Units other than team 0 are hurt only when all four quarters are armed, and then
				// for 1 damage.
				if (GameMap.tiles[targetTile].movePhase == 15) {
					applyEffect(this, 0, 1, GameData.hazardStatus[Hud.currentLevel]);
					return;
				}
				break;
			case 4:
				// Hurts when the tile's animation shows the last frame of its set.
				if (GameMap.tiles[targetTile].frame == GameMap.frameSets[GameMap.tiles[targetTile].frameSet].length - 1) {
					applyEffect(this, 0, 1, 1);
				}
				break;
			default:
				break;
		}
	}

	public void move(int elapsed, BattleState world) {
		int step = speed;
		if (knockedBack) {
			// velX and velY are plus or minus 256, so the shift scales with knockback strength and
			// time.
			moveX += knockback * velX * elapsed / 1024;
			moveY += knockback * velY * elapsed / 1024;
		} else {
			// Slowing stacks: speed 512 becomes 307 on land type 5, then 153 under status 2 or 3;
			// at elapsed 64 that moves 9 units.
			if (GameMap.tiles[tile].landType == 5) {
				step = step * 3 / 5;
			}

			if (statusEffect == 2 || statusEffect == 3) {
				step /= 2;
			}

			switch (action) {
				case WALK_LEFT:
					moveX -= step * elapsed / 1024;
					break;
				case WALK_RIGHT:
					moveX += step * elapsed / 1024;
					break;
				case WALK_UP:
					moveY -= step * elapsed / 1024;
					break;
				case WALK_DOWN:
					moveY += step * elapsed / 1024;
					break;
			}
		}

		// Clamped to one unit inside the map so toTile never leaves the grid.
		if (moveX < 0) {
			moveX = 0;
		}

		if (moveX >= GameMap.width * GameMap.tileWidth << 8) {
			moveX = (GameMap.width * GameMap.tileWidth << 8) - 1;
		}

		if (moveY < 0) {
			moveY = 0;
		}

		if (moveY >= GameMap.height * GameMap.tileHeight << 8) {
			moveY = (GameMap.height * GameMap.tileHeight << 8) - 1;
		}

		targetTile = GameMap.toTile(moveX, moveY);
		// The order matters. findCollision and touchObjects may reset moveX and moveY to the
		// current pixel position before the tile-blocking test runs.
		targetUnit = (byte) findCollision(GameMap.units);
		touchObjects(world);
		// Cleared each move so checkCounter sees only this move's blocking tile.
		hitTile = -1;

		// On a blocking tile the whole move is cancelled, not just one axis.
		if (recheck && (hitTile = GameMap.blockingTile(moveX, moveY, hitW, hitH, team == 0)) != -1) {
			moveX = pixelX;
			moveY = pixelY;
			targetTile = tile;
		}

		recheck = true;
		// Runs after any reset, so a cancelled move tests the current tile.
		checkLand(world.map);
	}

	public void mimicNearest(BattleState world) {
		// Start value larger than any Manhattan distance on the map, so the first living candidate
		// always wins.
		int bestDistance = 100000;
		int best = -1;

		// Index 0 is never considered, so the unit mimicked is always another one. Distance is Manhattan
		// distance in tiles, and ties keep the lowest index.
		for (int i = 1; i < GameMap.units.length; i++) {
			if (GameMap.units[i].alive) {
				int colDistance = col - GameMap.units[i].col;

				if (colDistance < 0) {
					colDistance = -colDistance;
				}

				int rowDistance = row - GameMap.units[i].row;

				if (rowDistance < 0) {
					rowDistance = -rowDistance;
				}

				int distance = colDistance + rowDistance;

				if (distance < bestDistance) {
					best = i;
					bestDistance = distance;
				}
			}
		}

		// Nothing changes when no candidate is alive; the potion is still spent by drinkPotion.
		if (best > 0) {
			mimic = (byte) best;
			mimicTimer = 0;
			// startDying here plays the HURT flash as a transition effect while the hero takes
			// its look.
			startDying(256);
		}
	}

	public void drinkPotion(BattleState world) {
		// potion selects the potion. Potion 0 heals one point up to the armour's cap, potion 1
		// clears status effect 4, and potion 2 mimics the nearest unit. A potion is used only when
		// the effect applies, except potion 2, which always uses one.
		if (potions[potion] != 0) {
			switch (potion) {
				case 0:
					if (hp < GameData.armourHp[armour]) {
						potions[potion]--;
						++hp;
						return;
					}
					break;
				case 1:
					if (statusEffect == 4) {
						potions[potion]--;
						statusEffect = 0;
						return;
					}
					break;
				case 2:
					potions[potion]--;
					mimicNearest(world);
					break;
			}
		}
	}

	public void shoot(BattleState world) {
		// Attack states leave direction 0; IDLE shoots left.
		int direction = 0;
		switch (state) {
			case IDLE:
			case WALK_LEFT:
				direction = 1;
				break;
			case WALK_RIGHT:
				direction = 2;
				break;
			case WALK_UP:
				direction = 3;
				break;
			case WALK_DOWN:
				direction = 4;
				break;
			default:
				break;
		}

		switch (weaponType) {
			case 2:
				// No shot and no attack pose when the selected ammo count is 0.
				if (arrows[bow] != 0) {
					EffectSpawner.spawn(world, 10, 0, pixelX, pixelY, direction, 100,
							GameData.bowDamage[bow], GameData.bowStatus[bow], 1, typeId, -1);
					// ATK_RIGHT as the action makes updateState switch to the attack pose for the
					// current facing.
					action = ATK_RIGHT;
					arrows[bow]--;
					return;
				}
				break;
			case 4:
				if (scrolls[scroll] != 0) {
					EffectSpawner.spawn(world, 11, 0, pixelX, pixelY, direction, 140,
							GameData.scrollDamage[scroll], GameData.scrollStatus[scroll], 1, typeId, -1);
					action = ATK_RIGHT;
					scrolls[scroll]--;
				}
				break;
			default:
				break;
		}
	}

	public void handleInput(BattleState world) {
		// A melee attack blocks new input until it has lasted 256 units, measured by stateTimer.
		if (action != ATK_LEFT || stateTimer >= 256) {
			action = IDLE;
			// Later checks overwrite earlier ones, so down beats up beats right beats left, and
			// attack beats all of them.
			if (Hud.leftHeld) {
				action = WALK_LEFT;
			}
			if (Hud.rightHeld) {
				action = WALK_RIGHT;
			}
			if (Hud.upHeld) {
				action = WALK_UP;
			}
			if (Hud.downHeld) {
				action = WALK_DOWN;
			}
			if (Hud.attackHeld || Hud.attackPressed) {
				Hud.attackPressed = (Hud.attackHeld = false);
				action = ATK_LEFT;
			}
			if (Hud.confirmPressed) {
				Hud.confirmPressed = false;
				// Confirm first ends an active mimic with the HURT flash, then tries to shoot.
				if (mimic != 0) {
					mimic = 0;
					startDying(256);
				}
				shoot(world);
			}
			// Opens the selection in mode 1; inputLocked stops further input handling elsewhere.
			if (Hud.menuPressed) {
				inputLocked = true;
				Hud.selectMode = 1;
				Hud.selectStep = 2;
				Hud.selectItem = 0;
				Hud.selectCategory = 0;
			}
		}
		// Refreshed every frame, replacing any speed set by AI or the route.
		speed = walkSpeed << 8;
	}

	public int randomNearbyTile(GameMap world, int radius) {
		// The offset is radius minus a random value modulo twice the radius; for radius 2 and a
		// random value of 3 it is -1.
		int col = radius - GameData.randomBits() % (radius << 1);
		int row = radius - GameData.randomBits() % (radius << 1);

		// Centred on the home cell from setTile, then clamped to the map.
		col += prevCol;

		if (col < 0) {
			col = 0;
		}

		if (col >= GameMap.width) {
			col = GameMap.width - 1;
		}

		row += prevRow;

		if (row < 0) {
			row = 0;
		}

		if (row >= GameMap.height) {
			row = GameMap.height - 1;
		}

		return col + row * GameMap.width;
	}

	public int randomStepTile(GameMap world, int col, int row) {
		// Each axis steps 1 or 2 cells away from (col, row) when the random value is 0 or 1. At
		// col 5 against a target at col 7 the step is negative, giving col 3 or 4.
		int colStep = GameData.randomBits() % 2 + 1;
		int rowStep = GameData.randomBits() % 2 + 1;

		// When the columns are equal the step is positive.
		if (this.col - col < 0) {
			colStep = -colStep;
		}

		if (this.row - row < 0) {
			rowStep = -rowStep;
		}

		colStep += this.col;

		if (colStep < 0) {
			colStep = 0;
		}

		if (colStep >= GameMap.width) {
			colStep = GameMap.width - 1;
		}

		rowStep += this.row;

		if (rowStep < 0) {
			rowStep = 0;
		}

		if (rowStep >= GameMap.height) {
			rowStep = GameMap.height - 1;
		}

		return colStep + rowStep * GameMap.width;
	}

	public boolean isHealthy() {
		return hp > 2;
	}

	public byte getDirection(GameMap world, int targetTile) {
		byte direction = 0;
		// Position inside the current tile; pixelY rests near the tile's bottom row after setTile,
		// so offsetY normally sits in the lowest third.
		int offsetX = (pixelX >> 8) % GameMap.tileWidth;
		int offsetY = (pixelY >> 8) % GameMap.tileHeight;
		int targetRow = targetTile / GameMap.width;
		int targetCol = targetTile - targetRow * GameMap.width;
		int colStep = 0;

		// Horizontal movement is tried first, one column at a time.
		if (targetCol < col) {
			direction = WALK_LEFT;

			if (col > 0) {
				colStep = -1;
			}
		} else if (targetCol > col) {
			direction = WALK_RIGHT;

			if (col < GameMap.width - 1) {
				colStep = 1;
			}
		}

		// If the side step is impossible or not needed, vertical movement is used. Up needs the
		// tile above to be passable; down is chosen without that check.
		if (colStep == 0 || !GameMap.isPassable(tile + colStep)) {
			if (targetRow < row && GameMap.isPassable(tile - GameMap.width)) {
				direction = WALK_UP;
			} else if (targetRow > row) {
				direction = WALK_DOWN;
			}
		}

		// Keeps the current action once the unit stands on its goal and updateAi has marked it
		// arrived.
		if (tile == targetTile && arrived) {
			direction = action;
		} else if ((offsetX < GameMap.tileWidth / 3 || offsetX > (GameMap.tileWidth << 1) / 3
				|| offsetY < (GameMap.tileHeight << 1) / 3) && action != direction) {
			// Re-centre within the tile before turning
			if (offsetX > (GameMap.tileWidth << 1) / 3) {
				direction = WALK_LEFT;
			} else if (offsetX < GameMap.tileWidth / 3) {
				direction = WALK_RIGHT;
			} else if (offsetY < (GameMap.tileHeight << 1) / 3) {
				direction = WALK_DOWN;
			} else {
				direction = IDLE;
			}
		}

		return direction;
	}

	/**
	 * Picks a value from a range based on the movement timer while the unit acts.
	 *
	 * @param value base value
	 * @param range range added while acting
	 * @return value offset by the timer
	 */
	public int scrollOffset(int value, int range) {
		// The low 9 bits of moveTimer scaled by range give 0 to range-1. Example moveTimer 1300,
		// range 4: 276 * 4 >> 9 = 2.
		return (action == IDLE ? value : value + ((moveTimer & 0x1ff) * range >> 9));
	}

	/**
	 * Updates animation state based on current action.
	 * Maps action constants to state constants.
	 */
	public void updateState() {
		switch (action) {
			case IDLE:
				// Idling keeps the facing and turns an attack pose back into the walk pose of the
				// same direction.
				switch (state) {
					case IDLE:
						state = IDLE;
						break;
					case WALK_LEFT:
					case ATK_LEFT:
						state = WALK_LEFT;
						break;
					case WALK_RIGHT:
					case ATK_RIGHT:
						state = WALK_RIGHT;
						break;
					case WALK_UP:
					case ATK_UP:
						state = WALK_UP;
						break;
					case WALK_DOWN:
					case ATK_DOWN:
						state = WALK_DOWN;
						break;
				}
				return;
			case WALK_LEFT:
				state = WALK_LEFT;
				return;
			case WALK_RIGHT:
				state = WALK_RIGHT;
				return;
			case WALK_UP:
				state = WALK_UP;
				return;
			case WALK_DOWN:
				state = WALK_DOWN;
				return;
			case ATK_LEFT:
				// Attacks keep the facing; an IDLE state attacks to the left.
				switch (state) {
					case IDLE:
					case WALK_LEFT:
					case ATK_LEFT:
						state = ATK_LEFT;
						break;
					case WALK_RIGHT:
					case ATK_RIGHT:
						state = ATK_RIGHT;
						break;
					case WALK_UP:
					case ATK_UP:
						state = ATK_UP;
						break;
					case WALK_DOWN:
					case ATK_DOWN:
						state = ATK_DOWN;
						break;
				}
				break;
			case ATK_RIGHT:
				switch (state) {
					case IDLE:
					case WALK_LEFT:
					case ATK_LEFT:
						state = ATK_LEFT;
						break;
					case WALK_RIGHT:
					case ATK_RIGHT:
						state = ATK_RIGHT;
						break;
					case WALK_UP:
					case ATK_UP:
						state = ATK_UP;
						break;
					case WALK_DOWN:
					case ATK_DOWN:
						state = ATK_DOWN;
						break;
				}
				break;
		}
	}

	/**
	 * Applies pending push offsets.
	 * Updates pixel position and resets the offsets to zero.
	 */
	public void applyVelocity() {
		if (pushX != 0 || pushY != 0) {
			// Only tile is refreshed here; row and col change at the next commit in update.
			pixelX += pushX;
			pixelY += pushY;
			tile = GameMap.toTile(pixelX, pixelY);
		}
		pushX = (pushY = 0);
	}

	/**
	 * Checks for collisions with other units.
	 * Handles attack initiation and stops movement on collision.
	 *
	 * @param units all units to check against
	 * @return index of collided unit, or 127 if none
	 */
	public int findCollision(Unit[] units) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != this && units[i].alive) {
				// Only pairs involving a team 0 unit are tested, so AI units pass through one
				// another.
				if (team == 0 || units[i].team == 0) {
					// Passing only this first test still returns the index so actOnContact can
					// run. The second test, with 128, must also pass before the move is cancelled.
					if (GameMap.overlaps(moveX, moveY, hitW, hitH, units[i].pixelX, units[i].pixelY, units[i].hitW, units[i].hitH, 290)) {
						if (GameMap.overlaps(moveX, moveY, hitW, hitH, units[i].pixelX, units[i].pixelY, units[i].hitW, units[i].hitH, 128)) {
							moveX = pixelX;
							moveY = pixelY;
							targetTile = tile;
							// A blocked hero takes 1 damage from units of teams other than 0 and
							// 1; a blocked unit of another team other than 1 starts attacking.
							if (team == 0) {
								if (units[i].team != 1 && units[i].team != 0)
									applyEffect(this, 0, 1, GameData.teamStatus[units[i].team]);
							} else if (team != 1) {
								action = ATK_LEFT;
							}
						}
						// The first match in array order wins.
						return i;
					}
				}
			}
		}
		return 127;
	}

	/**
	 * Applies effects of active map effects the unit overlaps:
	 * pickups, pushable objects and triggers.
	 *
	 * @param world battle providing the effects
	 */
	public void touchObjects(BattleState world) {
		for (int i = 0; i < GameMap.effects.length; i++) {
			if (GameMap.effects[i].active == 1) {
				switch (GameMap.effects[i].type) {
					// Cases 0, 1, 4, 5, 6 and 9 are pickups only the team 0 unit can take; each
					// triggers the effect and shows it in a box for 1024 units.
					case 0:
						if (team == 0) {
							if (GameMap.overlaps(moveX, moveY, hitW, hitH, GameMap.effects[i].x, GameMap.effects[i].y,
									GameMap.effects[i].width, GameMap.effects[i].height, 192)) {
								gold += GameMap.effects[i].amount;
								GameMap.effects[i].trigger(2);
								showIcon(4, GameMap.effects[i].type, GameMap.effects[i].arg, 1024);
							}
						}
						break;
					case 1:
						if (team == 0) {
							if (GameMap.overlaps(moveX, moveY, hitW, hitH, GameMap.effects[i].x, GameMap.effects[i].y,
									GameMap.effects[i].width, GameMap.effects[i].height, 192)) {
								++keys;
								GameMap.effects[i].trigger(2);
								showIcon(4, GameMap.effects[i].type, GameMap.effects[i].arg, 1024);
							}
						}
						break;
					case 4:
						if (team == 0) {
							if (GameMap.overlaps(moveX, moveY, hitW, hitH, GameMap.effects[i].x, GameMap.effects[i].y,
									GameMap.effects[i].width, GameMap.effects[i].height, 192)) {
								// Counts stop at 5, but the pickup is still consumed.
								if (arrows[GameMap.effects[i].arg] < 5) {
									++arrows[GameMap.effects[i].arg];
								}
								GameMap.effects[i].trigger(2);
								showIcon(4, GameMap.effects[i].type, GameMap.effects[i].arg, 1024);
							}
						}
						break;
					case 5:
						if (team == 0) {
							if (GameMap.overlaps(moveX, moveY, hitW, hitH, GameMap.effects[i].x, GameMap.effects[i].y,
									GameMap.effects[i].width, GameMap.effects[i].height, 192)) {
								if (potions[GameMap.effects[i].arg] < 5) {
									potions[GameMap.effects[i].arg]++;
								}
								GameMap.effects[i].trigger(2);
								showIcon(4, GameMap.effects[i].type, GameMap.effects[i].arg, 1024);
							}
						}
						break;
					case 6:
						if (team == 0) {
							if (GameMap.overlaps(moveX, moveY, hitW, hitH, GameMap.effects[i].x, GameMap.effects[i].y,
									GameMap.effects[i].width, GameMap.effects[i].height, 192)) {
								if (scrolls[GameMap.effects[i].arg] < 5) {
									++scrolls[GameMap.effects[i].arg];
								}
								GameMap.effects[i].trigger(2);
								showIcon(4, GameMap.effects[i].type, GameMap.effects[i].arg, 1024);
							}
						}
						break;
					case 7:
					case 8:
						// Types 7 and 8 react to any unit. The inner test with 150 holds the unit
						// in place and records a push; the outer test with 256 lets the hero
						// interact by attacking.
						if (GameMap.overlaps(moveX, moveY, hitW, hitH, GameMap.effects[i].x, GameMap.effects[i].y,
								GameMap.effects[i].width, GameMap.effects[i].height, 256)) {
							if (GameMap.overlaps(moveX, moveY, hitW, hitH, GameMap.effects[i].x, GameMap.effects[i].y,
									GameMap.effects[i].width, GameMap.effects[i].height, 150)) {
								if (GameMap.effects[i].phase != 1) {
									// The unit passes on part of its attempted move. A one-pixel
									// step of 256 with ratio 1 gives a push of 192.
									pushX = (moveX - pixelX) * (4 - GameMap.effects[i].ratio) / 4;
									pushY = (moveY - pixelY) * (4 - GameMap.effects[i].ratio) / 4;
									GameMap.effects[i].pulled = true;
									GameMap.effects[i].pusher = typeId;
									GameMap.effects[i].pushX = pushX;
									GameMap.effects[i].pushY = pushY;
								}
								if (GameMap.effects[i].hurtStatus != 0) {
									applyEffect(this, 0, 1, GameMap.effects[i].hurtStatus);
								}
								moveX = pixelX;
								moveY = pixelY;
								targetTile = tile;
							}
							if (team == 0 && action == ATK_LEFT) {
								if (GameMap.effects[i].type == 8) {
									if (!GameMap.effects[i].opened) {
										GameMap.effects[i].opened = true;
										if (GameMap.effects[i].contentType != 0) {
											// Content types are stored offset by 2, and 0 means
											// none. The same offset applies to dropEffect.
											EffectSpawner.spawn(world, GameMap.effects[i].contentType - 2,
													GameMap.effects[i].contentArg, pixelX, pixelY + 256, 0, 0, 0, 0,
													GameMap.effects[i].amount, -1, -1);
										}
									}
								} else {
									// Attacking a type 7 object advances it by one step each frame
									// the attack is held in range.
									GameMap.effects[i].tick(1);
								}
							}
						}
						break;
					case 9:
						if (team == 0) {
							if (GameMap.overlaps(moveX, moveY, hitW, hitH, GameMap.effects[i].x, GameMap.effects[i].y,
									GameMap.effects[i].width, GameMap.effects[i].height, 192)) {
								GameMap.effects[i].trigger(2);
								showIcon(4, GameMap.effects[i].type, GameMap.effects[i].arg, 1024);
							}
						}
						break;
				}
			}
		}
	}

	/**
	 * Knocks the other unit back and applies damage and a status effect to it.
	 *
	 * @param other    the unit being hit
	 * @param velocity knockback strength
	 * @param arg      damage
	 * @param type     status effect
	 */
	public void applyEffect(Unit other, int velocity, int arg, int type) {
		// A unit still knocked back ignores new hits. A team 0 unit also ignores them while
		// marked, which lasts until fadeTimer reaches 1500.
		if (!other.knockedBack) {
			if (other.team != 0 || !other.marked) {
				// fadeTimer 0 makes the next updateTimers apply damage exactly once.
				other.marked = true;
				other.knockedBack = true;
				other.fadeTimer = 0;
				other.knockback = (byte) velocity;
				// The status timer restarts only when the status changes, so reapplying the same
				// status does not extend it.
				if (other.statusEffect != type) {
					other.effectTimer = 0;
				}
				// A team 10 target keeps hp and status unless the hitter is a different unit with
				// mimic set.
				if (other.team == 10 && (this == other || mimic == 0)) {
					other.damage = 0;
				} else {
					other.damage = (byte) arg;
					other.statusEffect = (byte) type;
				}
				// Remembers where it was hit, if the three-entry stack has room, so its AI returns
				// there later.
				if (other.pathLength < other.path.length) {
					other.path[other.pathLength++] = other.tile;
				}
				if (other.team == 0) {
					Hud.showEvent(100, 100);
				}
			}
		}
	}

	public void applyMoveEffect(Unit other) {
		// Only attack poses hit; other states leave the target untouched.
		switch (state) {
			case ATK_LEFT:
				other.velX = -256;
				other.velY = 0;
				// Knockback and status come from the attacker's team, and damage comes from the
				// equipped weapon.
				applyEffect(other, GameData.teamKnockback[team], GameData.weaponDamage[weapon], GameData.teamStatus[team]);
				break;
			case ATK_RIGHT:
				other.velX = 256;
				other.velY = 0;
				applyEffect(other, GameData.teamKnockback[team], GameData.weaponDamage[weapon], GameData.teamStatus[team]);
				break;
			case ATK_UP:
				other.velX = 0;
				other.velY = -256;
				applyEffect(other, GameData.teamKnockback[team], GameData.weaponDamage[weapon], GameData.teamStatus[team]);
				break;
			case ATK_DOWN:
				other.velX = 0;
				other.velY = 256;
				applyEffect(other, GameData.teamKnockback[team], GameData.weaponDamage[weapon], GameData.teamStatus[team]);
				break;
		}
	}

	/**
	 * Handles the attack action against the unit collided with.
	 * The player attacking a team 1 unit with speech sets its icon or remembers it;
	 * any other pairing knocks the other unit back.
	 *
	 * @param world battle state
	 */
	public void actOnContact(BattleState world) {
		// Only called when targetUnit is not 127, so this index is valid.
		Unit target = GameMap.units[targetUnit];

		if (action == ATK_LEFT) {
			if (team == 0 && target.team == 1) {
				// This happens only once per attacker, until speaker is cleared, and only to
				// units with speech.
				if (target.speech == null || speaker != 127)
					return;

				// A unit with nothing to say gets a mark for 4096 units; otherwise it is stored as
				// speaker for the conversation code.
				if (!world.wantsToTalk(targetUnit) && !world.awaitsQuestItem(targetUnit)) {
					target.showIcon(1, 0, 0, 4096);
				} else {
					speaker = targetUnit;
				}
			} else {
				applyMoveEffect(target);
			}
		}
	}

	public int nextFrame(int elapsed) {
		// The route moves on only while the unit stands on the current waypoint, after waiting
		// frameDurations[i] << 8 units.
		if (tile == animFrames[frameIndex]) {
			frameTimer += elapsed;
			if (frameTimer >= frameDurations[frameIndex] << 8) {
				frameTimer = 0;
				if (!(animFinished)) {
					if (!(reversing)) {
						frameIndex++;
						// Past the end the index stays on the last waypoint; the unit then
						// reverses, wraps to 0 or finishes.
						if (frameIndex >= animFrames.length) {
							frameIndex--;
							if (loops == 1) {
								reversing = true;
							} else if (repeatAnim) {
								frameIndex = 0;
							} else {
								animFinished = true;
							}
						}
						// Moving forward, the speed of the leg just entered is frameSpeeds[index -
						// 1]; after wrapping to 0 it is the last entry.
						if (frameIndex == 0) {
							speed = frameSpeeds[animFrames.length - 1] << 8;
						} else {
							speed = frameSpeeds[frameIndex - 1] << 8;
						}
					} else {
						if (frameIndex != 0) {
							frameIndex--;
						} else {
							frameIndex = 0;
							reversing = false;
							if (!repeatAnim) {
								animFinished = true;
							}
						}
						// Moving backward, the leg from index + 1 to index uses
						// frameSpeeds[index].
						speed = frameSpeeds[frameIndex] << 8;
					}
				}
			}
		}
		// Returned as the next tile for updateAi, even when it has not changed.
		return animFrames[frameIndex];
	}

	public void updateAi(int elapsed, GameMap map, Unit other) {
		int nextTile = lastTile;
		moveAccum += elapsed;
		// Rethinks when the accumulator reaches the interval or the goal is reached. The remainder
		// is kept, so at elapsed 100 and interval 2048 it rethinks every 21 frames.
		if (moveAccum >= attackCooldown || tile == lastTile) {
			if (moveAccum >= attackCooldown) {
				moveAccum -= attackCooldown;
			}
			// Tiles where the unit was hit come first, before the move mode.
			if (pathLength != 0) {
				nextTile = path[pathLength - 1];
			} else {
				switch (moveMode) {
					case 0:
						nextTile = prevCol + prevRow * GameMap.width;
						speed = walkSpeed << 8;
						break;
					case 1:
						nextTile = randomNearbyTile(map, 2);
						speed = walkSpeed << 8;
						break;
					case 2:
						nextTile = nextFrame(elapsed);
						break;
				}
			}
			// Chasing and fleeing are skipped while the hero mimics a unit, unless this unit is team
			// 10.
			if (other.mimic == 0 || team == 10) {
				switch (aiMode) {
					case 1:
						if (isNear(other, aiRange)) {
							nextTile = other.tile;
							speed = aiSpeed << 8;
						}
						break;
					case 2:
						if (isNear(other, aiRange)) {
							nextTile = randomStepTile(map, other.col, other.row);
							speed = aiSpeed << 8;
						}
						break;
					case 3:
						if (isNear(other, aiRange)) {
							if (isHealthy()) {
								nextTile = other.tile;
							} else {
								nextTile = randomStepTile(map, other.col, other.row);
							}
							speed = aiSpeed << 8;
						}
						break;
				}
			}
		}
		lastTile = nextTile;
		// A marked unit holds position while its hit timer runs.
		if (marked) {
			lastTile = tile;
		}
		// Reaching the hero's tile empties the path and lets getDirection keep the current action.
		if (lastTile == other.tile) {
			pathLength = 0;
			arrived = true;
		}
	}

	public void updateShooting(int elapsed, BattleState world) {
		shotTimer += elapsed;
		// Units out of ammo, or standing on the hero's tile, never fire. shotTimer still keeps
		// counting.
		if (shotsLeft == 0 || lastTile == world.hero.tile) {
			return;
		}
		// fireInterval 3 means at least 3072 units between shots, and the hero must be within
		// shotRange on both axes.
		if (shotTimer >= fireInterval << 10 && isNear(world.hero, shotRange)) {
			shotTimer = 0;

			// 7 means unlimited shots
			if (shotsLeft != 7) {
				shotsLeft--;
			}

			int colDistance;
			int rowDistance;

			// The shot flies along the axis on which the hero is further away.
			if ((colDistance = col - world.hero.col) < 0) {
				colDistance = -colDistance;
			}

			if ((rowDistance = row - world.hero.row) < 0) {
				rowDistance = -rowDistance;
			}

			// Ties go vertical; the projectile always does 1 damage.
			if (rowDistance >= colDistance) {
				if (row < world.hero.row) {
					action = ATK_LEFT;
					state = ATK_DOWN;
					EffectSpawner.spawn(world, 10, 0, pixelX, pixelY, 4, shotSpeed, 1, shotStatus, 1, typeId, -1);
				} else {
					action = ATK_LEFT;
					state = ATK_UP;
					EffectSpawner.spawn(world, 10, 0, pixelX, pixelY, 3, shotSpeed, 1, shotStatus, 1, typeId, -1);
				}
			} else {
				if (col < world.hero.col) {
					action = ATK_LEFT;
					state = ATK_RIGHT;
					EffectSpawner.spawn(world, 10, 0, pixelX, pixelY, 2, shotSpeed, 1, shotStatus, 1, typeId, -1);
				} else {
					action = ATK_LEFT;
					state = ATK_LEFT;
					EffectSpawner.spawn(world, 10, 0, pixelX, pixelY, 1, shotSpeed, 1, shotStatus, 1, typeId, -1);
				}
			}
		}
	}

	/**
	 * Updates unit logic for one frame.
	 * Processes timers, input/AI, movement, collisions, and animation.
	 *
	 * @param elapsed time since last update
	 * @param world   battle state
	 */
	public void update(int elapsed, BattleState world) {
		byte previousAction = this.action;
		moveTimer += elapsed;
		stateTimer += elapsed;

		// The move starts from the committed position, so a cancelled move leaves the unit where
		// it was.
		moveX = pixelX;
		moveY = pixelY;
		targetTile = tile;

		// Runs before input or AI so damage, death and expired statuses take effect this frame.
		updateTimers(world, elapsed);

		// Cleared each frame; only updateAi sets it again.
		arrived = false;

		if (team == 0) {
			handleInput(world);
		} else {
			updateAi(elapsed, world.map, world.hero);
			updateDirection(world.map);
		}

		move(elapsed, world);

		if (team == 0) {
			checkCounter(world);
		}

		if (state != HURT) {
			updateState();
		}

		if (targetUnit != 127)
			actOnContact(world);

		if (team != 0 && mimic == 0) {
			updateShooting(elapsed, world);
		}

		// Commit point: everything above works on the proposed position only.
		pixelX = moveX;
		pixelY = moveY;
		tile = targetTile;
		row = (tile / GameMap.width);
		col = (tile - row * GameMap.width);

		// Restarts the timer that limits melee attacks to 256 units for input and 512 for AI.
		if (previousAction != action) {
			stateTimer = 0;
		}

		animBuffer = getFrame(elapsed, world);

		if (animBuffer != null) {
			// Frames whose height differs from their anchor y shift drawY by that difference in
			// pixels.
			if (animBuffer[3] != animBuffer[5]) {
				drawY = pixelY + (animBuffer[3] - animBuffer[5] << 8);
				drawTile = GameMap.toTile(pixelX, drawY);
				return;
			}
		}

		drawY = pixelY;
		drawTile = tile;
	}

	/**
	 * Returns the tile position the unit is currently facing/attacking.
	 * Based on current animation state direction.
	 *
	 * @param gameMap the game map
	 * @return facing tile index, or -1 if not attacking
	 */
	public int getFacingTile(GameMap gameMap) {
		int targetX, targetY;
		int tileWidth = GameMap.tileWidth;

		switch (state) {
			case ATK_LEFT:
				// One tile width beyond the unit in the attack direction.
				targetX = pixelX - (tileWidth << 8);
				targetY = pixelY;
				break;
			case ATK_RIGHT:
				targetX = pixelX + (tileWidth << 8);
				targetY = pixelY;
				break;
			case ATK_UP:
				targetX = pixelX;
				targetY = pixelY - (tileWidth << 8);
				break;
			case ATK_DOWN:
				targetX = pixelX;
				targetY = pixelY + (tileWidth << 8);
				break;
			default:
				return -1;
		}

		return GameMap.toTile(targetX, targetY);
	}

	/**
	 * Handles the tile the unit bumped into or the target it faces.
	 * Can collect items, open the menu, or store the sign it faces.
	 *
	 * @param world battle state
	 */
	public void checkCounter(BattleState world) {
		int facingTile;

		if (hitTile != -1) {
			// Land type 6 opens with a key only when the battle reports the hero beside it;
			// without a key nothing happens.
			if (GameMap.tiles[hitTile].landType == 6) {
				if (keys > 0 && world.isBeside(hitTile)) {
					keys--;
					GameMap.unlock(hitTile);
					return;
				}
			} else if (isCounter(world, hitTile)) {
				Hud.resetInput();
				inputLocked = true;
				Hud.selectMode = 0;
				Hud.selectStep = 2;
				Hud.selectItem = 0;
				Hud.selectCategory = 0;
				action = IDLE;
				return;
			}
		} else {
			// Reached only when nothing blocked the move; a sign in front is recorded and input
			// cleared.
			if ((facingTile = getFacingSign(world, hitTile)) != -1) {
				Hud.resetInput();
				sign = (short) facingTile;
				action = IDLE;
			}
		}
	}

	public boolean isNear(Unit other, int radius) {
		// A marked unit on either side is never near, which stops chasing and shooting during a
		// hit.
		if (marked)
			return false;
		if (other.marked)
			return false;
		int col = this.col - other.col;
		if (col < 0) {
			col = -col;
		}
		int row = this.row - other.row;
		if (row < 0) {
			row = -row;
		}
		// Both axes must be strictly under radius, so radius 3 covers a 5x5 square around the
		// unit.
		return col < radius && row < radius;
	}

	public short[] getFrame(int elapsed, BattleState world) {
		if (state != HURT) {
			byte direction = state;
			byte group;

			// A mimicking unit takes the sprite group of the unit it copies.
			if (mimic == 0) {
				group = world.spriteGroups[spriteIndex];
			} else {
				group = world.spriteGroups[GameMap.units[mimic].spriteIndex];
			}
			int frame = scrollOffset(0, GameData.spriteFrames[GameData.groupFrames[group]][direction].length);

			// Group 1 keeps its idle frame and now and then falls back to the first one
			if (group == 1) {
				if (action == IDLE) {
					// At each 1024-unit step of moveTimer an unchanged idle pose falls back to
					// state 0, frame 0 with odds of 64 in 128; otherwise the current pose is
					// cached.
					if (moveTimer >> 10 != moveTimer + elapsed >> 10) {
						if (cachedState == direction && cachedFrame == frame) {
							if ((GameData.randomBits() & 0x7f) < 64) {
								cachedState = 0;
								cachedFrame = 0;
							}
						} else {
							cachedState = direction;
							cachedFrame = (byte) frame;
						}
					}

					direction = cachedState;
					frame = cachedFrame;
				} else {
					cachedState = direction;
					cachedFrame = (byte) frame;
				}
			}

			return GameData.spriteFrames[GameData.groupFrames[group]][direction][frame];
		}
		// null tells update to use no height offset and draw to skip the sprite.
		return null;
	}

	public void draw(Graphics graphics, BattleState world, int offsetX, int offsetY) {
		byte sprite;

		if (mimic == 0) {
			sprite = spriteIndex;
		} else {
			sprite = GameMap.units[mimic].spriteIndex;
		}

		// Marker drawn under every unit
		Sprite selectionMarker = GameData.spriteSets[35];
		int x = offsetX + (pixelX >> 8);
		int y = offsetY - spriteBaseY + (pixelY >> 8);
		// Drawn centred at the foot position before the unit, so the unit covers it.
		selectionMarker.paint(graphics, x - (selectionMarker.width >> 1), y - selectionMarker.height / 2, 0, false);

		// Draw unit sprite or effects
		if (state != HURT) {
			if (animBuffer != null) {
				// While a hit is pending, sheet 1 alternates with sheet 0 every 128 units of
				// fadeTimer; fadeTimer 300 gives 2, so sheet 0.
				if (marked && damage != 0 && (fadeTimer / 128 & 1) != 0) {
					world.unitSprites[sprite][1].paintRegion(graphics, animBuffer[0], animBuffer[1],
							x - animBuffer[4], y - animBuffer[5], animBuffer[2], animBuffer[3],
							animBuffer[6], false);
				} else {
					world.unitSprites[sprite][0].paintRegion(graphics, animBuffer[0], animBuffer[1],
							x - animBuffer[4], y - animBuffer[5], animBuffer[2], animBuffer[3],
							animBuffer[6], false);
				}

				if (team != 0 && marked) {
					graphics.setColor(255, 255, 255);
					graphics.fillRect(x - 6, y - animBuffer[5] - 4, 12, 4);
					graphics.setColor(255, 0, 0);
					// The bar is 10 pixels at full health; hp 3 of 5 gives 6 pixels.
					graphics.fillRect(x - 6 + 1, y - animBuffer[5] - 3, 10 * hp / maxHp, 2);
				}

				if (statusEffect != 0) {
					// (effectTimer * 4 / 1024) & 1 alternates the two icon frames every 256 units.
					int blink = effectTimer << 2 >> 10 & 1;

					switch (statusEffect) {
						case 2:
							Hud.icons.paintRegion(graphics, blink * 16, 64, x - 8, y - animBuffer[5] - 16, 16, 16,
									0, false);
							break;
						case 3:
							Hud.icons.paintRegion(graphics, blink * 16, 80, x - 8, y - animBuffer[5] - 16, 16, 16,
									0, false);
							break;
						case 4:
							Hud.icons.paintRegion(graphics, blink * 16, 96, x - 8, y - animBuffer[5] - 16, 16, 16,
									0, false);
							break;
					}
				}
			}
		} else {
			// The first half of the flash shows the left half of selectionSprite and the second
			// half the right; deathTimer 130 of 256 gives 1.
			int blink = (deathTimer << 1) / deathDuration & 1;
			selectionSprite.paintRegion(graphics, blink * selectionSprite.width / 2, 0, x - (selectionSprite.width >> 2),
					y - selectionSprite.height, selectionSprite.width / 2, selectionSprite.height, 0, false);
		}
	}

	public void drawIcon(Graphics graphics, BattleState world, int offsetX, int offsetY) {
		// Hidden while a status icon is showing; animBuffer is non-null here because state is not
		// HURT.
		if (state != HURT && statusEffect == 0 && iconType != 0) {
			int x = offsetX + (pixelX >> 8);
			int y = offsetY - spriteBaseY + (pixelY >> 8);
			switch (iconType) {
				case 1:
					Hud.icons.paintRegion(graphics, 0, 56, x - 4, y - animBuffer[5] - 10, 7, 8, 0, false);
					break;
				case 2:
					Hud.icons.paintRegion(graphics, 8, 56, x - 4, y - animBuffer[5] - 10, 8, 8, 0, false);
					break;
				case 3:
					Hud.icons.paintRegion(graphics, 16, 56, x - 4, y - animBuffer[5] - 10, 8, 8, 0, false);
					break;
				case 4: {
					int boxX = x - 9;
					int boxY = y - animBuffer[5] - 18;
					graphics.setColor(255, 255, 255);
					graphics.drawRect(boxX, boxY, 17, 17);
					byte icon;
					// Icons are laid out 10 per row, 16x16 each
					int iconRow = (icon = (byte) EffectSpawner.iconFrame(iconItemType, iconItemArg)) / 10;
					world.iconSprites[0][0].paintRegion(graphics, (icon - iconRow * 10) * 16, iconRow * 16, boxX + 1,
							boxY + 1, 16, 16, 0, false);
					break;
				}
			}
		}
	}

	public void updateDirection(GameMap world) {
		// AI attacks hold for 512 units before a new direction is chosen.
		if (action != ATK_LEFT || stateTimer >= 512) {
			action = getDirection(world, lastTile);
		}
		// The top path entry is popped only once the unit stands on it and has stopped.
		if (pathLength != 0 && path[pathLength - 1] == tile && action == IDLE) {
			pathLength--;
		}
	}

	public void updateTimers(BattleState world, int elapsed) {
		if (knockedBack || marked) {
			// fadeTimer is 0 only on the first tick after applyEffect, so each hit deals damage
			// once.
			if (fadeTimer == 0) {
				takeDamage();
			}
			fadeTimer += elapsed;

			if (fadeTimer >= 256) {
				if (knockedBack) {
					knockedBack = false;
					if (hp == 0) {
						alive = false;

						// The drop type is stored plus 2, matching contentType in touchObjects.
						if (dropEffect != 0) {
							EffectSpawner.spawn(world, dropEffect - 2, dropArg, pixelX, pixelY, 0, 0, 0, 0,
									dropAmount, -1, -1);
						}
					}
				}
				// The team 0 unit is immune to hits from applyEffect until this point.
				if (fadeTimer >= 1500) {
					marked = false;
				}
			}
		}

		if (state == HURT) {
			deathTimer += elapsed;
			if (deathTimer >= deathDuration) {
				deathDuration = 0;
				state = IDLE;
			}
		}

		if (mimic != 0) {
			mimicTimer += elapsed;
			// A mimic lasts 8192 units and ends with the HURT flash.
			if (mimicTimer >= 8192) {
				mimic = 0;
				startDying(256);
			}
		}

		if (statusEffect != 0) {
			switch (statusEffect) {
				case 4:
					// Effect 4 re-hits the unit for 1 damage at every 4096-unit boundary. Entries
					// of -1 in statusDurations make a status permanent.
					if (effectTimer / 4096 != (effectTimer + elapsed) / 4096) {
						applyEffect(this, 0, 1, 4);
					}
					break;
			}
			effectTimer += elapsed;
			if (GameData.statusDurations[statusEffect] != -1 && effectTimer >= GameData.statusDurations[statusEffect]) {
				statusEffect = 0;
			}
		}

		iconTimer += elapsed;
		// Cleared first so the talk checks below can set the mark again; a talkable unit keeps its
		// mark each frame while its condition holds.
		if (iconTimer >= iconDuration) {
			showIcon(0, 0, 0, 0);
		}

		if (world.wantsToTalk(typeId)) {
			if (Hud.quickMode != 0) {
				showIcon(3, 0, 0, 0);
			} else {
				showIcon(2, 0, 0, 0);
			}
		} else if (world.awaitsQuestItem(typeId)) {
			showIcon(3, 0, 0, 0);
		}
	}
}
