// Part of the content server's stand-in (see ContentServer): rasterises the site's characters
// with the JDK's AWT into the client's glyphs (2 bits of alpha a pixel, ids 1 to 999).
package net.belralia.standin;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

final class Glyphs {
	private final List<Character> chars = new ArrayList<>();
	private final Font font = new Font("DejaVu Sans", Font.PLAIN, 15);
	private final FontMetrics metrics;

	Glyphs() {
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		metrics = g.getFontMetrics(font);
		g.dispose();
	}

	/** The glyph id of a character, given on first use. */
	synchronized int id(char c) {
		int i = chars.indexOf(c);
		if (i < 0) {
			if (chars.size() == 999) {
				throw new IllegalStateException("more than 999 glyphs");
			}
			chars.add(c);
			i = chars.size() - 1;
		}
		return i + 1;
	}

	int width(String text) {
		return metrics.stringWidth(text);
	}

	int spaceWidth() {
		return metrics.charWidth(' ');
	}

	int lineHeight() {
		return metrics.getHeight();
	}

	/** The GLYPH packet of an id, or null for an id never given. */
	byte[] packet(int id) {
		char c;
		synchronized (this) {
			if (id < 1 || id > chars.size()) {
				return null;
			}
			c = chars.get(id - 1);
		}
		int advance = Math.min(63, metrics.charWidth(c));
		int cellWidth = advance + 8;
		int cellHeight = Math.min(63, metrics.getAscent() + metrics.getDescent());
		BufferedImage image = new BufferedImage(cellWidth, cellHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		g.drawString(String.valueOf(c), 0, metrics.getAscent());
		g.dispose();
		int left = cellWidth, top = cellHeight, right = -1, bottom = -1;
		for (int y = 0; y < cellHeight; y++) {
			for (int x = 0; x < cellWidth; x++) {
				if ((image.getRGB(x, y) >>> 30) != 0) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		if (right < 0) {
			left = top = right = bottom = 0;
		}
		left = Math.min(left, 31);
		top = Math.min(top, 31);
		int width = Math.min(63, right - left + 1);
		int height = Math.min(63, bottom - top + 1);
		Bits bits = new Bits().put(1, 4).put(id, 16).put(advance, 6).put(width, 6).put(height, 6).put(left, 5).put(top, 5);
		for (int y = top; y < top + height; y++) {
			for (int x = left; x < left + width; x++) {
				bits.put(image.getRGB(x, y) >>> 30, 2);
			}
		}
		return bits.done();
	}
}
