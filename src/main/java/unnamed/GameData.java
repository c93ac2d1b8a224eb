package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Herein lies the data
 */
public final class GameData
{
    /**
     * Resource names, in the order of the resource file
     */
    public static final String[] resourceNames = { "w1", "w2", "w3", "w4", "EL1_00_0", "EW1_00_0", "EW1_01_0", "S1_00_00_0", "S1_00_01_0", "S1_00_02_0", "S1_00_03_0", "S1_00_04_0", "S1_01_00_0", "S1_01_01_0", "S1_01_02_0", "S1_01_03_0", "S1_01_04_0", "S1_01_05_0", "S1_01_06_0", "S1_01_07_0", "S1_01_08_0", "S1_01_09_0", "S1_01_10_0", "S1_01_11_0", "S1_02_00_0", "S1_03_00_0", "S2_00_00_0", "S2_02_00_0", "S2_03_00_0", "S2_03_01_0", "S2_03_02_0", "S2_03_03_0", "S2_04_00_0", "S2_04_01_0", "S2_05_00_0", "S2_07_00_0", "S2_09_00_0", "S2_09_01_0", "S2_09_02_0", "S2_09_03_0", "S3_00_00_0", "S3_01_00_0", "S3_01_01_0", "S3_03_00_0", "S3_03_01_0", "S3_06_00_0", "S3_07_00_0", "S4_00_00_0", "S4_01_00_0", "S4_02_00_0", "S4_03_00_0", "S4_03_01_0", "S4_03_02_0", "S4_05_00_0", "S4_05_01_0", "S4_05_02_0", "S4_05_03_0", "S4_05_04_0", "S4_07_00_0", "S4_07_01_0", "S4_07_02_0", "S4_07_03_0", "S4_09_00_0", "S4_09_01_0", "S4_10_00_0", "T1_00_00_0", "T1_00_01_0", "T1_00_02_0", "T1_00_03_0", "T1_00_04_0", "T1_00_05_0", "T1_00_06_0", "T1_00_07_0", "T1_00_08_0", "T1_00_09_0", "T1_00_10_0", "T1_00_11_0", "T1_01_00_0", "T1_05_00_0", "T1_07_00_0", "T2_00_00_0", "T2_00_01_0", "T2_00_02_0", "T2_00_03_0", "T2_00_04_0", "T2_00_05_0", "T2_00_06_0", "T2_00_07_0", "T2_00_08_0", "T2_00_09_0", "T2_02_00_0", "T2_03_00_0", "T2_06_00_0", "T2_08_00_0", "T2_09_00_0", "T3_00_00_0", "T3_00_01_0", "T3_00_02_0", "T3_00_03_0", "T3_00_04_0", "T3_00_05_0", "T3_00_06_0", "T3_00_07_0", "T3_00_08_0", "T3_00_09_0", "T3_01_00_0", "T4_00_00_0", "T4_00_01_0", "T4_00_02_0", "T4_00_03_0", "T4_00_04_0", "T4_00_05_0", "T4_00_06_0", "T4_00_07_0", "T4_00_08_0", "T4_00_09_0", "T4_00_10_0", "T4_00_11_0", "T4_10_00_0", "TC0_00_0", "TC0_01_0", "TC0_02_0", "TC0_03_0", "TC0_04_0", "TC0_05_0", "TC0_06_0", "TC0_07_0", "TC0_08_0", "TC0_09_0", "TC1_00_0", "TC1_01_0", "TC1_02_0", "TC1_03_0", "TC1_04_0", "TC1_05_0", "TC1_06_0", "TC1_07_0", "TC1_08_0", "TC2_00_0", "TC2_01_0", "TC2_02_0", "TC2_03_0", "TC2_04_0", "TC2_05_0", "TC2_06_0", "TC2_07_0", "TC3_00_0", "TC3_01_0", "TC3_02_0", "TC4_00_0", "TC4_01_0", "TC4_02_0", "TC4_03_0", "TM1_00_0", "TM1_01_0", "TM1_02_0", "TM1_03_0", "TM1_04_0", "TM1_05_0", "TM1_06_0", "TM1_07_0", "TM1_08_0", "TM2_00_0", "TM2_01_0", "TM2_02_0", "TM2_03_0", "TM2_04_0", "TM2_05_0", "TM2_06_0", "TM2_07_0", "TM2_08_0", "TM2_09_0", "TM3_00_0", "TM3_01_0", "TM3_02_0", "TM3_03_0", "TM3_04_0", "TM3_05_0", "TM3_06_0", "TM3_07_0", "TM3_08_0", "TM4_00_0", "TM4_01_0", "TM4_02_0", "TM4_03_0", "TM4_04_0", "TM4_05_0", "TM4_06_0", "TM4_07_0", "TM4_08_0", "TM4_09_0", "TM4_10_0", "Theme", "Intro", "MBack", "MMap", "Tiles04", "Tiles08", "Tiles05", "Tiles06", "Tiles07", "Tiles01", "Tiles03", "Tiles02", "Mephisto", "Items", "Opal", "Orc", "Skeleton", "BlackGoblin", "Dwarf", "Goblin", "Undead", "HItems", "Chelob", "Rat", "Pnj02", "Pnj03", "Pnj04", "Pnj05", "Pnj06", "Pnj07", "Pnj08", "Celenha", "Pnj01", "MSpot", "HBack", "Xplode", "Shadow" };
    /**
     * Random number generator
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Trigonometric lookup table
     */
    public static final short[] sineTable = { 32767, 32762, 32747, 32722, 32687, 32642, 32587, 32522, 32448, 32363, 32269, 32164, 32050, 31927, 31793, 31650, 31497, 31335, 31163, 30981, 30790, 30590, 30381, 30162, 29934, 29696, 29450, 29195, 28931, 28658, 28377, 28086, 27787, 27480, 27165, 26841, 26509, 26168, 25820, 25464, 25100, 24729, 24350, 23964, 23570, 23169, 22761, 22347, 21925, 21497, 21062, 20620, 20173, 19719, 19259, 18794, 18323, 17846, 17363, 16876, 16383, 15885, 15383, 14875, 14364, 13847, 13327, 12803, 12274, 11742, 11206, 10667, 10125, 9580, 9031, 8480, 7927, 7370, 6812, 6252, 5689, 5125, 4560, 3993, 3425, 2855, 2285, 1714, 1143, 571, 0 };
    /**
     * With 91 table entries this is 180.
     */
    public static final int halfPeriod = (sineTable.length - 1) << 1;
    /**
     * With a halfPeriod of 180 this is 360.
     */
    public static final int fullPeriod = halfPeriod << 1;
    /**
     * Offsets within the save data structure
     */
    public static short offsetBase = 0;
    /**
     * Each offset follows the previous field's width. Language lands at 1, quest at 10 to 13, the
     * slots at 16 to 19, 21 to 24 and 26 to 29, the spells at 31 to 33 and 35 to 37, and the end
     * at 38. The record is 39 bytes long. Inserting a field moves every later offset and stops
     * older records from matching the length check in loadSaveData.
     */
    public static short offsetLanguage = (short) (offsetBase + 1);
    public static short offsetMusic = (short) (offsetLanguage + 1);
    public static short offsetSound = (short) (offsetMusic + 1);
    public static short offsetVolume = (short) (offsetSound + 1);
    public static short offsetVibration = (short) (offsetVolume + 1);
    public static short offsetHelp = (short) (offsetVibration + 1);
    public static short offsetGold = (short) (offsetHelp + 1);
    public static short offsetLevel = (short) (offsetGold + 1);
    public static short offsetTutorial = (short) (offsetLevel + 1);
    public static short offsetQuest = (short) (offsetTutorial + 1); // 4 bytes
    public static short offsetHealth = (short) (offsetQuest + 4);
    public static short offsetMana = (short) (offsetHealth + 1);
    public static short offsetSlot1 = (short) (offsetMana + 1); // 4 bytes
    public static short offsetBelt = (short) (offsetSlot1 + 4);
    public static short offsetSlot2 = (short) (offsetBelt + 1); // 4 bytes
    public static short offsetArmour = (short) (offsetSlot2 + 4);
    public static short offsetSlot3 = (short) (offsetArmour + 1); // 4 bytes
    public static short offsetBow = (short) (offsetSlot3 + 4);
    public static short offsetSpell1 = (short) (offsetBow + 1); // 3 bytes
    public static short offsetRing = (short) (offsetSpell1 + 3);
    public static short offsetSpell2 = (short) (offsetRing + 1); // 3 bytes
    public static short offsetEnd = (short) (offsetSpell2 + 3);
    /**
     * Save data
     */
    public static short recordSize = (short) (offsetEnd + 1);
    /**
     * saveData is null until loadSaveData runs. Every get and set before that call throws.
     */
    public static byte[] saveData;
    /**
     * Loaded resources
     */
    public static Sprite[] spriteSets = new Sprite[resourceNames.length - 193];
    public static String[] texts = new String[188];
    public static BattleState[] areas = new BattleState[4];
    /**
     * Only one binary block exists, at resource index 192.
     */
    public static byte[][] binaryData = new byte[193 - 192][];
    /**
     * Header strings of the binary resources
     */
    public static String[] headers = new String[binaryData.length];
    /**
     * Per resource, index 0 marks it as loadable and index 1 is the flag passed to its sprite set.
     */
    public static boolean[][] loadFlags = new boolean[resourceNames.length][2];
    /**
     * Available font
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Available locales
     */
    public static final String[][] languages =
    {
        { "English", "en" },
    };
    /**
     * Town names
     */
    public static final String[][] townNames =
    {
        { "Galiena", "Ephisys", "Cention", "Ab'Askar" },
    };
    /**
     * Shop labels
     */
    public static final String[][] shopLabels =
    {
        { "Shop", "Bag" },
    };
    /**
     * Confirmation questions for buy/sell/select/potion
     */
    public static final String[][] confirmQuestions =
    {
        { "Do you want to buy this item?", "Do you want to sell this item?", "Do you want to select this item?", "Do you want to drink this potion?" },
    };
    /**
     * Action labels for buy/sell/select/cancel sub menu
     */
    public static final String[][] actionLabels =
    {
        { "Buy", "Sell", "Select", "Cancel", "Yes", "No" },
    };
    /**
     * Shop categories
     */
    public static final String[][] shopCategories =
    {
        { "Weapons", "Armours", "Bows", "Potions", "Scrolls" },
    };
    /**
     * Item names
     */
    public static final String[][][] itemNames =
    {
        {
            { "Stick", "Knife", "Gladius", "Flail" },
            { "Cloak", "Elve cloak", "Chain mail", "Plate mail" },
            { "Short bow", "Fire bow", "Ice bow", "Poison bow" },
            { "Life", "Cure poison", "Mimic" },
            { "Fire", "Ice", "Poison" },
        },
    };
    /**
     * Labels preceding gold quantity
     */
    public static final String[] goldLabel =
    {
        "Your gold:",
    };
    /**
     * Main menu
     */
    public static final String[][] mainMenuItems =
    {
        { "Play", "Options", "Help", "Credits", "Quit" },
    };
    /**
     * Options menu
     */
    public static final String[][] optionItems =
    {
        { "Sound", "Vibra", "Language", "Reset" },
    };
    /**
     * On/Off labels
     */
    public static final String[][] onOffLabels =
    {
        { "on", "off" },
    };
    /**
     * Volume labels
     */
    public static final String[][] volumeLabels =
    {
        { "Off", "25%", "50%", "75%", "100%" },
    };
    /**
     * Quit question
     */
    public static final String[] quitPrompt =
    {
        "Do you want to quit?",
    };
    /**
     * Reset question
     */
    public static final String[] resetPrompt =
    {
        "Do you want to reset the game? If you reset the game, your current play will be lost.",
    };
    /**
     * Restart menu
     */
    public static final String[][] restartMenu =
    {
        { "Restart", "Quit" },
    };
    /**
     * Common menu items
     */
    public static final String[][] confirmLabels =
    {
        { "Yes", "No", "Accept", "Select", "Cancel", "Back", "Pause", "Leave" },
    };

