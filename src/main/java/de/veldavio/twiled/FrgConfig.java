/*
 * Shows and edits the device settings held in the shared TWILED.config and TWILED.expert objects,
 * and shows the live readings from TWILED.info. onCreateView binds each setting to a text and
 * seekbar pair. Tapping a text opens a Dialog whose Callback parses the typed percentage, converts
 * it to raw units, redraws and sends it through mComm. Dragging a seekbar clamps the raw progress
 * against its neighbouring sliders, stores it, redraws and sends it. Each display method returns
 * early unless the fragment is attached, so display() can be called at any time, but setComm must
 * come before any edit because every edit path calls mComm without a null check.
 */
package de.veldavio.twiled;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/** A config fragment containing some config.
 */
public class FrgConfig extends Fragment {
    private static final boolean D = false;
    private static final String TAG = "ECOTWILED 1x4.Cfg";

    /**
     * Gate for every editing view; it starts false, so the views stay disabled until
     * setEnabled(true) arrives, and display() applies it again each time.
     */
    private boolean enabled;
	/**
	 * Used after every accepted edit to push config or expert values; it is dereferenced without a
	 * null check.
	 */
	private Comm mComm;

    /**
     * Each setting has a text, showing a percentage (the time lapse shows a plain integer), and a
     * seekbar, whose progress is the raw value from 0 to MAX_LCDFAN.
     */
    private TextView tTimeLapse;
    private SeekBar sTimeLapse;
    private TextView tLCDBLMin;
    private SeekBar sLCDBLMin;
    private TextView tLCDBLMax;
    private SeekBar sLCDBLMax;
    private TextView tLCDBLNight;
    private SeekBar sLCDBLNight;
    private TextView tFanLow;
    private SeekBar sFanLow;
    private TextView tFanHigh;
    private SeekBar sFanHigh;
    private TextView tFanOff;
    private SeekBar sFanOff;

    /**
     * Row containers for the readings; displayInfo hides a row whenever its reading equals
     * MEASURE_NONE.
     */
    private LinearLayout lVoltage;
    private TextView tVoltage;
    private LinearLayout lTempBoard;
    private TextView tTempBoard;
    private LinearLayout lTempWater;
    private TextView tTempWater;
    private LinearLayout lTempSlave;
    private TextView tTempSlave;
    private TextView tError;

    /** Sets the current comm object to use.
     */
    public void setComm(Comm comm)
    {
    	mComm = comm;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.config, container, false);

		// Find and keep all config relevant views for display
    	tTimeLapse = (TextView)v.findViewById(R.id.tTimeLapse);
    	sTimeLapse = (SeekBar)v.findViewById(R.id.sTimeLapse);
    	tLCDBLMin = (TextView)v.findViewById(R.id.tLCDBLMin);
    	sLCDBLMin = (SeekBar)v.findViewById(R.id.sLCDBLMin);
    	tLCDBLMax = (TextView)v.findViewById(R.id.tLCDBLMax);
    	sLCDBLMax = (SeekBar)v.findViewById(R.id.sLCDBLMax);
    	tLCDBLNight = (TextView)v.findViewById(R.id.tLCDBLNight);
    	sLCDBLNight = (SeekBar)v.findViewById(R.id.sLCDBLNight);
    	tFanLow = (TextView)v.findViewById(R.id.tFanLow);
    	sFanLow = (SeekBar)v.findViewById(R.id.sFanLow);
    	tFanHigh = (TextView)v.findViewById(R.id.tFanHigh);
    	sFanHigh = (SeekBar)v.findViewById(R.id.sFanHigh);
    	tFanOff = (TextView)v.findViewById(R.id.tFanOff);
    	sFanOff = (SeekBar)v.findViewById(R.id.sFanOff);

		// Find and keep all info relevant views for display
    	lVoltage = (LinearLayout)v.findViewById(R.id.lVoltage);
    	tVoltage = (TextView)v.findViewById(R.id.tVoltage);
    	lTempBoard = (LinearLayout)v.findViewById(R.id.lTempBoard);
    	tTempBoard = (TextView)v.findViewById(R.id.tTempBoard);
    	lTempWater = (LinearLayout)v.findViewById(R.id.lTempWater);
    	tTempWater = (TextView)v.findViewById(R.id.tTempWater);
    	lTempSlave = (LinearLayout)v.findViewById(R.id.lTempSlave);
    	tTempSlave = (TextView)v.findViewById(R.id.tTempSlave);
    	tError = (TextView)v.findViewById(R.id.tError);

