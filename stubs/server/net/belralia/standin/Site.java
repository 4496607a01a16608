// Part of the content server's stand-in (see ContentServer): reads the site file and builds each
// page's packets (impression, segments, dictionary) as the client's decoders read them.
package net.belralia.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Site {
	/** Segment ids of page p are p * 16 (its display segment) plus 1 to 15 (its links). */
	static final int SEGMENTS_PER_PAGE = 16;
	static final int PAGE_WIDTH = 320;
	static final int PAGE_HEIGHT = 460;
	/** App key 13 is BACK; target type 2 id 2 is the back action. */
	static final int KEY_BACK = 13;

	final Glyphs glyphs = new Glyphs();
	int firstPage = -1;
	private final Map<Integer, byte[]> impressions = new HashMap<>();
	private final Map<Integer, byte[]> segments = new HashMap<>();
	private final Map<Integer, byte[]> dictionaries = new HashMap<>();

	/** One page of the site file, as its lines give it. */
	static final class Page {
		final int id;
		final List<int[]> rects = new ArrayList<>();
		final List<Object[]> texts = new ArrayList<>();
		final List<Object[]> links = new ArrayList<>();

		Page(int id) {
			this.id = id;
		}
	}

	static Site load(Path file) throws IOException {
		Site site = new Site();
		Page page = null;
		int lineNo = 0;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			lineNo++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\s+", 8);
			try {
				switch (f[0]) {
				case "first":
					site.firstPage = Integer.parseInt(f[1]);
					break;
				case "page":
					if (page != null) {
						site.add(page);
					}
					page = new Page(Integer.parseInt(f[1]));
					break;
				case "rect": // rect x y w h colour
					page.rects.add(new int[] { num(f[1]), num(f[2]), num(f[3]), num(f[4]), colour(f[5]) });
					break;
				case "text": // text x y colour words
					page.texts.add(new Object[] { num(f[1]), num(f[2]), colour(f[3]), line.split("\\s+", 5)[4] });
					break;
				case "link": // link target x y w h words
					page.links.add(new Object[] { num(f[1]), num(f[2]), num(f[3]), num(f[4]), num(f[5]),
							line.split("\\s+", 7)[6] });
					break;
				default:
					throw new IllegalArgumentException("unknown line");
				}
			} catch (RuntimeException e) {
				throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
			}
		}
		if (page != null) {
			site.add(page);
		}
		if (site.firstPage < 0) {
			throw new IOException(file + ": no first page");
		}
		return site;
	}

	private static int num(String s) {
		return Integer.parseInt(s);
	}

	/** A colour written as three digits 0-7: red, green, blue. */
	private static int colour(String s) {
		if (!s.matches("[0-7]{3}")) {
			throw new IllegalArgumentException("colour " + s);
		}
		return Integer.parseInt(s, 8);
	}

	synchronized byte[] impression(int id) {
		return impressions.get(id);
	}

	synchronized byte[] segment(int id) {
		return segments.get(id);
	}

	synchronized byte[] dictionary(int id) {
		return dictionaries.get(id);
	}

	/** Builds a page's packets and keeps them under their ids. */
	synchronized void add(Page page) {
		List<Integer> dictionary = new ArrayList<>();
		int base = page.id * SEGMENTS_PER_PAGE;
		List<int[]> segs = new ArrayList<>();
		segs.add(new int[] { 0, base, 0, 0, 0 });

		List<byte[]> parts = new ArrayList<>();
		if (!page.rects.isEmpty()) {
			parts.add(rects(page.rects));
		}
		for (Object[] t : page.texts) {
			text(parts, dictionary, (Integer) t[0], (Integer) t[1], (Integer) t[2], (String) t[3], PAGE_WIDTH - (Integer) t[0]);
		}
		segments.put(base, join(new Bits().put(8, 4).put(1, 3).put(base, 12).put(page.id, 12).put(PAGE_WIDTH, 9)
				.put(PAGE_HEIGHT, 9).put(parts.size(), 7).done(), parts, end(1, base, 0)));

		int count = page.links.size();
		int mask = 0x800000 >> KEY_BACK;
		for (int key = 1; key <= count; key++) {
			mask |= 0x800000 >> key;
		}
		// targets in ascending key order: the links' pages, then BACK's back action
		Bits nav = new Bits().put(7, 4).put(0, 16).put(0, 1).put(mask, 24).put(12 - 4, 4);
		// one box an area: a start point and three moves
		Bits geometry = new Bits().put(6, 4).put(0, 19).put(count, 4).put(count * 3, 8).put(0007, 9);
		int key = 0;
		for (Object[] l : page.links) {
			key++;
			int target = (Integer) l[0], x = (Integer) l[1], y = (Integer) l[2], w = (Integer) l[3], h = (Integer) l[4];
			int id = base + key;
			segs.add(new int[] { 0, id, 0, x, y });
			parts.clear();
			parts.add(rects(List.of(new int[] { 0, 0, w, h, 0667 })));
			text(parts, dictionary, 6, (h - glyphs.lineHeight()) / 2, 0002, (String) l[5], w - 6);
			segments.put(id, join(new Bits().put(8, 4).put(2, 3).put(id, 12).put(target, 12).put(page.id, 12).put(w, 9)
					.put(h, 9).put(parts.size(), 7).done(), parts, end(2, id, 0)));
			nav.put(0, 2).put(target, 12);
			geometry.put(key, 8).put(true).put(x, 11).put(y, 11).put(3, 4);
			geometry.put(0, 1).put(w, 10).put(1, 1).put(h, 10).put(0, 1).put(-w, 10);
		}
		nav.put(2, 2).put(2, 12);

		Bits start = new Bits().put(8, 4).put(0, 3).put(page.id, 12).put(0, 16).put(segs.size(), 7);
		for (int[] s : segs) {
			start.put(s[0], 2).put(s[1], 12).put(s[2], 1).put(s[3], 11).put(s[4], 11);
		}
		impressions.put(page.id, join(start.done(), List.of(nav.done(), geometry.done()), end(0, page.id, 0)));

		Bits dict = new Bits().put(2, 4).put(page.id, 12).put(0, 8).put(dictionary.size(), 8);
		for (int glyph : dictionary) {
			dict.put(glyph, 16);
		}
		dictionaries.put(page.id, dict.done());
	}

	/** A RECT artifact of rects {x, y, w, h, colour}. */
	private static byte[] rects(List<int[]> rects) {
		Bits b = new Bits().put(3, 4).put(1, 3).put(rects.size(), 4);
		for (int[] r : rects) {
			b.put(r[0], 11).put(r[1], 11).put(r[2], 9).put(r[3], 9).put(0, 4).put(0, 4).put(r[4], 9).put(0, 2);
		}
		return b.done();
	}

	/**
	 * A TEXT_ATTRS artifact and one TEXT_SEQ a line, the words wrapped to the width; spaces are
	 * kerns before the next glyph, the glyphs indices into the page's dictionary.
	 */
	private void text(List<byte[]> parts, List<Integer> dictionary, int x, int y, int colour, String text, int width) {
		int lineHeight = glyphs.lineHeight();
		parts.add(new Bits().put(3, 4).put(3, 3).put(x, 11).put(y, 11).put(lineHeight, 6).put(true).put(colour, 9).done());
		String line = "";
		for (String word : text.split(" ")) {
			if (!line.isEmpty() && glyphs.width(line + " " + word) > width) {
				parts.add(sequence(dictionary, line));
				line = "";
			}
			line = line.isEmpty() ? word : line + " " + word;
		}
		parts.add(sequence(dictionary, line));
	}

	private byte[] sequence(List<Integer> dictionary, String line) {
		List<Integer> indices = new ArrayList<>();
		List<Integer> kerns = new ArrayList<>();
		int kern = 0;
		for (char c : line.toCharArray()) {
			if (c == ' ') {
				kern += glyphs.spaceWidth();
				continue;
			}
			int glyph = glyphs.id(c);
			if (!dictionary.contains(glyph)) {
				dictionary.add(glyph);
			}
			indices.add(dictionary.indexOf(glyph));
			kerns.add(kern);
			kern = 0;
		}
		Bits b = new Bits().put(3, 4).put(2, 3).put(indices.size(), 6).put(0, 6).put(5, 5);
		for (int index : indices) {
			b.put(index, 8);
		}
		for (int k : kerns) {
			b.put(0, 1).put(k, 5);
		}
		return b.done();
	}

	/** A COMPONENT_END: kind 0 an impression, else the segment's subtype. */
	static byte[] end(int kind, int id, int flags) {
		return new Bits().put(15, 4).put(kind, 3).put(id, 12).put(flags, 5).done();
	}

	static byte[] join(byte[] first, List<byte[]> rest, byte[]... more) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(first);
		rest.forEach(out::writeBytes);
		for (byte[] b : more) {
			out.writeBytes(b);
		}
		return out.toByteArray();
	}
}