    /**
     * Shown when the progress could not be stored
     */
    public static final String[] memoryText = new String[1];

    static
    {
        memoryText[0] = "Free some memory!";
    }

    /**
     * Loading text - Shown during loadup.
     */
    public static final String[] loadingText =
    {
        "Loading...",
    };
    /**
     * Help text - Story and controls.
     */
    public static final String[] helpText =
    {
        "The story takes place on Faerhen Earths, on the year 97 after the Unknown Sword Birth. Opal, the player, comes back in his town Galiena after the end of the Never-ending War to discover that the Evil Troll Mephisto kidnapped his beloved Celenha.\nPrepare to fight!.\nMove left :\n[4 / Left].\nMove right :\n[6 / Right]\nMove up :\n[2 / Up].\nMove down :\n[8 / Down].\nAttack / Read / Speak :\n[5 / Fire]\nInventory :\n[3]\nUse selected item :\n[0]",
    };
    /**
     * Credits text.
     */
    public static final String[] creditsText =
    {
        "Opal's Quest\nBrightmoor ©2005-2006\n\nGame Design :\nAlex Martin\nSam Dupont\nChris Bernard\n\nProgramming :\nAlex Martin\nSam Dupont\n\nGraphics :\nChris Bernard",
    };
    /**
     * Hero name.
     */
    public static final String[] heroName =
    {
        "Opal",
    };
    /**
     * Intro text.
     */
    public static final String[] introText =
    {
        "What a terrible news! When returning to your village after a very long absence, you learn that Celenha, your beloved Celenha, has just been kidnapped by a vile Troll named Mephisto. Talk to village people to have information and to follow Mephisto.",
    };
    /**
     * Ending text.
     */
    public static final String[] endingText =
    {
        "Congratulations!\nMéphisto dead, Opal and Celenha came back home at Galiena to celebrate their reunion. Vinci made them a gift, a wonderful portrait he painted with the purest blood of black goblin. After a few days and a few nights of feast, they went together to rest in the very welcoming halo forest.\nMeanwhile, in Opal's home, a strange phenomenon affects the painting: His own face gets blurred, each day a little more, to finally take the appearance of the one of his worst enemy... Mephisto!!!",
    };
    /**
     * Win title.
     */
    public static final String[] winTitle =
    {
        "Congratulations",
    };
    /**
     * Lose title.
     */
    public static final String[] loseTitle =
    {
        "Too bad",
    };
    public static final byte[] teamKnockback =
    {
        90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90,
    };
    public static final short[] statusDurations =
    {
        0,
        4096,
        4096,
        4096,
        -1,
    };
    /**
     * Animation frames per sprite set and animation; each frame starts with
     * its source x, y, width and height.
     */
    public static final short[][][][] spriteFrames =
    {
        {
            {
                { 0, 0, 16, 16, 8, 16, 0 },
                { 16, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 48, 0, 16, 16, 8, 16, 0 },
                { 64, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 154, 0, 16, 16, 8, 16, 0 },
                { 170, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 104, 0, 16, 16, 8, 16, 0 },
                { 120, 0, 16, 16, 8, 16, 0 },
            },
            { { 0, 0, 16, 16, 8, 16, 0 }, { 16, 0, 16, 16, 8, 16, 0 } },
            {
                { 80, 0, 24, 16, 16, 16, 0 },
            },
            {
                { 186, 0, 24, 16, 8, 16, 0 },
            },
            {
                { 136, 0, 16, 23, 8, 23, 0 },
            },
            {
                { 32, 0, 16, 23, 8, 16, 0 },
            },
        },
        {
            {
                { 0, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 16, 0, 16, 16, 8, 16, 0 },
                { 32, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 112, 0, 16, 16, 8, 16, 0 },
                { 128, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 48, 0, 16, 16, 8, 16, 0 },
                { 64, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 80, 0, 16, 16, 8, 16, 0 },
                { 96, 0, 16, 16, 8, 16, 0 },
            },
            { { 16, 0, 16, 16, 8, 16, 0 } },
            { { 112, 0, 16, 16, 8, 16, 0 } },
            { { 48, 0, 16, 16, 8, 16, 0 } },
            { { 64, 0, 16, 16, 8, 16, 0 } },
        },
        {
            {
                { 0, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 96, 0, 16, 16, 8, 16, 0 },
                { 112, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 128, 0, 16, 16, 8, 16, 0 },
                { 144, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 48, 0, 16, 16, 8, 16, 0 },
                { 64, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 0, 0, 16, 16, 8, 16, 0 },
                { 16, 0, 16, 16, 8, 16, 0 },
            },
            { { 160, 0, 16, 16, 8, 16, 0 } },
            { { 176, 0, 16, 16, 8, 16, 0 } },
            { { 80, 0, 16, 16, 8, 16, 0 } },
            { { 32, 0, 16, 16, 8, 16, 0 } },
        },
        {
            {
                { 0, 0, 16, 16, 8, 16, 0 },
                { 16, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 48, 0, 16, 16, 8, 16, 0 },
                { 64, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 151, 0, 16, 16, 8, 16, 0 },
                { 167, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 102, 0, 16, 16, 8, 16, 0 },
                { 118, 0, 16, 16, 8, 16, 0 },
            },
            { { 0, 0, 16, 16, 8, 16, 0 }, { 16, 0, 16, 16, 8, 16, 0 } },
            {
                { 80, 0, 22, 16, 14, 16, 0 },
            },
            {
                { 183, 0, 22, 16, 8, 16, 0 },
            },
            {
                { 135, 0, 16, 21, 8, 21, 0 },
            },
            {
                { 32, 0, 16, 21, 8, 16, 0 },
            },
        },
        {
            {
                { 0, 0, 24, 24, 12, 24, 0 },
                { 24, 0, 24, 24, 12, 24, 0 },
            },
            {
                { 72, 0, 24, 24, 12, 24, 0 },
                { 96, 0, 24, 24, 12, 24, 0 },
            },
            {
                { 228, 0, 24, 24, 12, 24, 0 },
                { 252, 0, 24, 24, 12, 24, 0 },
            },
            {
                { 155, 0, 24, 24, 12, 24, 0 },
                { 179, 0, 24, 24, 12, 24, 0 },
            },
            {
                { 0, 0, 24, 24, 12, 24, 0 },
                { 24, 0, 24, 24, 12, 24, 0 },
            },
            {
                { 121, 0, 33, 24, 24, 24, 0 },
            },
            {
                { 276, 0, 33, 24, 9, 24, 0 },
            },
            {
                { 203, 0, 24, 35, 12, 35, 0 },
            },
            {
                { 48, 0, 24, 33, 12, 24, 0 },
            },
        },
    };
    /**
     * Animation data.
     */
    public static final byte[] groupFrames =
    {
        0, 1, 2, 3, 3, 2, 3, 3, 3, 3, 4, 5
    };
    public static final byte[] teamStatus =
    {
        1, 1, 1, 1, 1, 4, 1, 4, 1, 4, 4
    };
    public static final byte[] weaponDamage =
    {
        1, 2, 3, 4
    };
    public static final byte[] armourHp =
    {
        2, 3, 4, 5
    };
    public static final byte[] bowDamage =
    {
        2, 3, 4, 5
    };
    public static final byte[] bowStatus =
    {
        1, 2, 3, 4
    };
    public static final byte[] scrollDamage =
    {
        3, 4, 5
    };
    public static final byte[] scrollStatus =
    {
        2, 3, 4
    };
    public static final byte[][] itemIcons =
    {
        { 0, 0, 8, 0, 16, 0, 24, 0, },
        { 0, 8, 8, 8, 16, 8, 24, 8, },
        { 0, 16, 8, 16, 16, 16, 24, 16, },
        { 0, 24, 8, 24, 16, 24, },
        { 0, 32, 8, 32, 16, 32, },
    };
    public static final int[][] prices =
    {
        { 0, 100, 400, 2000 },
        { 0, 200, 800, 3000 },
        { 80, 150, 200, 300 },
        { 30, 200, 1000 },
        { 200, 300, 500 },
    };
    public static final byte[] hazardStatus =
    {
        1, 2, 4, 4
    };
    /**
     * mapWidth and mapHeight both start at 256.
     */
    public static int mapWidth = 256;
    public static int mapHeight = 256;
    public static int[][] glyphTable =
    {
        {
            1, 216, -23, 32
        },
        {
            1, 217, -7, 31
        },
        {
            1, 224, 8, 31
        },
        {
            9, 209, -32, 24
        },
        {
            1, 220, -14, 22
        },
        {
            1, 218, 4, 23
        },
        {
            10, 204, 24, 23
        },
        {
            1, 222, -39, 13
        },
        {
            1, 221, -22, 14
        },
        {
            3, 211, -4, 13
        },
        {
            6, 210, 13, 14
        },
        {
            1, 219, 32, 13
        },
        {
            4, 207, -47, 2
        },
        {
            2, 215, -32, 3
        },
        {
            0, 206, -14, 2
        },
        {
            1, 223, 3, 2
        },
        {
            8, 208, 22, 3
        },
        {
            7, 212, 39, 2
        },
        {
            5, 214, 41, 20
        },
    };

