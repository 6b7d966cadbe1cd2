/*
 * Checks the expert pages 9 and 12 against the stub's default state: the shown values, typed and
 * clicked edits, which controls each radio choice enables, and, by polling, that the stub's expert
 * and config lines end up holding the edits.
 */
package de.veldavio.twiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.veldavio.twiled.stub.Start;

import org.junit.Test;

public class ExpertTest extends ConnectedApp {
	String text(int page, int id) {
		// show() switches the pager to the page each time, so fields of any page can be read in
		// any order.
		return this.<TextView>show(page, id).getText().toString();
	}

	boolean checked(int page, int id) {
		return this.<CompoundButton>show(page, id).isChecked();
	}

	@Test
	public void expert() throws Exception {
		assertEquals("100", text(9, R.id.tTWIBitrate));
		assertEquals("1.0", text(9, R.id.tChartScale));
		assertEquals("60", text(9, R.id.tTZBias));
		assertTrue(checked(9, R.id.rbtFMOWater) && checked(9, R.id.rbtCHMTempWater) && checked(9, R.id.rbtCelsius));
		assertTrue(checked(9, R.id.rbt24h) && checked(9, R.id.rbt16x2));
		TextView low = show(9, R.id.tTempWaterLow);
		assertEquals("24.0", low.getText().toString());
		assertTrue(low.isEnabled());
		type(show(9, R.id.tTWIBitrate), "200");
		assertEquals("200", text(9, R.id.tTWIBitrate));
		type(show(9, R.id.tChartScale), "2.5");
		assertEquals("2.5", text(9, R.id.tChartScale));
		type(show(9, R.id.tTZDaylightMonth), "4");
		assertEquals("4", text(9, R.id.tTZDaylightMonth));
		type(show(9, R.id.tTZBias), "-60");
		assertEquals("-60", text(9, R.id.tTZBias));
		type(show(9, R.id.tTempWaterHigh), "26.5");
		assertEquals("26.5", text(9, R.id.tTempWaterHigh));
		show(9, R.id.rbtFahrenheit).performClick();
		// Switching to Fahrenheit converts the shown values: 24.0 * 1.8 + 32 = 75.2, and 26.5
		// gives 79.7.
		assertEquals("75.2", low.getText().toString());
		assertEquals("79.7", text(9, R.id.tTempWaterHigh));
		assertEquals("82.4", text(9, R.id.tCloudTempWater));
		show(9, R.id.rbtCHMTempBoard).performClick();
		show(9, R.id.rbt12h).performClick();
		show(9, R.id.rbt20x4).performClick();
		show(9, R.id.rbtFMOLED).performClick();
		assertFalse(low.isEnabled());
		// Values with one decimal are stored as tenths: 2.5 becomes ChartScale 25, and 26.5
		// becomes TempWaterHigh 265.
		Start.waitFor(() -> { tExpert e = deviceExpert(); return e.TWIBitrate == 200 && e.ChartScale == 25
				&& e.TimeZone.DaylightMonth == 4 && e.TimeZone.Bias == -60 && e.TempWaterHigh == 265 && e.ChartMode == 1 && e.FanMode == 0; });
		Start.waitFor(() -> { tConfig c = deviceConfig(); return c.isFlagFahrenheit() && c.isFlagAMPM() && c.isFlagLCD20X4(); });
	}

	@Test
	public void jmpPin() throws Exception {
		assertTrue(checked(12, R.id.rbtJMPCooler));
		TextView coolLow = show(12, R.id.tTempCoolLow), heatLow = show(12, R.id.tTempHeatLow);
		assertEquals("25.0", coolLow.getText().toString());
		assertEquals("23.0", heatLow.getText().toString());
		assertTrue(coolLow.isEnabled());
		assertFalse(heatLow.isEnabled());
		type(coolLow, "24.5");
		assertEquals("24.5", coolLow.getText().toString());
		show(12, R.id.rbtJMPHeater).performClick();
		// Choosing heater swaps which low limit can be edited; the wait lets the page update.
		Start.waitFor(() -> heatLow.isEnabled() && !coolLow.isEnabled());
		// The typed 24.5 is stored as 245.
		Start.waitFor(() -> deviceExpert().TempCoolLow == 245 && deviceExpert().JMPMode == 4);
	}

	@Test
	public void withoutWaterTemperatureItsControlsAreDisabled() throws Exception {
		// state() runs after connect, so the page changes only once the app reads the stub again,
		// which the first waitFor covers. The checks after it follow which controls depend on the
		// water temperature and which stay usable, such as the timer choice and the board cloud
		// temperature.
		state("00FA0136", "7FFF0136");
		View coolLow = show(12, R.id.tTempCoolLow);
		Start.waitFor(() -> !coolLow.isEnabled());
		assertFalse(show(12, R.id.rbtJMPHeater).isEnabled());
		assertTrue(show(12, R.id.rbtJMPTimer).isEnabled());
		assertFalse(show(9, R.id.tTempWaterLow).isEnabled());
		assertFalse(show(9, R.id.tCloudTempWater).isEnabled());
		assertFalse(show(9, R.id.rbtFMOWater).isEnabled());
		assertTrue(show(9, R.id.tCloudTempBoard).isEnabled());
	}
}
