/*
 * Shows and edits the device's expert settings and some display flags, all held in the shared
 * static objects TWILED.expert, TWILED.config and TWILED.info. onCreateView binds the views,
 * attaches listeners and hides sections switched off in BuildConfig. display() then sets which
 * controls are enabled and copies the model into them. A click on a value field opens a Dialog;
 * its Callback parses the text, stores it in TWILED.expert, sends it with mComm.setExpert() and
 * redraws. Radio changes write TWILED.expert or TWILED.config and send them through mComm. Each
 * radio group's tag holds the checked id the code set last, so checks made while displaying are
 * not sent back to the device.
 */
package de.veldavio.twiled;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;

public class FrgExpert extends Fragment
{
	/**
	 * With D false, parse failures in Callback and the radio trace messages are not logged at all;
	 * the catch blocks in displayExpert and displayConfig log without testing D.
	 */
	private static final String TAG = "ECOTWILED 1x4.Ex";
	private static final boolean D = false; // Debugging

	/**
	 * Each of these text fields shows one model value and opens an edit dialog when clicked;
	 * OnClickText and Callback pick the field by its view id.
	 */
	private TextView tPWMPrescaler; 
	private TextView tTWIBitrate; 
	private TextView tTempWaterLow; 
	private TextView tTempWaterHigh; 
	private TextView tCloudTempBoard; 
	private TextView tCloudTempWater; 
	private TextView tTempOffset; 
	private TextView tChartInterval; 
	private TextView tChartScale; 
	private TextView tRandomInit; 
	private TextView tTZBias; 
	private TextView tTZStandardMonth; 
	private TextView tTZStandardDay; 
	private TextView tTZStandardHour; 
	private TextView tTZStandardDayOfWeek; 
	private TextView tTZDaylightMonth; 
	private TextView tTZDaylightDay; 
	private TextView tTZDaylightHour; 
	private TextView tTZDaylightDayOfWeek; 
	/**
	 * Each group's tag stores the Integer id of the button last checked by this code, and
	 * OnChangeRadioButton compares against it.
	 */
	private RadioGroup rbtFMO; 
	private RadioGroup rbtCHM; 
	private RadioGroup rbtTempUnit; 
	private RadioGroup rbtTimeFormat; 
	private RadioGroup rbtLCDFormat; 
	private RadioButton rbtFMOLED; 
	private RadioButton rbtFMOWater; 
	private RadioButton rbtFMOWaterMaster; 
	private RadioButton rbtCHMTempWater; 
	private RadioButton rbtCHMTempBoard; 
	private RadioButton rbtCHMVoltage; 
	private RadioButton rbtCHMTempSlave; 
	private RadioButton rbtCelsius; 
	private RadioButton rbtFahrenheit; 
	private RadioButton rbt24h; 
	private RadioButton rbt12h; 
	private RadioButton rbt16x2; 
	private RadioButton rbt20x4;
	private RadioGroup rbtLang;
	private RadioButton rbtLangEnglish;
	private RadioButton rbtLangGerman;

	/**
	 * The handlers call mComm without a null check, so setComm must run before the user can touch
	 * any control.
	 */
	private Comm mComm;
	/**
	 * Starts false, so every control is disabled until setEnabled(true) is called with the new
	 * value.
	 */
	private boolean enabled;
	
	/**
	 * Stores the link that the handlers use to send expert and config data; it is not called from
	 * inside this class.
	 */
	public void setComm(Comm comm) {
		mComm = comm;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.expert, container, false);

