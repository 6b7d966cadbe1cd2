/*
 * Drives the Geo, Config and Chart pages (tabs 3, 4 and 5) of a connected app through their views,
 * then checks what each page shows and what the Controller stub ends up holding. Views are looked
 * up by resource name, so the helpers can build ids such as "t" + name from one list. After each
 * edit, sent() polls the device's copy before it polls the page. CONFIG and device() must list
 * their values in the same order, because config() compares them index by index.
 */
package de.veldavio.twiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.veldavio.twiled.stub.Controller;
import de.veldavio.twiled.stub.Start;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

public class GeoConfigChartTest extends ConnectedApp {
	/**
	 * The root that view() and text() search. Each test sets it after show() opens the page; until
	 * then view() throws a NullPointerException.
	 */
	View page;

	<T extends View> T view(String name) {
		// The id is resolved by name at run time, so callers can build names like "s" + n. T is
		// inferred from the assignment, so a view of the wrong type fails with a
		// ClassCastException at the caller.
		return page.findViewById(page.getResources().getIdentifier(name, "id", app.getPackageName()));
	}

	String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}

	// The device's date and time as yy-MM-dd HH:mm.
	static String clock() {
		tDateTime d = deviceInfo().DateTime;
		// The year prints as two digits. For example, Year 25, Month 12, Day 31 at 18:45 gives
		// "25-12-31 18:45", which is the form the waits below compare with.
		return String.format("%02d-%02d-%02d %02d:%02d", d.Year, d.Month, d.Day, d.Hour, d.Minute);
	}

	// Waits until the device holds an edit, then until the page shows it after older reads are handled.
	static void sent(BooleanSupplier device, BooleanSupplier page) throws InterruptedException {
		Start.waitFor(device);
		Start.idle();
		Start.waitFor(page);
	}

	@Test
	public void geo() throws Exception {
		show(3, R.id.tDate);
		page = app.frgGeo.getView();
		// Dates show as month/day/two-digit year, without leading zeros.
		assertEquals("6/21/25", text("tDate"));
		assertTrue(text("tTime").startsWith("2:30:"));
		// The bar counts minutes of the day: 2:30 PM is 14 × 60 + 30 = 870.
		assertEquals(870, ((SeekBar) view("sTime")).getProgress());
		assertEquals("50.1 8.5", text("tLat") + " " + text("tLon"));
		String sky = "";
		// There are ten values, sun first and then moon, each as azimuth, altitude, rise and set,
		// followed by day length and moon phase. The pattern expects two signed one-decimal angles
		// and two hh:mm times per body, then "N h MM min" and a percentage, each followed by the
		// loop's space.
		for (String n : "SunAz SunAlt SunRise SunSet MoonAz MoonAlt MoonRise MoonSet DayLength MoonPhase".split(" "))
			sky += text("t" + n) + " ";
		assertTrue(sky, sky.matches("((-?\\d+\\.\\d° ){2}(\\d\\d:\\d\\d ){2}){2}\\d+ h \\d\\d min \\d+\\.\\d% "));
		assertNotNull(((ImageView) view("imgMoon")).getDrawable());

		type(view("tDate"), "12/31/25");
		sent(() -> clock().startsWith("25-12-31"), () -> text("tDate").equals("12/31/25"));
		view("bDayPlus").performClick();
		// Plus on the last day of the year must roll over the year as well as the month and day.
		sent(() -> clock().startsWith("26-01-01"), () -> text("tDate").equals("1/1/26"));
		view("bDayMinus").performClick();
		sent(() -> clock().startsWith("25-12-31"), () -> text("tDate").equals("12/31/25"));
		// 555 minutes is 9 × 60 + 15, so the device clock must read 09:15 on the same date.
		drag("Time", 555);
		sent(() -> clock().equals("25-12-31 09:15"), () -> text("tTime").startsWith("9:15:"));
		type(view("tTime"), "6:45:30 PM");
		sent(() -> clock().equals("25-12-31 18:45"), () -> text("tTime").startsWith("6:45:"));

		type(view("tLat"), "-33.9");
		// The device keeps degrees in tenths: "-33.9" arrives as -339 and "151.2" as 1512.
		sent(() -> deviceConfig().Lat == -339, () -> text("tLat").equals("-33.9"));
		type(view("tLon"), "151.2");
		sent(() -> deviceConfig().Lon == 1512, () -> text("tLon").equals("151.2"));
		View map = view("imgMap");
		// A tap is a down and an up at one point. The test expects 0.75 of the width to give
		// longitude 90.0 and 0.25 of the height to give latitude 45.0, as a linear map of
		// -180..180 across and 90..-90 down would.
		float x = map.getWidth() * .75f, y = map.getHeight() * .25f;
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals("45.0 90.0", text("tLat") + " " + text("tLon"));
		// The page updates at once, but the device gets 450 and 900 later, so only the device is
		// waited for.
		Start.waitFor(() -> deviceConfig().Lat == 450 && deviceConfig().Lon == 900);

		// time lapse 10 on the device; Now sets it back to 1
		state("8201001E50145001", "8201001E5014500A");
		// Latitude back at 50.1, its value when the test began, shows the page has taken in the
		// changed state before Now is pressed.
		Start.waitFor(() -> text("tLat").equals("50.1"));
		view("bNow").performClick();
		// Now must set both the device's date to today's and its time lapse to 1.
		Start.waitFor(() -> clock().startsWith(LocalDate.now().format(DateTimeFormatter.ofPattern("yy-MM-dd"))) && deviceConfig().TimeLapse == 1);
	}

	/**
	 * Config page names, in the order device() returns its values. config() pairs typed[k] with
	 * device()[k], so the two lists must change together.
	 */
	static final String[] CONFIG = { "TimeLapse", "LCDBLMin", "LCDBLMax", "LCDBLNight", "FanLow", "FanHigh", "FanOff" };

	// Each value shown: text, bar, "fixed" if not editable.
	String values() {
		StringBuilder s = new StringBuilder();
		for (String n : CONFIG) {
			SeekBar bar = view("s" + n);
			// Each entry reads like "10.0 10, ", or "10.0 10 fixed, " when the bar or the field is
			// disabled. Time lapse shows no decimal; the others show one.
			s.append(text("t" + n)).append(' ').append(bar.getProgress()).append(bar.isEnabled() && view("t" + n).isEnabled() ? ", " : " fixed, ");
		}
		return s.toString();
	}

	@Test
	public void config() throws Exception {
		// errors over temperature and board sensor; fan by LED temperature
		state("81060000", "81060021", "85010300", "85000300");
		shadowOf(app).clickMenuItem(R.id.mRefresh);
		// The refresh must be read in before the page is opened, or the page could show the values
		// from before the state change.
		Start.waitFor(() -> TWILED.expert.FanMode == 0 && TWILED.info.Error == 0x21);
		show(4, R.id.tError);
		page = app.frgConfig.getView();
		assertEquals("1 1, 20.0 20, 80.0 80, 10.0 10, 30.0 30, 80.0 80, 10.0 10, ", values());
		assertEquals("31.0°C 25.0°C", text("tTempBoard") + " " + text("tTempWater"));
		// Every error message follows a newline, so two errors give "\n" + first + "\n" + second.
		assertEquals("\n" + app.getString(R.string.error_overtemp) + "\n" + app.getString(R.string.error_tempboard), text("tError"));

		int[] typed = { 5, 25, 90, 15, 35, 85, 12 };
		for (int i = 0; i < CONFIG.length; i++) {
			// The lambda below needs an effectively final copy of i.
			int k = i;
			type(view("t" + CONFIG[k]), "" + typed[k]);
			// The bar must reach the typed value too, not only the text.
			sent(() -> device()[k] == typed[k], () -> ((SeekBar) view("s" + CONFIG[k])).getProgress() == typed[k]);
		}
		assertEquals("5 5, 25.0 25, 90.0 90, 15.0 15, 35.0 35, 85.0 85, 12.0 12, ", values());
	}

	// The device's values in the order of CONFIG.
	static int[] device() {
		tConfig c = deviceConfig();
		tExpert e = deviceExpert();
		return new int[] { c.TimeLapse, c.LCDBLMin, c.LCDBLMax, e.LCDBLNight, c.FanLow, c.FanHigh, e.FanOff };
	}

	int drag(String name, int progress) {
		SeekBar bar = view("s" + name);
		drag(bar, progress);
		return bar.getProgress();
	}

	@Test
	public void configBarsKeepOrder() throws Exception {
		show(4, R.id.tError);
		page = app.frgConfig.getView();
		// fan by water temperature: fan off is not editable
		assertEquals("1 1, 20.0 20, 80.0 80, 10.0 10, 30.0 30, 80.0 80, 10.0 10 fixed, ", values());
		// Each drag returns where the bar stopped. Min stops at max 80. Night stops at min 80. Min
		// and max then cannot drop below night's 80. Fan low stops at high's 80 going up and at
		// fan off's 10 going down, and high cannot go below low's 10. So the order kept is night ≤
		// min ≤ max and off ≤ low ≤ high.
		assertEquals(80, drag("LCDBLMin", 90));
		assertEquals(80, drag("LCDBLNight", 95));
		assertEquals(80, drag("LCDBLMin", 5));
		assertEquals(80, drag("LCDBLMax", 5));
		assertEquals(80, drag("FanLow", 95));
		assertEquals(10, drag("FanLow", 5));
		assertEquals(10, drag("FanHigh", 5));
		assertEquals("1 1, 80.0 80, 80.0 80, 80.0 80, 10.0 10, 10.0 10, 10.0 10 fixed, ", values());
		// Values set by dragging reach the device as well, listed here in CONFIG order.
		Start.waitFor(() -> Arrays.toString(device()).equals("[1, 80, 80, 80, 10, 10, 10]"));
	}

	@Test
	public void chart() throws Exception {
		ImageView chart = show(5, R.id.imgChart);
		assertNotNull(chart.getDrawable());
		// 250 is the first entry of the chart read when the page opened.
		assertEquals(250, TWILED.chart.Chart[0]);
		// a tap reads it again
		String line = Controller.line(0x87);
		// Forty entries, the count a chart report has, each 0x04E2, which is 1250.
		state(line, "87" + "04E2".repeat(40));
		chart.performClick();
		Start.waitFor(() -> TWILED.chart.Chart[0] == 1250);
		// opening the page reads it again
		state(line, "87" + "00FB".repeat(40));
		show(4, R.id.tError);
		// Leaving for page 4 and coming back must read the chart again. 0x00FB is 251, one above
		// the first value, so a stale chart cannot pass.
		show(5, R.id.imgChart);
		Start.waitFor(() -> TWILED.chart.Chart[0] == 251);
	}
}
