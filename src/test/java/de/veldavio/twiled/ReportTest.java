/*
 * Round-trips every writable report through getString and setString, using reply() to make the
 * answer the parser expects. It then parses the read-only device and chart reports and checks that
 * malformed lines are refused.
 */
package de.veldavio.twiled;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The report codec: what the app writes, the device answers with the 0x80 bit set. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	private static String reply(String written) {
		// Only the first byte changes; for example, "0304150000" becomes "8304150000" because 0x03
		// | 0x80 is 0x83. A string shorter than two characters throws.
		return String.format("%02X", Integer.parseInt(written.substring(0, 2), 16) | 0x80) + written.substring(2);
	}

	@Test
	public void everyWrittenReportReadsBack() {
		// Values sit at range ends: negatives, a full 4096 and, below, CloudP 60000, above the
		// signed 16-bit limit 32767. A lost sign or high bit would therefore fail the round trip.
		tInfo info = new tInfo();
		info.CountSchedule = 6;
		info.Line = 3;
		info.DateTime.Year = 26;
		info.DateTime.Jiffy = 99;
		info.ScheduleLine.Alt = -5000;
		info.ScheduleLine.Color16.Index = new int[] {0, 819, 4096, 12};
		info.TempWater = -55;
		tInfo info2 = new tInfo();
		// With all three flags on, the line carries Line, time and colour, and each must come back
		// through the reply.
		assertTrue(info2.setString(reply(info.getString(true, true, true))));
		assertEquals(3, info2.Line);
		assertEquals(26, info2.DateTime.Year);
		assertEquals(99, info2.DateTime.Jiffy);
		assertEquals(-5000, info2.ScheduleLine.Alt);
		assertArrayEquals(info.ScheduleLine.Color16.Index, info2.ScheduleLine.Color16.Index);
		assertEquals(-55, info2.TempWater);
		// Line, time and colour left out go as the unchanged markers.
		String s = info.getString(false, false, false);
		// Characters 10–11, 12–27 and 36–51 are the fields the Controller stub's writeInfo tests.
		// It checks only the first four characters of the colour field, so that marker is FFFF
		// followed by zeros.
		assertEquals("FF", s.substring(10, 12));
		assertEquals("FFFFFFFFFFFFFFFF", s.substring(12, 28));
		assertEquals("FFFF000000000000", s.substring(36, 52));

		tConfig config = new tConfig();
		config.Mode = tConfig.MOD_GEO;
		config.setFlagFahrenheit(true);
		config.ColorName.Index = new int[] {1, 2, 3, 15};
		config.CloudP = 60000;
		config.Lat = -335;
		config.Lon = -1800;
		tConfig config2 = new tConfig();
		assertTrue(config2.setString(reply(config.getString())));
		// MOD_GEO reads back as 2, the Mode the Geo menu item makes the device hold in TWILEDTest.
		assertEquals(2, config2.Mode);
		assertTrue(config2.isFlagFahrenheit());
		assertArrayEquals(config.ColorName.Index, config2.ColorName.Index);
		assertEquals(60000, config2.CloudP);
		assertEquals(-335, config2.Lat);
		assertEquals(-1800, config2.Lon);

		tSchedule schedule = new tSchedule();
		schedule.Line = 4;
		schedule.Hour = 21;
		schedule.Alt = -1219;
		schedule.Color16.Index[3] = 4096;
		schedule.Timer = 300;
		schedule.setSwitchStorm(true);
		tScheduleArray array = new tScheduleArray();
		assertTrue(array.setString(reply(schedule.getString())));
		// A schedule reply lands in the array at its own Line, here 4, and the other slots stay
		// null.
		tSchedule schedule2 = array.scheduleArray.get(4);
		assertNull(array.scheduleArray.get(0));
		assertEquals(21, schedule2.Hour);
		assertEquals(-1219, schedule2.Alt);
		assertEquals(4096, schedule2.Color16.Index[3]);
		assertEquals(300, schedule2.Timer);
		assertTrue(schedule2.isSwitchStorm());

		tExpert expert = new tExpert();
		expert.TempOffset = -7;
		expert.TempHeatLow = -100;
		expert.ChartInterval = 15;
		expert.TimeZone.Bias = -60;
		expert.TimeZone.DaylightDayOfWeek = 6;
		expert.IRCode[7] = 0x1234;
		tExpert expert2 = new tExpert();
		assertTrue(expert2.setString(reply(expert.getString())));
		assertEquals(-7, expert2.TempOffset);
		assertEquals(-100, expert2.TempHeatLow);
		assertEquals(15, expert2.ChartInterval);
		assertEquals(-60, expert2.TimeZone.Bias);
		assertEquals(6, expert2.TimeZone.DaylightDayOfWeek);
		assertEquals(0x1234, expert2.IRCode[7]);

		tExpertWeather weather = new tExpertWeather();
		weather.LightningP = 500;
		weather.BalanceSum = 200;
		weather.MoonColor16.Index[1] = 41;
		weather.WeatherDelay.Index[2] = 25;
		tExpertWeather weather2 = new tExpertWeather();
		assertTrue(weather2.setString(reply(weather.getString())));
		assertEquals(500, weather2.LightningP);
		assertEquals(200, weather2.BalanceSum);
		assertEquals(41, weather2.MoonColor16.Index[1]);
		assertEquals(25, weather2.WeatherDelay.Index[2]);

		// A command is ID 04 followed by one argument byte; the Controller stub takes 1 as save.
		assertEquals("0401", tCommand.getString(1));
	}

	@Test
	public void readOnlyReportsAreRead() {
		tDevice device = new tDevice();
		// Read-only replies already carry the 0x80 bit: "800304" is the ID, Device 3 and Minor 4.
		assertTrue(device.setString("800304"));
		assertEquals(3, device.Device);
		assertEquals(4, device.Minor);

		StringBuilder line = new StringBuilder("87");
		for (int i = 0; i < 40; i++)
			line.append(i == 1 ? "FF9C" : "00FA");
		tChart chart = new tChart();
		assertTrue(chart.setString(line.toString()));
		assertEquals(250, chart.Chart[0]);
		assertEquals(-100, chart.Chart[1]);
	}

	@Test
	public void wrongShortEmptyOrGarbledLinesFail() {
		// In order: the info ID instead of the device ID, too short, an odd digit count, empty, a
		// non-hex digit, and an extra trailing byte.
		assertFalse(new tDevice().setString("810304"));
		assertFalse(new tDevice().setString("8003"));
		assertFalse(new tDevice().setString("80030"));
		assertFalse(new tDevice().setString(""));
		assertFalse(new tDevice().setString("80030G"));
		assertFalse(new tDevice().setString("800304FF"));
		String config = new tConfig().getString();
		// A written config still lacks the 0x80 bit, so it is no valid answer. Cut to 46
		// characters, even a proper reply is too short.
		assertFalse(new tConfig().setString(config));
		assertFalse(new tConfig().setString(reply(config).substring(0, 46)));
		assertFalse(new tScheduleArray().setString(""));
		assertFalse(new tInfo().setString(""));
		assertFalse(new tExpert().setString(""));
		assertFalse(new tExpertWeather().setString(""));
		// The ID alone, with no chart entries.
		assertFalse(new tChart().setString("87"));
	}
}