        // The fields must be bound here because display() and the handlers use them without null
        // checks.
        tPWMPrescaler = (TextView) rootView.findViewById(R.id.tPWMPrescaler);
        tTWIBitrate = (TextView) rootView.findViewById(R.id.tTWIBitrate);
    	tTempWaterLow = (TextView) rootView.findViewById(R.id.tTempWaterLow);
    	tTempWaterHigh = (TextView) rootView.findViewById(R.id.tTempWaterHigh);
    	tCloudTempWater = (TextView) rootView.findViewById(R.id.tCloudTempWater);
    	tCloudTempBoard = (TextView) rootView.findViewById(R.id.tCloudTempBoard);
    	tTempOffset = (TextView) rootView.findViewById(R.id.tTempOffset);
    	tChartInterval = (TextView) rootView.findViewById(R.id.tChartInterval);
    	tChartScale = (TextView) rootView.findViewById(R.id.tChartScale);
    	tRandomInit = (TextView) rootView.findViewById(R.id.tRandomInit);
    	tTZBias = (TextView) rootView.findViewById(R.id.tTZBias);
    	tTZStandardMonth = (TextView) rootView.findViewById(R.id.tTZStandardMonth);
    	tTZStandardDay = (TextView) rootView.findViewById(R.id.tTZStandardDay);
    	tTZStandardHour = (TextView) rootView.findViewById(R.id.tTZStandardHour);
    	tTZStandardDayOfWeek = (TextView) rootView.findViewById(R.id.tTZStandardDayOfWeek);
    	tTZDaylightMonth = (TextView) rootView.findViewById(R.id.tTZDaylightMonth);
    	tTZDaylightDay = (TextView) rootView.findViewById(R.id.tTZDaylightDay);
    	tTZDaylightHour = (TextView) rootView.findViewById(R.id.tTZDaylightHour);
    	tTZDaylightDayOfWeek = (TextView) rootView.findViewById(R.id.tTZDaylightDayOfWeek);
    	rbtFMO = (RadioGroup) rootView.findViewById(R.id.rbtFMO);
    	rbtCHM = (RadioGroup) rootView.findViewById(R.id.rbtCHM);
    	rbtFMOLED = (RadioButton) rootView.findViewById(R.id.rbtFMOLED);
    	rbtFMOWater = (RadioButton) rootView.findViewById(R.id.rbtFMOWater);
    	rbtFMOWaterMaster = (RadioButton) rootView.findViewById(R.id.rbtFMOWaterMaster);
    	rbtCHMTempWater = (RadioButton) rootView.findViewById(R.id.rbtCHMTempWater);
    	rbtCHMTempBoard = (RadioButton) rootView.findViewById(R.id.rbtCHMTempBoard);
    	rbtCHMVoltage = (RadioButton) rootView.findViewById(R.id.rbtCHMVoltage);
    	rbtCHMTempSlave = (RadioButton) rootView.findViewById(R.id.rbtCHMTempSlave);
    	rbtLang = (RadioGroup) rootView.findViewById(R.id.rbtLang);
    	rbtTempUnit = (RadioGroup) rootView.findViewById(R.id.rbtTempUnit);
    	rbtTimeFormat = (RadioGroup) rootView.findViewById(R.id.rbtTimeFormat);
    	rbtLCDFormat = (RadioGroup) rootView.findViewById(R.id.rbtLCDFormat);
    	rbtLangEnglish = (RadioButton) rootView.findViewById(R.id.rbtLangEnglish);
    	rbtLangGerman = (RadioButton) rootView.findViewById(R.id.rbtLangGerman);
    	rbtCelsius = (RadioButton) rootView.findViewById(R.id.rbtCelsius);
    	rbtFahrenheit = (RadioButton) rootView.findViewById(R.id.rbtFahrenheit);
    	rbt24h = (RadioButton) rootView.findViewById(R.id.rbt24h);
    	rbt12h = (RadioButton) rootView.findViewById(R.id.rbt12h);
    	rbt16x2 = (RadioButton) rootView.findViewById(R.id.rbt16x2);
    	rbt20x4 = (RadioButton) rootView.findViewById(R.id.rbt20x4);

