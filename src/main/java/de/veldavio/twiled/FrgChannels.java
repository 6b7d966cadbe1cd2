/*
 * Shows and edits the current brightness of each channel, held raw in
 * TWILED.info.ScheduleLine.Color16 and shown as a percentage of BuildConfig.MAX_COLOR, and the
 * colour name assigned to each channel in TWILED.config. Twelve rows are found by composed
 * resource ids, and rows from COUNT_CHANNELS upward are hidden. Seekbar drags and the percentage
 * dialog store the raw value and call mComm.setInfo; the colour spinner dialog stores the choice,
 * redraws names and tints and calls mComm.setConfig. Brightness controls are enabled only when the
 * fragment is enabled and the configured mode is manual.
 */
package de.veldavio.twiled;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

public class FrgChannels extends Fragment {
	// Debugging
	private static final String TAG = "ECOTWILED 1x4.Ch";
	private static final boolean D = false;

	// Enabled
	private boolean enabled;

	/**
	 * One slot per channel index; the index matches the numeric suffix of the layout ids.
	 */
	private TextView tColorName[] = new TextView[12];
	private TextView tColor[] = new TextView[12];
	private SeekBar sColor[] = new SeekBar[12];

	// Member Objects
	private Comm mComm;

	public FrgChannels() {
	}

	public void setComm(Comm comm) {
		mComm = comm;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.channels, container, false);

		for (int channel = 0; channel < tColorName.length; channel++) {
			String id = "tColorName" + Integer.toString(channel);
			tColorName[channel] = (TextView) rootView.findViewById(rootView.getResources().getIdentifier(id, "id", getActivity().getPackageName()));
			id = "tColor" + Integer.toString(channel);
			tColor[channel] = (TextView) rootView.findViewById(rootView.getResources().getIdentifier(id, "id", getActivity().getPackageName()));
			id = "sColor" + Integer.toString(channel);
			sColor[channel] = (SeekBar) rootView.findViewById(rootView.getResources().getIdentifier(id, "id", getActivity().getPackageName()));
			tColorName[channel].setOnClickListener(new OnClickTextColorName(channel));
			tColor[channel].setOnClickListener(new OnClickTextColor(channel));
			sColor[channel].setOnSeekBarChangeListener(new OnChangeSeekBar(channel));
		}

		// Only the first four channels are in use
		for (int channel = BuildConfig.COUNT_CHANNELS; channel < tColorName.length; channel++) {
			// Hidden rows keep their listeners and are still switched by setEnabled.
			tColorName[channel].setVisibility(View.GONE);
			tColor[channel].setVisibility(View.GONE);
			sColor[channel].setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		display();
	}

	// Display
	public void display() {
		setEnabled();
		displayInfo();
		displayConfig();
	}

	// setEnabled
	public void setEnabled(boolean e) {
		if (enabled != e) {
			enabled = e;
			setEnabled();
		}
	}

	private void setEnabled() {
		if (!isAdded() || isDetached() || isRemoving()) {
			return;
		}

		for (int channel = 0; channel < tColorName.length; channel++) {
			// Brightness editing needs manual mode as well, while the colour name stays editable
			// whenever the fragment is enabled.
			boolean enabledColor = (enabled && (TWILED.config.Mode == tConfig.MOD_MANUAL));
			tColorName[channel].setEnabled(enabled);
			tColor[channel].setEnabled(enabledColor);
			sColor[channel].setEnabled(enabledColor);
		}
	}

	// displayInfo
	public void displayInfo() {
		if (!isAdded() || isDetached() || isRemoving()) {
			return;
		}

		try {
			for (int channel = 0; channel < BuildConfig.COUNT_CHANNELS; channel++) {
				// Raw to percent: a raw value of half MAX_COLOR shows as 50.00, written with the
				// default locale's decimal separator.
				String s = String.format(Locale.getDefault(), "%.02f", TWILED.info.ScheduleLine.Color16.Index[channel] * 100.0 / BuildConfig.MAX_COLOR);
				tColor[channel].setText(s);
				sColor[channel].setProgress(TWILED.info.ScheduleLine.Color16.Index[channel]);
			}
		} catch (Exception e) {
			Log.e(TAG, "displayInfo failed", e);
		}
	}

