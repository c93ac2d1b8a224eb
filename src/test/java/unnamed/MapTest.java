/*
 * Tests movement and collision on the tile map: walking with keys, the box-overlap test with its
 * slack scale, barriers, locked tiles, hazards and traps, and the doors built from each area's
 * data. Positions are fixed point with 8 fraction bits on 16-pixel tiles, so a tile's centre is
 * col * 16 + 8 << 8.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MapTest {
	@Test
	public void heroWalksWithTheKeysUntilWallsUnitsOrTheEdgeStopHimAndSlowGroundSlowsHim() throws Exception {
		play(0, 0);
		Unit hero = hero();
		place(hero, 4, 4);
		hold(Canvas.KEY_NUM6, 1000);
		// One second of walking from column 4's centre must cover more than 40 pixels. The same
		// hold on the slow ground from column 1, row 8 must cover under 70% of that distance.
		int walked = hero.pixelX - (4 * 16 + 8 << 8);
		assertTrue(walked > 40 << 8);
		assertEquals(Unit.WALK_RIGHT, hero.state);

		place(hero, 1, 8);
		hold(Canvas.KEY_NUM6, 1000);
		assertTrue(hero.pixelX - (16 + 8 << 8) < walked * 7 / 10);

		// Walking left from column 2 stops in column 1. The hit box's left edge (half of hitW,
		// hence << 7) must not pass x = 16.
		place(hero, 2, 4);
		hold(hud.getKeyCode(Canvas.LEFT), 1000);
		assertEquals(1, hero.col);
		assertTrue(hero.pixelX - (hero.hitW << 7) >= 16 << 8);

		place(hero, 10, 5);
		// Unit 1 blocks the walk, so the hero's y stays greater than unit 1's.
		hold(Canvas.KEY_NUM2, 1000);
		assertTrue(hero.pixelY > GameMap.units[1].pixelY);

		// With the spawns emptied, the door leads nowhere. The hero stops on tile (13, 5), clamped
		// one unit short of x = 14 * 16.
		Hud.battle.spawns = new int[0][];
		place(hero, 12, 5);
		hold(hud.getKeyCode(Canvas.RIGHT), 1000);
		assertEquals(tile(13, 5), hero.tile);
		assertEquals((14 * 16 << 8) - 1, hero.pixelX);
	}

	@Test
	public void boxesOverlapByTheSlackScaleAndBarriersStopAllButTheHero() throws Exception {
		// Positions are in fixed point and sizes in pixels, and the last argument scales the
		// sizes, with 256 as 1. Boxes 10 wide whose x is 9 pixels apart overlap at scale 256 but
		// not at 128. At 11 pixels apart they overlap at 290. Boxes 8 high that are 9 pixels apart
		// vertically don't overlap.
		assertTrue(GameMap.overlaps(0, 0, 10, 8, 9 << 8, 0, 10, 8, 256));
		assertFalse(GameMap.overlaps(0, 0, 10, 8, 9 << 8, 0, 10, 8, 128));
		assertTrue(GameMap.overlaps(0, 0, 10, 8, 11 << 8, 0, 10, 8, 290));
		assertFalse(GameMap.overlaps(0, 0, 10, 8, 0, 9 << 8, 10, 8, 256));

		play(1, 0);
		// x is column 7's centre, and y is the bottom pixel row of row 4.
		int x = 7 * 16 + 8 << 8;
		int y = 4 * 16 + 15 << 8;
		// The barrier at (7, 4) blocks any box unless the last argument is true, as for the hero.
		// The wall at (7, 3) blocks either way. Tile -1, off the map, is never passable.
		assertEquals(tile(7, 4), GameMap.blockingTile(x, y, 10, 8, false));
		assertEquals(-1, GameMap.blockingTile(x, y, 10, 8, true));
		assertEquals(tile(7, 3), GameMap.blockingTile(x, 3 * 16 + 15 << 8, 10, 8, true));
		assertFalse(GameMap.isPassable(tile(7, 4)));
		assertTrue(GameMap.isPassable(tile(11, 2)));
		assertFalse(GameMap.isPassable(-1));

		// The hero walks through the barrier to column 8 or beyond.
		Unit hero = hero();
		place(hero, 6, 4);
		hold(Canvas.KEY_NUM6, 800);
		assertTrue(hero.col >= 8);
	}

	@Test
	public void aKeyOpensALockedTileTheHeroWalksInto() throws Exception {
		play(0, 0);
		Unit hero = hero();
		// With no key, the locked tile (11, 7) stops the hero on row 6. With one key, walking into
		// it turns it to floor (0) and uses up the key.
		place(hero, 11, 6);
		hold(Canvas.KEY_NUM8, 500);
		assertEquals(6, GameMap.tiles[tile(11, 7)].landType);
		assertEquals(6, hero.row);

		hero.keys = 1;
		hold(Canvas.KEY_NUM8, 1000);
		assertEquals(0, GameMap.tiles[tile(11, 7)].landType);
		assertEquals(0, hero.keys);
		assertTrue(hero.row >= 7);
	}

	@Test
	public void hazardsHurtInTheirQuadrantsAndTrapsOnTheirLastFrame() throws Exception {
		play(1, 0);
		Unit hero = hero();
		hero.hp = 5;
		// At (12, 9) the hazard does no harm. Five pixels to the left the hero is in a hurting
		// quadrant and loses 2 hp, gaining status 2.
		place(hero, 12, 9);
		run(20);
		assertEquals(5, hero.hp);
		hero.pixelX -= 5 << 8;
		run(40);
		assertEquals(3, hero.hp);
		assertEquals(2, hero.statusEffect);

		play(2, 0);
		alone();
		hero = hero();
		hero.hp = 5;
		place(hero, 6, 4);
		// Resetting animTime fixes the trap's timing: no damage in the first second, then 1 hp
		// lost by 1.6 s.
		GameMap.animTime = 0;
		run(1000);
		assertEquals(5, hero.hp);
		run(600);
		assertEquals(4, hero.hp);
	}

	@Test
	public void theReaderBuildsEachAreaWithDoorsLeadingToSpawnsThatExist() throws Exception {
		for (int area = 0; area < 4; area++) {
			BattleState battle = play(area, 0);
			assertEquals(GameMap.width * GameMap.height, GameMap.tiles.length);
			assertSame(GameMap.units[0], battle.hero);
			assertEquals(0, battle.hero.team);
			for (int i = 0; i < GameMap.units.length; i++) {
				assertTrue(GameMap.units[i].spriteIndex < battle.unitSprites.length);
			}
			for (int i = 0; i < battle.spawns.length; i++) {
				// A spawn whose first entry isn't -1 is a door. Entering its target area at its
				// target spawn must put the hero one column or one row from that spawn's tile, its
				// entry 2.
				if (battle.spawns[i][0] != -1) {
					int target = battle.spawns[i][1];
					play(battle.spawns[i][0], target);
					int distance = Math.abs(hero().tile - Hud.battle.spawns[target][2]);
					assertTrue(distance == 1 || distance == GameMap.width);
					battle = play(area, 0);
				}
			}
		}
	}
}
