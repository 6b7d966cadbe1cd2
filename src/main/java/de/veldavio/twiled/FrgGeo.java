package de.veldavio.twiled;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FrgGeo extends Fragment {

private static final String TAG = "ECOTWILED 1x4.Cfg";

private static final boolean D = false;

/**
 * Only the day buttons and the Now button check this for null. The other edit handlers call it
 * directly, so setComm must run before the user can edit anything.
 */
private Comm mComm;

public void setComm(Comm comm) {
	mComm = comm;
}

private ImageView imgMap;

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// All view fields are bound here, so updateGeo and displayMoon can only run after the view
	// exists.
	View rootView = inflater.inflate(R.layout.geo, container, false);
	tDate = (TextView) rootView.findViewById(R.id.tDate);
	tTime = (TextView) rootView.findViewById(R.id.tTime);
	sTime = (SeekBar) rootView.findViewById(R.id.sTime);
	imgMap = (ImageView) rootView.findViewById(R.id.imgMap);
	tLat = (TextView) rootView.findViewById(R.id.tLat);
	tLon = (TextView) rootView.findViewById(R.id.tLon);
	Button bNow = (Button) rootView.findViewById(R.id.bNow);
	tSunAz = (TextView) rootView.findViewById(R.id.tSunAz);
	tSunAlt = (TextView) rootView.findViewById(R.id.tSunAlt);
	tSunRise = (TextView) rootView.findViewById(R.id.tSunRise);
	tSunSet = (TextView) rootView.findViewById(R.id.tSunSet);
	tMoonAz = (TextView) rootView.findViewById(R.id.tMoonAz);
	tMoonAlt = (TextView) rootView.findViewById(R.id.tMoonAlt);
	tMoonRise = (TextView) rootView.findViewById(R.id.tMoonRise);
	tMoonSet = (TextView) rootView.findViewById(R.id.tMoonSet);
	tDayLength = (TextView) rootView.findViewById(R.id.tDayLength);
	tMoonPhase = (TextView) rootView.findViewById(R.id.tMoonPhase);
	imgMoon = (ImageView) rootView.findViewById(R.id.imgMoon);

	Button bDayPlus = (Button) rootView.findViewById(R.id.bDayPlus);
	Button bDayMinus = (Button) rootView.findViewById(R.id.bDayMinus);

	tDate.setOnClickListener(new OnClickText());
	tTime.setOnClickListener(new OnClickText());
	sTime.setOnSeekBarChangeListener(new OnChangeSeekBar());
	tLat.setOnClickListener(new OnClickText());
	tLon.setOnClickListener(new OnClickText());
	bNow.setOnClickListener(new OnClick());
	// The touch listener handles every event on the map. OnTouch turns a lift of the finger into a
	// new location.
	imgMap.setOnTouchListener(new OnTouch());

	bDayPlus.setOnClickListener(new OnClick());
	bDayMinus.setOnClickListener(new OnClick());

	return rootView;
}

private TextView tDate;
private TextView tTime;
private SeekBar sTime;
private TextView tLat;
private TextView tLon;
private TextView tSunAz;
private TextView tSunAlt;
private TextView tSunRise;
private TextView tSunSet;
private TextView tMoonAz;
private TextView tMoonAlt;
private TextView tMoonRise;
private TextView tMoonSet;
private TextView tDayLength;
private TextView tMoonPhase;
private ImageView imgMoon;

@Override
public void onResume() {
	super.onResume();
	// The view is refreshed from the shared state each time the fragment becomes visible again.
	display();
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	// Screen width can change on rotation, and the map's size and marker position both depend on
	// it.
	updateMap();
}

/**
 * displayInfo and displayConfig both call updateGeo, so one display call does the full
 * recalculation twice.
 */
public void display() {
	displayInfo();
	displayConfig();
}

public void displayConfig() {
	// getResources and getString need an attached activity, so updates are skipped while the
	// fragment is not added or is being removed.
	if (isAdded() && !isDetached() && !isRemoving()) {
		updateGeo();
	}
}