	// displayConfig
	public void displayConfig() {
		if (!isAdded() || isDetached() || isRemoving()) {
			return;
		}

		try {
			for (int channel = 0; channel < BuildConfig.COUNT_CHANNELS; channel++) {
				String letterChannel = tConfig.getLetterChannel(channel);
				String nameColor = getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[channel]];
				String s = letterChannel + ": " + nameColor;
				tColorName[channel].setText(s);
				sColor[channel].getProgressDrawable().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[channel]], PorterDuff.Mode.SRC_IN);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					sColor[channel].getThumb().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[channel]], PorterDuff.Mode.SRC_IN);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "displayConfig failed", e);
		}
		// The mode in TWILED.config may have changed along with the names, so the enabled state of
		// the brightness controls is re-applied after them.
		setEnabled();
	}

	private class OnClickTextColor implements View.OnClickListener {
		int channel;

		OnClickTextColor(int c) {
			channel = c;
		}

		@Override
		public void onClick(View view) {
			Dialog dlg = new Dialog(view, getActivity(), new CallbackColor(channel));
			String letterChannel = tConfig.getLetterChannel(channel);
			String nameColor = getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[channel]];
			String s = letterChannel + ": " + nameColor;
			// Decimal input is allowed because the user types a percentage, not the raw value.
			dlg.showEditText(getString(R.string.channels_title), String.format(getString(R.string.channels_brightness_dlg), s),
					InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
	}

	private class CallbackColor implements Dialog.Callback {
		int channel;

		CallbackColor(int c) {
			channel = c;
		}

		@Override
		public void onPositive(View view, String s) {
			try {
				// Percent to raw: "25" gives 0.25 × MAX_COLOR, rounded to the nearest integer; the
				// value is not limited here, so entries above 100 give raw values above MAX_COLOR.
				int i = (int) Math.round(Double.parseDouble(s) / 100.0 * BuildConfig.MAX_COLOR);
				TWILED.info.ScheduleLine.Color16.Index[channel] = i;
				// displayInfo rebuilds the text and seekbar for every channel from the stored
				// values.
				displayInfo();
				// Same send as the seekbar path, made after the state and views are updated.
				mComm.setInfo(false, true, false);
			} catch (Exception ignored) {
			}
		}
	}


	private class OnClickTextColorName implements View.OnClickListener {
		int channel;

		OnClickTextColorName(int c) {
			channel = c;
		}

		@Override
		public void onClick(View view) {
			// Final so the anonymous OK listener below can read the spinner's selection.
			final Spinner sColorName;
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(String.format(getString(R.string.channels_colorname), tConfig.getLetterChannel(channel)));
			dialog.setMessage(R.string.channels_colorname_dlg);

			// ColorName
			ArrayAdapter<String> aaColorName = new ArrayAdapter<>(getActivity(),
					android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.name_color));
			sColorName = new Spinner(getActivity());
			sColorName.setAdapter(aaColorName);
			// Spinner positions match ColorName indices because both come from the same
			// R.array.name_color order.
			sColorName.setSelection(TWILED.config.ColorName.Index[channel]);
			dialog.setView(sColorName);

			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						TWILED.config.ColorName.Index[channel] = sColorName.getSelectedItemPosition();
						// Redraws names and tints at once and re-applies the enabled state before
						// the config is sent.
						displayConfig();
						mComm.setConfig();
					} catch (Exception ignored) {
					}
				}
			});
			dialog.show();
		}
	}

	private class OnChangeSeekBar implements SeekBar.OnSeekBarChangeListener {
		int channel;

		OnChangeSeekBar(int c) {
			channel = c;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags are stored and sent; setProgress from displayInfo reports fromUser
			// as false.
			if (fromUser) {
				// Updates only the text from the seekbar's own progress; the seekbar already shows
				// the value.
				String s = String.format(Locale.getDefault(), "%.02f", progress * 100.0 / BuildConfig.MAX_COLOR);
				tColor[channel].setText(s);
				TWILED.info.ScheduleLine.Color16.Index[channel] = progress;
				mComm.setInfo(false, true, false);
			}
		}
	}
}