    	// Define listeners for all views which does respond on an action
    	tTimeLapse.setOnClickListener(new OnClickText());
    	// Both listener classes switch on the view id, so each view's own instance finds its
    	// setting by id alone.
    	sTimeLapse.setOnSeekBarChangeListener(new OnChangeSeekBar());
    	tLCDBLMin.setOnClickListener(new OnClickText());
    	sLCDBLMin.setOnSeekBarChangeListener(new OnChangeSeekBar());
    	tLCDBLMax.setOnClickListener(new OnClickText());
    	sLCDBLMax.setOnSeekBarChangeListener(new OnChangeSeekBar());
    	tLCDBLNight.setOnClickListener(new OnClickText());
    	sLCDBLNight.setOnSeekBarChangeListener(new OnChangeSeekBar());
    	tFanLow.setOnClickListener(new OnClickText());
    	sFanLow.setOnSeekBarChangeListener(new OnChangeSeekBar());
    	tFanHigh.setOnClickListener(new OnClickText());
    	sFanHigh.setOnSeekBarChangeListener(new OnChangeSeekBar());
    	tFanOff.setOnClickListener(new OnClickText());
    	sFanOff.setOnSeekBarChangeListener(new OnChangeSeekBar());

    	// Define maximum for the percentage seekbars to 100%
    	sLCDBLMax.setMax(BuildConfig.MAX_LCDFAN);
    	sLCDBLMin.setMax(BuildConfig.MAX_LCDFAN);
    	sLCDBLNight.setMax(BuildConfig.MAX_LCDFAN);
    	sFanHigh.setMax(BuildConfig.MAX_LCDFAN);
    	sFanLow.setMax(BuildConfig.MAX_LCDFAN);
    	sFanOff.setMax(BuildConfig.MAX_LCDFAN);

    	// Read BuildConfig and hide missing functionality
    	if (!BuildConfig.LCD) {
    		v.findViewById(R.id.lLCD).setVisibility(View.GONE);
        }
    	if (!BuildConfig.Fan) {
    		v.findViewById(R.id.lFan).setVisibility(View.GONE);
        }
    	if (!BuildConfig.TempBoard) {
    		// displayInfo sets the visibility of lTempBoard, lTempSlave and lVoltage again on
    		// every call, based on the readings, after this initial hiding.
    		v.findViewById(R.id.lTempBoard).setVisibility(View.GONE);
        }
    	if (!BuildConfig.Slave) {
    		v.findViewById(R.id.lTempSlave).setVisibility(View.GONE);
        }
    	if (!BuildConfig.Voltage) {
    		v.findViewById(R.id.lVoltage).setVisibility(View.GONE);
        }