public void displayInfo() {
	if (isAdded() && !isDetached() && !isRemoving()) {
		updateGeo();
	}
}

/**
 * Draws the moon as a square bitmap the width of the screen. It first fills a half disc, then a
 * half ellipse whose half width is cos(age) times w/2, then the opposite half disc. Arcs are
 * filled because the paint keeps its default fill style. At age 0, x is w/2 and angle ends at -90.
 * The white right half is then painted over by the grey full-width ellipse half and the grey left
 * half, which gives a dark disc. At age π the colours swap and the disc turns fully white.
 */
public void displayMoon(double age) {
	if (isAdded() && !isDetached() && !isRemoving()) {
		try {
			// create bitmap and canvas.
			int w = getResources().getDisplayMetrics().widthPixels;
			Bitmap bDst = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bDst);
			Paint paint = new Paint();

			// The bitmap is attached before drawing. The invalidate call afterwards makes the view
			// show the drawn content.
			imgMoon.setImageBitmap(bDst);

			// half width of the terminator ellipse
			int angle;
			double x = Math.cos(age) * w / 2.0;
			int incol = Color.WHITE;
			int outcol = Color.DKGRAY;

			// A negative cos means the terminator bulges the other way. The half width is made
			// positive, and the lit and dark colours swap roles.
			if (x > 0) {
				angle = 90;
			} else {
				angle = -90;
				x = -x;
				int col = incol;
				incol = outcol;
				outcol = col;
			}

			if (age < Math.PI) {
				angle = 0 - angle;
			}

			paint.setColor(incol);
			canvas.drawArc(new RectF(0, 0, w, w), angle, 180f, false, paint);
			paint.setColor(outcol);
			canvas.drawArc(new RectF((float) (w / 2 - x), 0, (float) (w / 2 + x), w), angle, 180f, false, paint);
			canvas.drawArc(new RectF(0, 0, w, w), -angle, 180f, false, paint);

			// and display
			imgMoon.invalidate();
		} catch (Exception e) {
			Log.e(TAG, "displayMoon failed", e);
		}
	}
}

/**
 * Uses an equirectangular scale 2:1 in size. Longitude -1800..1800 tenths maps to x 0..w, and
 * latitude 900..-900 maps to y 0..h. For example, Lat 0 and Lon 0 put the red 30-pixel cross at
 * the centre.
 */
private void updateMap() {

	// create bitmap and canvas.
	int w = getResources().getDisplayMetrics().widthPixels;
	int h = w / 2;

	// Sizing the view to exactly w by w/2 keeps it on the same scale that OnTouch inverts.
	imgMap.getLayoutParams().height = h;
	imgMap.getLayoutParams().width = w;
	imgMap.requestLayout();

	Bitmap map = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	Canvas canvas = new Canvas(map);
	Paint paint = new Paint();

	// set bitmap
	imgMap.setImageBitmap(map);

	// draw Aim
	paint.setColor(Color.RED);
	paint.setStrokeWidth(3);

	float x = (float) ((TWILED.config.Lon + 1800) * w / 3600.0);
	float y = (float) ((900 - TWILED.config.Lat) * h / 1800.0);
	canvas.drawLine(x + 15, y, x - 15, y, paint);
	canvas.drawLine(x, y + 15, x, y - 15, paint);

	// and display
	imgMap.invalidate();
}

