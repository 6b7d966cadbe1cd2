/*
 * Draws the samples of TWILED.chart.Chart as a line chart on a bitmap the size of the display,
 * shown in one ImageView. Sample index 0 is at the right edge and each higher index lies further
 * left and one ChartInterval further back in time, counted from the device time in
 * TWILED.info.DateTime. The vertical range comes from the present samples rounded outward to tens,
 * with grid lines and labels every 10 units; the line colour and label format depend on
 * TWILED.expert.ChartMode. Tapping the chart or the page becoming visible asks Comm for a refresh.
 */
package de.veldavio.twiled;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FrgChart extends Fragment {
	// Debugging
	private static final String TAG = "ECOTWILED 1x4.Cha";
	private static final boolean D = false;

	// Enabled
	private boolean enabled;

	private ImageView imgChart;

	// Member Objects
	private Comm mComm;

	public FrgChart() {
	}

	public void setComm(Comm comm) {
		mComm = comm;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.chart, container, false);

		imgChart = (ImageView) rootView.findViewById(R.id.imgChart);

		imgChart.setOnClickListener(new OnClick());

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		display();
	}

	// onConfigurationChanged
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Redrawn because the display width and height used for the bitmap change with
		// orientation.
		display();
	}

	// Display
	public void display() {
		setEnabled();

		displayChart();
	}

	// setEnabled
	public void setEnabled(boolean e) {
		if (enabled != e) {
			enabled = e;
			setEnabled();
		}
	}

	/**
	 * Only the attach check runs; this page has no controls to switch, so the enabled flag has no
	 * visible effect.
	 */
	private void setEnabled() {
		if (!isAdded() || isDetached() || isRemoving()) {
			return;
		}
	}

	// displayChart
	public void displayChart() {
		if (!isAdded() || isDetached() || isRemoving()) {
			return;
		}

		try {
			final int w = getResources().getDisplayMetrics().widthPixels;
			final int h = getResources().getDisplayMetrics().heightPixels;
			int i;

			// A new bitmap is made on every call and set on the view before drawing, so invalidate
			// at the end shows the finished picture.
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();

			imgChart.setImageBitmap(bitmap);

			int count = TWILED.chart.Chart.length;

			int cmin, cmax;

			paint.setColor(Color.DKGRAY);
			paint.setStrokeWidth(1);
			int x_old = Integer.MAX_VALUE;
			for (i = 0; i < count; i++) {
				// Needs at least two samples, since count - 1 is the divisor; with one sample the
				// division throws and the exception is logged.
				int x = w - i * w / (count - 1);
				// Grid lines are kept at least 100 px apart; x_old starts at MAX_VALUE so the
				// right edge is always drawn. With w = 1080 and count = 49, i = 4 sits 90 px left
				// and is skipped, i = 5 sits 110 px left and is drawn.
				if (x_old - x >= 100) {
					x_old = x;
					canvas.drawLine(x, 0, x, h, paint);
				}
			}

			// MEASURE_NONE marks a missing sample. Without any sample only the grid is drawn.
			int first = 0;
			while (first < count - 1 && TWILED.chart.Chart[first] == tInfo.MEASURE_NONE) first++;
			// The search stops at count - 1 to stay in range, so a missing sample there means
			// every sample is missing.
			if (TWILED.chart.Chart[first] == tInfo.MEASURE_NONE) {
				imgChart.invalidate();
				return;
			} else {
				// The range starts from the newest present sample and skips missing samples.
				cmin = cmax = TWILED.chart.Chart[first];
				for (i = first + 1; i < count; i++) {
					int c = TWILED.chart.Chart[i];
					if (c != tInfo.MEASURE_NONE) {
						if (c < cmin) {
							cmin = c;
						}
						if (c > cmax) {
							cmax = c;
						}
					}
				}
			}

			// Rounds outward to tens and pads by 5: a range of 237..262 becomes 225..275.
			cmin = (int) Math.floor(cmin * 0.1) * 10 - 5;
			cmax = (int) Math.ceil(cmax * 0.1) * 10 + 5;

			// Lines fall on the multiples of ten inside the range, 230 to 270 in that example;
			// cmax - cmin is at least 10, so the division is safe.
			for (int c = cmin + 5; c < cmax; c += 10) {
				// Canvas y grows downward, so larger values get smaller y.
				int y = h - (c - cmin) * h / (cmax - cmin);
				canvas.drawLine(0, y, w, y, paint);
			}

			switch (TWILED.expert.ChartMode) {
				case tExpert.CHM_TEMPWATER:
					paint.setColor(Color.BLUE);
					break;
				case tExpert.CHM_TEMPBOARD:
					paint.setColor(Color.RED);
					break;
				case tExpert.CHM_VOLTAGE:
					paint.setColor(Color.BLACK);
					break;
				case tExpert.CHM_TEMPSLAVE:
					paint.setColor(Color.rgb(255, 128, 0));
					break;
				// Any other mode keeps the dark grey used for the grid.
				default:
					break;
			}

			paint.setStrokeWidth(5);
			int x_old1 = 0, y_old = 0, c_old = tInfo.MEASURE_NONE;
			for (i = 0; i < count; i++) {
				int c = TWILED.chart.Chart[i];
				int x = w - i * w / (count - 1);
				// y is also computed for missing samples but is used only when both ends of a
				// segment are present.
				int y = h - (c - cmin) * h / (cmax - cmin);
				// A missing sample on either end breaks the line, leaving a visible gap.
				if (c != tInfo.MEASURE_NONE && c_old != tInfo.MEASURE_NONE) {
					canvas.drawLine(x_old1, y_old, x, y, paint);
				}
				x_old1 = x;
				y_old = y;
				c_old = c;
			}

			int c;

			paint.setColor(Color.WHITE);
			paint.setTextSize(24);

			for (c = cmin + 5; c < cmax; c += 10) {
				String s;
				int y = h - (c - cmin) * h / (cmax - cmin);
				switch (TWILED.expert.ChartMode) {
					case tExpert.CHM_VOLTAGE:
						// Voltage is stored in hundredths: 1230 shows as 12.30 V.
						s = String.format(Locale.getDefault(), "%.02f", c / 100.0) + " V";
						break;
					default:
						s = TWILED.config.formatTemperatureUnit(c);
						break;
				}
				paint.setTextAlign(Paint.Align.LEFT);
				// Each label is drawn at both the left and right edges.
				canvas.drawText(s, 5, y, paint);
				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(s, w - 5, y, paint);
			}

			Calendar cal = Calendar.getInstance();
			// The device stores years as an offset from 2000 and months from 1, while Calendar
			// counts months from 0.
			cal.set(Calendar.YEAR, TWILED.info.DateTime.Year + 2000);
			cal.set(Calendar.MONTH, TWILED.info.DateTime.Month - 1);
			cal.set(Calendar.DAY_OF_MONTH, TWILED.info.DateTime.Day);
			cal.set(Calendar.HOUR_OF_DAY, TWILED.info.DateTime.Hour);
			cal.set(Calendar.MINUTE, TWILED.info.DateTime.Minute);
			cal.set(Calendar.SECOND, TWILED.info.DateTime.Second);
			cal.set(Calendar.MILLISECOND, 0);
			Date date = cal.getTime();
			long ms = date.getTime();
			x_old1 = Integer.MAX_VALUE;
			for (i = 0; i < count; i++) {
				// Subtracted before any label is drawn, so index 0 is labelled one interval before
				// the device time.
				ms -= TWILED.expert.ChartInterval * 60 * 1000;
				int x = w - i * w / (count - 1);
				// Uses the same 100 px spacing rule as the vertical grid, so time labels sit on
				// those grid lines.
				if (x_old1 - x >= 100) {
					x_old1 = x;
					date.setTime(ms);
					String s = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
					paint.setTextAlign(Paint.Align.RIGHT);
					canvas.drawText(s, x, 25, paint);
					// Each time label is drawn near the top and near the bottom.
					canvas.drawText(s, x, h - 5, paint);
				}
			}

			imgChart.invalidate();
		} catch (Exception e) {
			Log.e(TAG, "displayChart failed", e);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// mComm is used directly, so setComm must have been called before the page becomes
			// visible.
			mComm.refresh();
		}
	}

	private class OnClick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Tapping the chart requests the same refresh as showing the page.
			mComm.refresh();
		}
	}
}
