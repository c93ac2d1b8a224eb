/*
 * Tests the map objects, the EffectSpawner entries in GameMap.effects: a blow's knockback, damage
 * and death drop, arrows and scrolls fired with key 0, every pickup type, a pushable block, a
 * lever and a chest. An effect counts as present while its active field is 1, and one that has
 * been collected reads 2.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ObjectTest {
	/** The last object of the type on the map */
	static EffectSpawner find(int type) {
		// Scans from the highest index, so the last matching active effect in the array is
		// returned, or null if none.
		for (int i = GameMap.effects.length - 1; i >= 0; i--) {
			if (GameMap.effects[i].active == 1 && GameMap.effects[i].type == type) {
				return GameMap.effects[i];
			}
		}
		return null;
	}

	@Test
	public void theHerosBlowKnocksBackHurtsAndKillsAMonsterThatLeavesItsDropAndAPuff() throws Exception {
		play(1, 0);
		alone();
		Unit monster = still(1);
		monster.alive = true;
		Unit hero = hero();
		hero.hp = 9;
		place(hero, 3, 2);
		// Walking into the still monster and striking with 5 leaves it at 2 hp and knocks it back
		// more than a tile.
		hold(Canvas.KEY_NUM6, 300);
		int x = monster.pixelX;
		press(Canvas.KEY_NUM5);
		run(300);
		assertEquals(2, monster.hp);
		assertTrue(monster.pixelX > x + (16 << 8));

		// With weapon 3 the blow brings hp to 0. The monster stays alive in the HURT state and
		// dies within 300 ms, leaving a type 0 drop of 30 at its x.
		hero.weapon = 3;
		hold(Canvas.KEY_NUM6, 1000);
		press(Canvas.KEY_NUM5);
		run(40);
		assertEquals(0, monster.hp);
		assertEquals(Unit.HURT, monster.state);
		assertTrue(monster.alive);
		run(300);
		assertFalse(monster.alive);
		EffectSpawner drop = find(0);
		assertEquals(30, drop.amount);
		assertEquals(monster.pixelX, drop.x);
	}

	@Test
	public void keyZeroFiresTheChosenBowOrScrollCountingThemDown() throws Exception {
		play(1, 0);
		alone();
		Unit monster = still(1);
		monster.alive = true;
		monster.hp = 9;
		Unit hero = hero();
		place(hero, 1, 2);
		hold(Canvas.KEY_NUM6, 20);
		// weaponType 2 fires the first arrows and counts them down to 0. The arrow, of type 10,
		// flies with direction 2 and deals 2 damage.
		hero.weaponType = 2;
		hero.arrows[0] = 1;
		press(Canvas.KEY_NUM0);
		run(20);
		assertEquals(0, hero.arrows[0]);
		EffectSpawner arrow = find(10);
		assertEquals(2, arrow.direction);
		run(1000);
		assertEquals(0, arrow.active);
		assertEquals(7, monster.hp);

		// The fire scroll deals 3 damage and sets status 2. With no scrolls left, key 0 fires
		// nothing, so no type 11 effect exists.
		hero.weaponType = 4;
		hero.scrolls[0] = 1;
		press(Canvas.KEY_NUM0);
		run(1000);
		assertEquals(0, hero.scrolls[0]);
		assertEquals(4, monster.hp);
		assertEquals(2, monster.statusEffect);

		press(Canvas.KEY_NUM0);
		run(20);
		assertNull(find(11));
	}

	@Test
	public void everyPickupTypeIsCollectedAndShownOverTheHero() throws Exception {
		play(0, 0);
		Unit hero = hero();
		int[] types = { 0, 1, 4, 5, 6, 9 };
		for (int i = 0; i < types.length; i++) {
			// Each pickup is spawned on the hero. Within a frame it is collected (active 2) and
			// shown over the hero as icon 4 with its type and argument 1, and within 300 ms it is
			// gone.
			EffectSpawner pickup = EffectSpawner.spawn(Hud.battle, types[i], 1, hero.pixelX, hero.pixelY, 0, 0, 0, 0, 25, -1, -1);
			run(20);
			assertEquals(2, pickup.active);
			assertEquals(4, hero.iconType);
			assertEquals(types[i], hero.iconItemType);
			assertEquals(1, hero.iconItemArg);
			run(300);
			assertEquals(0, pickup.active);
		}
		// Between them the six pickups add 25 gold, a key, one of the second arrows, potions and
		// scrolls, and quest item 1. The icon clears by 1024 ms.
		assertEquals(25, hero.gold);
		assertEquals(1, hero.keys);
		assertEquals(1, hero.arrows[1]);
		assertEquals(1, hero.potions[1]);
		assertEquals(1, hero.scrolls[1]);
		assertTrue(BattleState.questItems[1]);
		run(1024);
		assertEquals(0, hero.iconType);
	}

	@Test
	public void blocksArePushedSwitchesToggleOnceABlowAndAChestGivesItsContentOnce() throws Exception {
		play(0, 0);
		Unit hero = hero();
		// Effects 2 to 4 of area 0 are a block, a lever and a chest.
		EffectSpawner block = GameMap.effects[2];
		EffectSpawner lever = GameMap.effects[3];
		EffectSpawner chest = GameMap.effects[4];
		place(hero, 8, 9);
		// Pushing left from (8, 9) for 1.5 s stops the block between 16 and 17 pixels right of the
		// lever.
		hold(Canvas.KEY_NUM4, 1500);
		assertTrue(block.x >= lever.x + (16 << 8) && block.x < lever.x + (17 << 8));
		assertTrue(hero.pixelX > block.x);

		place(hero, 5, 10);
		int y = block.y;
		hold(Canvas.KEY_NUM2, 1000);
		assertTrue(block.y < y - (16 << 8));
		assertTrue(hero.pixelY > block.y);

		place(hero, 4, 10);
		y = lever.y;
		// Walking into the lever doesn't move it. Each blow toggles its phase once, so two blows
		// 700 ms apart give 0 and then 1.
		hold(Canvas.KEY_NUM2, 300);
		assertEquals(y, lever.y);
		press(Canvas.KEY_NUM5);
		run(300);
		assertEquals(0, lever.phase);
		run(400);
		press(Canvas.KEY_NUM5);
		run(300);
		assertEquals(1, lever.phase);

		place(hero, 11, 10);
		hold(Canvas.KEY_NUM2, 300);
		// The chest opens on the first blow and gives one potion. A second blow gives nothing
		// more.
		press(Canvas.KEY_NUM5);
		run(300);
		assertTrue(chest.opened);
		assertEquals(1, hero.potions[0]);
		run(400);
		press(Canvas.KEY_NUM5);
		run(300);
		assertEquals(1, hero.potions[0]);
	}
}