    /**
     * Generates a random 24-bit number.
     *
     * @return the generated number
     */
    public static final int randomBits()
    {
        // The result lies in 0 to 16777215, and it is never negative.
        return random.nextInt() & 0xffffff;
    }

    /**
     * Looks up the trigonometric table; a full turn is fullPeriod steps and
     * angle 0 gives the table's maximum.
     *
     * @param angle the angle, in table steps
     * @return the resulting table value
     */
    public static final short sin(int angle)
    {
        // The angle is first brought into 0 to fullPeriod - 1. The table has 91 entries, so
        // halfPeriod is 180 and fullPeriod is 360 steps.
        while (angle >= fullPeriod)
        {
            angle -= fullPeriod;
        }

        while (angle < 0)
        {
            angle += fullPeriod;
        }

        // Angles past half a turn give the same value as their mirror. An angle of 270 becomes 90.
        if (angle > halfPeriod)
        {
            // Mirror into the first half period
            angle = fullPeriod - angle;
        }

        // Up to a quarter turn the table is read directly. sin(0) gives 32767 and sin(90) gives 0.
        if (angle <= (halfPeriod / 2))
        {
            return sineTable[angle];
        }

        // Between a quarter and half a turn the value is the negated mirror entry. sin(100)
        // returns -sineTable[80], which is -5689.
        return (short) -sineTable[halfPeriod - angle];
    }

