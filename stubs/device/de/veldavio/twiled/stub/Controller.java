/*
 * Stands in for the LED controller at the far end of the app's Bluetooth SPP link. It keeps the
 * device's reports (loaded when first needed from stubs/controller.txt, or from the file the system
 * property controller.state names), answers each request line from them, stores each write and
 * answers it with its ID. One thread per connection; its clock runs on in wall-clock time.
 */
package de.veldavio.twiled.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Controller extends Thread {
	public static final String ADDRESS = "00:12:6F:00:00:01";

	// The device's state, null until first needed; guarded by Controller.class.
	private static Map<Integer, String> reports;
	private static TreeMap<Integer, String> schedule;
	private static LocalDateTime clock;
	private static long clockSet;
	private static long savingUntil;
	private static int lastCommand;
	private static int nextEntry;

	private final InputStream in;
	private final OutputStream out;

	/** in carries the app's requests, out takes the replies. */
	Controller(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
		setDaemon(true);
	}

	/** Forgets the state, so the next use loads the file again. */
	public static synchronized void reset() {
		reports = null;
		schedule = null;
		savingUntil = 0;
		lastCommand = 0;
		nextEntry = 0;
	}

	/** The line a read of report id would give now (info with the running clock), null if none. */
	public static synchronized String line(int id) {
		load();
		return id == 0x81 ? info() : reports.get(id);
	}

	/** The stored schedule entry of a line, null if none. */
	public static synchronized String schedule(int line) {
		load();
		return schedule.get(line);
	}

	/** The last command written (1 save, 2 cloud, 3 storm, 4 load reef), 0 if none. */
	public static synchronized int lastCommand() {
		return lastCommand;
	}

	@Override
	public void run() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
			String s;
			while ((s = r.readLine()) != null) {
				String a;
				synchronized (Controller.class) {
					a = answer(s);
				}
				out.write((a + "\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		}
		catch (IOException e) {
			// The app closed the link or its thread ended.
		}
		finally {
			// The app's read then ends instead of waiting for a reply that never comes.
			try {
				out.close();
			}
			catch (IOException e) {
			}
		}
	}

	private static void load() {
		if (reports != null)
			return;
		String file = System.getProperty("controller.state", "stubs/controller.txt");
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(file), StandardCharsets.US_ASCII);
		}
		catch (IOException e) {
			throw new UncheckedIOException("controller state " + file, e);
		}
		reports = new HashMap<>();
		schedule = new TreeMap<>();
		for (String s : lines) {
			s = s.trim();
			if (s.isEmpty() || s.startsWith("#"))
				continue;
			if (s.startsWith("83"))
				schedule.put(hex(s, 1), s);
			else
				reports.put(hex(s, 0), s);
		}
		clock = LocalDateTime.now();
		clockSet = System.currentTimeMillis();
		if (reports.containsKey(0x81))
			setClock(reports.get(0x81));
	}

	private static int hex(String s, int index) {
		return Integer.parseInt(s.substring(2 * index, 2 * index + 2), 16);
	}

	// The clock runs on from the date and time in the info line s; an impossible date is ignored.
	private static void setClock(String s) {
		try {
			clock = LocalDateTime.of(2000 + hex(s, 6), hex(s, 7), hex(s, 8), hex(s, 9), hex(s, 10), hex(s, 11), hex(s, 12) * 10000000);
			clockSet = System.currentTimeMillis();
		}
		catch (DateTimeException | IndexOutOfBoundsException e) {
		}
	}

	private static String info() {
		String s = reports.get(0x81);
		if (s == null)
			return "";
		if (s.length() < 28)
			return s;
		LocalDateTime t = clock.plus(System.currentTimeMillis() - clockSet, ChronoUnit.MILLIS);
		int flag = hex(s, 4);
		if (System.currentTimeMillis() < savingUntil)
			flag |= 0x10;
		return s.substring(0, 8) + String.format("%02X", flag) + s.substring(10, 12)
				+ String.format("%02X%02X%02X%02X%02X%02X%02X", t.getYear() - 2000, t.getMonthValue(), t.getDayOfMonth(),
						t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 10000000)
				+ s.substring(26);
	}

	// An info write takes Line, date/time and the current colour unless each is marked unchanged.
	private static void writeInfo(String w) {
		String s = reports.get(0x81);
		if (s == null)
			return;
		if (!w.startsWith("FF", 10))
			s = s.substring(0, 10) + w.substring(10, 12) + s.substring(12);
		if (!w.startsWith("FFFFFFFFFFFFFFFF", 12)) {
			s = s.substring(0, 12) + w.substring(12, 28) + s.substring(28);
			setClock(s);
		}
		if (!w.startsWith("FFFF", 36))
			s = s.substring(0, 36) + w.substring(36, 52) + s.substring(52);
		reports.put(0x81, s);
	}

	private static void command(int c) {
		lastCommand = c;
		if (c == 1)
			savingUntil = System.currentTimeMillis() + 3000;
		String s = reports.get(0x81);
		if ((c == 2 || c == 3) && s != null)
			reports.put(0x81, s.substring(0, 4) + String.format("%02X", hex(s, 2) | (c == 2 ? 0x01 : 0x02)) + s.substring(6));
	}

	private static String answer(String s) {
		load();
		try {
			int id = hex(s, 0);
			switch (id) {
			case 0x80: case 0x82: case 0x85: case 0x86: case 0x87:
				String r = reports.get(id);
				return r == null ? "" : r;
			case 0x81:
				nextEntry = 0;
				return info();
			case 0x83:
				if (schedule.isEmpty())
					return "";
				List<String> entries = new ArrayList<>(schedule.values());
				return entries.get(nextEntry++ % entries.size());
			case 0x01:
				writeInfo(s);
				break;
			case 0x02: case 0x05: case 0x06:
				reports.put(0x80 | id, "8" + s.substring(1));
				break;
			case 0x03:
				schedule.put(hex(s, 1), "8" + s.substring(1));
				break;
			case 0x04:
				command(hex(s, 1));
				break;
			default:
				return "";
			}
			return s.substring(0, 2);
		}
		catch (IndexOutOfBoundsException | NumberFormatException e) {
			return "";
		}
	}
}
