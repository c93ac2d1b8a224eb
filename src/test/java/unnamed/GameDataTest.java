/*
 * Checks GameData's save record, resource loading, localized tables, sine table and random bits on
 * the emulated phone that Phone starts. The save record is a 39-byte buffer read and written
 * through getByte, setByte, getInt and setInt at named offsets. storeSaveData writes it to the "OQ
 * records" record store and loadSaveData reads it back, so each test begins from freshRecord or
 * Phone.start.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameDataTest {
	@Test
	public void saveRecordDefaultsStoreReloadAndReset() throws Exception {
		Phone.freshRecord();
		// A fresh record is 39 bytes long, with language 1, music 2 and tutorial 2.
		assertEquals(39, GameData.saveData.length);
		assertEquals(1, GameData.getByte(GameData.offsetLanguage));
		assertEquals(2, GameData.getByte(GameData.offsetMusic));
		assertEquals(2, GameData.getByte(GameData.offsetTutorial));

		GameData.setInt(0x01020304, GameData.offsetQuest);
		// setByte keeps only the low 8 bits: 300 is 0x12C, so 44 (0x2C) reads back.
		GameData.setByte(300, GameData.offsetSound);
		byte[] stored = (byte[]) GameData.saveData.clone();
		GameData.storeSaveData();
		GameData.saveData = null;
		GameData.loadSaveData();
		assertArrayEquals(stored, GameData.saveData);
		assertEquals(0x01020304, GameData.getInt(GameData.offsetQuest));
		assertEquals(44, GameData.getByte(GameData.offsetSound));

		GameData.setByte(3, GameData.offsetLanguage);
		GameData.setByte(4, GameData.offsetMusic);
		// resetSaveData(false, true) zeroes the base, sound and quest fields but keeps the
		// language and music values set just before it.
		GameData.resetSaveData(false, true);
		assertEquals(0, GameData.getByte(GameData.offsetBase));
		assertEquals(3, GameData.getByte(GameData.offsetLanguage));
		assertEquals(4, GameData.getByte(GameData.offsetMusic));
		assertEquals(0, GameData.getByte(GameData.offsetSound));
		assertEquals(0, GameData.getInt(GameData.offsetQuest));

		// A record of another length is ignored: a fresh buffer stays all zeros.
		RecordStore store = RecordStore.openRecordStore("OQ records", true);
		store.setRecord(1, new byte[] { 1, 2, 3 }, 0, 3);
		store.closeRecordStore();
		GameData.saveData = null;
		GameData.loadSaveData();
		assertArrayEquals(new byte[39], GameData.saveData);
	}

	@Test
	public void resourcesLoadFromTheResourceFileUnloadAndAreFoundByName() throws Exception {
		Phone.start();
		// Everything is unloaded first. Then area 1, one text, entry 192 and the Shadow sheet
		// (persistent) are marked, and a single loadResources call loads them.
		GameData.unloadResources();
		int text = GameData.indexOfResource("S1_00_00_0");
		int sheet = GameData.indexOfResource("Shadow");
		// Names match exactly: Shadow is entry 228, and a near miss returns -1.
		assertEquals(228, sheet);
		assertEquals(-1, GameData.indexOfResource("Shadows"));
		GameData.markLoad(1, false);
		GameData.markLoad(text, false);
		GameData.markLoad(192, false);
		GameData.markLoad(sheet, true);
		GameData.loadResources();

		assertNotNull(GameData.areas[1]);
		assertNull(GameData.areas[0]);
		// Only the marked text loads, so its neighbour stays null. Entry 192 yields the header
		// "audio/midi" with empty data, and sheets start at entry 193.
		assertTrue(GameData.texts[text - 4].startsWith("Village square."));
		assertNull(GameData.texts[text - 3]);
		assertEquals("audio/midi", GameData.headers[0]);
		assertEquals(0, GameData.binaryData[0].length);
		Sprite shadow = GameData.spriteSets[sheet - 193];
		assertEquals(12, shadow.width);

		// Unloading nulls each array slot and GameMap.tiles.
		GameData.unloadResources();
		assertNull(GameData.areas[1]);
		assertNull(GameData.texts[text - 4]);
		assertNull(GameData.binaryData[0]);
		assertNull(GameData.spriteSets[sheet - 193]);
		assertNull(GameMap.tiles);
		// A persistent sheet keeps its image.
		assertNotNull(shadow.image);
	}

	@Test
	public void localizedTablesFollowTheLanguageByteAndTheLocale() throws Exception {
		Phone.freshRecord();
		System.setProperty("microedition.locale", "en-US");
		// On a fresh record, en-US, fr-FR and no locale all give language 0, so the tables return
		// their English entries.
		assertEquals(0, GameData.detectLanguage());
		System.setProperty("microedition.locale", "fr-FR");
		assertEquals(0, GameData.detectLanguage());
		System.clearProperty("microedition.locale");
		assertEquals(0, GameData.detectLanguage());
		assertEquals("Too bad", GameData.pickLocalized(GameData.loseTitle));
		assertEquals("Bows", GameData.pickLocalizedArray(GameData.shopCategories)[2]);
		assertEquals("Mimic", GameData.pickLocalizedMatrix(GameData.itemNames)[3][2]);
	}

	@Test
	public void sineTableCosineAndRandomBits() {
		// Angles are whole degrees and results are scaled to 32767. sin(0) gives 32767 and sin(90)
		// gives 0, with cos the reverse; sin(100) is -5689. Angles wrap every 360 both ways, so
		// 370 and -350 match 10.
		assertEquals(32767, GameData.sin(0));
		assertEquals(0, GameData.sin(90));
		assertEquals(-5689, GameData.sin(100));
		assertEquals(GameData.sin(90), GameData.sin(270));
		assertEquals(GameData.sin(10), GameData.sin(370));
		assertEquals(GameData.sin(10), GameData.sin(-350));
		assertEquals(0, GameData.cos(0));
		assertEquals(32767, GameData.cos(90));
		// Over 1000 draws, randomBits stays within 24 bits.
		for (int i = 0; i < 1000; i++) {
			int bits = GameData.randomBits();
			assertTrue(bits >= 0 && bits <= 0xffffff);
		}
	}
}
