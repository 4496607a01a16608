// Stand-in for the content server that the thin client logs in to, which can't be had here. It
// speaks the client's wire protocol as the client's own code writes and reads it (no framing:
// each message starts with its 4-bit type and ends padded to a byte), serves the small site of a
// plain data file (stubs/site.txt) on loopback, one client session at a time, and prints each
// message it decodes from the client. No part of the app.
//
// Start: java -cp target/classes:target/test-classes net.belralia.standin.ContentServer PORT [SITE_FILE]
//        [--out-of-date | --bad-protocol]
// While a session runs, commands typed on standard input go to the client (see command()):
//   ping SEQ | get PARAM | set PARAM VALUE | stat ID | reset ACTION | push PAGE [MESSAGE]
package net.belralia.standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public final class ContentServer {
	/** Resource request types, as the client's Transmitter numbers them. */
	private static final String[] RESOURCES = { "payloads", "glyphs", "dictionaries", "impression", "segments", "backstack" };

	private final Site site;
	private final ServerSocket serverSocket;
	private final List<String> received = new ArrayList<>();
	private final List<Integer> history = new ArrayList<>();
	private volatile OutputStream out;
	private volatile boolean stopped;
	private long deviceId = 1234;
	/** The LOGIN_REPLY's response, core protocol version and version fields. */
	private int[] loginReply = { 1, 10, 0, 0, 0 };

	public ContentServer(int port, Path siteFile) throws IOException {
		site = Site.load(siteFile);
		serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		serverSocket.setReuseAddress(true);
	}

	public static void main(String[] args) throws Exception {
		ContentServer server = new ContentServer(Integer.parseInt(args[0]),
				Path.of(args.length > 1 && !args[1].startsWith("--") ? args[1] : "stubs/site.txt"));
		for (String arg : args) {
			if (arg.equals("--out-of-date")) {
				server.answerLogin(1, 10, 2, 0, 0);
			} else if (arg.equals("--bad-protocol")) {
				server.answerLogin(0, 12, 0, 0, 0);
			}
		}
		System.out.println("Content server stand-in listening on 127.0.0.1:" + args[0]);
		server.start();
		java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			try {
				server.command(line.trim());
			} catch (IOException | RuntimeException e) {
				System.out.println("command failed: " + e.getMessage());
			}
		}
		while (true) {
			Thread.sleep(60000);
		}
	}

	/** Answers LOGIN with this response (1 accepted, 0 protocol mismatch), protocol and version. */
	public void answerLogin(int response, int protocol, int major, int minor, int build) {
		loginReply = new int[] { response, protocol, major, minor, build };
	}

	/** One command line: ping SEQ, get PARAM, set PARAM VALUE, stat ID, reset ACTION, push PAGE [MESSAGE]. */
	public void command(String line) throws IOException {
		String[] f = line.split("\\s+", 3);
		switch (f[0]) {
		case "ping": // CONTROL sub 0
			send(new Bits().put(5, 4).put(0, 3).put(Integer.parseInt(f[1]), 9).done());
			break;
		case "get": // PARAMETER cmd 1
			send(new Bits().put(12, 4).put(1, 3).put(Integer.parseInt(f[1]), 7).put(0, 1).done());
			break;
		case "set": // PARAMETER cmd 0
			send(new Bits().put(12, 4).put(0, 3).put(Integer.parseInt(f[1]), 7).put(0, 1).put(Integer.parseInt(f[2]), 17).done());
			break;
		case "stat": // STATISTIC_QUERY
			send(new Bits().put(14, 4).put(Integer.parseInt(f[1]), 7).put(0, 5).done());
			break;
		case "reset": // RESET command
			send(new Bits().put(10, 4).put(0, 1).put(Integer.parseInt(f[1]), 3).done());
			break;
		case "push": // IMPRESSION_PUSH
			push(Integer.parseInt(f[1]), f.length > 2 ? f[2] : null);
			break;
		default:
			throw new IllegalArgumentException("unknown command " + f[0]);
		}
	}

	/** Serves sessions on a thread of its own until stop(). */
	public ContentServer start() {
		Thread thread = new Thread(() -> {
			try {
				serve();
			} catch (IOException e) {
				if (!stopped) {
					e.printStackTrace();
				}
			}
		}, "ContentServer");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void stop() throws IOException {
		stopped = true;
		serverSocket.close();
		OutputStream o = out;
		if (o != null) {
			o.close();
		}
	}

	private void serve() throws IOException {
		while (!stopped) {
			try (Socket socket = serverSocket.accept()) {
				log("SESSION start");
				out = socket.getOutputStream();
				session(new DataInputStream(socket.getInputStream()));
			} catch (EOFException e) {
				log("SESSION closed");
			} catch (IOException e) {
				if (stopped) {
					return;
				}
				log("SESSION ended: " + e.getMessage());
			} finally {
				out = null;
			}
		}
	}

	/** The messages decoded from the client so far, one line each. */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** Waits for a message that starts with the prefix, after the first skip such messages. */
	public String await(String prefix, int skip, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (received) {
			while (true) {
				int seen = 0;
				for (String m : received) {
					if (m.startsWith(prefix) && seen++ == skip) {
						return m;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("no message " + prefix + " in " + received);
				}
				received.wait(left);
			}
		}
	}

	private void log(String message) {
		System.out.println("stand-in <- " + message);
		synchronized (received) {
			received.add(message);
			received.notifyAll();
		}
	}

	private void send(byte[] packets) throws IOException {
		OutputStream o = out;
		if (o == null) {
			throw new IOException("no client session");
		}
		synchronized (o) {
			o.write(packets);
			o.flush();
		}
	}

	/** Reads each message by its 4-bit type and answers it, until the client logs out. */
	private void session(DataInputStream in) throws IOException {
		history.clear();
		while (true) {
			int first = in.readUnsignedByte();
			int type = first >> 4;
			byte[] m;
			try {
				switch (type) {
				case 0: // STATUS
					read(in, first, 65);
					log("STATUS");
					break;
				case 1: // NAV
					onNavigation(new ByteBuf(read(in, first, 3)));
					break;
				case 2: // LOGIN
					m = read(in, first, 54);
					int strings = (m[24] & 255) + (m[25] & 255) + (m[26] & 255) + (m[27] & 255) + (m[53] & 255);
					byte[] all = new byte[54 + strings];
					System.arraycopy(m, 0, all, 0, 54);
					in.readFully(all, 54, strings);
					onLogin(new ByteBuf(all), all);
					break;
				case 3: // LOGOUT
					log("LOGOUT");
					return;
				case 4: // RESET_NOTIFICATION
					ByteBuf reset = new ByteBuf(read(in, first, 2));
					reset.readBits(4);
					log("RESET_NOTIFICATION action=" + reset.readBits(3) + " reason=" + reset.readBits(4));
					// the acknowledgement, then the first page, since the client asks for nothing
					send(new Bits().put(10, 4).put(1, 1).put(0, 3).done());
					push(site.firstPage, null);
					break;
				case 5: // RESOURCE_REQUEST
					m = read(in, first, 2);
					int count = ((m[0] & 1) << 8) | (m[1] & 255);
					byte[] request = new byte[2 + 2 * count];
					System.arraycopy(m, 0, request, 0, 2);
					in.readFully(request, 2, 2 * count);
					onResourceRequest(new ByteBuf(request));
					break;
				case 6: // SIZE_CHANGED
					ByteBuf size = new ByteBuf(read(in, first, 3));
					size.readBits(4);
					log("SIZE_CHANGED " + size.readBits(9) + "x" + size.readBits(9));
					break;
				case 7: // PARAMETER_VALUE
					ByteBuf parameter = new ByteBuf(read(in, first, 4));
					parameter.readBits(4);
					int parameterId = parameter.readBits(7);
					parameter.readBits(1);
					log("PARAMETER_VALUE id=" + parameterId + " value=" + parameter.readBits(17));
					break;
				case 8: // STATISTICS_SET
					m = read(in, first, 2);
					in.readFully(new byte[4 * (m[1] & 255)]);
					log("STATISTICS_SET count=" + (m[1] & 255));
					break;
				case 9: // TEXT_ENTRY_SUBMISSION
					onTextEntry(in, read(in, first, 3));
					break;
				case 11: // PING_REPLY
					ByteBuf ping = new ByteBuf(read(in, first, 2));
					ping.readBits(7);
					log("PING_REPLY " + ping.readBits(9));
					break;
				case 12: // LOCATION_INFO
					read(in, first, 17);
					log("LOCATION_INFO");
					break;
				default:
					log("UNKNOWN type " + type);
					return;
				}
			} catch (BiNuException e) {
				throw new IOException("undecodable message of type " + type, e);
			}
		}
	}

	private static byte[] read(DataInputStream in, int first, int length) throws IOException {
		byte[] m = new byte[length];
		m[0] = (byte) first;
		in.readFully(m, 1, length - 1);
		return m;
	}

	private void onLogin(ByteBuf b, byte[] m) throws BiNuException, IOException {
		b.readBits(4);
		int protocol = b.readBits(4);
		String version = b.readBits(4) + "." + b.readBits(4) + "." + b.readBits(4);
		boolean sessionStoreDeleted = b.readBits(1) == 1;
		int width = b.readBits(9);
		int height = b.readBits(9);
		boolean reconnecting = (m[28] & 0x40) != 0;
		int at = 54 + (m[24] & 255);
		String platform = new String(m, at, m[25] & 255, StandardCharsets.US_ASCII);
		log("LOGIN protocol=" + protocol + " version=" + version + " screen=" + width + "x" + height
				+ " sessionStoreDeleted=" + sessionStoreDeleted + " reconnecting=" + reconnecting + " platform=" + platform);
		int[] r = loginReply;
		send(new Bits().put(9, 4).put(r[0], 4).put(r[1], 4).put(r[2], 4).put(r[3], 4).put(r[4], 4).putLong(deviceId)
				.put(site.firstPage, 16).done());
	}

	private void onNavigation(ByteBuf b) throws BiNuException {
		b.readBits(4);
		boolean back = b.readBits(1) == 1;
		b.readBits(3);
		int id = b.readBits(16);
		log("NAV " + id + (back ? " back" : ""));
		synchronized (history) {
			if (back) {
				while (!history.isEmpty() && history.get(history.size() - 1) != id) {
					history.remove(history.size() - 1);
				}
			}
			if (history.isEmpty() || history.get(history.size() - 1) != id) {
				history.add(id);
			}
		}
	}

	private void onResourceRequest(ByteBuf b) throws BiNuException, IOException {
		b.readBits(4);
		int type = b.readBits(3);
		int count = b.readBits(9);
		int[] ids = new int[count];
		StringBuilder text = new StringBuilder("REQUEST ").append(type < RESOURCES.length ? RESOURCES[type] : "type " + type);
		for (int i = 0; i < count; i++) {
			ids[i] = b.readBits(16);
			text.append(' ').append(ids[i]);
		}
		log(text.toString());
		for (int id : ids) {
			byte[] answer = null;
			switch (type) {
			case 1:
				answer = site.glyphs.packet(id);
				break;
			case 2:
				answer = site.dictionary(id);
				break;
			case 0:
				answer = site.payload(id);
				break;
			case 3:
				answer = site.silent.contains(id) ? null : site.impression(id);
				break;
			case 4:
				answer = site.segment(id);
				break;
			case 5:
				answer = backStack(id);
				break;
			default:
				break;
			}
			if (answer != null) {
				send(answer);
			}
		}
	}

	/**
	 * OK brings a page built from the values, pushed after its parts; Back brings back the page
	 * before the form.
	 */
	private void onTextEntry(DataInputStream in, byte[] head) throws IOException, BiNuException {
		ByteBuf b = new ByteBuf(head);
		b.readBits(4);
		boolean ok = b.readBits(1) == 1;
		int count = b.readBits(3);
		int form = b.readBits(16);
		byte[] lengths = new byte[count];
		in.readFully(lengths);
		List<String> values = new ArrayList<>();
		for (byte length : lengths) {
			byte[] value = new byte[length & 255];
			in.readFully(value);
			values.add(new String(value, StandardCharsets.UTF_8));
		}
		log("TEXT_ENTRY_SUBMISSION " + (ok ? "ok" : "cancel") + " form=" + form + " values=" + values);
		int target;
		if (ok) {
			target = site.formAnswers.getOrDefault(form, site.firstPage);
			Site.Page page = new Site.Page(target).line("text", "10", "8", "700", "You entered").line("rect", "10", "36", "300", "6", "077");
			int y = 50;
			for (String value : values) {
				if (!value.isBlank()) {
					page.line("text", "10", String.valueOf(y), "000", value.trim());
					y += 24;
				}
			}
			page.line("link", String.valueOf(site.firstPage), "10", String.valueOf(y + 10), "200", "30", "Home");
			site.add(page);
			send(site.wholePage(target));
		} else {
			synchronized (history) {
				if (!history.isEmpty() && history.get(history.size() - 1) == form) {
					history.remove(history.size() - 1);
				}
				target = history.isEmpty() ? site.firstPage : history.get(history.size() - 1);
			}
		}
		push(target, null);
	}

	/** IMPRESSION_PUSH: shows the page, or with a message asks the user first. */
	public void push(int page, String message) throws IOException {
		byte[] text = message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
		send(new Bits().put(11, 4).put(page, 12).put(text.length, 8).bytes(text).done());
	}

	/** The pages before the current one, oldest first, the one to return to last. */
	private byte[] backStack(int current) {
		synchronized (history) {
			int depth = Math.min(15, Math.max(0, history.size() - 1));
			Bits b = new Bits().put(4, 4).put(depth, 4).put(current, 12);
			for (int i = history.size() - 1 - depth; i < history.size() - 1; i++) {
				b.put(history.get(i), 12);
			}
			return b.done();
		}
	}
}
