// Part of the content server's stand-in (see ContentServer): reads the site file and builds each
// page's packets (impression, segments, dictionary, payloads) as the client's decoders read them.
package net.belralia.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

final class Site {
	/** Segment ids of page p are p * 16 (its display segment) plus 1 to 15 (its other segments). */
	static final int SEGMENTS_PER_PAGE = 16;
	static final int PAGE_WIDTH = 320;
	static final int PAGE_HEIGHT = 460;
	/** App key 13 is BACK. */
	static final int KEY_BACK = 13;
	/** Payload types, as ClientEnumerations numbers them. */
	private static final List<String> PAYLOAD_KINDS = List.of("own", "jpeg", "png", "text", "gztext");
	private static final int PAYLOAD_PACKETS = 9;
	private static final int MAX_PAYLOAD_PART = 4095;

	final Glyphs glyphs = new Glyphs();
	int firstPage = -1;
	private final Map<Integer, byte[]> impressions = new HashMap<>();
	private final Map<Integer, byte[]> segments = new HashMap<>();
	private final Map<Integer, byte[]> dictionaries = new HashMap<>();
	private final Map<Integer, byte[]> payloads = new HashMap<>();
	/** A replaceable segment's id, and the segment that replaces it. */
	private final Map<Integer, Integer> replacements = new HashMap<>();
	/** Pages sent in one gzip'd payload, pages never answered, forms and the pages that answer them. */
	private final Set<Integer> gzipped = new HashSet<>();
	final Set<Integer> silent = new HashSet<>();
	final Map<Integer, Integer> formAnswers = new HashMap<>();

	/** One page of the site file, as its lines give it. */
	static final class Page {
		final int id;
		final List<String[]> lines = new ArrayList<>();

		Page(int id) {
			this.id = id;
		}

		Page line(String... fields) {
			lines.add(fields);
			return this;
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
			String[] f = line.split("\\s+");
			try {
				switch (f[0]) {
				case "first":
					site.firstPage = num(f[1]);
					break;
				case "payload":
					site.payload(num(f[1]), f[2], file.resolveSibling(f[3]), f.length > 4 ? num(f[4]) : 1);
					break;
				case "page":
				case "form":
					if (page != null) {
						site.add(page);
					}
					page = new Page(num(f[1]));
					if (f[0].equals("form")) {
						site.formAnswers.put(page.id, num(f[2]));
						page.line("form", line.split("\\s+", 4)[3]);
					} else if (f.length > 2 && f[2].equals("gzip")) {
						site.gzipped.add(page.id);
					} else if (f.length > 2 && f[2].equals("silent")) {
						site.silent.add(page.id);
					}
					break;
				default:
					page.line(line.split("\\s+", fields(f[0])));
				}
			} catch (RuntimeException e) {
				throw new IOException(file + ":" + lineNo + ": " + e, e);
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

	/** The number of fields of a line whose last field is free text, with that text; 0 for any. */
	private static int fields(String kind) {
		switch (kind) {
		case "text":
		case "replaceable":
		case "field":
			return 5;
		case "link":
			return 7;
		case "popup":
			return 8;
		default:
			return 0;
		}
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
		if (gzipped.contains(id) && impressions.containsKey(id)) {
			// the page's segments, dictionary and impression, gzip'd into one payload
			return payloadPackets(60000 + id, PAYLOAD_PACKETS, gzip(wholePage(id)), 0, 0);
		}
		return impressions.get(id);
	}

	/** A segment; a replaceable one comes after the segment that replaces it. */
	synchronized byte[] segment(int id) {
		Integer replacement = replacements.get(id);
		if (replacement != null) {
			return join(segments.get(replacement), List.of(segments.get(id)));
		}
		return segments.get(id);
	}

	synchronized byte[] dictionary(int id) {
		return dictionaries.get(id);
	}

	synchronized byte[] payload(int id) {
		return payloads.get(id);
	}

	/** A page's segments, dictionary and impression, for sending a page before it is asked for. */
	synchronized byte[] wholePage(int id) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int s = id * SEGMENTS_PER_PAGE; s < (id + 1) * SEGMENTS_PER_PAGE; s++) {
			if (segments.containsKey(s)) {
				out.writeBytes(segments.get(s));
			}
		}
		out.writeBytes(dictionaries.get(id));
		out.writeBytes(impressions.get(id));
		return out.toByteArray();
	}