private void updateGeo() {

	// update date & time
	Calendar cal = Calendar.getInstance();
	// The Calendar is in the default time zone, so the fields are read as local time. Jiffy counts
	// units of 10 ms.
	cal.set(Calendar.YEAR, TWILED.info.DateTime.Year + 2000);
	cal.set(Calendar.MONTH, TWILED.info.DateTime.Month - 1);
	cal.set(Calendar.DAY_OF_MONTH, TWILED.info.DateTime.Day);
	cal.set(Calendar.HOUR_OF_DAY, TWILED.info.DateTime.Hour);
	cal.set(Calendar.MINUTE, TWILED.info.DateTime.Minute);
	cal.set(Calendar.SECOND, TWILED.info.DateTime.Second);
	cal.set(Calendar.MILLISECOND, TWILED.info.DateTime.Jiffy * 10);
	Date d = cal.getTime();

	// set date and time
	String s = DateFormat.getDateInstance(DateFormat.SHORT).format(d);
	tDate.setText(s);
	s = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(d);
	tTime.setText(s);
	// Progress is the minute of the day: 13:30 gives 810, within 0..1439.
	sTime.setProgress(TWILED.info.DateTime.Hour * 60 + TWILED.info.DateTime.Minute);

	// set location
	tLat.setText(String.format(Locale.getDefault(), "%.01f", TWILED.config.Lat / 10.0));
	tLon.setText(String.format(Locale.getDefault(), "%.01f", TWILED.config.Lon / 10.0));

	// update map
	updateMap();

	// do the astro calculations!

	double JD0 = I.getCalcJD(TWILED.info.DateTime.Day, TWILED.info.DateTime.Month, TWILED.info.DateTime.Year + 2000);

	// geodetic coordinates
	double geoLon = TWILED.config.Lon / 10.0 * (Math.PI / 180);
	double geoLat = TWILED.config.Lat / 10.0 * (Math.PI / 180);

	// This is the zone offset in hours at that instant, with daylight saving included. For
	// example, 7200000 ms gives 2.0.
	double GMTOffset = TimeZone.getDefault().getOffset(cal.getTimeInMillis()) / 1000.0 / 3600.0;

	// current moment as Julian date (UT)
	double JD = JD0 + (TWILED.info.DateTime.Hour - GMTOffset + TWILED.info.DateTime.Minute / 60.0 + TWILED.info.DateTime.Second / 3600.0) / 24;
	// I.DeltaT is taken as seconds and converted to days.
	double JD2000 = JD + I.DeltaT / 24. / 3600.;

	double GMST = I.getGMST(JD);									// Greenwich Mean Sidereal Time
	double LMST = I.getGMST2LMST(GMST, geoLon);						// Local Mean Sidereal Time
	Coor obs = I.getObserver2EquCart(geoLon, geoLat, 0, GMST);

	// The factor 15 and π/180 turn LMST, taken as hours, into radians.
	Coor coorSun = I.getSunPosition(JD2000, geoLat, Math.PI / 180 * (15.0 * LMST));
	Coor coorMoon = I.getMoonPosition(coorSun, JD2000, obs, 15.0 * LMST * (Math.PI / 180));

	Rise riseSun = I.getSunRise(JD0, geoLon, geoLat, GMTOffset, false);
	Rise riseMoon = I.getMoonRise(JD0, geoLon, geoLat, GMTOffset, false);

	double fAlt = coorSun.alt * (180 / Math.PI);
	double fAz = coorSun.az * (180 / Math.PI);

	tSunAz.setText(String.format(Locale.getDefault(), "%.01f°", fAz));
	tSunAlt.setText(String.format(Locale.getDefault(), "%.01f°", fAlt));

	tSunRise.setText(I.HHMM(riseSun.rise));
	tSunSet.setText(I.HHMM(riseSun.set));

	// and moon
	fAlt = coorMoon.alt * (180 / Math.PI);
	fAz = coorMoon.az * (180 / Math.PI);

	tMoonAz.setText(String.format(Locale.getDefault(), "%.01f°", fAz));
	tMoonAlt.setText(String.format(Locale.getDefault(), "%.01f°", fAlt));

	tMoonRise.setText(I.HHMM(riseMoon.rise));
	tMoonSet.setText(I.HHMM(riseMoon.set));

	// If either time is NaN, the day length is left blank rather than computed.
	if (Double.isNaN(riseSun.set) || Double.isNaN(riseSun.rise)) {
		tDayLength.setText("");
	} else {
		double Dur = riseSun.set - riseSun.rise;
		// A set earlier than the rise wraps across midnight. Rise 22.0 and set 6.5 give -15.5 + 24
		// = 8.5 h, which becomes 510 minutes, shown as 8 and 30.
		if (Dur < 0)
			Dur += 24;
		int dur = (int) Geo.round(Dur * 60);
		tDayLength.setText(String.format(Locale.getDefault(), getString(R.string.hours), dur / 60, dur % 60));
	}

	// moon
	tMoonPhase.setText(String.format(Locale.getDefault(), "%.01f%%", coorMoon.phase * 100 ));

	displayMoon(coorMoon.moonAge);

}

