/*
 * Shows the JMP pin mode and the cooler and heater temperature limits from the shared
 * TWILED.expert state, and lets the user change them. onResume calls display(), which applies the
 * enabled states and then fills the views. Later refreshes go through the public setEnabled,
 * displayInfo and displayExpert methods. User edits come from a text dialog for the four limits or
 * from the radio group for the mode. Each edit writes into TWILED.expert and then calls
 * mComm.setExpert(), so setComm must supply the Comm before the first edit.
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

public class FrgJMPPin extends Fragment {

	private static final String TAG = "ECOTWILED 1x4.JMP";
	private static final boolean D = false;

	private TextView tTempCoolLow, tTempCoolHigh, tTempHeatLow, tTempHeatHigh;

	private RadioGroup rbtJMP;
	private RadioButton rbtJMPIRLearn, rbtJMPCloud, rbtJMPStorm, rbtJMPCooler, rbtJMPHeater, rbtJMPLightning, rbtJMPTimer, rbtJMPServo, rbtJMPPWM;

	private Comm mComm;
	/**
	 * Editing permission set from outside through setEnabled(boolean). It is false until someone
	 * passes true, so every control starts disabled.
	 */
	private boolean enabled;

	public void setComm(Comm c) {
		mComm = c;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.jmppin, container, false);

		tTempCoolLow = (TextView)rootView.findViewById(R.id.tTempCoolLow);
		tTempCoolHigh = (TextView)rootView.findViewById(R.id.tTempCoolHigh);
		tTempHeatLow = (TextView)rootView.findViewById(R.id.tTempHeatLow);
		tTempHeatHigh = (TextView)rootView.findViewById(R.id.tTempHeatHigh);

		rbtJMP = (RadioGroup)rootView.findViewById(R.id.rbtJMP);
		rbtJMPIRLearn = (RadioButton)rootView.findViewById(R.id.rbtJMPIRLearn);
		rbtJMPCloud = (RadioButton)rootView.findViewById(R.id.rbtJMPCloud);
		rbtJMPStorm = (RadioButton)rootView.findViewById(R.id.rbtJMPStorm);
		rbtJMPCooler = (RadioButton)rootView.findViewById(R.id.rbtJMPCooler);
		rbtJMPHeater = (RadioButton)rootView.findViewById(R.id.rbtJMPHeater);
		rbtJMPLightning = (RadioButton)rootView.findViewById(R.id.rbtJMPLightning);
		rbtJMPTimer = (RadioButton)rootView.findViewById(R.id.rbtJMPTimer);
		rbtJMPServo = (RadioButton)rootView.findViewById(R.id.rbtJMPServo);
		rbtJMPPWM = (RadioButton)rootView.findViewById(R.id.rbtJMPPWM);

		// All four temperature views get their own instance of the same handler type, which picks
		// the dialog text by view id.
		tTempCoolLow.setOnClickListener(new OnClickText());
		tTempCoolHigh.setOnClickListener(new OnClickText());
		tTempHeatLow.setOnClickListener(new OnClickText());
		tTempHeatHigh.setOnClickListener(new OnClickText());
		rbtJMP.setOnCheckedChangeListener(new OnChangeRadioButton());

		// Without servo support the Servo and PWM buttons are only hidden. A stored JMP_SERVO or
		// JMP_PWM mode would still check the hidden button in displayExpert.
		if (!BuildConfig.Servo) {
			rbtJMPServo.setVisibility(RadioButton.GONE);
			rbtJMPPWM.setVisibility(RadioButton.GONE);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		display();
	}

	/**
	 * setEnabled runs first so the controls are greyed out before any value is shown. displayInfo
	 * then recomputes the same states.
	 */
	public void display() {
		setEnabled();
		displayInfo();
		displayExpert();
	}

	/**
	 * Re-applies the states only when the flag actually changes. A call made before the view
	 * exists just stores the flag, and onResume applies it later through display().
	 */
	public void setEnabled(boolean e) {
		if (enabled != e) {
			enabled = e;
			setEnabled();
		}
	}

	/**
	 * The view fields are assigned only in onCreateView, so this returns early unless the fragment
	 * is attached and not being removed.
	 */
	private void setEnabled() {
		if(!isAdded() || isDetached() || isRemoving()) {
			return;
		}
		// A TempWater of MEASURE_NONE disables every temperature control. The cool limits are editable
		// only in mode 3 and the heat limits only in mode 4.
		tTempCoolLow.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE && TWILED.expert.JMPMode == tExpert.JMP_COOLER);
		tTempCoolHigh.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE && TWILED.expert.JMPMode == tExpert.JMP_COOLER);
		tTempHeatLow.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE && TWILED.expert.JMPMode == tExpert.JMP_HEATER);
		tTempHeatHigh.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE && TWILED.expert.JMPMode == tExpert.JMP_HEATER);
		rbtJMPIRLearn.setEnabled(enabled);
		rbtJMPCloud.setEnabled(enabled);
		rbtJMPStorm.setEnabled(enabled);
		// With no water temperature measurement the Cooler and Heater modes cannot be chosen, but
		// the buttons stay checked if one of them is already the stored mode.
		rbtJMPCooler.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE);
		rbtJMPHeater.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE);
		rbtJMPLightning.setEnabled(enabled);
		rbtJMPTimer.setEnabled(enabled);
		rbtJMPServo.setEnabled(enabled);
		rbtJMPPWM.setEnabled(enabled);
	}

	/**
	 * TempWater is the only info value this fragment reads, so refreshing info just means
	 * recomputing the enabled states.
	 */
	public void displayInfo() {
		if(!isAdded() || isDetached() || isRemoving()) {
			return;
		}
		setEnabled();
	}

	public void displayExpert() {
		if(!isAdded() || isDetached() || isRemoving()) {
			return;
		}
		try {
			tTempCoolLow.setText(TWILED.config.formatTemperature(TWILED.expert.TempCoolLow));
			tTempCoolHigh.setText(TWILED.config.formatTemperature(TWILED.expert.TempCoolHigh));
			tTempHeatLow.setText(TWILED.config.formatTemperature(TWILED.expert.TempHeatLow));
			tTempHeatHigh.setText(TWILED.config.formatTemperature(TWILED.expert.TempHeatHigh));
			// The tag is set before setChecked so that the radio listener sees checkedId equal to
			// the tag and does not send the mode back. For example, JMP_CLOUD sets the tag to
			// R.id.rbtJMPCloud, and the resulting onCheckedChanged call matches it and returns.
			// For an unknown mode no case matches, and both the buttons and the tag are left
			// unchanged.
			switch (TWILED.expert.JMPMode) {
			case tExpert.JMP_IRLEARN:
				rbtJMP.setTag(R.id.rbtJMPIRLearn);
				rbtJMPIRLearn.setChecked(true);
				break;
			case tExpert.JMP_CLOUD:
				rbtJMP.setTag(R.id.rbtJMPCloud);
				rbtJMPCloud.setChecked(true);
				break;
			case tExpert.JMP_STORM:
				rbtJMP.setTag(R.id.rbtJMPStorm);
				rbtJMPStorm.setChecked(true);
				break;
			case tExpert.JMP_COOLER:
				rbtJMP.setTag(R.id.rbtJMPCooler);
				rbtJMPCooler.setChecked(true);
				break;
			case tExpert.JMP_HEATER:
				rbtJMP.setTag(R.id.rbtJMPHeater);
				rbtJMPHeater.setChecked(true);
				break;
			case tExpert.JMP_LIGHTNING:
				rbtJMP.setTag(R.id.rbtJMPLightning);
				rbtJMPLightning.setChecked(true);
				break;
			case tExpert.JMP_TIMER:
				rbtJMP.setTag(R.id.rbtJMPTimer);
				rbtJMPTimer.setChecked(true);
				break;
			case tExpert.JMP_SERVO:
				rbtJMP.setTag(R.id.rbtJMPServo);
				rbtJMPServo.setChecked(true);
				break;
			case tExpert.JMP_PWM:
				rbtJMP.setTag(R.id.rbtJMPPWM);
				rbtJMPPWM.setChecked(true);
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "displayExpert failed", e);
		}
	}

	/**
	 * Opens an edit dialog for the clicked limit. The four cases differ only in their title and
	 * message strings.
	 */
	private class OnClickText implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Dialog dlg = new Dialog(v, getActivity(), new Callback());
			switch (v.getId()) {
			case R.id.tTempCoolLow:
				// The signed and decimal flags let the user type values below zero and fractions.
				// Parsing into a stored temperature is left to TWILED.config.parseTemperature in
				// the callback.
				dlg.showEditText(getString(R.string.expert_templow), getString(R.string.jmppin_tempcoollow_dlg), InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case R.id.tTempCoolHigh:
				dlg.showEditText(getString(R.string.expert_temphigh), getString(R.string.jmppin_tempcoolhigh_dlg), InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case R.id.tTempHeatLow:
				dlg.showEditText(getString(R.string.expert_templow), getString(R.string.jmppin_tempheatlow_dlg), InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case R.id.tTempHeatHigh:
				dlg.showEditText(getString(R.string.expert_temphigh), getString(R.string.jmppin_tempheathigh_dlg), InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			}
		}
	}

	/**
	 * Branches on the id of the view it receives, using the same four ids as OnClickText.
	 */
	private class Callback implements Dialog.Callback {
		@Override
		public void onPositive(View v, String text) {
			switch (v.getId()) {
			case R.id.tTempCoolLow:
				// If parsing throws, the exception is swallowed before the assignment, so neither
				// the stored value nor the device is changed.
				try {
					TWILED.expert.TempCoolLow = TWILED.config.parseTemperature(text);
					mComm.setExpert();
				} catch (Exception e) {}
				break;
			case R.id.tTempCoolHigh:
				try {
					TWILED.expert.TempCoolHigh = TWILED.config.parseTemperature(text);
					mComm.setExpert();
				} catch (Exception e) {}
				break;
			case R.id.tTempHeatLow:
				try {
					TWILED.expert.TempHeatLow = TWILED.config.parseTemperature(text);
					mComm.setExpert();
				} catch (Exception e) {}
				break;
			case R.id.tTempHeatHigh:
				try {
					TWILED.expert.TempHeatHigh = TWILED.config.parseTemperature(text);
					mComm.setExpert();
				} catch (Exception e) {}
				break;
			}
			// This runs on success and on failure alike, so invalid input reverts the text to the
			// stored value.
			displayExpert();
		}
	}

	private class OnChangeRadioButton implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup rg, int checkedId) {
			// If no tag has been set yet, the first event is adopted as the baseline and is not
			// sent.
			if (rg.getTag() == null)
				rg.setTag(checkedId);
			// Only a checked id that differs from the last known one counts as a user change. The
			// tag is updated before the write so that a repeated event for the same id is ignored.
			if (checkedId != (int)rg.getTag()) {
				rg.setTag(checkedId);
				switch (checkedId) {
				case R.id.rbtJMPIRLearn:
					TWILED.expert.JMPMode = tExpert.JMP_IRLEARN;
					mComm.setExpert();
					break;
				case R.id.rbtJMPCloud:
					TWILED.expert.JMPMode = tExpert.JMP_CLOUD;
					mComm.setExpert();
					break;
				case R.id.rbtJMPStorm:
					TWILED.expert.JMPMode = tExpert.JMP_STORM;
					mComm.setExpert();
					break;
				case R.id.rbtJMPCooler:
					TWILED.expert.JMPMode = tExpert.JMP_COOLER;
					mComm.setExpert();
					break;
				case R.id.rbtJMPHeater:
					TWILED.expert.JMPMode = tExpert.JMP_HEATER;
					mComm.setExpert();
					break;
				case R.id.rbtJMPLightning:
					TWILED.expert.JMPMode = tExpert.JMP_LIGHTNING;
					mComm.setExpert();
					break;
				case R.id.rbtJMPTimer:
					TWILED.expert.JMPMode = tExpert.JMP_TIMER;
					mComm.setExpert();
					break;
				case R.id.rbtJMPServo:
					TWILED.expert.JMPMode = tExpert.JMP_SERVO;
					mComm.setExpert();
					break;
				case R.id.rbtJMPPWM:
					TWILED.expert.JMPMode = tExpert.JMP_PWM;
					mComm.setExpert();
					break;
				}
			}
		}
	}
}
