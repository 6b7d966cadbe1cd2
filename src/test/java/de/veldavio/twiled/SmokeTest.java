package de.veldavio.twiled;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import de.veldavio.twiled.stub.Controller;
import de.veldavio.twiled.stub.Start;

import org.junit.Test;

public class SmokeTest extends ConnectedApp {
	@Test
	public void geoLatitudeTyped() throws Exception {
		TextView lat = show(3, R.id.tLat);
		assertEquals("50.1", lat.getText().toString());
		type(lat, "48.1");
		Start.waitFor(() -> { tConfig c = new tConfig(); c.setString(Controller.line(0x82)); return c.Lat == 481; });
		assertEquals("48.1", lat.getText().toString());
	}
}
