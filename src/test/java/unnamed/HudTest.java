/*
 * Drives the HUD through key presses: starting the MIDlet, reading a sign, the shop and bag menus,
 * and carrying the hero's progress through a door, death and a restart. Hud keeps its state in
 * static fields (battle, currentLevel, quickMode, selectMode, selectStep, choice, message), and
 * the tests read them directly after pressing keys or running frames. Keys 5 and 3 confirm and
 * close menus, and 2, 4, 6 and 8 move the selection.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class HudTest {
	@Test
	public void theGameStartsInTheSavedAreaAndStoresTheHerosProgressOnExit() throws Exception {
		freshRecord();
		// The stored level byte 2 decides the starting area. startApp loads the game
		// asynchronously, so the test polls for Hud.battle for up to 5 s.
		GameData.setByte(2, GameData.offsetLevel);
		GameData.storeSaveData();
		Hud.battle = null;
		Game game = new Game();
		game.startApp();
		for (int i = 0; i < 100 && Hud.battle == null; i++) {
			Thread.sleep(50);
		}
		assertSame(game.hud, Display.getDisplay(game).getCurrent());
		assertEquals(2, Hud.currentLevel);
		hero().gold = 321;
		// destroyApp stores the hero's gold at offsetQuest, and 321 reads back from the record.
		// Hud.running is set back to true before later tests.
		game.destroyApp(true);
		Thread.sleep(200);
		Hud.running = true;
		GameData.saveData = null;
		GameData.loadSaveData();
		assertEquals(321, GameData.getInt(GameData.offsetQuest));
	}

	@Test
	public void aSignShowsItsTextUntilAKeyClosesIt() throws Exception {
		play(0, 0);
		Unit hero = hero();
		place(hero, 1, 5);
		// Facing left at column 1, row 5, the hero presses 5 to open the sign's text. Key 3 closes
		// it, clearing hero.sign to -1 and the input lock.
		hold(hud.getKeyCode(Canvas.LEFT), 200);
		press(Canvas.KEY_NUM5);
		run(100);
		assertEquals(1, Hud.quickMode);
		assertEquals(GameData.texts[GameData.indexOfResource("S1_00_00_0") - 4], Hud.message);
		press(Canvas.KEY_NUM3);
		run(100);
		assertEquals(0, Hud.quickMode);
		assertEquals(-1, hero.sign);
		assertFalse(hero.inputLocked);
	}

	@Test
	public void theShopSellsWhatTheGoldPaysFor() throws Exception {
		play(0, 0);
		Unit hero = hero();
		// With 200 gold at the counter, the shop opens in selectMode 0 with input locked. Keys 6
		// and 5 choose an entry, and a second 5 buys weapon 1 for 100 gold and wields it.
		// Repeating the buy spends nothing more.
		hero.gold = 200;
		place(hero, 6, 2);
		hold(Canvas.KEY_NUM2, 300);
		assertTrue(hero.inputLocked);
		assertEquals(0, Hud.selectMode);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5);
		assertEquals(1, Hud.selectStep);
		press(Canvas.KEY_NUM5);
		assertEquals(1, hero.weapons[1]);
		assertEquals(1, hero.weapon);
		assertEquals(100, hero.gold);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		assertEquals(100, hero.gold);

		// Two rows down, 5 arrows of the first kind cost 80 gold, leaving 20. A potion the last 20
		// gold doesn't pay for is not bought.
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5);
		assertEquals(0, hero.arrows[0]);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		assertEquals(5, hero.arrows[0]);
		assertEquals(20, hero.gold);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		assertEquals(0, hero.potions[0]);

		press(Canvas.KEY_NUM3);
		run(100);
		assertFalse(hero.inputLocked);
	}

	@Test
	public void theBagChoosesItemsAndDrinksPotionsAndMimicFoolsMonstersForAWhile() throws Exception {
		play(1, 0);
		Unit hero = hero();
		Unit chaser = GameMap.units[1];
		hero.arrows[1] = 5;
		hero.potions[0] = hero.potions[1] = hero.potions[2] = 1;
		hero.hp = 1;
		hero.statusEffect = 4;
		// Key 3 opens the bag in selectMode 1 with input locked, and 5 enters step 2. Choosing the
		// second arrows sets weaponType 2 with bow 1.
		press(Canvas.KEY_NUM3);
		run(20);
		assertTrue(hero.inputLocked);
		assertEquals(1, Hud.selectMode);
		press(Canvas.KEY_NUM5);
		assertEquals(2, Hud.selectStep);

		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		assertEquals(2, hero.weaponType);
		assertEquals(1, hero.bow);

		press(Canvas.KEY_NUM8);
		// Each round of 5, 5, 6 drinks the selected potion and moves right. Together the three
		// potions raise hp from 1 to 2, clear status 4 and set mimic to 1, using up all three.
		for (int i = 0; i < 3; i++) {
			press(Canvas.KEY_NUM5);
			press(Canvas.KEY_NUM5);
			press(Canvas.KEY_NUM6);
		}
		assertEquals(2, hero.hp);
		assertEquals(0, hero.statusEffect);
		assertEquals(1, hero.mimic);
		assertArrayEquals(new byte[3], hero.potions);
		press(Canvas.KEY_NUM3);
		run(20);
		assertFalse(hero.inputLocked);

		// While mimic is 1 the chaser doesn't target the hero's tile. After 8 s mimic is back to 0
		// and the chaser targets him again.
		place(hero, 4, 4);
		run(300);
		assertTrue(chaser.lastTile != hero.tile);
		run(8000);
		assertEquals(0, hero.mimic);
		run(300);
		assertEquals(hero.tile, chaser.lastTile);
	}

	@Test
	public void progressIsKeptAcrossDoorsDeathAndARestartOfTheGame() throws Exception {
		play(0, 0);
		Unit hero = hero();
		hero.gold = 77;
		hero.arrows[2] = 3;
		hero.bow = 2;
		hero.weaponType = 2;
		hero.armour = 1;
		hero.hp = 3;
		// Gold, arrows, bow, weaponType, armour and hp all survive the door at column 13, row 5
		// into area 1. The hero is read again after the move.
		place(hero, 13, 5);
		run(20);
		assertEquals(1, Hud.currentLevel);
		hero = hero();
		assertEquals(77, hero.gold);
		assertEquals(3, hero.arrows[2]);
		assertEquals(2, hero.bow);
		assertEquals(2, hero.weaponType);
		assertEquals(1, hero.armour);
		assertEquals(3, hero.hp);

		// No to a question in the bag, then death: the menu still opens on Restart.
		press(Canvas.KEY_NUM3);
		run(20);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM3);
		run(20);
		hero.gold = 5;
		// Nine damage kills the hero within 400 ms, and the death menu opens on choice 0. Keys 8
		// and 2 move down and back, and 5 confirms, restarting in area 1 with the 77 gold held
		// before death, not the 5 set just before it.
		hero.applyEffect(hero, 0, 9, 1);
		run(400);
		assertFalse(hero.alive);
		assertEquals(0, Hud.choice);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM5);
		assertEquals(1, Hud.currentLevel);
		assertTrue(hero().alive);
		assertEquals(77, hero().gold);
		assertEquals(2, hero().weaponType);

		// Reloading the record shows that the restart stored level 1 and 77 gold.
		GameData.saveData = null;
		GameData.loadSaveData();
		assertEquals(1, GameData.getByte(GameData.offsetLevel));
		assertEquals(77, GameData.getInt(GameData.offsetQuest));
	}
}