    /**
     * Looks up the trigonometric table a quarter turn away from the given
     * angle, using sin(quarter turn - angle).
     *
     * @param angle the angle, in table steps
     * @return the resulting table value
     */
    public static final short cos(int angle)
    {
        // cos(0) calls sin(90) and gives 0. cos(90) calls sin(0) and gives 32767.
        return sin((halfPeriod >> 1) - angle);
    }

    /**
     * Reset save data.
     *
     * @param firstTime not used
     * @param reset if true, the language and the two settings after it are
     * kept
     */
    public static final void resetSaveData(boolean firstTime, boolean reset)
    {
        // When reset is true, the bytes at offsetBase, offsetLanguage and offsetMusic keep their
        // current values. offsetBase holds the language index that the pick methods use.
        if (!reset)
        {
            // The detected language index is stored at offsetBase, which is the byte pickLocalized
            // reads.
            setByte(detectLanguage(), offsetBase);
            setByte(1, offsetLanguage);
            setByte(2, offsetMusic);
        }

        setByte(0, offsetSound);
        setByte(0, offsetVolume);
        setByte(0, offsetVibration);
        setByte(0, offsetHelp);
        setByte(0, offsetGold);
        setByte(0, offsetLevel);
        // The tutorial byte starts at armourHp[0], which is 2.
        setByte(armourHp[0], offsetTutorial);
        // The quest field is four bytes and is written big-endian through setInt.
        setInt(0, offsetQuest);
        setByte(0, offsetHealth);
        setByte(0, offsetMana);

        for (int i = 0; i < 4; i++)
        {
            setByte(0, offsetSlot1 + i);
        }

        setByte(0, offsetBelt);

        for (int i = 0; i < 4; i++)
        {
            setByte(0, offsetSlot2 + i);
        }

        setByte(0, offsetArmour);

        for (int i = 0; i < 4; i++)
        {
            setByte(0, offsetSlot3 + i);
        }

        setByte(0, offsetBow);

        for (int i = 0; i < 3; i++)
        {
            setByte(0, offsetSpell1 + i);
        }

        setByte(0, offsetRing);

        for (int i = 0; i < 3; i++)
        {
            setByte(0, offsetSpell2 + i);
        }

        setByte(0, offsetEnd);
    }

