/*
 * Shows and edits one moon brightness value per colour channel, stored in
 * TWILED.expertWeather.MoonColor16. Each channel has a seek bar holding the raw value and a text
 * view showing it as a percentage of BuildConfig.MAX_COLOR. display() sets the enabled state, then
 * the labels and bar tints from TWILED.config, then the values. Both the percentage dialog and
 * dragging the bar write into MoonColor16 and call mComm.setExpertWeather().
 */
package de.veldavio.twiled;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class FrgMoon extends Fragment {

	private static final String TAG = "ECOTWILED 1x4.ExM";
	private static final boolean D = false;

	private TextView[] tMoon = new TextView[12], tNameMoon = new TextView[12];
	/**
	 * The bars work in raw units, so their progress is the stored value itself rather than a
	 * percentage.
	 */
	private SeekBar[] sMoon = new SeekBar[12];

	private Comm mComm;
	private boolean enabled;

	public void setComm(Comm c) {
		mComm = c;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.moon, container, false);

		// Look up the per-channel views by name.
		for (int i = 0; i < tMoon.length; i++) {
			String name;
			name = "tMoon" + Integer.toString(i);
			tMoon[i] =
					(TextView)rootView.findViewById(rootView.getResources().getIdentifier(name, "id", getActivity().getPackageName()));
			name = "sMoon" + Integer.toString(i);
			sMoon[i] =
					(SeekBar)rootView.findViewById(rootView.getResources().getIdentifier(name, "id", getActivity().getPackageName()));
			name = "tNameMoon" + Integer.toString(i);
			tNameMoon[i] =
					(TextView)rootView.findViewById(rootView.getResources().getIdentifier(name, "id", getActivity().getPackageName()));
			tMoon[i].setOnClickListener(new OnClickTextMoon(i));
			// Each listener keeps its channel index, so a single class serves all twelve rows.
			sMoon[i].setOnSeekBarChangeListener(new OnChangeSeekBar(i));
		}

		// hide channels from 4 on
		for (int i = BuildConfig.COUNT_CHANNELS; i < tNameMoon.length; i++) {
			tNameMoon[i].setVisibility(TextView.GONE);
			tMoon[i].setVisibility(TextView.GONE);
			sMoon[i].setVisibility(TextView.GONE);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		display();
	}

	public void display() {
		setEnabled();
		displayConfig();
		displayExpertWeather();
	}

	public void setEnabled(boolean e) {
		if (enabled != e) {
			enabled = e;
			setEnabled();
		}
	}

	private void setEnabled() {
		if(!isAdded() || isDetached() || isRemoving()) {
			return;
		}
		for (TextView t : tMoon)
			t.setEnabled(enabled);
		for (SeekBar s : sMoon)
			s.setEnabled(enabled);
	}

	public void displayExpertWeather() {
		if(!isAdded() || isDetached() || isRemoving()) {
			return;
		}
		for (int i = 0; i < BuildConfig.COUNT_CHANNELS; i++) {
			try {
				int x = TWILED.expertWeather.MoonColor16.Index[i];
				// Percentage = 100 / MAX_COLOR × raw value, shown with two decimals in the default
				// locale. A raw value of a quarter of MAX_COLOR shows as 25.00, or 25,00 in
				// locales with a decimal comma.
				tMoon[i].setText(String.format(Locale.getDefault(), "%.02f", (100.0 / BuildConfig.MAX_COLOR * x)));
				sMoon[i].setProgress(x);
			} catch (Exception e) {
				Log.e(TAG, "displayExpertWeather failed", e);
			}
		}
	}

	public void displayConfig() {
		if(!isAdded() || isDetached() || isRemoving()) {
			return;
		}
		for (int i = 0; i < BuildConfig.COUNT_CHANNELS; i++) {
			try {
				if (tNameMoon == null) return;
				String name;
				name = tConfig.getLetterChannel(i);
				name += ": " + this.getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[i]];
				tNameMoon[i].setText(name);
				// The bar takes the colour from tConfig.Color for the channel's configured colour
				// name. Unlike FrgLightning, a failure here is logged and the loop moves on to the
				// next channel.
				sMoon[i].getProgressDrawable().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[i]], PorterDuff.Mode.SRC_IN);
				// SeekBar.getThumb exists only from API 16, so older devices keep an untinted
				// thumb.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						sMoon[i].getThumb().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[i]], PorterDuff.Mode.SRC_IN);
			} catch (Exception e) {
				Log.e(TAG, "displayConfig failed", e);
			}
		}
	}

	private class OnClickTextMoon implements View.OnClickListener {
		int channel;

		OnClickTextMoon(int ch) {
			channel = ch;
		}

		@Override
		public void onClick(View v) {
			Dialog dlg = new Dialog(v, getActivity(), new CallbackMoon(channel));
			String name;
			name = tConfig.getLetterChannel(channel);
			name += ": " + getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[channel]];
			dlg.showEditText(getResources().getString(R.string.moon_title), String.format(getResources().getString(R.string.moon_dlg), name), InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
	}
	private class CallbackMoon implements Dialog.Callback {
		int channel;

		CallbackMoon(int ch) {
			channel = ch;
		}

		@Override
		public void onPositive(View v, String text) {
			try {
				// Converts the entered percentage back to raw units, rounded to the nearest step.
				// For example, 50 becomes half of MAX_COLOR. The text is then rebuilt from the
				// rounded value, so input between steps is shown snapped to a step.
				int x = Math.round(Float.parseFloat(text) * BuildConfig.MAX_COLOR / 100f);
				TWILED.expertWeather.MoonColor16.Index[channel] = x;
				tMoon[channel].setText(String.format(Locale.getDefault(), "%.02f", (100.0 / BuildConfig.MAX_COLOR * x)));
				sMoon[channel].setProgress(x);
				mComm.setExpertWeather();
			} catch (Exception e) {}
		}
	}

	private class OnChangeSeekBar implements SeekBar.OnSeekBarChangeListener {
		int channel;

		OnChangeSeekBar(int ch) {
			channel = ch;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only drags by the user are stored and sent; setProgress calls from the display code
			// arrive with fromUser false. Each progress step of a drag makes its own
			// setExpertWeather call.
			if (fromUser) {
				TWILED.expertWeather.MoonColor16.Index[channel] = progress;
				tMoon[channel].setText(String.format(Locale.getDefault(), "%.02f", (100.0 / BuildConfig.MAX_COLOR * progress)));
				mComm.setExpertWeather();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}
}
