/*
 * Shows and edits weather settings held in the shared TWILED.config and TWILED.expertWeather
 * objects, and sends each change through a Comm. Each setting has a TextView that opens an input
 * dialog and a SeekBar; both paths write the shared object, redraw from it with displayConfig or
 * displayExpertWeather, then call mComm.setConfig or mComm.setExpertWeather. Counts and durations
 * are shown in user units and converted to and from the stored fixed-point numbers, while alpha,
 * step and lightning values pass through unchanged. setComm must be called before the user touches
 * a control, and setEnabled(true) before any control becomes usable.
 */
package de.veldavio.twiled;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class FrgWeather extends Fragment
{
	private static final String TAG = "ECOTWILED 1x4.Wea";
	private static final boolean D = false;
	
	
	private TextView tCloudCount;
	private SeekBar sCloudCount;
	private TextView tCloudDuration;
	private SeekBar sCloudDuration;
	private TextView tCloudAlpha;
	private SeekBar sCloudAlpha;
	private TextView tCloudStep;
	private SeekBar sCloudStep;
	private TextView tCloudRatio;
	private Button bCloud;
	private TextView tStormCount;
	private SeekBar sStormCount;
	private TextView tStormDuration;
	private SeekBar sStormDuration;
	private TextView tStormAlpha;
	private SeekBar sStormAlpha;
	private TextView tStormStep;
	private SeekBar sStormStep;
	private TextView tStormRatio;
	private TextView tLightningP;
	private SeekBar sLightningP;
	private Button bStorm;
	
	/**
	 * Starts false, so every control stays disabled until setEnabled(true) is called; the private
	 * setEnabled() pushes it onto the views.
	 */
	private boolean enabled;

	private Comm mComm;
	
	public void setComm(Comm comm)
	{
		mComm = comm;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View rootView = inflater.inflate(R.layout.weather, container, false);
        
        tCloudCount = (TextView)rootView.findViewById(R.id.tCloudCount);
        sCloudCount = (SeekBar)rootView.findViewById(R.id.sCloudCount);
        tCloudDuration = (TextView)rootView.findViewById(R.id.tCloudDuration);
        sCloudDuration = (SeekBar)rootView.findViewById(R.id.sCloudDuration);
        tCloudAlpha = (TextView)rootView.findViewById(R.id.tCloudAlpha);
        sCloudAlpha = (SeekBar)rootView.findViewById(R.id.sCloudAlpha);
        tCloudStep = (TextView)rootView.findViewById(R.id.tCloudStep);
        sCloudStep = (SeekBar)rootView.findViewById(R.id.sCloudStep);
        tCloudRatio = (TextView)rootView.findViewById(R.id.tCloudRatio);
        bCloud = (Button)rootView.findViewById(R.id.bCloud);
        tStormCount = (TextView)rootView.findViewById(R.id.tStormCount);
        sStormCount = (SeekBar)rootView.findViewById(R.id.sStormCount);
        tStormDuration = (TextView)rootView.findViewById(R.id.tStormDuration);
        sStormDuration = (SeekBar)rootView.findViewById(R.id.sStormDuration);
        tStormAlpha = (TextView)rootView.findViewById(R.id.tStormAlpha);
        sStormAlpha = (SeekBar)rootView.findViewById(R.id.sStormAlpha);
        tStormStep = (TextView)rootView.findViewById(R.id.tStormStep);
        sStormStep = (SeekBar)rootView.findViewById(R.id.sStormStep);
        tStormRatio = (TextView)rootView.findViewById(R.id.tStormRatio);
        tLightningP = (TextView)rootView.findViewById(R.id.tLightningP);
        sLightningP = (SeekBar)rootView.findViewById(R.id.sLightningP);
        bStorm = (Button)rootView.findViewById(R.id.bStorm);
        
        // The handlers tell controls apart only by view id, so a new control also needs a case in
        // the matching switch of OnClickText, Callback or OnChangeSeekBar.
        tCloudCount.setOnClickListener(new OnClickText());
        sCloudCount.setOnSeekBarChangeListener(new OnChangeSeekBar());
        tCloudDuration.setOnClickListener(new OnClickText());
        sCloudDuration.setOnSeekBarChangeListener(new OnChangeSeekBar());
        tCloudAlpha.setOnClickListener(new OnClickText());
        sCloudAlpha.setOnSeekBarChangeListener(new OnChangeSeekBar());
        tCloudStep.setOnClickListener(new OnClickText());
        sCloudStep.setOnSeekBarChangeListener(new OnChangeSeekBar());
        bCloud.setOnClickListener(new OnClick());
        tStormCount.setOnClickListener(new OnClickText());
        sStormCount.setOnSeekBarChangeListener(new OnChangeSeekBar());
        tStormDuration.setOnClickListener(new OnClickText());
        sStormDuration.setOnSeekBarChangeListener(new OnChangeSeekBar());
        tStormAlpha.setOnClickListener(new OnClickText());
        sStormAlpha.setOnSeekBarChangeListener(new OnChangeSeekBar());
        tStormStep.setOnClickListener(new OnClickText());
        sStormStep.setOnSeekBarChangeListener(new OnChangeSeekBar());
        tLightningP.setOnClickListener(new OnClickText());
        sLightningP.setOnSeekBarChangeListener(new OnChangeSeekBar());
        bStorm.setOnClickListener(new OnClick());
        
        return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Redraws from the shared state on every resume, so values changed while the fragment was
		// not visible appear.
		display();
	}
	
	public void display()
	{
		setEnabled();
		displayConfig();
		displayExpertWeather();
	}
	
	/**
	 * Reapplies the views only when the flag really changes; repeating the same value does
	 * nothing.
	 */
	public void setEnabled(boolean e)
	{
		if (enabled != e)
		{
			enabled = e;
			setEnabled();
		}
	}
	
	private void setEnabled()
	{
		// Skips the work while the fragment is not attached or is being removed, since the
		// handlers and outside callers may run at such times.
		if (!isAdded() || isDetached() || isRemoving())
			return;
		
		tCloudCount.setEnabled(enabled);
		sCloudCount.setEnabled(enabled);
		tCloudDuration.setEnabled(enabled);
		sCloudDuration.setEnabled(enabled);
		tCloudAlpha.setEnabled(enabled);
		sCloudAlpha.setEnabled(enabled);
		tCloudStep.setEnabled(enabled);
		sCloudStep.setEnabled(enabled);
		// The cloud and storm buttons need both the enabled flag and a Mode of MOD_AUTO or
		// MOD_GEO; all other controls follow the flag alone.
		bCloud.setEnabled(enabled && (TWILED.config.Mode == tConfig.MOD_AUTO || TWILED.config.Mode == tConfig.MOD_GEO));
		tStormCount.setEnabled(enabled);
		sStormCount.setEnabled(enabled);
		tStormDuration.setEnabled(enabled);
		sStormDuration.setEnabled(enabled);
		tStormAlpha.setEnabled(enabled);
		sStormAlpha.setEnabled(enabled);
		tStormStep.setEnabled(enabled);
		sStormStep.setEnabled(enabled);
		tLightningP.setEnabled(enabled);
		sLightningP.setEnabled(enabled);
		bStorm.setEnabled(enabled && (TWILED.config.Mode == tConfig.MOD_AUTO || TWILED.config.Mode == tConfig.MOD_GEO));
	}
	
	public void displayExpertWeather()
	{
		if (!isAdded() || isDetached() || isRemoving())
			return;
		
		try
		{
	        // Expert values are shown unconverted, with the text and the seek bar given the same
	        // integer; any failure is logged and the rest of the values are left as they were.
	        tCloudAlpha.setText(String.format(Locale.getDefault(), "%d", TWILED.expertWeather.CloudAlpha));
	        sCloudAlpha.setProgress(TWILED.expertWeather.CloudAlpha);
	        tCloudStep.setText(String.format(Locale.getDefault(), "%d", TWILED.expertWeather.CloudStep));
	        sCloudStep.setProgress(TWILED.expertWeather.CloudStep);
	        tStormAlpha.setText(String.format(Locale.getDefault(), "%d", TWILED.expertWeather.StormAlpha));
	        sStormAlpha.setProgress(TWILED.expertWeather.StormAlpha);
	        tStormStep.setText(String.format(Locale.getDefault(), "%d", TWILED.expertWeather.StormStep));
	        sStormStep.setProgress(TWILED.expertWeather.StormStep);
	        tLightningP.setText(String.format(Locale.getDefault(), "%d", TWILED.expertWeather.LightningP));
	        sLightningP.setProgress(TWILED.expertWeather.LightningP);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "displayExpertWeather failed", ex);
		}
	}
	
	public void displayConfig()
	{
		if (!isAdded() || isDetached() || isRemoving())
			return;
		
		try
		{
			// fixed-point probabilities (scaled by 2^19 resp. 2^23) shown as counts per 864000 ticks
			double count = TWILED.config.CloudP / 524288.0 * 864000.0;
	        tCloudCount.setText(String.format(Locale.getDefault(), "%.01f", count));
	        sCloudCount.setProgress((int)count);
	      
	        // With CloudD zero the old duration text and bar stay as they are. Example: CloudD
	        // 5243 gives 524288 / 5243 / 10 ≈ 10.0.
	        if (TWILED.config.CloudD > 0)
	        {
	        	double duration = 524288.0 / TWILED.config.CloudD / 10.0;
	    		tCloudDuration.setText(String.format(Locale.getDefault(), "%.01f", duration));
		        sCloudDuration.setProgress((int)duration);
	        }
		
	        // The storm count has an extra factor of 7. Example: StormP 1000 gives 1000 / 8388608
	        // * 864000 * 7 ≈ 721.0.
	        count = (TWILED.config.StormP / 8388608.0 * 864000.0 * 7.0);
	        tStormCount.setText(String.format(Locale.getDefault(), "%.01f", count));
	        sStormCount.setProgress((int)count);
	      
	        if (TWILED.config.StormD > 0)
	        {
	        	// Example: StormD 1398 gives 8388608 / 1398 / 10 / 60 ≈ 10.0.
	        	double duration = 8388608.0 / TWILED.config.StormD / 10.0 / 60.0;
	    		tStormDuration.setText(String.format(Locale.getDefault(), "%.01f", duration));
		        sStormDuration.setProgress((int)duration);
	        }
	        
	        // The guard avoids dividing by zero when both values are zero, leaving the ratio text
	        // unchanged. Example: CloudP 1000 and CloudD 3000 give 25.0%.
	        if (TWILED.config.CloudP + TWILED.config.CloudD > 0)
	        {
	        	double ratio = TWILED.config.CloudP * 100.0 / (TWILED.config.CloudP + TWILED.config.CloudD);
	            tCloudRatio.setText(String.format(Locale.getDefault(), "%.01f%%", ratio));
	        }
	        
	        if (TWILED.config.StormP + TWILED.config.StormD > 0)
	        {
	        	double ratio = TWILED.config.StormP * 100.0 / (TWILED.config.StormP + TWILED.config.StormD);
	            tStormRatio.setText(String.format(Locale.getDefault(), "%.01f%%", ratio));
	        }
		}
		catch (Exception ex)
		{
			Log.e(TAG, "displayConfig failed", ex);
		}
        
        // Runs outside the try so the button state follows a Mode change even if drawing the
        // values failed.
        setEnabled();
	}
	
	private class OnClickText implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The clicked view goes to the Dialog, and Callback later switches on the id of the
			// view it gets back, so one Callback serves every field.
			Dialog dlg = new Dialog(v, getActivity(), new Callback());
			switch (v.getId())
			{
			case R.id.tCloudCount:
				// Count and duration fields accept decimals; the alpha, step and lightning fields
				// accept whole numbers only.
				dlg.showEditText(getString(R.string.weather_cloudcount), getString(R.string.weather_cloudcount_dlg), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case R.id.tCloudDuration:
				dlg.showEditText(getString(R.string.weather_cloudduration), getString(R.string.weather_cloudduration_dlg), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case R.id.tCloudAlpha:
				dlg.showEditText(getString(R.string.weather_alpha), getString(R.string.weather_cloudalpha_dlg), InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tCloudStep:
				dlg.showEditText(getString(R.string.weather_step), getString(R.string.weather_cloudstep_dlg), InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tStormCount:
				dlg.showEditText(getString(R.string.weather_stormcount), getString(R.string.weather_stormcount_dlg), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case R.id.tStormDuration:
				dlg.showEditText(getString(R.string.weather_stormduration), getString(R.string.weather_stormduration_dlg), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case R.id.tStormAlpha:
				dlg.showEditText(getString(R.string.weather_alpha), getString(R.string.weather_stormalpha_dlg), InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tStormStep:
				dlg.showEditText(getString(R.string.weather_step), getString(R.string.weather_stormstep_dlg), InputType.TYPE_CLASS_NUMBER);
				break;
			case R.id.tLightningP:
				dlg.showEditText(getString(R.string.weather_lightningp), getString(R.string.weather_lightningp_dlg), InputType.TYPE_CLASS_NUMBER);
				break;
			}
		}
	}
	
	private class Callback implements Dialog.Callback
	{
		@Override
		public void onPositive(View v, String text)
		{
			// Any exception, including unparseable text, is swallowed; when parsing fails the
			// shared value is not written and nothing is sent. Otherwise each case writes the
			// value, redraws, then sends.
			switch (v.getId())
			{
			case R.id.tCloudCount:
				try
				{
					// Inverse of the display formula. Example: 1648 gives 1648 * 524288 / 864000 ≈
					// 1000.03, rounded to 1000.
					TWILED.config.CloudP = Math.round(Float.parseFloat(text) * 524288.0f / 864000.0f);
					displayConfig();
					mComm.setConfig();
				}
				catch (Exception ex) { }
				break;
			case R.id.tCloudDuration:
				try
				{
					// Example: 10 gives 524288 / 10 / 10 = 5242.88, rounded to 5243. Durations
					// below about 0.8 exceed 65535 and are held there; "0" yields infinity, which
					// also ends at 65535.
					TWILED.config.CloudD = Math.min(Math.round(524288.0f / Float.parseFloat(text) / 10.0f), 65535);
					displayConfig();
					mComm.setConfig();
				}
				catch (Exception ex) { }
				break;
			case R.id.tCloudAlpha:
				try
				{
					// Text that is not a whole number, such as "1.5", throws and leaves the value
					// unchanged.
					TWILED.expertWeather.CloudAlpha = Integer.parseInt(text);
					displayExpertWeather();
					mComm.setExpertWeather();
				}
				catch (Exception ex) { }
				break;
			case R.id.tCloudStep:
				try
				{
					TWILED.expertWeather.CloudStep = Integer.parseInt(text);
					displayExpertWeather();
					mComm.setExpertWeather();
				}
				catch (Exception ex) { }
				break;
			case R.id.tStormCount:
				try
				{
					// Example: 721 gives 721 * 8388608 / 864000 / 7 ≈ 1000.03, rounded to 1000.
					TWILED.config.StormP = Math.round(Float.parseFloat(text) * 8388608.0f / 864000.0f / 7.0f);
					displayConfig();
					mComm.setConfig();
				}
				catch (Exception ex) { }
				break;
			case R.id.tStormDuration:
				try
				{
					// Example: 10 gives 8388608 / 10 / 60 / 10 ≈ 1398.1, rounded to 1398.
					// Durations below about 0.21 reach the 65535 limit.
					TWILED.config.StormD = Math.min(Math.round(8388608.0f / Float.parseFloat(text) / 10.0f / 60.0f), 65535);
					displayConfig();
					mComm.setConfig();
				}
				catch (Exception ex) { }
				break;
			case R.id.tStormAlpha:
				try
				{
					TWILED.expertWeather.StormAlpha = Integer.parseInt(text);
					displayExpertWeather();
					mComm.setExpertWeather();
				}
				catch (Exception ex) { }
				break;
			case R.id.tStormStep:
				try
				{
					TWILED.expertWeather.StormStep = Integer.parseInt(text);
					displayExpertWeather();
					mComm.setExpertWeather();
				}
				catch (Exception ex) { }
				break;
			case R.id.tLightningP:
				try
				{
					TWILED.expertWeather.LightningP = Integer.parseInt(text);
					displayExpertWeather();
					mComm.setExpertWeather();
				}
				catch (Exception ex) { }
				break;
			}
		}		
	}
	
	private class OnChangeSeekBar implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// displayConfig and displayExpertWeather call setProgress, which also fires this
			// listener; ignoring non-user changes keeps a redraw from writing the state again and
			// sending it in a loop.
			if (!fromUser)
				return;
			
			switch (seekBar.getId())
			{
			case R.id.sCloudCount:
				// Progress is a whole number, so the bar moves the count in steps of one. Example:
				// progress 1648 gives 1000.
				TWILED.config.CloudP = (int)Math.round(progress * 524288.0 / 864000.0);
				displayConfig();
				mComm.setConfig();
				break;
			case R.id.sCloudDuration:
				// A duration of 0 divides by zero and gives the largest value the device holds.
				TWILED.config.CloudD = (int)Math.min(Math.round(524288.0 / progress / 10.0), 65535);
				displayConfig();
				mComm.setConfig();
				break;
			case R.id.sCloudAlpha:
				// Expert values take the bar position directly, with no conversion.
				TWILED.expertWeather.CloudAlpha = progress;
				displayExpertWeather();
				mComm.setExpertWeather();
				break;
			case R.id.sCloudStep:
				TWILED.expertWeather.CloudStep = progress;
				displayExpertWeather();
				mComm.setExpertWeather();
				break;
			case R.id.sStormCount:
				TWILED.config.StormP = (int)Math.round(progress * 8388608.0 / 864000.0 / 7.0);
				displayConfig();
				mComm.setConfig();
				break;
			case R.id.sStormDuration:
				// As with the cloud duration, progress 0 gives 65535. Example: progress 10 gives
				// 8388608 / 10 / 10 / 60 ≈ 1398.1, rounded to 1398.
				TWILED.config.StormD = (int)Math.min(Math.round(8388608.0 / progress / 10.0 / 60.0), 65535);
				displayConfig();
				mComm.setConfig();
				break;
			case R.id.sStormAlpha:
				TWILED.expertWeather.StormAlpha = progress;
				displayExpertWeather();
				mComm.setExpertWeather();
				break;
			case R.id.sStormStep:
				TWILED.expertWeather.StormStep = progress;
				displayExpertWeather();
				mComm.setExpertWeather();
				break;
			case R.id.sLightningP:
				TWILED.expertWeather.LightningP = progress;
				displayExpertWeather();
				mComm.setExpertWeather();
				break;
			}
		}
		@Override public void onStartTrackingTouch(SeekBar seekBar) { }
		@Override public void onStopTrackingTouch(SeekBar seekBar) { }	
	}
	
	private class OnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.bCloud:
				// Sends command 2 for the cloud button and 3 for the storm button; both buttons
				// are enabled only in the modes that setEnabled() checks.
				mComm.setCommand(2);
				break;
			case R.id.bStorm:
				mComm.setCommand(3);
				break;
			}
		}
	}
}