private class OnClickText implements View.OnClickListener {

	@Override
	public void onClick(View v) {

		// The tapped view is passed to the dialog, and Callback later switches on that same view's
		// id to know which field was edited.
		Dialog dlg = new Dialog(v, getActivity(), new Callback());

		switch (v.getId()) {
		case R.id.tDate:

			// The prompt shows today's date in the same SHORT format that Callback parses.
			dlg.showEditText(
					getString(R.string.config_date),
					String.format(getString(R.string.config_date_dlg),
							DateFormat.getDateInstance(DateFormat.SHORT).format(Calendar.getInstance().getTime())),
					InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
			break;

		case R.id.tTime:
			dlg.showEditText(
					getString(R.string.config_time),
					String.format(getString(R.string.config_time_dlg),
							DateFormat.getTimeInstance(DateFormat.MEDIUM).format(Calendar.getInstance().getTime())),
					InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
			break;

		case R.id.tLat:
			dlg.showEditText(getString(R.string.config_lat), getString(R.string.config_lat_dlg),
					InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			break;

		case R.id.tLon:
			dlg.showEditText(getString(R.string.config_lon), getString(R.string.config_lon_dlg),
					InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			break;
		}

	}
}

/**
 * Each input is parsed with the format used to display it. On a parse failure the shared state is
 * left unchanged and nothing is sent.
 */
private class Callback implements Dialog.Callback {
	@Override
	public void onPositive(View v, String text) {
		switch (v.getId()) {
		case R.id.tDate:
			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(DateFormat.getDateInstance(DateFormat.SHORT).parse(text));
				// Only the date fields are copied, so the time of day stays as it was. 2024 is
				// stored as 24.
				TWILED.info.DateTime.Year = cal.get(Calendar.YEAR) - 2000;
				TWILED.info.DateTime.Month = cal.get(Calendar.MONTH) + 1;
				TWILED.info.DateTime.Day = cal.get(Calendar.DAY_OF_MONTH);
				updateGeo();
				mComm.setInfo(true, false, false);
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
			break;

		case R.id.tTime:
			try {
				Calendar cal = Calendar.getInstance();

				// MEDIUM includes seconds. If parsing fails, the SHORT format is tried next and
				// seconds are set to zero.
				cal.setTime(DateFormat.getTimeInstance(DateFormat.MEDIUM).parse(text));
				TWILED.info.DateTime.Hour = cal.get(Calendar.HOUR_OF_DAY);
				TWILED.info.DateTime.Minute = cal.get(Calendar.MINUTE);
				TWILED.info.DateTime.Second = cal.get(Calendar.SECOND);
				TWILED.info.DateTime.Jiffy = 0;
				updateGeo();
				mComm.setInfo(true, false, false);

			} catch (Exception e) {
				Log.d(TAG, e.toString());

				try {
					// try if its without seconds
					Calendar cal = Calendar.getInstance();
					cal.setTime(DateFormat.getTimeInstance(DateFormat.SHORT).parse(text));
					TWILED.info.DateTime.Hour = cal.get(Calendar.HOUR_OF_DAY);
					TWILED.info.DateTime.Minute = cal.get(Calendar.MINUTE);
					TWILED.info.DateTime.Second = 0;
					TWILED.info.DateTime.Jiffy = 0;
					updateGeo();
					mComm.setInfo(true, false, false);

				} catch (Exception e2) {
					Log.d(TAG, e2.toString());
				}
			}
			break;

		case R.id.tLat:
			try {
				// Degrees are stored as rounded tenths: "52.34" becomes 523.
				TWILED.config.Lat = Math.round(Float.parseFloat(text) * 10);
				updateGeo();
				mComm.setConfig();
			} catch (Exception e) {
				// ignore!
			}
			break;

		case R.id.tLon:
			try {
				TWILED.config.Lon = Math.round(Float.parseFloat(text) * 10);
				updateGeo();
				mComm.setConfig();
			} catch (Exception e) {
				// ignore!
			}
			break;
		}
	}

}

private class OnClick implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bDayPlus:
		case R.id.bDayMinus:
			Calendar cal = Calendar.getInstance();
			// Only the date is loaded into the Calendar. Its time fields stay at the current clock
			// time, which does not affect the day arithmetic.
			cal.set(Calendar.YEAR, TWILED.info.DateTime.Year + 2000);
			cal.set(Calendar.MONTH, TWILED.info.DateTime.Month - 1);
			cal.set(Calendar.DAY_OF_MONTH, TWILED.info.DateTime.Day);
			// The date moves by one calendar day, also across a daylight saving change, and
			// Calendar handles month and year rollover.
			cal.add(Calendar.DAY_OF_MONTH, v.getId() == R.id.bDayPlus ? 1 : -1);
			TWILED.info.DateTime.Year = cal.get(Calendar.YEAR) - 2000;
			TWILED.info.DateTime.Month = cal.get(Calendar.MONTH) + 1;
			TWILED.info.DateTime.Day = cal.get(Calendar.DAY_OF_MONTH);
			displayInfo();
			if (mComm != null) {
				mComm.setInfo(true, false, false);
			}
			break;
		case R.id.bNow:
			TWILED.info.setNow();
			displayInfo();
			if (mComm != null) {
				// Now also resets TimeLapse to 1, and the config is sent before the info.
				TWILED.config.TimeLapse = 1;
				mComm.setConfig();
				mComm.setInfo(true, false, false);
			}
			break;
		}
	}
}

private class OnChangeSeekBar implements SeekBar.OnSeekBarChangeListener {

