import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Build tool, run by Maven before the resources are copied: packs o.bin in the order of
 * GameData.resourceNames, each entry an int length and its bytes.
 * Usage: java tools/Pack.java GameData.java dataDir out/o.bin
 * Areas w1..w4 come from dataDir/wN.txt, texts from dataDir/texts.txt, and the sprite sets are
 * generated flat-coloured placeholders (there is no art).
 */
public class Pack {
	/** Tile sheet cells: 0 floor, 1 wall, 2 barrier, 3-4 hazard, 5-6 trap, 7 slow, 8 locked, 9 door, 10 sign, 11 counter */
	static final int[] TILE_COLOURS = { 0x4a8c3a, 0x707070, 0x8b5a2b, 0xd04020, 0xf08030, 0x5a5040, 0xff2020, 0x6b6b2a,
			0x2040c0, 0x101010, 0xc8a060, 0x603010, 0x3a7c2a, 0x606060, 0x2a6caa, 0xa0a0a0 };

	static List<String> names = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		String source = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8);
		// The non-greedy match ends at the first "};" after resourceNames.
		Matcher list = Pattern.compile("resourceNames = \\{(.*?)\\};").matcher(source);
		// find() must succeed before group() is called, or group() throws IllegalStateException.
		list.find();
		Matcher name = Pattern.compile("\"([^\"]*)\"").matcher(list.group(1));
		while (name.find()) {
			names.add(name.group(1));
		}
		Map<String, String> texts = new HashMap<>();
		for (String line : Files.readAllLines(new File(args[1], "texts.txt").toPath(), StandardCharsets.UTF_8)) {
			// Lines with no key before '=' and comment lines are skipped. Only the first '='
			// splits, so values may hold '='.
			if (line.indexOf('=') > 0 && !line.startsWith("#")) {
				texts.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
		}
		new File(args[2]).getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(args[2]));
		for (int i = 0; i < names.size(); i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream entry = new DataOutputStream(bytes);
			String n = names.get(i);
			// Indices 0-3 are areas, 4-191 texts, 192 the theme and the rest sheets. GameData
			// finds texts at index - 4 and sheets at index - 193.
			if (i < 4) {
				area(new File(args[1], n + ".txt"), entry);
			} else if (i < 192) {
				// 4 bytes the loader drops, then one byte a char
				byte[] text = texts.getOrDefault(n, "").getBytes(StandardCharsets.ISO_8859_1);
				entry.writeInt(text.length);
				entry.write(text);
			} else if (i == 192) {
				// Header length, header, no data: nothing plays the theme
				entry.writeByte(10);
				// writeBytes writes the low byte of each char, and 10 is the length of
				// "audio/midi".
				entry.writeBytes("audio/midi");
			} else {
				ImageIO.write(sheet(n, i), "png", entry);
			}
			entry.flush();
			// An entry's length is known only after it has been buffered, so each entry is written
			// to memory first.
			out.writeInt(bytes.size());
			bytes.writeTo(out);
		}
		out.close();
	}

	/** An area file: numbers and resource names, each written as a short; # starts a comment. */
	static void area(File file, DataOutputStream out) throws Exception {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			for (String token : line.replaceAll("#.*", "").trim().split("\\s+")) {
				if (token.isEmpty()) {
					continue;
				}
				// A name becomes its index in resourceNames. A number is kept as it is.
				int value = token.matches("-?\\d+") ? Integer.parseInt(token) : names.indexOf(token);
				// An unknown name also gives -1 and is rejected, while a literal -1 is allowed.
				if (value == -1 && !token.equals("-1")) {
					throw new IllegalArgumentException(file + ": unknown resource " + token);
				}
				// Every value must fit in a short.
				out.writeShort(value);
			}
		}
	}

	/** A placeholder sheet, one flat colour per cell, big enough for every region drawn from it. */
	static BufferedImage sheet(String n, int index) {
		int width = 320, height = 48, cell = 16;
		if (n.startsWith("Tiles")) {
			width = 128;
			height = 32;
		} else if (n.equals("Items")) {
			width = 160;
			height = 192;
		} else if (n.equals("HItems")) {
			width = 48;
			height = 112;
			cell = 8;
		} else if (n.equals("Shadow")) {
			// The 12x6 shadow is a single cell.
			width = cell = 12;
			height = 6;
		} else if (n.equals("Xplode")) {
			width = 32;
			height = 16;
		}
		// TYPE_INT_RGB has no alpha, so every sheet is opaque.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		for (int y = 0; y < height; y += cell) {
			for (int x = 0; x < width; x += cell) {
				if (n.startsWith("Tiles")) {
					// Cells are numbered row by row. On the 128x32 sheet, y 16 and x 0 give (1 *
					// 128 + 0) / 16 = 8, the first cell of the second row.
					g.setColor(new Color(TILE_COLOURS[(y / cell * width + x) / cell % TILE_COLOURS.length]));
				} else if (n.equals("Shadow")) {
					g.setColor(Color.DARK_GRAY);
				} else {
					// One hue a sheet (a row in Items), lighter from cell to cell
					g.setColor(Color.getHSBColor(index * 0.618f + y / cell * 0.09f, 0.7f, 0.45f + x / cell % 4 * 0.15f));
				}
				g.fillRect(x, y, cell, cell);
			}
		}
		return image;
	}
}