    	// A separate OnClickText instance is made for each field, but all of them behave the same
    	// way and dispatch on view.getId().
    	tPWMPrescaler.setOnClickListener(new OnClickText());
    	tTWIBitrate.setOnClickListener(new OnClickText());
    	tTempWaterLow.setOnClickListener(new OnClickText());
    	tTempWaterHigh.setOnClickListener(new OnClickText());
    	tCloudTempBoard.setOnClickListener(new OnClickText());
    	tCloudTempWater.setOnClickListener(new OnClickText());
    	tTempOffset.setOnClickListener(new OnClickText());
    	tChartInterval.setOnClickListener(new OnClickText());
    	tChartScale.setOnClickListener(new OnClickText());
    	tRandomInit.setOnClickListener(new OnClickText());
    	tTZBias.setOnClickListener(new OnClickText());
    	tTZStandardMonth.setOnClickListener(new OnClickText());
    	tTZStandardDay.setOnClickListener(new OnClickText());
    	tTZStandardHour.setOnClickListener(new OnClickText());
    	tTZStandardDayOfWeek.setOnClickListener(new OnClickText());
    	tTZDaylightMonth.setOnClickListener(new OnClickText());
    	tTZDaylightDay.setOnClickListener(new OnClickText());
    	tTZDaylightHour.setOnClickListener(new OnClickText());
    	tTZDaylightDayOfWeek.setOnClickListener(new OnClickText());
    	// All six groups share the same handler type, and each one tracks its own last id in its
    	// own tag.
    	rbtFMO.setOnCheckedChangeListener(new OnChangeRadioButton());
    	rbtCHM.setOnCheckedChangeListener(new OnChangeRadioButton());
    	rbtLang.setOnCheckedChangeListener(new OnChangeRadioButton());
    	rbtTempUnit.setOnCheckedChangeListener(new OnChangeRadioButton());
    	rbtTimeFormat.setOnCheckedChangeListener(new OnChangeRadioButton());
    	rbtLCDFormat.setOnCheckedChangeListener(new OnChangeRadioButton());

    	// hide elements
    	if (!BuildConfig.PWMPrescaler) {
    		rootView.findViewById(R.id.lPWMPrescaler).setVisibility(View.GONE);
    	}
    	if (!BuildConfig.Chart) {
    		rootView.findViewById(R.id.lChart).setVisibility(View.GONE);
    	}
    	if (!BuildConfig.Fan) {
    		rootView.findViewById(R.id.lFan).setVisibility(View.GONE);
    	}
    	if (!BuildConfig.Language) {
    		rootView.findViewById(R.id.lLang).setVisibility(View.GONE);
    	}
    	// With no board sensor, the board chart button and the board cloud row are hidden but
    	// still enabled by setEnabled().
    	if (!BuildConfig.TempBoard) {
    		rbtCHMTempBoard.setVisibility(View.GONE);
    		rootView.findViewById(R.id.lCloudTempBoard).setVisibility(View.GONE);
    	}
    	// Without slave support, both the water-master fan option and the slave-temperature chart
    	// option are hidden.
    	if (!BuildConfig.Slave) {
    		rbtFMOWaterMaster.setVisibility(View.GONE);
    		rbtCHMTempSlave.setVisibility(View.GONE);
    	}
    	if (!BuildConfig.Voltage) {
    		rbtCHMVoltage.setVisibility(View.GONE);
    	}