	/** A payload of a file's bytes, repeated the given number of times. */
	private void payload(int id, String kind, Path file, int times) throws IOException {
		int type = PAYLOAD_KINDS.indexOf(kind);
		byte[] data = Files.readAllBytes(file);
		ByteArrayOutputStream repeated = new ByteArrayOutputStream();
		for (int i = 0; i < times; i++) {
			repeated.writeBytes(data);
		}
		data = repeated.toByteArray();
		int width = 0, height = 0;
		if (type <= 2) {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			width = image.getWidth();
			height = image.getHeight();
			if (type == 0) {
				// the client's own format: gzip of each pixel's 3-bit red, green and blue
				Bits pixels = new Bits();
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						int rgb = image.getRGB(x, y);
						pixels.put(level(rgb >> 16), 3).put(level(rgb >> 8), 3).put(level(rgb), 3);
					}
				}
				data = gzip(pixels.done());
			}
		} else if (type == 4) {
			data = gzip(data);
		} else if (type != 3) {
			throw new IllegalArgumentException("payload kind " + kind);
		}
		payloads.put(id, payloadPackets(id, type, data, width, height));
	}

	/** The nearest of the client's eight levels of a colour channel. */
	private static int level(int channel) {
		return ((channel & 255) * 7 + 127) / 255;
	}

	/** PAYLOAD packets: one, or, past one packet's 4095 bytes, two or more parts in order. */
	private static byte[] payloadPackets(int id, int type, byte[] data, int width, int height) {
		boolean image = type <= 2;
		if (data.length <= MAX_PAYLOAD_PART) {
			Bits b = new Bits().put(0, 4).put(data.length, 12).put(id, 16).put(false).put(type, 4);
			if (image) {
				b.put(width, 9).put(height, 9).put(true).put(false).put(0, 7);
			} else {
				b.put(0, 3);
			}
			return b.bytes(data).done();
		}
		int parts = (data.length + MAX_PAYLOAD_PART - 1) / MAX_PAYLOAD_PART;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int part = 0; part < parts; part++) {
			byte[] chunk = Arrays.copyOfRange(data, part * MAX_PAYLOAD_PART, Math.min(data.length, (part + 1) * MAX_PAYLOAD_PART));
			Bits b = new Bits().put(0, 4).put(chunk.length, 12).put(id, 16).put(true).put(part, 7);
			if (part == 0) {
				b.put(parts, 7).put(type, 4);
				if (image) {
					b.put(width, 9).put(height, 9).put(true).put(false).put(0, 1);
				} else {
					b.put(0, 5);
				}
			}
			out.writeBytes(b.bytes(chunk).done());
		}
		return out.toByteArray();
	}

	static byte[] gzip(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** Builds a page's packets and keeps them under their ids. */
	synchronized void add(Page page) {
		List<Integer> dictionary = new ArrayList<>();
		int base = page.id * SEGMENTS_PER_PAGE;
		int next = base;
		List<int[]> segs = new ArrayList<>();
		segs.add(new int[] { 0, base, 0, 0, 0 });
		List<byte[]> main = new ArrayList<>();
		List<int[]> rects = new ArrayList<>();
		/** key -> {target type, target id}, in ascending key order */
		TreeMap<Integer, int[]> keys = new TreeMap<>();
		keys.put(KEY_BACK, new int[] { 2, 2 });
		List<int[]> areas = new ArrayList<>();
		List<String[]> fields = new ArrayList<>();
		String form = null;

		for (String[] f : page.lines) {
			List<byte[]> parts = new ArrayList<>();
			switch (f[0]) {
			case "rect": // rect X Y W H RGB
				rects.add(new int[] { num(f[1]), num(f[2]), num(f[3]), num(f[4]), colour(f[5]) });
				break;
			case "text": // text X Y RGB WORDS
				text(main, dictionary, num(f[1]), num(f[2]), colour(f[3]), f[4], PAGE_WIDTH - num(f[1]));
				break;
			case "images": { // images X Y PAYLOAD...
				Bits b = new Bits().put(3, 4).put(0, 3).put(num(f[1]), 11).put(num(f[2]), 11).put(f.length - 3, 7)
						.put(f.length - 3, 7).put(true);
				for (int i = 3; i < f.length; i++) {
					b.put(0xFF, 8).put(num(f[i]), 16);
				}
				main.add(b.done());
				break;
			}
			case "link": { // link PAGE X Y W H WORDS: the n-th link has key n
				int target = num(f[1]), x = num(f[2]), y = num(f[3]), w = num(f[4]), h = num(f[5]);
				int id = ++next;
				int key = areas.size() + 1;
				segs.add(new int[] { 0, id, 0, x, y });
				parts.add(rects(List.of(new int[] { 0, 0, w, h, 0667 })));
				text(parts, dictionary, 6, (h - glyphs.lineHeight()) / 2, 0002, f[6], w - 6);
				segments.put(id, segment(2, id, target, page.id, w, h, parts, null));
				keys.put(key, new int[] { 0, target });
				areas.add(new int[] { key, x, y, w, h });
				break;
			}
			case "popup": { // popup KEY X Y W H PAGE WORDS: key 1 in it goes to PAGE, BACK closes it
				int w = num(f[4]), h = num(f[5]);
				int id = ++next;
				segs.add(new int[] { 1, id, 0, num(f[2]), num(f[3]) });
				parts.add(rects(List.of(new int[] { 0, 0, w, h, 0774 })));
				text(parts, dictionary, 6, 6, 0, f[7], w - 6);
				byte[] nav = new Bits().put(7, 4).put(0, 16).put(0, 1).put(0x800000 >> 1 | 0x800000 >> KEY_BACK, 24)
						.put(12 - 4, 4).put(0, 2).put(num(f[6]), 12).put(2, 2).put(0, 12).done();
				segments.put(id, segment(1, id, 0, page.id, w, h, parts, nav));
				keys.put(num(f[1]), new int[] { 1, id });
				break;
			}
			case "browser": // browser KEY URL
			case "exit": { // exit KEY
				int id = ++next;
				byte[] param = f[0].equals("browser") ? f[2].getBytes(StandardCharsets.UTF_8) : new byte[0];
				segs.add(new int[] { 3, id, 0, 0, 0 });
				segments.put(id, join(new Bits().put(8, 4).put(6, 3).put(id, 12).put(f[0].equals("browser") ? 0 : 1, 3)
						.put(param.length, 10).bytes(param).done(), List.of(end(6, id, 0))));
				keys.put(num(f[1]), new int[] { 1, id });
				break;
			}
			case "replaceable": { // replaceable X Y RGB WORDS: a segment replaced by one holding the words
				int id = ++next, replacement = ++next;
				segs.add(new int[] { 2, id, 0, num(f[1]), num(f[2]) });
				text(parts, dictionary, 0, 0, colour(f[3]), f[4], PAGE_WIDTH - num(f[1]));
				segments.put(replacement, segment(1, replacement, 0, page.id, PAGE_WIDTH - num(f[1]), 40, parts, null));
				segments.put(id, join(new Bits().put(8, 4).put(7, 3).put(id, 12).put(replacement, 12).put(0, 3).put(0, 6).done(),
						List.of(end(7, id, 0))));
				replacements.put(id, replacement);
				break;
			}
			case "scroll": { // scroll X Y W H PAYLOAD...: the payloads' text in a scroll area with a bar
				int w = num(f[3]), h = num(f[4]);
				int text = ++next, bar = ++next, area = ++next;
				Bits rawText = new Bits().put(3, 4).put(5, 3).put(0, 11).put(14, 11).put(w - 20, 9).put(h, 9).put(0, 2).put(0, 9)
						.put(0, 3).put(0, 2).put(f.length - 5, 7).put(0, 2);
				for (int i = 5; i < f.length; i++) {
					rawText.put(num(f[i]), 16);
				}
				parts.add(rawText.done());
				segments.put(text, segment(1, text, 0, page.id, w - 10, 0, parts, null));
				segments.put(bar, join(new Bits().put(8, 4).put(5, 3).put(bar, 12).put(false).put(6, 3).put(h, 9).put(0, 9)
						.put(h / 4, 9).put(1, 7).done(), List.of(rects(List.of(new int[] { 0, 0, 6, h, 0222 }))), end(5, bar, 0)));
				segments.put(area, join(new Bits().put(8, 4).put(4, 3).put(area, 12).put(w, 9).put(h, 9).put(0, 2).put(0, 9)
						.put(20, 9).put(2, 7).put(w, 16).put(0, 16).put(0, 2).put(text, 12).put(0, 1).put(0, 11).put(0, 11)
						.put(0, 2).put(bar, 12).put(0, 1).put(w - 8, 11).put(0, 11).done(), List.of(end(4, area, 0))));
				segs.add(new int[] { 0, area, 0, num(f[1]), num(f[2]) });
				break;
			}
			case "form": // from "form ID ANSWER TITLE|MESSAGE"
				form = f[1];
				break;
			case "field": // field MANDATORY HIDDEN MAXLEN NAME|DEFAULT
				fields.add(f);
				break;
			default:
				throw new IllegalArgumentException("unknown line " + f[0]);
			}
		}

		if (form != null) {
			// a text-entry page: its TEXT_ENTRY segment comes before the page's end, flagged 0x10
			String[] words = form.split("\\|", 2);
			byte[] title = words[0].getBytes(StandardCharsets.UTF_8);
			byte[] message = words.length > 1 ? words[1].getBytes(StandardCharsets.UTF_8) : new byte[0];
			List<byte[]> parts = new ArrayList<>();
			for (String[] f : fields) {
				String[] nameValue = f[4].split("\\|", 2);
				byte[] name = nameValue[0].getBytes(StandardCharsets.US_ASCII);
				byte[] value = nameValue.length > 1 ? nameValue[1].getBytes(StandardCharsets.US_ASCII) : new byte[0];
				parts.add(new Bits().put(3, 4).put(4, 3).put(f[2].equals("1")).put(f[1].equals("1")).put(false).put(num(f[3]), 8)
						.put(name.length, 8).put(value.length, 8).put(0, 6).bytes(name).bytes(value).done());
			}
			int id = base;
			byte[] start = new Bits().put(8, 4).put(3, 3).put(fields.size(), 3).put(id, 12).put(title.length, 8)
					.put(message.length, 8).put(0, 2).bytes(title).bytes(message).done();
			impressions.put(page.id, join(join(start, parts, end(3, id, 0)), List.of(pageStart(page.id, segs)), end(0, page.id, 0x10)));
			return;
		}

		if (!rects.isEmpty()) {
			main.add(0, rects(rects));
		}
		segments.put(base, segment(1, base, 0, page.id, PAGE_WIDTH, PAGE_HEIGHT, main, null));

		Bits nav = new Bits().put(7, 4).put(0, 16).put(0, 1);
		int mask = 0;
		for (int key : keys.keySet()) {
			mask |= 0x800000 >> key;
		}
		nav.put(mask, 24).put(12 - 4, 4);
		for (int[] target : keys.values()) {
			nav.put(target[0], 2).put(target[1], 12);
		}
		// one box an area: a start point and three moves
		Bits geometry = new Bits().put(6, 4).put(0, 19).put(areas.size(), 4).put(areas.size() * 3, 8).put(0007, 9);
		for (int[] a : areas) {
			geometry.put(a[0], 8).put(true).put(a[1], 11).put(a[2], 11).put(3, 4);
			geometry.put(0, 1).put(a[3], 10).put(1, 1).put(a[4], 10).put(0, 1).put(-a[3], 10);
		}
		impressions.put(page.id, join(pageStart(page.id, segs), List.of(nav.done(), geometry.done()), end(0, page.id, 0)));

		Bits dict = new Bits().put(2, 4).put(page.id, 12).put(0, 8).put(dictionary.size(), 8);
		for (int glyph : dictionary) {
			dict.put(glyph, 16);
		}
		dictionaries.put(page.id, dict.done());
	}

	private static byte[] pageStart(int id, List<int[]> segs) {
		Bits start = new Bits().put(8, 4).put(0, 3).put(id, 12).put(0, 16).put(segs.size(), 7);
		for (int[] s : segs) {
			start.put(s[0], 2).put(s[1], 12).put(s[2], 1).put(s[3], 11).put(s[4], 11);
		}
		return start.done();
	}

	/** A display (1) or selectable (2) segment: start, its nav map if any, its artifacts, end. */
	private static byte[] segment(int type, int id, int target, int dictionary, int w, int h, List<byte[]> parts, byte[] nav) {
		Bits start = new Bits().put(8, 4).put(type, 3).put(id, 12);
		if (type == 2) {
			start.put(target, 12);
		}
		start.put(dictionary, 12).put(w, 9).put(h, 9).put(parts.size(), 7);
		return join(nav == null ? start.done() : join(start.done(), List.of(nav)), parts, end(type, id, 0));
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
