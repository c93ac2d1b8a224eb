/*
 * Plays areas of the game through the Phone helpers, which reset the save record, enter an area,
 * run Hud.update in 20 ms frames and feed key presses to the canvas. Each test reads fields of
 * GameMap.units, Hud and BattleState after running time: villager icons and talk, monster
 * wandering, fleeing and chasing, a shooter's arrow, poison and fire status, drawing a unit into
 * an offscreen image, and travel through doors. Unit index 0 is the hero; the other indices and
 * every coordinate used rely on the layout of each area.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AreaTest {
	@Test
	public void villagersShowWhetherTheyHaveSomethingToSayAndSayIt() throws Exception {
		play(0, 0);
		Unit hero = hero();
		Unit speaker = GameMap.units[1];
		Unit waiting = GameMap.units[2];
		// After one frame, and before the hero does anything, the two villagers already show
		// different icon types.
		run(20);
		assertEquals(2, speaker.iconType);
		assertEquals(3, waiting.iconType);

		// The hero holds key 2 beside the speaker, then key 5 opens its text in quick mode 1.
		place(hero, 10, 5);
		hold(Canvas.KEY_NUM2, 600);
		press(Canvas.KEY_NUM5);
		run(300);
		assertEquals(1, Hud.quickMode);
		// Texts are indexed from resource 4, because the first four resources are the areas.
		assertEquals(GameData.texts[GameData.indexOfResource("T1_00_00_0") - 4], Hud.message);
		assertEquals(3, speaker.iconType);
		// Closing the message resets quickMode at once. The speaker's icon falls to 0, and a
		// second talk leaves it at 1 without opening quick mode again.
		press(Canvas.KEY_NUM5);
		assertEquals(0, Hud.quickMode);
		run(40);
		assertEquals(0, speaker.iconType);
		press(Canvas.KEY_NUM5);
		run(300);
		assertEquals(1, speaker.iconType);
		assertEquals(0, Hud.quickMode);

		// Setting the first quest flag changes the waiting villager's icon from 3 to 2 within one
		// frame.
		BattleState.questItems[0] = true;
		run(20);
		assertEquals(2, waiting.iconType);
	}

	/**
	 * Gives the Manhattan distance in tiles between a tile index (col + row * width) and a unit.
	 * With a width of 16, tile 35 is column 3, row 2.
	 */
	static int distance(int tile, Unit unit) {
		return Math.abs(tile % GameMap.width - unit.col) + Math.abs(tile / GameMap.width - unit.row);
	}

	/** Runs the game until the unit picks another tile to walk to, and returns it. */
	static int decide(Unit unit) {
		int tile = unit.lastTile;
		// Polls in 20 ms frames and gives up after 105 frames, about 2.1 s. On a timeout it
		// returns the unchanged lastTile.
		for (int t = 0; t < 2100 && unit.lastTile == tile; t += 20) {
			run(20);
		}
		return unit.lastTile;
	}

	@Test
	public void monstersStayHomeWanderOrWalkWaypointsAndChaseOrFleeTheHero() throws Exception {
		play(1, 0);
		Unit hero = hero();
		Unit chaser = GameMap.units[1];
		Unit wanderer = GameMap.units[2];
		int home = wanderer.tile;
		boolean wandered = false;
		// With the hero parked far off at column 1, row 10, the wanderer must stay within 3 tiles
		// of column 12, row 7 on each axis for 10 s. The chaser must stay at column 4, row 2 all
		// that time.
		place(hero, 1, 10);
		for (int t = 0; t < 10000; t += 100) {
			run(100);
			// The flag is OR-ed each step, so one move away from home anywhere in the 10 s is
			// enough.
			wandered |= wanderer.tile != home;
			assertTrue(Math.abs(wanderer.col - 12) <= 3 && Math.abs(wanderer.row - 7) <= 3);
			assertEquals(tile(4, 2), chaser.tile);
		}
		assertTrue(wandered);

		place(wanderer, 12, 7);
		place(hero, 12, 5);
		// With the hero two rows above it, the wanderer's next tile must lie more than 2 tiles
		// from him.
		assertTrue(distance(decide(wanderer), hero) > 2);

		// The hero is put at column 4, row 4 with 9 hp. Within 40 ms the chaser targets his tile,
		// and 800 ms later it is within 3 tiles of him.
		hero.hp = 9;
		place(hero, 4, 4);
		run(40);
		assertEquals(hero.tile, chaser.lastTile);
		run(800);
		assertTrue(distance(chaser.tile, hero) < 3);

		play(2, 0);
		Unit walker = GameMap.units[2];
		hero = hero();
		// In area 2 the walker must reach column 8 or beyond within 5 s while the hero waits at
		// column 14, row 1.
		place(hero, 14, 1);
		run(5000);
		assertTrue(walker.col >= 8);
		place(hero, walker.col, walker.row - 2);
		// Two rows from the hero, the walker picks his tile. At 2 hp and three rows away, it picks
		// a tile more than 3 tiles from him.
		assertEquals(hero.tile, decide(walker));
		walker.hp = 2;
		place(hero, walker.col, walker.row - 3);
		assertTrue(distance(decide(walker), hero) > 3);
	}

	@Test
	public void aShooterFiresAlongItsRowAtTheHeroToItsRight() throws Exception {
		play(2, 0);
		Unit hero = hero();
		// The hero stands in the shooter's row at column 6. Within 2.1 s an effect of type 10 with
		// direction 2 exists, and it costs the hero exactly 1 hp within the next second.
		place(hero, 6, 2);
		hero.hp = 5;
		run(2100);
		assertEquals(2, ObjectTest.find(10).direction);
		run(1000);
		assertEquals(4, hero.hp);
	}

	@Test
	public void contactPoisonsTheHeroWhoKeepsLosingHpAndMarksHimForAWhile() throws Exception {
		play(3, 0);
		Unit hero = hero();
		// The hero walks into the still monster for 600 ms and gains status 4 and the mark. Back
		// at column 2, row 2, the mark is gone after 1.5 s, and the status costs exactly 1 hp over
		// the next 4.1 s while staying 4.
		still(1);
		hero.hp = 9;
		place(hero, 7, 5);
		hold(Canvas.KEY_NUM6, 600);
		assertEquals(4, hero.statusEffect);
		assertTrue(hero.marked);
		place(hero, 2, 2);
		int hp = hero.hp;
		run(1500);
		assertFalse(hero.marked);
		run(4100);
		assertEquals(hp - 1, hero.hp);
		assertEquals(4, hero.statusEffect);
	}

	@Test
	public void aFreshFireStatusHoldsOnAVictimPoisonedLongAgoByAShooterBurningItself() throws Exception {
		play(1, 0);
		Unit monster = still(1);
		Unit hero = hero();
		// The monster carries status 4 on a long timer and the hero carries status 2. The fire
		// scroll, fired with key 0 at weaponType 4, does 3 damage and replaces the monster's
		// status with 2.
		monster.hp = 9;
		monster.statusEffect = 4;
		monster.effectTimer = 10000;
		hero.statusEffect = 2;
		place(hero, 1, 2);
		hold(Canvas.KEY_NUM6, 20);
		hero.weaponType = 4;
		hero.scrolls[0] = 1;
		press(Canvas.KEY_NUM0);
		run(1000);
		assertEquals(6, monster.hp);
		assertEquals(2, monster.statusEffect);
	}

	static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off, so colours compare whatever alpha the image stores.
		return pixel[0] & 0xffffff;
	}

	@Test
	public void unitsAreDrawnWithShadowFlashHealthBarStatusAndPickupIcons() throws Exception {
		play(1, 0);
		Unit monster = still(1);
		run(20);
		Image image = Image.createImage(100, 100);
		Graphics graphics = image.getGraphics();
		// pixelX and pixelY have 8 fraction bits, hence >> 8. The offsets put the monster's
		// position at (50, 60) in the 100 by 100 image.
		int offsetX = 50 - (monster.pixelX >> 8);
		int offsetY = 60 - (monster.pixelY >> 8);
		monster.draw(graphics, Hud.battle, offsetX, offsetY);
		// Sprite set 35 is the Shadow sheet (resource 228 minus 193), so the shadow shows at (50,
		// 61). A non-white pixel at (50, 50) comes from the normal sheet.
		assertEquals(rgb(GameData.spriteSets[35].image, 6, 3), rgb(image, 50, 61));
		int sheet = rgb(image, 50, 50);
		assertTrue(sheet != 0xffffff);

		// Damage with fadeTimer 128 draws the body white. Hp 1 adds a health bar on row 42, red at
		// x 45 and white at x 49.
		monster.marked = true;
		monster.damage = 1;
		monster.fadeTimer = 128;
		monster.hp = 1;
		monster.draw(graphics, Hud.battle, offsetX, offsetY);
		assertEquals(0xffffff, rgb(image, 50, 50));
		assertEquals(0xff0000, rgb(image, 45, 42));
		assertEquals(0xffffff, rgb(image, 49, 42));

		// Status 4 draws a Hud.icons cell, whose pixel (4, 100) shows at (46, 32).
		monster.statusEffect = 4;
		monster.draw(graphics, Hud.battle, offsetX, offsetY);
		assertEquals(rgb(Hud.icons.image, 4, 100), rgb(image, 46, 32));

		monster.statusEffect = 0;
		monster.showIcon(4, 9, 0, 1024);
		monster.drawIcon(graphics, Hud.battle, offsetX, offsetY);
		assertEquals(0xffffff, rgb(image, 41, 26));
		// The expected colour comes from the cell row given by iconFrame(9, 0) / 10 * 16, sampled
		// 8 pixels into the 16-pixel cell.
		assertEquals(rgb(Hud.battle.iconSprites[0][0].image, 8, EffectSpawner.iconFrame(9, 0) / 10 * 16 + 8), rgb(image, 50, 35));

		// A dying unit is drawn with the selection sprite, which shows at (46, 50).
		monster.startDying(256);
		monster.draw(graphics, Hud.battle, offsetX, offsetY);
		assertEquals(rgb(Unit.selectionSprite.image, 4, 4), rgb(image, 46, 50));
	}

	@Test
	public void doorsLeadThroughTheFourAreasAndBack() throws Exception {
		play(0, 0);
		// Walking right from column 12, row 5 of area 0 enters area 1 at column 1, row 5. Each
		// door tile in the route takes one frame: 15,5 leads to areas 2 and then 3, and 0,5 leads
		// back to 2, 1 and 0. The walk ends at column 12, row 5.
		place(hero(), 12, 5);
		hold(Canvas.KEY_NUM6, 500);
		assertEquals(1, Hud.currentLevel);
		assertEquals(tile(1, 5), hero().tile);
		int[][] route = { { 15, 5, 2 }, { 15, 5, 3 }, { 0, 5, 2 }, { 0, 5, 1 }, { 0, 5, 0 } };
		for (int i = 0; i < route.length; i++) {
			place(hero(), route[i][0], route[i][1]);
			run(20);
			assertEquals(route[i][2], Hud.currentLevel);
		}
		assertEquals(tile(12, 5), hero().tile);
	}
}
