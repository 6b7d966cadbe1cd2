/*
 * Shows and edits one lightning mask number per colour channel, stored in
 * TWILED.expertWeather.LightningMask. display() applies the enabled state, writes the channel
 * labels from TWILED.config and then the values. Tapping a value opens a number dialog whose
 * callback stores the parsed integer, refreshes the values and calls mComm.setExpertWeather().
 */
package de.veldavio.twiled;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

public class FrgLightning extends Fragment {

	private static final String TAG = "ECOTWILED 1x4.ExW";
	private static final boolean D = false;

	/**
	 * Sized for twelve channels, but only the first BuildConfig.COUNT_CHANNELS entries are filled
	 * or shown.
	 */
	private TextView[] tLightningMask = new TextView[12], tNameLightningMask = new TextView[12];

	private Comm mComm;
	private boolean enabled;

	public void setComm(Comm c) {
		mComm = c;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.lightning, container, false);

		// Look up the per-channel views by name.
		for (int i = 0; i < tLightningMask.length; i++) {
			String name;
			name = "tLightningMask" + Integer.toString(i);
			tLightningMask[i] =
					(TextView)rootView.findViewById(rootView.getResources().getIdentifier(name, "id", getActivity().getPackageName()));
			name = "tNameLightningMask" + Integer.toString(i);
			tNameLightningMask[i] =
					(TextView)rootView.findViewById(rootView.getResources().getIdentifier(name, "id", getActivity().getPackageName()));
			// getIdentifier returns 0 for a missing name, so the layout must define all twelve ids
			// of each kind or this listener call fails on a null view.
			tLightningMask[i].setOnClickListener(new OnClickTextLightningMask(i));
		}

		// hide channels from 4 on
		for (int i = BuildConfig.COUNT_CHANNELS; i < tNameLightningMask.length; i++) {
			tNameLightningMask[i].setVisibility(TextView.GONE);
			tLightningMask[i].setVisibility(TextView.GONE);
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

	/**
	 * Same change-only rule as the other fragments: the views are touched only when the flag
	 * differs.
	 */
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
		for (TextView t : tLightningMask)
			t.setEnabled(enabled);
	}

	public void displayExpertWeather() {
		if(!isAdded() || isDetached() || isRemoving()) {
			return;
		}
		// The first failing channel logs the error and returns, so the later channels keep their
		// old text.
		for (int i = 0; i < BuildConfig.COUNT_CHANNELS; i++) {
			try {
				tLightningMask[i].setText(String.format(Locale.getDefault(), "%d", TWILED.expertWeather.LightningMask.Index[i]));
			} catch (Exception e) {
				Log.e(TAG, "displayExpertWeather failed", e);
				return;
			}
		}
	}

	public void displayConfig() {
		if(!isAdded() || isDetached() || isRemoving()) {
			return;
		}
		for (int i = 0; i < BuildConfig.COUNT_CHANNELS; i++) {
			try {
				String name;
				name = tConfig.getLetterChannel(i);
				// The label is the channel letter plus the colour name, indexed by that channel's
				// ColorName entry. An out-of-range index throws, is logged and ends the loop.
				name += ": " + this.getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[i]];
				tNameLightningMask[i].setText(name);
			} catch (Exception e) {
				Log.e(TAG, "displayConfig failed", e);
				return;
			}
		}
	}

	private class OnClickTextLightningMask implements View.OnClickListener {
		int channel;

		OnClickTextLightningMask(int ch) {
			channel = ch;
		}

		@Override
		public void onClick(View v) {
			Dialog dlg = new Dialog(v, getActivity(), new CallbackLightningMask(channel));
			String name;
			name = tConfig.getLetterChannel(channel);
			name += ": " + getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[channel]];
			// The channel label is the format argument of the lightningmask_dlg message.
			// TYPE_CLASS_NUMBER alone offers only unsigned whole numbers.
			dlg.showEditText(getString(R.string.lightningmask_title), String.format(getString(R.string.lightningmask_dlg), name), InputType.TYPE_CLASS_NUMBER);
		}
	}
	private class CallbackLightningMask implements Dialog.Callback {
		int channel;

		CallbackLightningMask(int ch) {
			channel = ch;
		}

		@Override
		public void onPositive(View v, String text) {
			try {
				// Empty or non-numeric text throws here, so nothing is stored or sent. On success
				// the display is refreshed before the value goes to the device.
				TWILED.expertWeather.LightningMask.Index[channel] = Integer.parseInt(text);
				displayExpertWeather();
				mComm.setExpertWeather();
			} catch (Exception e) {
			}
			return;
		}
	}
}