    	return v;
	}

	@Override
	public void onResume() {
		// The shared TWILED objects may change while the fragment is paused, so every value is
		// read again on resume.
		super.onResume();

		// Refresh all views
		display();
	}

	/** Displays this tab.
	 */
	public void display() {
    	// The enable state is applied first, then the three groups of values are filled from the
    	// shared objects.
    	setEnabled();
		displayInfo();
		displayConfig();
		displayExpert();
	}

	/** Set enable state out of config tab activity.
	 */
	public void setEnabled(boolean e)
	{
		// Views are only touched on a real change; display() applies the current state regardless.
		if (enabled != e) {
			enabled = e;
	    	setEnabled();
		}
	}

	/** Enables all views.
	 */
	private void setEnabled()
	{
		// The view fields are assigned in onCreateView, so before attachment or during removal
		// they may not exist and the call is skipped.
		if (!isAdded() || isDetached() || isRemoving()) return;

		// Enable all views only if the whole config activity is enabled.
		tTimeLapse.setEnabled(enabled);
		sTimeLapse.setEnabled(enabled);
		tLCDBLMin.setEnabled(enabled);
		sLCDBLMin.setEnabled(enabled);
		tLCDBLMax.setEnabled(enabled);
		sLCDBLMax.setEnabled(enabled);
		tLCDBLNight.setEnabled(enabled);
		sLCDBLNight.setEnabled(enabled);
		tFanLow.setEnabled(enabled);
		sFanLow.setEnabled(enabled);
		tFanHigh.setEnabled(enabled);
		sFanHigh.setEnabled(enabled);
		// The fan off level is not adjustable in fan mode 1.
		tFanOff.setEnabled(enabled && TWILED.expert.FanMode != tExpert.FMO_WATER);
		sFanOff.setEnabled(enabled && TWILED.expert.FanMode != tExpert.FMO_WATER);
	}

	/** Displays expert state.
	 */
	public void displayExpert()
	{
		if (!isAdded() || isDetached() || isRemoving()) return;

		// Raw values become percentages with one decimal in the default locale; for example, with
		// a maximum of 200, a raw 75 shows as 37.5.
		tLCDBLNight.setText(String.format(Locale.getDefault(),"%.01f",TWILED.expert.LCDBLNight*100.0/BuildConfig.MAX_LCDFAN));
		sLCDBLNight.setProgress(TWILED.expert.LCDBLNight);
		tFanOff.setText(String.format(Locale.getDefault(),"%.01f",TWILED.expert.FanOff*100.0/BuildConfig.MAX_LCDFAN));
		sFanOff.setProgress(TWILED.expert.FanOff);
	}

	/** Displays config state.
	 */
	public void displayConfig()
	{
		if (!isAdded() || isDetached() || isRemoving()) return;

		// TimeLapse is shown and used as the seekbar progress unscaled.
		tTimeLapse.setText(String.format(Locale.getDefault(),"%d",TWILED.config.TimeLapse));
		sTimeLapse.setProgress(TWILED.config.TimeLapse);
		tLCDBLMin.setText(String.format(Locale.getDefault(),"%.01f",TWILED.config.LCDBLMin*100.0/BuildConfig.MAX_LCDFAN));
		sLCDBLMin.setProgress(TWILED.config.LCDBLMin);
		tLCDBLMax.setText(String.format(Locale.getDefault(),"%.01f",TWILED.config.LCDBLMax*100.0/BuildConfig.MAX_LCDFAN));
		sLCDBLMax.setProgress(TWILED.config.LCDBLMax);
		tFanLow.setText(String.format(Locale.getDefault(),"%.01f",TWILED.config.FanLow*100.0/BuildConfig.MAX_LCDFAN));
		sFanLow.setProgress(TWILED.config.FanLow);
		tFanHigh.setText(String.format(Locale.getDefault(),"%.01f",TWILED.config.FanHigh*100.0/BuildConfig.MAX_LCDFAN));
		sFanHigh.setProgress(TWILED.config.FanHigh);
	}

	/** Displays info state.
	 */
	public void displayInfo()
	{
		if (!isAdded() || isDetached() || isRemoving()) return;

		// Display voltage if read
		if (TWILED.info.Voltage == tInfo.MEASURE_NONE) lVoltage.setVisibility(View.GONE);
		else lVoltage.setVisibility(View.VISIBLE);
		// Voltage is held in hundredths, so a raw 1234 shows as 12.34 Volt; the text is set even
		// while the row is hidden.
		tVoltage.setText(String.format(Locale.getDefault(),"%.02f Volt",TWILED.info.Voltage/100.0));

		// Display TempBoard if read
		if (TWILED.info.TempBoard == tInfo.MEASURE_NONE) lTempBoard.setVisibility(View.GONE);
		else lTempBoard.setVisibility(View.VISIBLE);
		// Temperature formatting and unit choice come from the config object.
		tTempBoard.setText(TWILED.config.formatTemperatureUnit(TWILED.info.TempBoard));

		// Display TempWater if read
		if (TWILED.info.TempWater == tInfo.MEASURE_NONE) lTempWater.setVisibility(View.GONE);
		else lTempWater.setVisibility(View.VISIBLE);
		tTempWater.setText(TWILED.config.formatTemperatureUnit(TWILED.info.TempWater));

		// Display TempSlave if read
		if (TWILED.info.TempSlave == tInfo.MEASURE_NONE) lTempSlave.setVisibility(View.GONE);
		else lTempSlave.setVisibility(View.VISIBLE);
		tTempSlave.setText(TWILED.config.formatTemperatureUnit(TWILED.info.TempSlave));

		// Display error codes if any
		String s = "";
		// Each set error bit appends a newline and its message, so a non-empty text starts with a
		// newline, and two set bits, such as overtemperature and RTC, give two lines; an Error of
		// 0 leaves s empty and clears older messages.
		if ((TWILED.info.Error & tInfo.ERR_OVERTEMP)!=0)
			s += "\n" + getString(R.string.error_overtemp);
		if ((TWILED.info.Error & tInfo.ERR_UNDERVOLT)!=0)
			s += "\n" + getString(R.string.error_undervolt);
		if ((TWILED.info.Error & tInfo.ERR_QUARZ)!=0)
			s += "\n" + getString(R.string.error_quarz);
		if ((TWILED.info.Error & tInfo.ERR_CHECKSUM)!=0)
			s += "\n" + getString(R.string.error_checksum);
		if ((TWILED.info.Error & tInfo.ERR_RAMFULL)!=0)
			s += "\n" + getString(R.string.error_ramfull);
		if ((TWILED.info.Error & tInfo.ERR_TEMPBOARD)!=0)
			s += "\n" + getString(R.string.error_tempboard);
		if ((TWILED.info.Error & tInfo.ERR_RTC)!=0)
			s += "\n" + getString(R.string.error_rtc);
		if ((TWILED.info.Error & tInfo.ERR_PWM)!=0)
			s += "\n" + getString(R.string.error_pwm);
		tError.setText(s);
	}

	/** Called whenever a text is clicked and a dialog to edit it should popup.
	 */
    private class OnClickText implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
			// The clicked view is handed to the Dialog and comes back in Callback.onPositive,
			// which switches on the same text id; the time lapse accepts integers only, the
			// percentage fields also accept decimals.
			Dialog dlg = new Dialog(v, getActivity(), new Callback());
    		switch (v.getId()) {
    		case R.id.tTimeLapse:
    			dlg.showEditText(getString(R.string.config_timelapse), getString(R.string.config_timelapse_dlg), InputType.TYPE_CLASS_NUMBER);
    			break;
    		case R.id.tLCDBLMin:
    			dlg.showEditText(getString(R.string.config_lcdblmin), getString(R.string.config_lcdblmin_dlg), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    			break;
    		case R.id.tLCDBLMax:
    			dlg.showEditText(getString(R.string.config_lcdblmax), getString(R.string.config_lcdblmax_dlg), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    			break;
    		case R.id.tLCDBLNight:
    			dlg.showEditText(getString(R.string.config_lcdblnight), getString(R.string.config_lcdblnight_dlg), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    			break;
    		case R.id.tFanLow:
    			dlg.showEditText(getString(R.string.config_fanlow), getString(R.string.config_fanlow_dlg), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    			break;
    		case R.id.tFanHigh:
    			dlg.showEditText(getString(R.string.config_fanhigh), getString(R.string.config_fanhigh_dlg), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    			break;
    		case R.id.tFanOff:
    			dlg.showEditText(getString(R.string.config_fanoff), getString(R.string.config_fanoff_dlg), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    			break;
    		}
    	}
    };

    /** A dialog has closed, do something now.
     */
	private class Callback implements Dialog.Callback {
		@Override
		public void onPositive(View v, String sInput) {
			// v is the text view that opened the dialog, so the cases match the text ids, not the
			// seekbar ids.
			switch (v.getId()) {
			case R.id.tTimeLapse:
	    		// A parse failure, such as empty or non-numeric input, leaves the setting
	    		// unchanged and sends nothing; an exception from displayConfig or setConfig is
	    		// swallowed as well, after the value has been stored.
	    		try {
					// The typed integer is stored as entered, with no range check; only the
					// seekbar position is limited by its maximum.
					TWILED.config.TimeLapse = Integer.parseInt(sInput);
					displayConfig();
					mComm.setConfig();
	    		} catch (Exception e) {
				}
				break;
			case R.id.tLCDBLMax:
	    		try {
					// Percent to raw: with a maximum of 200, an input of 37.5 gives 37.5/100*200 =
					// 75. Unlike the seekbar path, this value is not ordered against LCDBLMin.
					TWILED.config.LCDBLMax = (int)Math.round(Float.parseFloat(sInput)/100.0*BuildConfig.MAX_LCDFAN);
					displayConfig();
					mComm.setConfig();
	    		} catch (Exception e) {
				}
				break;
			case R.id.tLCDBLMin:
	    		try {
					TWILED.config.LCDBLMin = (int)Math.round(Float.parseFloat(sInput)/100.0*BuildConfig.MAX_LCDFAN);
					displayConfig();
					mComm.setConfig();
	    		} catch (Exception e) {
				}
				break;
			case R.id.tLCDBLNight:
	    		try {
					// The night level lives in the expert object, so it is redrawn with
					// displayExpert and sent with setExpert instead of setConfig.
					TWILED.expert.LCDBLNight = (int)Math.round(Float.parseFloat(sInput)/100.0*BuildConfig.MAX_LCDFAN);
					displayExpert();
					mComm.setExpert();
	    		} catch (Exception e) {
				}
				break;
			case R.id.tFanLow:
				try {
					// Convert to internal representation
					TWILED.config.FanLow = (int)Math.round(Float.parseFloat(sInput)/100.0*BuildConfig.MAX_LCDFAN);
					displayConfig();
					mComm.setConfig();
	    		} catch (Exception e) {
				}
				break;
			case R.id.tFanHigh:
				try {
					TWILED.config.FanHigh = (int)Math.round(Float.parseFloat(sInput)/100.0*BuildConfig.MAX_LCDFAN);
					displayConfig();
					mComm.setConfig();
	    		} catch (Exception e) {
				}
				break;
			case R.id.tFanOff:
				try {
					// Like the night level, the fan off level belongs to the expert set and is
					// sent with setExpert.
					TWILED.expert.FanOff = (int)Math.round(Float.parseFloat(sInput)/100.0*BuildConfig.MAX_LCDFAN);
					displayExpert();
					mComm.setExpert();
	    		} catch (Exception e) {
				}
				break;
			}
		}
	}

    /** Called whenever a slider changed and the config parameter should be saved
     *  to the sensor. This also takes care of consistency by limiting the user inputs.
     */
    private class OnChangeSeekBar implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { }

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only drags by the user are handled; the setProgress calls here and in the display
			// methods report fromUser false, so they neither re-enter the clamping nor send again.
			if (!fromUser) return;

    		switch (seekBar.getId()) {
    		case R.id.sTimeLapse:
				// The raw progress is stored directly, with no percentage scaling.
				TWILED.config.TimeLapse = progress;
				displayConfig();
				mComm.setConfig();
    			break;
    		case R.id.sLCDBLMin:
    			// The LCD levels keep night <= min <= max, read from the neighbouring sliders.
    			// With max 150 and night 20, a drag to 170 becomes 150 and a drag to 10 becomes
    			// 20; if night exceeds max, the later night check wins.
    			int lcdblmax = sLCDBLMax.getProgress();
    			int lcdblnight = sLCDBLNight.getProgress();
    			if (progress > lcdblmax) progress = lcdblmax;
    			if (progress < lcdblnight) progress = lcdblnight;
    			// The clamped value is written back so the thumb cannot rest past its limit.
    			sLCDBLMin.setProgress(progress);
    			TWILED.config.LCDBLMin = progress;
				displayConfig();
				mComm.setConfig();
    			break;
    		case R.id.sLCDBLMax:
    			// Max is bounded only from below by min; its upper bound is the seekbar maximum.
    			int lcdblmin = sLCDBLMin.getProgress();
    			if (progress < lcdblmin) progress = lcdblmin;
    			sLCDBLMax.setProgress(progress);
    			TWILED.config.LCDBLMax = progress;
				displayConfig();
				mComm.setConfig();
    			break;
    		case R.id.sLCDBLNight:
    			// The variable declared in the sLCDBLMin case is reused here, because a switch
    			// shares one scope; night is bounded only from above by min.
    			lcdblmin = sLCDBLMin.getProgress();
    			if (progress > lcdblmin) progress = lcdblmin;
    			sLCDBLNight.setProgress(progress);
    			TWILED.expert.LCDBLNight = progress;
    			displayExpert();
				mComm.setExpert();
    			break;
    		case R.id.sFanLow:
    			// The fan levels follow the same pattern, keeping off <= low <= high.
    			int fanhigh = sFanHigh.getProgress();
    			int fanoff = sFanOff.getProgress();
    			if (progress > fanhigh) progress = fanhigh;
    			if (progress < fanoff) progress = fanoff;
    			sFanLow.setProgress(progress);
    			TWILED.config.FanLow = progress;
				displayConfig();
				mComm.setConfig();
    			break;
    		case R.id.sFanHigh:
    			int fanlow = sFanLow.getProgress();
    			if (progress < fanlow) progress = fanlow;
    			sFanHigh.setProgress(progress);
    			TWILED.config.FanHigh = progress;
				displayConfig();
				mComm.setConfig();
    			break;
    		case R.id.sFanOff:
    			// FanOff is capped by FanLow; its slider is disabled by setEnabled while the fan
    			// mode is FMO_WATER.
    			fanlow = sFanLow.getProgress();
    			if (progress > fanlow) progress = fanlow;
    			sFanOff.setProgress(progress);
    			TWILED.expert.FanOff = progress;
				displayExpert();
				mComm.setExpert();
    			break;
    		}
		}
	};
}