	@Override
	public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
		// Programmatic changes are ignored. updateGeo calls setProgress, and reacting to that
		// would loop back into updateGeo.
		if (!fromUser) {
			return;
		}

		switch (v.getId()) {
		case R.id.sTime:
			// Progress 810 gives 13:30. Seconds and Jiffy keep their old values.
			TWILED.info.DateTime.Hour = progress / 60;
			TWILED.info.DateTime.Minute = progress % 60;
			updateGeo();
			mComm.setInfo(true, false, false);
			break;

		case R.id.sTimeLapse:

			TWILED.config.TimeLapse = progress;
			displayConfig();
			mComm.setConfig();
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}

private class OnTouch implements View.OnTouchListener {

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// aufsetzen
			break;
		case MotionEvent.ACTION_MOVE:
			// ziehen
			break;
		// Only lifting the finger changes the location. Down and move events are consumed with no
		// effect.
		case MotionEvent.ACTION_UP:
			// loslassen
			float x = event.getX();
			float y = event.getY();
			// This reverses the mapping in updateMap. Lifting at x = w/2, y = h/4 gives Lat 450
			// (45.0°) and Lon 0.
			float flat = (900 - y * 1800 / imgMap.getHeight());
			float flon = (x * 3600 / imgMap.getWidth() - 1800);

			TWILED.config.Lat = Math.round(flat);
			TWILED.config.Lon = Math.round(flon);
			updateGeo();
			mComm.setConfig();
			break;
		}

		return true;
	}

}
}