        return rootView;
    }
	/**
	 * The model may have changed while the fragment was off screen, so each resume redraws
	 * everything.
	 */
	@Override
	public void onResume() {
		super.onResume();
		display();
	}
	
	/**
	 * setEnabled() runs first, then displayInfo() applies the same enable rules again, and the two
	 * value passes fill the config radios and the expert values.
	 */
	public void display() {
		setEnabled();
		displayInfo();
		displayConfig();
		displayExpert();
	}
	
	/**
	 * Only a real change of the flag causes the controls to be updated, so repeated calls with the
	 * same value do nothing.
	 */
	public void setEnabled(boolean e) {
		if (enabled != e) {
			enabled = e;
			setEnabled();
		}
	}
	
	/**
	 * Uses the current enabled flag together with TWILED.info, so it must be re-run when either of
	 * them changes.
	 */
	private void setEnabled()
	{
		// Skipped while the fragment is not attached or is being removed, when the bound views
		// should not be touched.
		if (isAdded() && !isDetached() && !isRemoving()) {
			tPWMPrescaler.setEnabled(enabled);
			tTWIBitrate.setEnabled(enabled);
			// The water low and high fields need three things: the fragment enabled,
			// TWILED.info.TempWater not MEASURE_NONE, and a FanMode other than 0. This is the
			// same rule the fan-mode radio handler applies when FanMode changes.
			tTempWaterLow.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE && TWILED.expert.FanMode != tExpert.FMO_LED);
			tTempWaterHigh.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE && TWILED.expert.FanMode != tExpert.FMO_LED);
			// Controls tied to water temperature stay disabled while TWILED.info.TempWater is
			// MEASURE_NONE.
			tCloudTempWater.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE);
			tCloudTempBoard.setEnabled(enabled);
			tTempOffset.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE);
			// The LED fan mode needs no water sensor, so only the enabled flag controls it.
			rbtFMOLED.setEnabled(enabled);
			rbtFMOWater.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE);
			rbtFMOWaterMaster.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE);
			rbtCHMTempWater.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE);
			rbtCHMTempBoard.setEnabled(enabled);
			rbtCHMVoltage.setEnabled(enabled);
			// Unlike the other chart options, the slave chart depends on TWILED.info.TempSlave
			// rather than TempWater.
			rbtCHMTempSlave.setEnabled(enabled && TWILED.info.TempSlave != tInfo.MEASURE_NONE);
			tChartInterval.setEnabled(enabled);
			tChartScale.setEnabled(enabled);
			tRandomInit.setEnabled(enabled);
			tTZBias.setEnabled(enabled);
			tTZStandardMonth.setEnabled(enabled);
			tTZStandardDay.setEnabled(enabled);
			tTZStandardHour.setEnabled(enabled);
			tTZStandardDayOfWeek.setEnabled(enabled);
			tTZDaylightMonth.setEnabled(enabled);
			tTZDaylightDay.setEnabled(enabled);
			tTZDaylightHour.setEnabled(enabled);
			tTZDaylightDayOfWeek.setEnabled(enabled);
			rbtLangEnglish.setEnabled(enabled);
			rbtLangGerman.setEnabled(enabled);
			rbtCelsius.setEnabled(enabled);
			rbtFahrenheit.setEnabled(enabled);
			rbt24h.setEnabled(enabled);
			rbt12h.setEnabled(enabled);
			rbt16x2.setEnabled(enabled);
			rbt20x4.setEnabled(enabled);
		}
	}
	
	/**
	 * Called when TWILED.info changes; the only part of this screen that depends on it is the
	 * enable state, so that is all it redraws.
	 */
	public void displayInfo()
	{
		if (isAdded() && !isDetached() && !isRemoving()) {
			setEnabled();
		}
	}
	
	/**
	 * Copies TWILED.expert into the controls; Callback also calls it after every dialog to show
	 * the stored value again.
	 */
	public void displayExpert()
	{
		if (isAdded() && !isDetached() && !isRemoving()) {
			try {
				// Integer fields use the default locale for digits, so the shown text follows the
				// device language.
				tPWMPrescaler.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.PWMPrescaler));
				tTWIBitrate.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.TWIBitrate));
				// The tag is set before setChecked so that, when the group fires onCheckedChanged,
				// checkedId equals the tag and nothing is sent back to the device.
				switch (TWILED.expert.FanMode) {
				case tExpert.FMO_LED:
					rbtFMO.setTag(Integer.valueOf(R.id.rbtFMOLED));
					rbtFMOLED.setChecked(true);
					break;
				case tExpert.FMO_WATER:
					rbtFMO.setTag(Integer.valueOf(R.id.rbtFMOWater));
					rbtFMOWater.setChecked(true);
					break;
				case tExpert.FMO_WATERMASTER:
					rbtFMO.setTag(Integer.valueOf(R.id.rbtFMOWaterMaster));
					rbtFMOWaterMaster.setChecked(true);
					break;
				}
				// Temperatures go through TWILED.config.formatTemperature, so the text follows the
				// current unit flag; this is why the unit radios call this method again.
				tTempWaterLow.setText(TWILED.config.formatTemperature(TWILED.expert.TempWaterLow));
				tTempWaterHigh.setText(TWILED.config.formatTemperature(TWILED.expert.TempWaterHigh));
				tCloudTempWater.setText(TWILED.config.formatTemperature(TWILED.expert.CloudTempWater));
				tCloudTempBoard.setText(TWILED.config.formatTemperature(TWILED.expert.CloudTempBoard));
				// TempOffset is stored in tenths: 23 shows as "2.3" and -5 shows as "-0.5".
				tTempOffset.setText(String.format(Locale.getDefault(), "%.01f", (double)TWILED.expert.TempOffset / 10));
				// If ChartMode matches none of the four cases, the group keeps its previous check
				// and its previous tag.
				switch (TWILED.expert.ChartMode) {
				case tExpert.CHM_TEMPWATER:
					rbtCHM.setTag(Integer.valueOf(R.id.rbtCHMTempWater));
					rbtCHMTempWater.setChecked(true);
					break;
				case tExpert.CHM_TEMPBOARD:
					rbtCHM.setTag(Integer.valueOf(R.id.rbtCHMTempBoard));
					rbtCHMTempBoard.setChecked(true);
					break;
				case tExpert.CHM_VOLTAGE:
					rbtCHM.setTag(Integer.valueOf(R.id.rbtCHMVoltage));
					rbtCHMVoltage.setChecked(true);
					break;
				case tExpert.CHM_TEMPSLAVE:
					rbtCHM.setTag(Integer.valueOf(R.id.rbtCHMTempSlave));
					rbtCHMTempSlave.setChecked(true);
					break;
				}
				tChartInterval.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.ChartInterval));
				// ChartScale uses the same tenths scaling as TempOffset: 15 shows as "1.5".
				tChartScale.setText(String.format(Locale.getDefault(), "%.01f", (double)TWILED.expert.ChartScale / 10));
				tRandomInit.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.RandomInit));
				// Bias and the eight time-zone fields are shown as plain integers, without any
				// conversion.
				tTZBias.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.TimeZone.Bias));
				tTZStandardMonth.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.TimeZone.StandardMonth));
				tTZStandardDay.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.TimeZone.StandardDay));
				tTZStandardHour.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.TimeZone.StandardHour));
				tTZStandardDayOfWeek.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.TimeZone.StandardDayOfWeek));
				tTZDaylightMonth.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.TimeZone.DaylightMonth));
				tTZDaylightDay.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.TimeZone.DaylightDay));
				tTZDaylightHour.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.TimeZone.DaylightHour));
				tTZDaylightDayOfWeek.setText(String.format(Locale.getDefault(), "%d", TWILED.expert.TimeZone.DaylightDayOfWeek));
				// A Language value other than the two listed leaves the language group unchanged.
				switch (TWILED.expert.Language) {
				case tExpert.LNG_ENGLISH:
					rbtLang.setTag(Integer.valueOf(R.id.rbtLangEnglish));
					rbtLangEnglish.setChecked(true);
					break;
				case tExpert.LNG_GERMAN:
					rbtLang.setTag(Integer.valueOf(R.id.rbtLangGerman));
					rbtLangGerman.setChecked(true);
					break;
				}
			}
			catch (Exception e) {
				Log.e(TAG, "displayExpert failed", e);
			}
		}
	}
	
	/**
	 * Sets the unit, time-format and LCD radios from the flags in TWILED.config, tag first as in
	 * displayExpert, so that no echo is sent.
	 */
	public void displayConfig()
	{
		if (isAdded() && !isDetached() && !isRemoving()) {
			try {
				// Exactly one button of each pair is checked, since each flag is a boolean with an
				// else branch.
				if (TWILED.config.isFlagFahrenheit()) {
					rbtTempUnit.setTag(Integer.valueOf(R.id.rbtFahrenheit));
					rbtFahrenheit.setChecked(true);
				}
				else {
					rbtTempUnit.setTag(Integer.valueOf(R.id.rbtCelsius));
					rbtCelsius.setChecked(true);
				}
				if (TWILED.config.isFlagAMPM()) {
					rbtTimeFormat.setTag(Integer.valueOf(R.id.rbt12h));
					rbt12h.setChecked(true);
				}
				else {
					rbtTimeFormat.setTag(Integer.valueOf(R.id.rbt24h));
					rbt24h.setChecked(true);
				}
				if (TWILED.config.isFlagLCD20X4()) {
					rbtLCDFormat.setTag(Integer.valueOf(R.id.rbt20x4));
					rbt20x4.setChecked(true);
				}
				else {
					rbtLCDFormat.setTag(Integer.valueOf(R.id.rbt16x2));
					rbt16x2.setChecked(true);
				}
			} catch (Exception e) {
				Log.e(TAG, "displayConfig failed", e);
			}
		}
	}

	/**
	 * Opens an input dialog for the clicked field; each dialog has a title, a prompt and an input
	 * type that fits the value.
	 */
	private class OnClickText implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {
			// The Dialog is given the clicked view, and Callback.onPositive gets it back and uses
			// its id to find the field to store.
			Dialog dlg = new Dialog(view, getActivity(), new Callback());
			switch (view.getId()) {
			case R.id.tBalanceSumRamp:
				dlg.showEditText(getString(R.string.expert_balancesumramp),getString(R.string.expert_balancesumramp_dlg),InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				break;
			case R.id.tPWMPrescaler:
				// Unsigned integer input, because Callback parses these fields with
				// Integer.parseInt.
				dlg.showEditText(getString(R.string.expert_pwmprescaler),getString(R.string.expert_pwmprescaler_dlg),InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tTWIBitrate:
				dlg.showEditText(getString(R.string.expert_twibitrate),getString(R.string.expert_twibitrate_dlg),InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tTempWaterLow:
				// Temperatures allow a sign and decimals; Callback turns the text into a stored
				// value with TWILED.config.parseTemperature.
				dlg.showEditText(getString(R.string.expert_templow),getString(R.string.expert_tempwaterlow_dlg),InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case R.id.tTempWaterHigh:
				dlg.showEditText(getString(R.string.expert_temphigh),getString(R.string.expert_tempwaterhigh_dlg),InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case R.id.tCloudTempWater:
				// Both cloud fields use the same title and differ only in the prompt, which names
				// water or board.
				dlg.showEditText(getString(R.string.expert_cloudtemp),getString(R.string.config_tempwater),InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case R.id.tCloudTempBoard:
				dlg.showEditText(getString(R.string.expert_cloudtemp),getString(R.string.config_tempboard),InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case R.id.tTempOffset:
				dlg.showEditText(getString(R.string.expert_tempoffset),getString(R.string.expert_tempoffset_dlg),InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case R.id.tChartInterval:
				dlg.showEditText(getString(R.string.expert_chartinterval),getString(R.string.expert_chartinterval_dlg),InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tChartScale:
				// Decimals are allowed but no sign, because the text is stored in tenths.
				dlg.showEditText(getString(R.string.expert_chartscale),getString(R.string.expert_chartscale_dlg),InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case R.id.tRandomInit:
				dlg.showEditText(getString(R.string.expert_randominit),getString(R.string.expert_randominit_dlg),InputType.TYPE_CLASS_NUMBER);
				break;
			// The standard and daylight groups share one title per group; the prompt names the
			// month, day, hour or day-of-week part.
			case R.id.tTZStandardMonth:
				dlg.showEditText(getString(R.string.expert_standardtime),getString(R.string.expert_tzstandardmonth_dlg),InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tTZStandardDay:
				dlg.showEditText(getString(R.string.expert_standardtime),getString(R.string.expert_tzstandardday_dlg),InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tTZStandardHour:
				dlg.showEditText(getString(R.string.expert_standardtime),getString(R.string.expert_tzstandardhour_dlg),InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tTZStandardDayOfWeek:
				dlg.showEditText(getString(R.string.expert_standardtime),getString(R.string.expert_tzstandarddayofweek_dlg),InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tTZDaylightMonth:
				dlg.showEditText(getString(R.string.expert_dst),getString(R.string.expert_tzdaylightmonth_dlg),InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tTZDaylightDay:
				dlg.showEditText(getString(R.string.expert_dst),getString(R.string.expert_tzdaylightday_dlg),InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tTZDaylightHour:
				dlg.showEditText(getString(R.string.expert_dst),getString(R.string.expert_tzdaylighthour_dlg),InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tTZDaylightDayOfWeek:
				dlg.showEditText(getString(R.string.expert_dst),getString(R.string.expert_tzdaylightdayofweek_dlg),InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tTZBias:
				// Bias is the only time-zone field whose input allows a minus sign.
				dlg.showEditText(getString(R.string.expert_tzbias),getString(R.string.expert_tzbias_dlg),InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				break;
			}
		}
	}

	/**
	 * Receives the confirmed dialog text, writes the value for that field into TWILED.expert,
	 * sends the whole expert block, then redraws.
	 */
	private class Callback implements Dialog.Callback
	{
		@Override
		public void onPositive(View view, String str) {
			switch (view.getId()) {
			case R.id.tPWMPrescaler:
				try {
					// Integer.parseInt accepts a leading sign, so a value like "-3" is stored even
					// though this field's input type has no signed flag.
					TWILED.expert.PWMPrescaler = Integer.parseInt(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tPWMPrescaler failed", e);
				}
	            break;
			case R.id.tTWIBitrate:
				try {
					TWILED.expert.TWIBitrate = Integer.parseInt(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tTWIBitrate failed", e);
				}
	            break;
            case R.id.tTempWaterLow:
				try {
					// The text is taken as a temperature in the unit currently set in
					// TWILED.config, the same unit formatTemperature shows.
					TWILED.expert.TempWaterLow = TWILED.config.parseTemperature(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tTempWaterLow failed", e);
				}
	            break;
            case R.id.tTempWaterHigh:
				try {
					TWILED.expert.TempWaterHigh = TWILED.config.parseTemperature(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tTempWaterHigh failed", e);
				}
	            break;
            case R.id.tCloudTempWater:
				try {
					TWILED.expert.CloudTempWater = TWILED.config.parseTemperature(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tCloudTempWater failed", e);
				}
	            break;
            case R.id.tCloudTempBoard:
				try {
					TWILED.expert.CloudTempBoard = TWILED.config.parseTemperature(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tCloudTempBoard failed", e);
				}
	            break;
			case R.id.tTempOffset:
				try {
					// The decimal text is turned into tenths: "1.25" gives 12.5 and rounds to 13,
					// while "-1.25" gives -12.5 and Math.round gives -12.
					TWILED.expert.TempOffset = Math.round(Float.parseFloat(str) * 10);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tTempOffset failed", e);
				}
	            break;
			case R.id.tChartInterval:
				try {
					TWILED.expert.ChartInterval = Integer.parseInt(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tChartInterval failed", e);
				}
	            break;
			case R.id.tChartScale:
				try {
					// Same tenths scaling as TempOffset: "2.5" is stored as 25.
					TWILED.expert.ChartScale = Math.round(Float.parseFloat(str) * 10);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tChartScale failed", e);
				}
	            break;
			case R.id.tRandomInit:
				try {
					TWILED.expert.RandomInit = Integer.parseInt(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tRandomInit failed", e);
				}
	            break;
			case R.id.tTZStandardMonth:
				try {
					// Each time-zone part is stored as entered, without any range check in this
					// code.
					TWILED.expert.TimeZone.StandardMonth = Integer.parseInt(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tTZStandardMonth failed", e);
				}
	            break;
			case R.id.tTZStandardDay:
				try {
					TWILED.expert.TimeZone.StandardDay = Integer.parseInt(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tTZStandardDay failed", e);
				}
	            break;
			case R.id.tTZStandardHour:
				try {
					TWILED.expert.TimeZone.StandardHour = Integer.parseInt(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tTZStandardHour failed", e);
				}
	            break;
			case R.id.tTZStandardDayOfWeek:
				try {
					TWILED.expert.TimeZone.StandardDayOfWeek = Integer.parseInt(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tTZStandardDayOfWeek failed", e);
				}
	            break;
			case R.id.tTZDaylightMonth:
				try {
					TWILED.expert.TimeZone.DaylightMonth = Integer.parseInt(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tTZDaylightMonth failed", e);
				}
	            break;
			case R.id.tTZDaylightDay:
				try {
					TWILED.expert.TimeZone.DaylightDay = Integer.parseInt(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tTZDaylightDay failed", e);
				}
	            break;
			case R.id.tTZDaylightHour:
				try {
					TWILED.expert.TimeZone.DaylightHour = Integer.parseInt(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tTZDaylightHour failed", e);
				}
	            break;
			case R.id.tTZDaylightDayOfWeek:
				try {
					TWILED.expert.TimeZone.DaylightDayOfWeek = Integer.parseInt(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tTZDaylightDayOfWeek failed", e);
				}
	            break;
			case R.id.tTZBias:
				try {
					TWILED.expert.TimeZone.Bias = Integer.parseInt(str);
					mComm.setExpert();
				}
				catch (Exception e) {
					if (D) Log.e(TAG, "tTZBias failed", e);
				}
	            break;
			}
			// Runs after every case, so the field shows the stored value; after a failed parse
			// this is the old value.
			displayExpert();
		}
	}
	/**
	 * Applies a radio change only when the checked id differs from the group's tag; otherwise the
	 * change is treated as one made by display code.
	 */
	private class OnChangeRadioButton implements RadioGroup.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// A group with no tag yet takes the incoming id, so that first event is absorbed and
			// not sent.
			if (group.getTag() == null)
				group.setTag(Integer.valueOf(checkedId));
			// The tag is unboxed for the compare; it is updated before the switch so a repeat
			// event with the same id does nothing.
			if (checkedId != (Integer)group.getTag()) {
				group.setTag(Integer.valueOf(checkedId));
				switch (checkedId) {
	            case R.id.rbtFMOLED:
	                if (D) Log.d(TAG, "FMO LED");
	                // Only the LED fan mode turns the water low and high fields off here, without
	                // waiting for setEnabled().
	                TWILED.expert.FanMode = tExpert.FMO_LED;
	                mComm.setExpert();
	                tTempWaterLow.setEnabled(false);
	    			tTempWaterHigh.setEnabled(false);
	                break;
	            case R.id.rbtFMOWater:
	                if (D) Log.d(TAG, "FMO Water");
	                // Both water fan modes turn the low and high fields back on directly.
	                TWILED.expert.FanMode = tExpert.FMO_WATER;
	                mComm.setExpert();
	                tTempWaterLow.setEnabled(true);
	    			tTempWaterHigh.setEnabled(true);
	                break;
	            case R.id.rbtFMOWaterMaster:
	                if (D) Log.d(TAG, "FMO Water Master");
	                TWILED.expert.FanMode = tExpert.FMO_WATERMASTER;
	                mComm.setExpert();
	                tTempWaterLow.setEnabled(true);
	    			tTempWaterHigh.setEnabled(true);
	                break;
	            case R.id.rbtCHMTempWater:
	                if (D) Log.d(TAG, "CHM Temperature water");
	                // Chart mode changes only change the model and send it; no other controls
	                // depend on them.
	                TWILED.expert.ChartMode = tExpert.CHM_TEMPWATER;
	                mComm.setExpert();
	                break;
	            case R.id.rbtCHMTempBoard:
	                if (D) Log.d(TAG, "CHM Temperature board");
	                TWILED.expert.ChartMode = tExpert.CHM_TEMPBOARD;
	                mComm.setExpert();
	                break;
	            case R.id.rbtCHMVoltage:
	                if (D) Log.d(TAG, "CHM Voltage");
	                TWILED.expert.ChartMode = tExpert.CHM_VOLTAGE;
	                mComm.setExpert();
	                break;
	            case R.id.rbtCHMTempSlave:
	                if (D) Log.d(TAG, "CHM Temperature slave");
	                TWILED.expert.ChartMode = tExpert.CHM_TEMPSLAVE;
	                mComm.setExpert();
	                break;
	            case R.id.rbtLangEnglish:
	                if (D) Log.d(TAG, "English");
	                TWILED.expert.Language = tExpert.LNG_ENGLISH;
	                mComm.setExpert();
	                break;
	            case R.id.rbtLangGerman:
	                if (D) Log.d(TAG, "German");
	                TWILED.expert.Language = tExpert.LNG_GERMAN;
	                mComm.setExpert();
	                break;
	            // displayExpert runs before setConfig so that the temperature texts are formatted
	            // again in the newly chosen unit.
	            case R.id.rbtCelsius:
	                if (D) Log.d(TAG, "Celsius");
	                TWILED.config.setFlagFahrenheit(false);
	                displayExpert();
	                mComm.setConfig();
	                break;
	            case R.id.rbtFahrenheit:
	                if (D) Log.d(TAG, "Fahrenheit");
	                TWILED.config.setFlagFahrenheit(true);
	                displayExpert();
	                mComm.setConfig();
	                break;
	            // The time format and LCD size flags go out through setConfig; nothing else on
	            // this screen depends on them, so no redraw follows.
	            case R.id.rbt24h:
	                if (D) Log.d(TAG, "24h");
	                TWILED.config.setFlagAMPM(false);
	                mComm.setConfig();
	                break;
	            case R.id.rbt12h:
	                if (D) Log.d(TAG, "12h");
	                TWILED.config.setFlagAMPM(true);
	                mComm.setConfig();
	                break;
	            case R.id.rbt16x2:
	                if (D) Log.d(TAG, "16x2");
	                TWILED.config.setFlagLCD20X4(false);
	                mComm.setConfig();
	                break;
	            case R.id.rbt20x4:
	                if (D) Log.d(TAG, "20x4");
	                TWILED.config.setFlagLCD20X4(true);
	                mComm.setConfig();
	                break;
	        	}
			}
		}
	};
}