    /**
     * Load save data.
     */
    public static final void loadSaveData()
    {
        try
        {
            // An existing buffer is reused, so a record with a mismatched length leaves the
            // previous contents in place. A fresh buffer stays all zeros in that case.
            if (saveData == null)
            {
                saveData = new byte[recordSize];
            }

            // The store is created when it is missing. Any record store error leaves saveData as
            // it was, and the failure is silently swallowed.
            RecordStore recordStore = RecordStore.openRecordStore("OQ records", true);

            // An empty store gets defaults through a full reset. These are not written back to the
            // store until storeSaveData runs.
            if (recordStore.getNumRecords() == 0)
            {
                // No record
                resetSaveData(false, false);
            }
            else
            {
                // Load the first record
                byte[] data = recordStore.getRecord(1);

                // A record whose length differs from recordSize is ignored, along with its
                // contents.
                if (data != null && data.length ==saveData.length)
                {
                    for (int i = 0; i < saveData.length; i++)
                    {
                        saveData[i] = data[i];
                    }
                }
            }

            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }

    /**
     * Store save data.
     *
     * @return false when the record store is full or fails
     */
    public static final boolean storeSaveData()
    {
        try
        {
            // saveData must already be loaded. A null buffer throws a NullPointerException, which
            // these catches do not handle.
            RecordStore recordStore = RecordStore.openRecordStore("OQ records", true);

            // The first save adds a record, which becomes record 1. Later saves overwrite it in
            // place.
            if (recordStore.getNumRecords() == 0)
            {
                // No record
                recordStore.addRecord(saveData, 0, saveData.length);
            }
            else
            {
                // Overwrite the first record
                recordStore.setRecord(1, saveData, 0, saveData.length);
            }

            recordStore.closeRecordStore();
            return true;
        }
        catch (RecordStoreFullException e)
        {
        }
        catch (RecordStoreException e)
        {
        }

        return false;
    }

    /**
     * Set a byte in the save data.
     *
     * @param b the byte to set
     * @param offset the offset of the byte
     */
    public static final void setByte(int b, int offset)
    {
        // The value is truncated to its low 8 bits, so 300 is stored as 44.
        saveData[offset] = (byte) b;
    }

    /**
     * Get a byte in the save data.
     *
     * @param offset the offset of the byte
     *
     * @return the byte
     */
    public static final byte getByte(int offset)
    {
        // The byte is signed, so stored values of 128 to 255 come back as -128 to -1.
        return saveData[offset];
    }

    /**
     * Set an integer in the save data.
     *
     * @param i the integer to set
     * @param offset the offset of the integer
     */
    public static final void setInt(int i, int offset)
    {
        // The int is stored big-endian across four bytes. 0x01020304 is written as 01 02 03 04
        // starting at offset.
        saveData[offset++] = (byte) (
            (i & (0xff << 24)) >> 24);
        saveData[offset++] = (byte) ((i & (0xff << 16)) >> 16);
        saveData[offset++] = (byte) ((i & (0xff << 8)) >> 8);
        saveData[offset++] = (byte) (i & 0xff);
    }

    /**
     * Get an integer in the save data.
     *
     * @param offset the offset of the integer
     *
     * @return the integer
     */
    public static final int getInt(int offset)
    {
        // The four bytes are read back from the last to the first, which makes this the exact
        // inverse of setInt.
        offset += 3;
        int i = (saveData[offset--] & 0xff);
        i |= ((saveData[offset--] & 0xff) << 8);
        i |= ((saveData[offset--] & 0xff) << 16);
        i |= ((saveData[offset--] & 0xff) << 24);
        return i;
    }

    /**
     * Get the index of a resource
     * @param keyword resource identifier
     * @return resource index in resourceNames table
     */
    public static final int indexOfResource(String keyword)
    {
        // Names are matched exactly. An unknown name returns -1, which must not be used as an
        // index.
        for (int i = 0; i < resourceNames.length; i++)
        {
            if (resourceNames[i].compareTo(keyword) == 0)
                return i;
        }

        return -1;
    }

    /**
     * Load resources marked as loadable.
     * Closes the resource file early when memory runs low and reopens it
     * when needed.
     */
    public static final void loadResources()
    {
        try
        {
            DataInputStream dataInputStream;
            int i;
            int j;

            // The resource file is read from the MIDlet's jar, one pass in index order.
            dataInputStream = new DataInputStream(Hud.midlet.getClass().getResourceAsStream("o.bin"));

            // The index ranges fix the kind of each resource. 0 to 3 are BattleState areas, 4 to
            // 191 are texts, 192 is the single binary block, and 193 to 228 are sprite sets. The
            // order of resourceNames must match the order of the file.
            for (j = 0; j < resourceNames.length; j++)
            {
                // Read only resources marked as loadable and not loaded yet
                if (loadFlags[j][0]/* marked as loadable? */ &&
                    (j < 4 ? areas[j] == null :
                    j < 192 ? texts[j - 4] == null :
                    j < 193 ? binaryData[j - 192] == null :
                    j < 229 && spriteSets[j - 193] == null))
                {
                    // A null stream means the low-memory branch closed it on an earlier pass.
                    // Every resource before index j is skipped again by its length prefix, so the
                    // reopened stream lands on resource j.
                    if (dataInputStream == null)
                    {
                        // Reopen the file and skip the preceding resources
                        dataInputStream = new DataInputStream(Hud.midlet.getClass().getResourceAsStream("o.bin"));
                        i = j;

                        // Each resource in the file is an int length followed by that many bytes.
                        // Skipping j resources therefore takes j length reads.
                        while (i-- > 0)
                        {
                            dataInputStream.skipBytes(dataInputStream.readInt());
                        }
                    }

                    // The buffer size comes straight from the int length prefix in the file.
                    byte[] readBuffer = new byte[dataInputStream.readInt()];
                    dataInputStream.readFully(readBuffer);
                    // Garbage is collected before the free-memory reading, so the threshold below
                    // is checked against reclaimed memory.
                    System.gc();
                    long freeMemory = Runtime.getRuntime().freeMemory();

                    // The stream is closed when free memory is under four times the resource size.
                    // A 3000-byte resource needs at least 12000 free bytes. Otherwise the next
                    // loadable resource reopens the file and skips forward from the start. The
                    // resource just read is still stored below.
                    if (freeMemory < (readBuffer.length << 2))
                    {
                        // There is really no memory available, so close the stream
                        dataInputStream.close();
                        dataInputStream = null;
                        System.gc();
                    }

                    if (loadFlags[j][0]/* marked as loadable? */)
                    {
                        if (j < 4)
                        {
                            areas[j] = new BattleState(readBuffer);
                        }
                        else if ((j - 4) < 188)
                        {
                            char[] chars = new char[readBuffer.length];

                            for (i = 0; i < chars.length; i++)
                            {
                                // Each byte becomes one char in the range 0 to 255, with no
                                // multi-byte decoding.
                                chars[i] = (char) (readBuffer[i] & 0xff);
                            }

                            // The first four chars of a text resource are dropped and never become
                            // part of the string.
                            texts[(j - 4)] = new String(chars, 4, chars.length - 4);
                        }
                        else if ((j - 192) < 1)
                        {
                            // The first byte of the binary resource gives the length of its header
                            // string. The rest is the data. With a first byte of 5 and 20 bytes in
                            // total, the header is bytes 1 to 5 and the data is the last 14 bytes.
                            headers[(j - 192)] = new String(readBuffer, 1, readBuffer[0]);
                            binaryData[(j - 192)] = new byte[readBuffer.length - readBuffer[0] - 1];

                            for (i = 0; i < binaryData[(j - 192)].length; i++)
                            {
                                binaryData[(j - 192)][i] = (byte) (readBuffer[i + readBuffer[0] + 1] & 0xff);
                            }
                        }
                        else
                        {
                            // The second load flag, set by markLoad, is handed to the sprite set
                            // constructor.
                            spriteSets[(j - 193)] = new Sprite(readBuffer, loadFlags[j][1]);
                        }
                    }
                }
                else if (dataInputStream != null)
                {
                    // Skip this resource
                    dataInputStream.skipBytes(dataInputStream.readInt());
                }
            }

            // The stream may already be null here if the last reopen was followed by a low-memory
            // close.
            if (dataInputStream != null)
            {
                dataInputStream.close();
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Mark a resource as loadable on the next load operation.
     * If it is marked as loadable but already loaded, nothing happens.
     *
     * @param index index of resource
     * @param persistent flag handed to the sprite set when it is created
     */
    public static final void markLoad(int index, boolean persistent)
    {
        // The flag only takes effect on the next loadResources call.
        loadFlags[index][0] = true;
        // Marking a resource again overwrites the second flag even if the resource is already
        // loaded, though a loaded resource is not rebuilt.
        loadFlags[index][1] = persistent;
    }

    /**
     * Unload resources marked as loaded.
     */
    public static final void unloadResources()
    {
        int i;

        for (i = 0; i < spriteSets.length; i++)
        {
            if (spriteSets[i] != null)
            {
                spriteSets[i].release();
                spriteSets[i] = null;
            }
        }

        for (i = 0; i < texts.length; i++)
        {
            if (texts[i] != null)
            {
                texts[i] = null;
            }
        }

        for (i = 0; i < areas.length; i++)
        {
            if (areas[i] != null)
            {
                // BattleState.release is static and is called once for each non-null area.
                BattleState.release();
                areas[i] = null;
            }
        }

        for (i = 0; i < binaryData.length; i++)
        {
            if (binaryData[i] != null)
            {
                binaryData[i] = null;
            }

            if (headers[i] != null)
            {
                headers[i] = null;
            }
        }

        // Only the loadable flags are cleared. The second flag of each resource is kept until
        // markLoad overwrites it.
        for (i = 0; i < resourceNames.length; i++)
        {
            loadFlags[i][0] = false;
        }
    }

    /**
     * Get a localized item from an array using the language identifier as index.
     *
     * @param array a table containing the localized data.
     *
     * @return the correct language
     */
    public static final String pickLocalized(String[] array)
    {
        // The byte at offsetBase must be a valid language index, from 0 up to languages.length -
        // 1, for every localized table.
        return array[getByte(offsetBase)];
    }

    /**
     * Get a localized item from a matrix using the language identifier as index.
     *
     * @param array a table containing the localized data.
     *
     * @return the correct language
     */
    public static final String[] pickLocalizedArray(String[][] array)
    {
        return array[getByte(offsetBase)];
    }

    /**
     * Get a localized item from a 3D matrix using the language identifier as index.
     *
     * @param array a table containing the localized data.
     *
     * @return the correct language
     */
    public static final String[][] pickLocalizedMatrix(String[][][] array)
    {
        return array[getByte(offsetBase)];
    }

    /**
     * Detect the language the game ought to start in.
     */
    public static final int detectLanguage()
    {
        // A missing locale property falls back to language 0.
        String locale = System.getProperty("microedition.locale");

        if (locale != null)
        {
            for (int i = 0; i < languages.length; i++)
            {
                // The leading characters of the locale are compared with each language code.
                // "en-US" matches "en".
                if (languages[i][1].compareTo(locale.substring(0, languages[i][1].length())) == 0)
                {
                    return i;
                }
            }
        }

        // Language 0 is the fallback whenever no language code matches.
        return 0;
    }
}
