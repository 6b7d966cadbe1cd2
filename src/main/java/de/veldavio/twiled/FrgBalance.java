/*
 * Shows and edits a balance value for each channel and a balance sum, both held in
 * TWILED.expertWeather, plus the BalanceSumRamp value in TWILED.expert. onCreateView finds twelve
 * name/value/seekbar rows by building resource ids from a prefix and the channel index, and hides
 * every row from BuildConfig.COUNT_CHANNELS upward. display copies the shared TWILED state into
 * the views. Seekbar drags and dialog entries write back into that state, refresh the text, then
 * call Comm to send it. setComm must be called before the user can edit, because every listener
 * uses mComm directly.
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

public class FrgBalance extends Fragment {
	// Debugging
	private static final String TAG = "ECOTWILED 1x4.ExW";
	private static final boolean D = false;

	// Enabled
	private boolean enabled;

	/**
	 * Indexed by channel number, matching the numeric suffix of the layout ids; all twelve slots
	 * are filled, but only the first COUNT_CHANNELS are shown and kept in sync.
	 */
	private TextView tBalance[] = new TextView[12];
	private TextView tNameBalance[] = new TextView[12];
	private SeekBar sBalance[] = new SeekBar[12];

	private TextView tBalanceSum;
	private SeekBar sBalanceSum;

	private TextView tBalanceSumRamp;

	// Member Objects
	private Comm mComm;

	public FrgBalance() {
	}

	public void setComm(Comm comm) {
		mComm = comm;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.balance, container, false);

		for (int channel = 0; channel < tBalance.length; channel++) {
			String id = "tBalance" + Integer.toString(channel);
			// getIdentifier resolves a name such as "tBalance3" to its id at run time, so the
			// layout must define all twelve ids for each prefix, since each found view is used
			// right away.
			tBalance[channel] = (TextView) rootView.findViewById(rootView.getResources().getIdentifier(id, "id", getActivity().getPackageName()));
			id = "sBalance" + Integer.toString(channel);
			sBalance[channel] = (SeekBar) rootView.findViewById(rootView.getResources().getIdentifier(id, "id", getActivity().getPackageName()));
			id = "tNameBalance" + Integer.toString(channel);
			tNameBalance[channel] = (TextView) rootView.findViewById(rootView.getResources().getIdentifier(id, "id", getActivity().getPackageName()));
			tBalance[channel].setOnClickListener(new OnClickTextBalance(channel));
			sBalance[channel].setOnSeekBarChangeListener(new OnChangeSeekBar(channel));
		}

		tBalanceSum = (TextView) rootView.findViewById(R.id.tBalanceSum);
		sBalanceSum = (SeekBar) rootView.findViewById(R.id.sBalanceSum);

		tBalanceSumRamp = (TextView) rootView.findViewById(R.id.tBalanceSumRamp);

		// Channel -1 marks the sum controls; the shared listener and callback classes branch on
		// channel >= 0 to pick per-channel or sum state.
		tBalanceSum.setOnClickListener(new OnClickTextBalance(-1));
		sBalanceSum.setOnSeekBarChangeListener(new OnChangeSeekBar(-1));

		tBalanceSumRamp.setOnClickListener(new OnClickText());

		// Only the first four channels are in use
		for (int channel = BuildConfig.COUNT_CHANNELS; channel < tBalance.length; channel++) {
			// Hidden rows still exist, keep their listeners and are still switched by setEnabled;
			// only their visibility changes.
			tNameBalance[channel].setVisibility(View.GONE);
			tBalance[channel].setVisibility(View.GONE);
			sBalance[channel].setVisibility(View.GONE);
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
		// Enabled state is applied first, then names and tints, then the ramp value, then the
		// balance values.
		setEnabled();
		displayConfig();
		displayExpert();
		displayExpertWeather();
	}

	// setEnabled
	public void setEnabled(boolean e) {
		// Only a real change touches the views; display() re-applies the current flag either way.
		if (enabled != e) {
			enabled = e;
			setEnabled();
		}
	}

	private void setEnabled() {
		if (!isAdded() || isDetached() || isRemoving()) {
			return;
		}

		// Covers all twelve rows, including hidden ones, so every slot must have been found in
		// onCreateView.
		for (TextView v : tBalance) {
			v.setEnabled(enabled);
		}
		for (SeekBar v : sBalance) {
			v.setEnabled(enabled);
		}

		tBalanceSum.setEnabled(enabled);
		sBalanceSum.setEnabled(enabled);

		tBalanceSumRamp.setEnabled(enabled);
	}

	// displayExpertWeather
	public void displayExpertWeather() {
		if (!isAdded() || isDetached() || isRemoving()) {
			return;
		}

		try {
			for (int channel = 0; channel < BuildConfig.COUNT_CHANNELS; channel++) {
				int i = TWILED.expertWeather.Balance.Index[channel];
				tBalance[channel].setText(String.format(Locale.getDefault(), "%d", i));
				// The same value drives both the text and the seekbar; SeekBar keeps its progress
				// within 0..max even if the stored value lies outside that range.
				sBalance[channel].setProgress(i);
			}

			int i = TWILED.expertWeather.BalanceSum;
			tBalanceSum.setText(String.format(Locale.getDefault(), "%d", i));
			sBalanceSum.setProgress(i);
		} catch (Exception e) {
			// Any failure, such as an out-of-range index, is only logged, so rows before the
			// failing one keep their new values.
			Log.e(TAG, "displayExpertWeather failed", e);
		}
	}

	// displayExpert
	public void displayExpert() {
		if (!isAdded() || isDetached() || isRemoving()) {
			return;
		}

		try {
			tBalanceSumRamp.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.BalanceSumRamp));
		} catch (Exception e) {
			Log.e(TAG, "displayExpert failed", e);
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
				// One ColorName index selects both the name from R.array.name_color and the tint
				// from tConfig.Color, so the two arrays must line up by position.
				String nameColor = getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[channel]];
				String s = letterChannel + ": " + nameColor;
				tNameBalance[channel].setText(s);
				sBalance[channel].getProgressDrawable().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[channel]], PorterDuff.Mode.SRC_IN);
				// getThumb exists only from API 16, so older devices tint just the track.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					sBalance[channel].getThumb().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[channel]], PorterDuff.Mode.SRC_IN);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "displayConfig failed", e);
		}
	}

	private class OnClickText implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The clicked view is handed to the Dialog and comes back in the callback, whose
			// switch on its id picks the field to update.
			Dialog dlg = new Dialog(view, getActivity(), new Callback());
			switch (view.getId()) {
				case R.id.tBalanceSumRamp:
					// The signed flag lets the ramp be entered as a negative number.
					dlg.showEditText(getString(R.string.expert_balancesumramp),
							getString(R.string.expert_balancesumramp_dlg), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
					break;
			}
		}
	}

	private class Callback implements Dialog.Callback {
		@Override
		public void onPositive(View view, String s) {
			switch (view.getId()) {
				case R.id.tBalanceSumRamp:
					try {
						// A non-numeric entry throws here, so the stored value, the view and the
						// device all stay unchanged.
						TWILED.expert.BalanceSumRamp = Integer.parseInt(s);
						displayExpert();
						mComm.setExpert();
					} catch (Exception ignored) {
					}
					break;
			}
		}
	}

	private class OnClickTextBalance implements View.OnClickListener {
		int channel;

		OnClickTextBalance(int c) {
			channel = c;
		}

		@Override
		public void onClick(View view) {
			Dialog dlg = new Dialog(view, getActivity(), new CallbackBalance(channel));
			// A non-negative channel builds the prompt from its letter and colour name; -1 uses
			// the fixed sum texts.
			if (channel >= 0) {
				String letterChannel = tConfig.getLetterChannel(channel);
				String nameColor = getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[channel]];
				String s = letterChannel + ": " + nameColor;
				dlg.showEditText(getString(R.string.balance_title), String.format(getString(R.string.balance_dlg), s),
						InputType.TYPE_CLASS_NUMBER);
			} else {
				dlg.showEditText(getString(R.string.balancesum),
						getString(R.string.balancesum_dlg), InputType.TYPE_CLASS_NUMBER);
			}
		}
	}

	private class CallbackBalance implements Dialog.Callback {
		int channel;

		CallbackBalance(int c) {
			channel = c;
		}

		@Override
		public void onPositive(View view, String s) {
			try {
				// Parsing comes first, so bad input changes nothing and sends nothing.
				int i = Integer.parseInt(s);
				if (channel >= 0) {
					TWILED.expertWeather.Balance.Index[channel] = i;
					tBalance[channel].setText(String.format(Locale.getDefault(), "%d", i));
					// Programmatic setProgress reports fromUser as false, so OnChangeSeekBar does
					// not send a second time.
					sBalance[channel].setProgress(i);
				} else {
					TWILED.expertWeather.BalanceSum = i;
					tBalanceSum.setText(String.format(Locale.getDefault(), "%d", i));
					sBalanceSum.setProgress(i);
				}
				mComm.setExpertWeather();
			} catch (Exception ignored) {
			}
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
			// The fromUser check keeps setProgress calls from display() and the dialog from
			// writing back and sending again.
			if (fromUser) {
				if (channel >= 0) {
					TWILED.expertWeather.Balance.Index[channel] = progress;
					tBalance[channel].setText(String.format(Locale.getDefault(), "%d", progress));
				} else {
					TWILED.expertWeather.BalanceSum = progress;
					tBalanceSum.setText(String.format(Locale.getDefault(), "%d", progress));
				}
				// Sent on every progress step, so one drag produces many sends.
				mComm.setExpertWeather();
			}
		}
	}
}
