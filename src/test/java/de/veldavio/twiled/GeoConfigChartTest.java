package de.veldavio.twiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.veldavio.twiled.stub.Controller;
import de.veldavio.twiled.stub.Start;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoConfigChartTest extends ConnectedApp {
	View page;

	<T extends View> T view(String name) {
		return page.findViewById(page.getResources().getIdentifier(name, "id", app.getPackageName()));
	}

	String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}

	// The device's date and time as yy-MM-dd HH:mm.
	static String clock() {
		tInfo i = new tInfo();
		i.setString(Controller.line(0x81));
		tDateTime d = i.DateTime;
		return String.format("%02d-%02d-%02d %02d:%02d", d.Year, d.Month, d.Day, d.Hour, d.Minute);
	}

	static Bitmap bitmap(View image) {
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
	}

	// Whether the map's red cross stands at the location (10 px right of it).
	static boolean cross(View map, double lat, double lon) {
		Bitmap b = bitmap(map);
		return b.getPixel((int) ((lon + 180) / 360 * b.getWidth()) + 10, (int) ((90 - lat) / 180 * b.getHeight())) == Color.RED;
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
		assertEquals("6/21/25", text("tDate"));
		assertTrue(text("tTime").startsWith("2:30:"));
		assertEquals(870, ((SeekBar) view("sTime")).getProgress());
		assertEquals("50.1 8.5", text("tLat") + " " + text("tLon"));
		assertTrue(cross(view("imgMap"), 50.1, 8.5));
		String sky = "";
		for (String n : "SunAz SunAlt SunRise SunSet MoonAz MoonAlt MoonRise MoonSet DayLength MoonPhase".split(" "))
			sky += text("t" + n) + " ";
		assertTrue(sky, sky.matches("((-?\\d+\\.\\d° ){2}(\\d\\d:\\d\\d ){2}){2}\\d+ h \\d\\d min \\d+\\.\\d% "));
		assertNotNull(((ImageView) view("imgMoon")).getDrawable());

		type(view("tDate"), "12/31/25");
		sent(() -> clock().startsWith("25-12-31"), () -> text("tDate").equals("12/31/25"));
		view("bDayPlus").performClick();
		sent(() -> clock().startsWith("26-01-01"), () -> text("tDate").equals("1/1/26"));
		view("bDayMinus").performClick();
		sent(() -> clock().startsWith("25-12-31"), () -> text("tDate").equals("12/31/25"));
		drag("Time", 555);
		sent(() -> clock().equals("25-12-31 09:15"), () -> text("tTime").startsWith("9:15:"));
		type(view("tTime"), "6:45:30 PM");
		sent(() -> clock().equals("25-12-31 18:45"), () -> text("tTime").startsWith("6:45:"));

		type(view("tLat"), "-33.9");
		sent(() -> deviceConfig().Lat == -339, () -> text("tLat").equals("-33.9"));
		type(view("tLon"), "151.2");
		sent(() -> deviceConfig().Lon == 1512, () -> text("tLon").equals("151.2"));
		View map = view("imgMap");
		float x = map.getWidth() * .75f, y = map.getHeight() * .25f;
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals("45.0 90.0", text("tLat") + " " + text("tLon"));
		assertTrue(cross(map, 45, 90));
		Start.waitFor(() -> deviceConfig().Lat == 450 && deviceConfig().Lon == 900);

		// time lapse 10 on the device; Now sets it back to 1
		state("8201001E50145001", "8201001E5014500A");
		Start.waitFor(() -> text("tLat").equals("50.1"));
		view("bNow").performClick();
		Start.waitFor(() -> clock().startsWith(LocalDate.now().format(DateTimeFormatter.ofPattern("yy-MM-dd"))) && deviceConfig().TimeLapse == 1);
	}

	static final String[] CONFIG = { "TimeLapse", "LCDBLMin", "LCDBLMax", "LCDBLNight", "FanLow", "FanHigh", "FanOff" };

	// Each value shown: text, bar, "fixed" if not editable.
	String values() {
		StringBuilder s = new StringBuilder();
		for (String n : CONFIG) {
			SeekBar bar = view("s" + n);
			s.append(text("t" + n)).append(' ').append(bar.getProgress()).append(bar.isEnabled() && view("t" + n).isEnabled() ? ", " : " fixed, ");
		}
		return s.toString();
	}

	@Test
	public void config() throws Exception {
		// errors over temperature and board sensor; fan by LED temperature
		state("81060000", "81060021", "85010300", "85000300");
		shadowOf(app).clickMenuItem(R.id.mRefresh);
		Start.waitFor(() -> TWILED.expert.FanMode == 0 && TWILED.info.Error == 0x21);
		show(4, R.id.tError);
		page = app.frgConfig.getView();
		assertEquals("1 1, 20.0 20, 80.0 80, 10.0 10, 30.0 30, 80.0 80, 10.0 10, ", values());
		assertEquals("31.0°C 25.0°C", text("tTempBoard") + " " + text("tTempWater"));
		assertEquals("\n" + app.getString(R.string.error_overtemp) + "\n" + app.getString(R.string.error_tempboard), text("tError"));

		int[] typed = { 5, 25, 90, 15, 35, 85, 12 };
		for (int i = 0; i < CONFIG.length; i++) {
			int k = i;
			type(view("t" + CONFIG[k]), "" + typed[k]);
			sent(() -> device()[k] == typed[k], () -> ((SeekBar) view("s" + CONFIG[k])).getProgress() == typed[k]);
		}
		assertEquals("5 5, 25.0 25, 90.0 90, 15.0 15, 35.0 35, 85.0 85, 12.0 12, ", values());
	}

	// The device's values in the order of CONFIG.
	static int[] device() {
		tConfig c = deviceConfig();
		tExpert e = new tExpert();
		e.setString(Controller.line(0x85));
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
		assertEquals(80, drag("LCDBLMin", 90));
		assertEquals(80, drag("LCDBLNight", 95));
		assertEquals(80, drag("LCDBLMin", 5));
		assertEquals(80, drag("LCDBLMax", 5));
		assertEquals(80, drag("FanLow", 95));
		assertEquals(10, drag("FanLow", 5));
		assertEquals(10, drag("FanHigh", 5));
		assertEquals("1 1, 80.0 80, 80.0 80, 80.0 80, 10.0 10, 10.0 10, 10.0 10 fixed, ", values());
		Start.waitFor(() -> Arrays.toString(device()).equals("[1, 80, 80, 80, 10, 10, 10]"));
	}

	// Whether the pixel has the colour, at least half covered.
	static boolean is(int pixel, int colour) {
		return (pixel & 0xFFFFFF) == (colour & 0xFFFFFF) && Color.alpha(pixel) >= 0x80;
	}

	// Whether the text, drawn as the chart draws its labels (white, 24 px) at x, y, shows in the picture.
	static boolean shows(Bitmap b, String text, int x, int y, Paint.Align align) {
		int w = b.getWidth(), h = b.getHeight();
		Bitmap r = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setTextSize(24);
		p.setTextAlign(align);
		new Canvas(r).drawText(text, x, y, p);
		int[] want = new int[w * h], got = new int[w * h];
		r.getPixels(want, 0, w, 0, 0, w, h);
		b.getPixels(got, 0, w, 0, 0, w, h);
		boolean any = false;
		for (int i = 0; i < want.length; i++)
			if (want[i] == Color.WHITE && !(any = got[i] == Color.WHITE))
				return false;
		return any;
	}

	@Test
	public void chart() throws Exception {
		View chart = show(5, R.id.imgChart);
		Bitmap b = bitmap(chart);
		int w = b.getWidth(), h = b.getHeight();
		// water 24.5 to 25.5 °C: grid line and label 25.0 °C at half height; newest time 14:30 - 15 min
		assertTrue(is(b.getPixel(w / 2, h / 2), Color.DKGRAY));
		assertTrue(shows(b, "25.0°C", 5, h / 2, Paint.Align.LEFT));
		assertTrue(shows(b, "2:15 PM", w, 25, Paint.Align.RIGHT));

		// a tap reads it again: 12.50 V throughout in voltage mode, a black line at half height
		String line = Controller.line(0x87);
		state("85010300", "85010302", line, "87" + "04E2".repeat(40));
		chart.performClick();
		Start.waitFor(() -> is(bitmap(chart).getPixel(w / 2, h / 2), Color.BLACK));
		assertTrue(shows(bitmap(chart), "12.50 V", 5, h / 2, Paint.Align.LEFT));

		// opening the page reads it again: 25.0 °C throughout, a blue line, shown in °F
		state(line, "87" + "00FA".repeat(40), "8201001E", "8201041E");
		show(4, R.id.tError);
		show(5, R.id.imgChart);
		Start.waitFor(() -> is(bitmap(chart).getPixel(w / 2, h / 2), Color.BLUE));
		assertTrue(shows(bitmap(chart), "77.0°F", 5, h / 2, Paint.Align.LEFT));
	}
}
