/*
 * Checks the weather, weather delay, moon, lightning and balance pages (tabs 6, 7, 8, 10 and 11)
 * of a connected app. Each typed or dragged value must show at once in both its text and its bar,
 * and must reach the device's weather, config or expert report. text() and bar() go through show()
 * on every call.
 */
package de.veldavio.twiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import de.veldavio.twiled.stub.Controller;
import de.veldavio.twiled.stub.Start;

import org.junit.Test;

public class WeatherTest extends ConnectedApp {
	String text(int page, int id) {
		return this.<TextView>show(page, id).getText().toString();
	}

	int bar(int page, int id) {
		return this.<SeekBar>show(page, id).getProgress();
	}

	/** Drags the bar to v as a user does. */
	void drag(int page, int id, int v) {
		// Unlike the inherited drag(bar, v), this one also calls Start.idle before the caller
		// reads the page.
		drag(this.<SeekBar>show(page, id), v);
		Start.idle();
	}

	@Test
	public void weather() throws Exception {
		assertEquals("9.9", text(6, R.id.tCloudCount));
		assertEquals("30.0", text(6, R.id.tCloudDuration));
		assertEquals("0.3%", text(6, R.id.tCloudRatio));
		assertEquals("2.2", text(6, R.id.tStormCount));
		assertEquals("10.0", text(6, R.id.tStormDuration));
		assertEquals("64", text(6, R.id.tCloudAlpha));
		assertEquals("100", text(6, R.id.tLightningP));
		type(show(6, R.id.tCloudDuration), "20");
		// 20.0 is held on the device as 2621.
		Start.waitFor(() -> "20.0".equals(text(6, R.id.tCloudDuration)) && deviceConfig().CloudD == 2621);
		// The ratio follows the duration: 0.3% at 30.0 becomes 0.3 × 20 / 30 = 0.2% at 20.0.
		assertEquals("0.2%", text(6, R.id.tCloudRatio));
		// at zero the durations are the shortest the device can hold
		TextView cloud = show(6, R.id.tCloudDuration), storm = show(6, R.id.tStormDuration);
		SeekBar cloudBar = show(6, R.id.sCloudDuration), stormBar = show(6, R.id.sStormDuration);
		// These use the inherited drag with no idle, so the texts are read straight after.
		drag(cloudBar, 0);
		drag(stormBar, 0);
		assertEquals("0.8 0.2", cloud.getText() + " " + storm.getText());
		drag(6, R.id.sStormAlpha, 99);
		assertEquals("99", text(6, R.id.tStormAlpha));
		show(6, R.id.bCloud).performClick();
		// The wait needs both the dragged storm alpha on the device and the cloud command, which
		// is 2 in the stub's list; storm is 3.
		Start.waitFor(() -> deviceWeather().StormAlpha == 99 && Controller.lastCommand() == 2);
		show(6, R.id.bStorm).performClick();
		Start.waitFor(() -> Controller.lastCommand() == 3);
	}

	@Test
	public void cloudAndStormButtonsOnlyInAutoAndGeoMode() throws Exception {
		View cloud = show(6, R.id.bCloud), storm = show(6, R.id.bStorm);
		// The buttons change only after the mode change has gone through, hence a wait instead of
		// an immediate check.
		shadowOf(app).clickMenuItem(R.id.mModeManual);
		Start.waitFor(() -> !cloud.isEnabled());
		assertFalse(storm.isEnabled());
		shadowOf(app).clickMenuItem(R.id.mModeGeo);
		Start.waitFor(() -> cloud.isEnabled());
		assertTrue(storm.isEnabled());
	}

	@Test
	public void weatherDelay() throws Exception {
		assertEquals("0.5", text(7, R.id.tWeatherDelay1));
		type(show(7, R.id.tWeatherDelay2), "2.5");
		assertEquals("2.5", text(7, R.id.tWeatherDelay2));
		// The delay bar counts tenths: 2.5 is 25, and 30 shows as 3.0.
		assertEquals(25, bar(7, R.id.sWeatherDelay2));
		drag(7, R.id.sWeatherDelay0, 30);
		assertEquals("3.0", text(7, R.id.tWeatherDelay0));
		Start.waitFor(() -> deviceWeather().WeatherDelay.Index[2] == 25 && deviceWeather().WeatherDelay.Index[0] == 30);
	}

	@Test
	public void moon() throws Exception {
		assertEquals("0.78", text(8, R.id.tMoon3));
		type(show(8, R.id.tMoon0), "50");
		assertEquals("50.00", text(8, R.id.tMoon0));
		// Moon colour is out of 4096: 50% is 2048, and 1024 shows as 25.00.
		assertEquals(2048, bar(8, R.id.sMoon0));
		drag(8, R.id.sMoon1, 1024);
		assertEquals("25.00", text(8, R.id.tMoon1));
		Start.waitFor(() -> deviceWeather().MoonColor16.Index[0] == 2048 && deviceWeather().MoonColor16.Index[1] == 1024);
	}

	@Test
	public void lightning() throws Exception {
		assertEquals("255", text(10, R.id.tLightningMask0));
		assertEquals("0", text(10, R.id.tLightningMask1));
		type(show(10, R.id.tLightningMask1), "15");
		assertEquals("15", text(10, R.id.tLightningMask1));
		Start.waitFor(() -> deviceWeather().LightningMask.Index[1] == 15);
	}

	@Test
	public void balance() throws Exception {
		assertEquals("100", text(11, R.id.tBalance0));
		assertEquals("1", text(11, R.id.tBalanceSumRamp));
		type(show(11, R.id.tBalance0), "80");
		assertEquals("80", text(11, R.id.tBalance0));
		// Balance values and the sum map one to one onto their bars.
		assertEquals(80, bar(11, R.id.sBalance0));
		drag(11, R.id.sBalance3, 50);
		assertEquals("50", text(11, R.id.tBalance3));
		type(show(11, R.id.tBalanceSum), "90");
		assertEquals("90", text(11, R.id.tBalanceSum));
		assertEquals(90, bar(11, R.id.sBalanceSum));
		type(show(11, R.id.tBalanceSumRamp), "3");
		assertEquals("3", text(11, R.id.tBalanceSumRamp));
		// One wait covers all four edits; the ramp is read from the expert report and the rest
		// from the weather report.
		Start.waitFor(() -> { tExpertWeather w = deviceWeather(); 
			return w.Balance.Index[0] == 80 && w.Balance.Index[3] == 50 && w.BalanceSum == 90 && deviceExpert().BalanceSumRamp == 3; });
	}
}
