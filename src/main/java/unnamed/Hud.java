package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and loop: keys, the area in play, the overlay, the message box, the shop, the
 * bag and the hero's death.
 */
public final class Hud extends Canvas implements Runnable {
	public static MIDlet midlet;
	public static BattleState battle;
	// The area in play, 0 to 3
	public static int currentLevel;

	// Keys, read by the hero: 2/4/6/8 or arrows, 5/FIRE, 0, 3
	public static boolean leftHeld;
	public static boolean rightHeld;
	public static boolean upHeld;
	public static boolean downHeld;
	public static boolean attackPressed;
	public static boolean attackHeld;
	public static boolean confirmPressed;
	public static boolean menuPressed;

	// 0 shop, 1 bag
	public static int selectMode;
	// 2 the list, 1 its Yes/No question
	public static int selectStep;
	// The item, and its category
	public static int selectItem;
	public static int selectCategory;
	// Non-zero while a message box is open
	public static int quickMode;
	public static String message;
	// Yes (0) or No (1) in a question, Restart (0) or Quit (1) after death
	public static int choice;
	public static int flashTimer;
	public static Sprite icons;
	public static boolean running = true;

	public Hud() {
		setFullScreenMode(true);
	}

	public void run() {
		// Play resumes in the area kept in the save record, at spawn 0.
		enter(GameData.getByte(GameData.offsetLevel), 0);
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// elapsed is capped at 100, so a stall moves the game at most one such step.
			update((int) Math.min(now - last, 100));
			last = now;
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Enters an area beside the spawn with the given id, with the hero's progress from the save
	 * record.
	 */
	public static void enter(int area, int spawn) {
		// battle is cleared first, so paint shows the loading text and keys are ignored until the
		// area is whole.
		battle = null;
		GameData.unloadResources();
		currentLevel = area;
		GameData.markLoad(area, false);
		GameData.loadResources();
		BattleState next = GameData.areas[area];
		next.enter(spawn);
		// Progress is read after enter, so the save record overrides the hero's hp and items read
		// from the area.
		readProgress(next.hero);
		resetInput();
		quickMode = 0;
		battle = next;
	}

	/**
	 * Writes the living hero's progress, in the given area, and stores the record.
	 *
	 * @return false when the record could not be stored
	 */
	public static boolean saveProgress(int area) {
		// A dead hero's progress is not written, so the record keeps the state stored at the last
		// door.
		if (battle != null && battle.hero.alive) {
			Unit hero = battle.hero;
			// readProgress reads these same offsets; both must change together.
			GameData.setByte(area, GameData.offsetLevel);
			GameData.setByte(hero.hp, GameData.offsetTutorial);
			GameData.setInt(hero.gold, GameData.offsetQuest);
			GameData.setByte(hero.weaponType, GameData.offsetMana);
			byte[][] slots = slots(hero);
			byte[] chosen = { hero.weapon, hero.armour, hero.bow, hero.potion, hero.scroll };
			for (int i = 0; i < slots.length; i++) {
				for (int j = 0; j < slots[i].length; j++) {
					GameData.setByte(slots[i][j], slotOffset(i) + j);
				}
				// Each category's chosen item follows its slots. readProgress reads them back from
				// its own named offsets, which must agree with these.
				GameData.setByte(chosen[i], slotOffset(i) + slots[i].length);
			}
		}
		return GameData.storeSaveData();
	}

	public static void readProgress(Unit hero) {
		hero.hp = GameData.getByte(GameData.offsetTutorial);
		// Gold is stored as an int and read back narrowed to a short.
		hero.gold = (short) GameData.getInt(GameData.offsetQuest);
		hero.weaponType = GameData.getByte(GameData.offsetMana);
		byte[][] slots = slots(hero);
		for (int i = 0; i < slots.length; i++) {
			for (int j = 0; j < slots[i].length; j++) {
				slots[i][j] = GameData.getByte(slotOffset(i) + j);
			}
		}
		hero.weapon = GameData.getByte(GameData.offsetBelt);
		hero.armour = GameData.getByte(GameData.offsetArmour);
		hero.bow = GameData.getByte(GameData.offsetBow);
		hero.potion = GameData.getByte(GameData.offsetRing);
		hero.scroll = GameData.getByte(GameData.offsetEnd);
	}

	/**
	 * @return the hero's weapons, armours, arrows per bow, potions and scrolls, in the order of
	 * GameData.shopCategories
	 */
	static byte[][] slots(Unit hero) {
		// These are the hero's own arrays, so writing into them changes the hero.
		return new byte[][] { hero.weapons, hero.armours, hero.arrows, hero.potions, hero.scrolls };
	}

	/**
	 * @return where the slots of a category start in the save record; the chosen one follows them
	 */
	static int slotOffset(int category) {
		short[] offsets = { GameData.offsetSlot1, GameData.offsetSlot2, GameData.offsetSlot3, GameData.offsetSpell1, GameData.offsetSpell2 };
		return offsets[category];
	}

	public static void resetInput() {
		leftHeld = rightHeld = upHeld = downHeld = false;
		attackPressed = attackHeld = confirmPressed = menuPressed = false;
	}

	/**
	 * The hero was hit.
	 */
	public static void showEvent(int vibrate, int flash) {
		Display.getDisplay(midlet).vibrate(vibrate);
		flashTimer = flash;
	}

	/**
	 * One frame: opens the message box for a sign or a villager, plays the area and takes its
	 * doors, telling when the progress could not be stored there. The area stands still in the
	 * shop, the bag and after the hero's death.
	 */
	public static void update(int elapsed) {
		BattleState area = battle;
		flashTimer -= elapsed;
		// Nothing plays while loading, after death, or in the shop or bag; flashTimer still counts
		// down.
		if (area == null || !area.hero.alive || area.hero.inputLocked) {
			return;
		}
		if (quickMode == 0) {
			// sign -1 and speaker 127 mean none.
			if (area.hero.sign != -1) {
				open(GameData.texts[area.hero.sign]);
			} else if (area.hero.speaker != 127) {
				open(GameData.texts[GameMap.units[area.hero.speaker].speech[0] & 0xff]);
			}
		}
		int door = area.update(elapsed);
		if (door != -1) {
			// Progress is saved before enter, which clears battle that saveProgress needs. It goes
			// under the target area, so a restart resumes there.
			boolean saved = saveProgress(area.spawns[door][0]);
			enter(area.spawns[door][0], area.spawns[door][1]);
			if (!saved) {
				// The message opens after enter, which closes any message box.
				open(GameData.pickLocalized(GameData.memoryText));
			}
		}
	}

	static void open(String text) {
		message = text;
		quickMode = 1;
		resetInput();
	}

	protected void keyPressed(int keyCode) {
		BattleState area = battle;
		if (area == null) {
			return;
		}
		Unit hero = area.hero;
		int action = action(keyCode);
		if (quickMode != 0) {
			// Any key closes the message box.
			quickMode = 0;
			if (hero.speaker != 127) {
				// Closing marks the villager heard, so wantsToTalk gives false for it.
				area.heard[hero.speaker] = true;
				hero.speaker = 127;
			}
			hero.sign = -1;
		} else if (!hero.alive) {
			if (action == UP || action == DOWN) {
				choice ^= 1;
			} else if (action == FIRE && choice == 0) {
				// Restart re-enters the area kept in the save record at spawn 0.
				enter(GameData.getByte(GameData.offsetLevel), 0);
			} else if (action == FIRE) {
				running = false;
				midlet.notifyDestroyed();
			}
		} else if (hero.inputLocked) {
			select(hero, keyCode, action);
		} else if (keyCode == KEY_NUM3) {
			menuPressed = true;
		} else if (keyCode == KEY_NUM0) {
			confirmPressed = true;
		} else if (action == FIRE) {
			attackPressed = true;
		} else {
			hold(action, true);
		}
	}

	protected void keyRepeated(int keyCode) {
		if (action(keyCode) == FIRE) {
			// Devices without repeat events never set attackHeld.
			attackHeld = true;
		}
	}

	protected void keyReleased(int keyCode) {
		hold(action(keyCode), false);
	}

	private int action(int keyCode) {
		// The number keys map directly; any other key falls to getGameAction.
		switch (keyCode) {
			case KEY_NUM2:
				return UP;
			case KEY_NUM4:
				return LEFT;
			case KEY_NUM6:
				return RIGHT;
			case KEY_NUM8:
				return DOWN;
			case KEY_NUM5:
				return FIRE;
		}
		return getGameAction(keyCode);
	}

	private static void hold(int action, boolean held) {
		switch (action) {
			case LEFT:
				leftHeld = held;
				break;
			case RIGHT:
				rightHeld = held;
				break;
			case UP:
				upHeld = held;
				break;
			case DOWN:
				downHeld = held;
				break;
		}
	}

	/**
	 * Keys in the shop and the bag: up and down the categories, left and right their items, FIRE
	 * asks, 3 leaves.
	 */
	private static void select(Unit hero, int keyCode, int action) {
		int items = GameData.prices[selectCategory].length;
		if (selectStep == 1) {
			if (action == FIRE) {
				if (choice == 0) {
					choose(hero);
				}
				selectStep = 2;
				choice = 0;
			} else if (action != 0) {
				choice ^= 1;
			}
		} else if (keyCode == KEY_NUM3) {
			hero.inputLocked = false;
			resetInput();
		} else if (action == UP || action == DOWN) {
			// Adding 4 mod 5 steps back one with wrap; for example, up from 0 gives 4.
			selectCategory = (selectCategory + (action == UP ? 4 : 1)) % 5;
			selectItem = 0;
		} else if (action == LEFT || action == RIGHT) {
			// Adding items - 1 mod items steps left with wrap.
			selectItem = (selectItem + (action == LEFT ? items - 1 : 1)) % items;
		} else if (action == FIRE && (selectMode == 0 || slots(hero)[selectCategory][selectItem] != 0)) {
			selectStep = 1;
			choice = 0;
		}
	}

	/**
	 * Yes to the question: the shop sells the item, the bag puts it to use.
	 */
	static void choose(Unit hero) {
		byte[] slot = slots(hero)[selectCategory];
		if (selectMode == 0) {
			// A weapon or an armour is bought once; arrows come five to a bow, and potions and
			// scrolls one at a time up to five.
			int price = GameData.prices[selectCategory][selectItem];
			// A weapon or an armour stops at 1, everything else at 5; too little gold does
			// nothing.
			if (hero.gold < price || slot[selectItem] >= (selectCategory < 2 ? 1 : 5)) {
				return;
			}
			hero.gold -= price;
			slot[selectItem] = (byte) (selectCategory == 2 ? 5 : slot[selectItem] + 1);
			// Arrows, potions and scrolls go to the bag. A bought weapon or armour falls through
			// to be put on at once.
			if (selectCategory > 1) {
				return;
			}
		}
		switch (selectCategory) {
			case 0:
				hero.weapon = (byte) selectItem;
				break;
			case 1:
				hero.armour = (byte) selectItem;
				break;
			case 2:
				hero.weaponType = 2;
				hero.bow = (byte) selectItem;
				break;
			case 3:
				hero.potion = (byte) selectItem;
				hero.drinkPotion(battle);
				break;
			case 4:
				hero.weaponType = 4;
				hero.scroll = (byte) selectItem;
				break;
		}
	}

	protected void paint(Graphics graphics) {
		int width = getWidth();
		int height = getHeight();
		graphics.setFont(GameData.font);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		BattleState area = battle;
		if (area == null) {
			graphics.setColor(0xffffff);
			graphics.drawString(GameData.pickLocalized(GameData.loadingText), width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		area.draw(graphics, width, height);
		Unit hero = area.hero;
		// Overlay: hp, gold, keys and the bow or scroll in use
		graphics.setColor(0xffffff);
		graphics.drawString("HP " + hero.hp + "/" + GameData.armourHp[hero.armour] + "  $" + hero.gold + "  K " + hero.keys, 2, 2,
				Graphics.TOP | Graphics.LEFT);
		if (hero.weaponType == 2 || hero.weaponType == 4) {
			int item = hero.weaponType == 2 ? hero.bow : hero.scroll;
			drawItem(graphics, hero.weaponType, item, width - 24, 4);
			// weaponType 2 and 4 are also the arrows and scrolls categories, so it indexes slots
			// directly.
			graphics.drawString("" + slots(hero)[hero.weaponType][item], width - 14, 2, Graphics.TOP | Graphics.LEFT);
		}
		if (flashTimer > 0) {
			graphics.setColor(0xff0000);
			graphics.drawRect(0, 0, width - 1, height - 1);
			graphics.drawRect(1, 1, width - 3, height - 3);
		}
		if (quickMode != 0) {
			panel(graphics, 4, height - 70, width - 8, 66);
			drawText(graphics, message, 8, height - 66, width - 16);
		} else if (hero.inputLocked) {
			drawSelect(graphics, hero, width, height);
		} else if (!hero.alive) {
			panel(graphics, 20, height / 2 - 30, width - 40, 60);
			graphics.drawString(GameData.pickLocalized(GameData.loseTitle), width / 2, height / 2 - 26, Graphics.TOP | Graphics.HCENTER);
			drawChoice(graphics, GameData.pickLocalizedArray(GameData.restartMenu), width / 2, height / 2 - 6);
		}
	}

	private static void drawSelect(Graphics graphics, Unit hero, int width, int height) {
		String[][] names = GameData.pickLocalizedMatrix(GameData.itemNames);
		byte[][] slots = slots(hero);
		panel(graphics, 4, 20, width - 8, height - 40);
		graphics.drawString(GameData.pickLocalizedArray(GameData.shopLabels)[selectMode], 10, 24, Graphics.TOP | Graphics.LEFT);
		for (int c = 0; c < names.length; c++) {
			for (int i = 0; i < names[c].length; i++) {
				if (selectMode == 0 || slots[c][i] != 0) {
					drawItem(graphics, c, i, 14 + i * 20, 44 + c * 14);
				}
				if (c == selectCategory && i == selectItem) {
					graphics.drawRect(12 + i * 20, 42 + c * 14, 11, 11);
				}
			}
		}
		int y = drawText(graphics, GameData.pickLocalizedArray(GameData.shopCategories)[selectCategory] + ": " + names[selectCategory][selectItem]
				+ "  " + (selectMode == 0 ? "$" + GameData.prices[selectCategory][selectItem] : "x" + slots[selectCategory][selectItem]), 10, 116,
				width - 20);
		y = drawText(graphics, GameData.pickLocalized(GameData.goldLabel) + " " + hero.gold, 10, y, width - 20);
		if (selectStep == 1) {
			// The question is 0 in the shop, 3 for a potion in the bag, else 2.
			y = drawText(graphics, GameData.pickLocalizedArray(GameData.confirmQuestions)[selectMode == 0 ? 0 : selectCategory == 3 ? 3 : 2], 10, y,
					width - 20);
			drawChoice(graphics, GameData.pickLocalizedArray(GameData.confirmLabels), width / 2, y);
		}
	}

	private static void drawItem(Graphics graphics, int category, int item, int x, int y) {
		// Each category holds x, y pairs, two values per item.
		icons.paintRegion(graphics, GameData.itemIcons[category][item << 1], GameData.itemIcons[category][(item << 1) + 1], x, y, 8, 8, 0,
				false);
	}

	/**
	 * The first two labels, the chosen one marked.
	 */
	private static void drawChoice(Graphics graphics, String[] labels, int x, int y) {
		graphics.drawString((choice == 0 ? "> " : "") + labels[0], x - 6, y, Graphics.TOP | Graphics.RIGHT);
		graphics.drawString((choice == 1 ? "> " : "") + labels[1], x + 6, y, Graphics.TOP | Graphics.LEFT);
	}

	private static void panel(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0x102050);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(0xffffff);
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Draws text broken into lines at spaces.
	 *
	 * @return the y below the last line
	 */
	static int drawText(Graphics graphics, String text, int x, int y, int width) {
		int start = 0;
		while (start < text.length()) {
			int end = text.length();
			// The line breaks at the last space that fits. A word wider than width with no space
			// before it is drawn whole.
			while (GameData.font.substringWidth(text, start, end - start) > width && text.lastIndexOf(' ', end - 1) > start) {
				end = text.lastIndexOf(' ', end - 1);
			}
			graphics.drawString(text.substring(start, end), x, y, Graphics.TOP | Graphics.LEFT);
			y += GameData.font.getHeight();
			// This skips the space at the break.
			start = end + 1;
		}
		return y;
	}
}
