package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game in-process on MicroEmulator's headless device with a memory record store, as
 * org.microemu.app.Headless does, and plays it with keys as the canvas receives them.
 */
public class Phone {
	static Game game;
	static Hud hud;

	static void start() throws Exception {
		// The emulator and canvas are built once per JVM and shared by every test.
		if (game == null) {
			Headless headless = new Headless();
			// Headless keeps its emulator private, so reflection reaches it to set up the memory
			// store and the default device.
			Field emulator = Headless.class.getDeclaredField("emulator");
			emulator.setAccessible(true);
			((Common) emulator.get(headless)).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			game = new Game();
			hud = new Hud();
		}
		Hud.midlet = game;
	}

	/** A first run: no save record yet. */
	static void freshRecord() throws Exception {
		start();
		try {
			// Deleting fails when no store exists yet, which is the wanted state anyway.
			RecordStore.deleteRecordStore("OQ records");
		} catch (Exception e) {
		}
		GameData.saveData = null;
		GameData.loadSaveData();
		// questItems is static, so each new game needs a fresh set.
		BattleState.questItems = new boolean[16];
	}

	/** A new game, entered in the area beside the spawn. */
	static BattleState play(int area, int spawn) throws Exception {
		freshRecord();
		Hud.enter(area, spawn);
		return Hud.battle;
	}

	static Unit hero() {
		return Hud.battle.hero;
	}

	static int tile(int col, int row) {
		return col + row * GameMap.width;
	}

	static void place(Unit unit, int col, int row) {
		unit.setTile(tile(col, row), Hud.battle.map, -1);
	}

	/** Leaves the hero alone in the area. */
	static void alone() {
		for (int i = 1; i < GameMap.units.length; i++) {
			GameMap.units[i].alive = false;
		}
	}

	/** A unit that stands still and never chases or flees. */
	static Unit still(int index) {
		Unit unit = GameMap.units[index];
		unit.walkSpeed = unit.aiMode = unit.moveMode = 0;
		return unit;
	}

	/** Runs the game in frames of 20 ms. */
	static void run(int ms) {
		for (int t = 0; t < ms; t += 20) {
			// Fixed 20 ms frames make every run a whole number of frames: run(30) is two frames.
			Hud.update(20);
		}
	}

	static void press(int key) {
		hud.keyPressed(key);
		// The key goes down and up with no frame in between.
		hud.keyReleased(key);
	}

	static void hold(int key, int ms) {
		hud.keyPressed(key);
		run(ms);
		hud.keyReleased(key);
	}
}
