/*
 * Shows and edits a delay value per light channel as a text and seek bar pair, in up to 12 slots,
 * hiding slots at or past BuildConfig.COUNT_CHANNELS. onCreateView looks the views up by composed
 * resource names and attaches listeners, and display(), run on each resume, applies the enabled
 * flag, the channel labels and colors from TWILED.config, and the values from
 * TWILED.expertWeather. Seek bar drags and dialog entries write back into
 * TWILED.expertWeather.WeatherDelay.Index and then call mComm.setExpertWeather, so setComm must be
 * called before the user can edit.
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

public class FrgWeatherDelay extends Fragment {
    private static final boolean D = false;
    private static final String TAG = "ECOTWILED 1x4.WD";

    private boolean enabled;

    private Comm mComm;
    /**
     * The three arrays are parallel: slot i holds the views whose layout ids end in i, from 0 to
     * 11.
     */
    private TextView tWeatherDelay[] = new TextView[12];
    private TextView tNameWeatherDelay[] = new TextView[12];
    private SeekBar sWeatherDelay[] = new SeekBar[12];


    /**
     * initialize
     */

    public void setComm(Comm comm) {
        mComm = comm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String id;
        View rootView = inflater.inflate(R.layout.weatherdelay, container, false);

        for (int i = 0; i < tWeatherDelay.length; i++) {
            id = "tWeatherDelay" + Integer.toString(i);
            // The id is built from its name, e.g. "tWeatherDelay3", so the weatherdelay layout
            // must define all 12 ids of each kind; a missing id yields no view and the listener
            // setup below then throws.
            tWeatherDelay[i] = rootView.findViewById(rootView.getResources().getIdentifier(id, "id", getActivity().getPackageName()));

            id = "sWeatherDelay" + Integer.toString(i);
            sWeatherDelay[i] = rootView.findViewById(rootView.getResources().getIdentifier(id, "id", getActivity().getPackageName()));

            id = "tNameWeatherDelay" + Integer.toString(i);
            tNameWeatherDelay[i] = rootView.findViewById(rootView.getResources().getIdentifier(id, "id", getActivity().getPackageName()));

            tWeatherDelay[i].setOnClickListener(new OnClickTextWeatherDelay(i));
            sWeatherDelay[i].setOnSeekBarChangeListener(new OnChangeSeekBar(i));
        }

        // Only the unused slots are hidden, e.g. with COUNT_CHANNELS of 4, slots 4 to 11 are
        // hidden and 0 to 3 stay visible.
        for (int i = BuildConfig.COUNT_CHANNELS; i < tNameWeatherDelay.length; i++) {
            tNameWeatherDelay[i].setVisibility(TextView.GONE);
            tWeatherDelay[i].setVisibility(TextView.GONE);
            sWeatherDelay[i].setVisibility(SeekBar.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass first
        display();
    }

    public void display() {
        setEnabled();
        displayConfig();
        displayExpertWeather();
    }


    /**
     * private & public methods
     */
    public void setEnabled(boolean e) {
        // Views are touched only when the flag actually changes; display() reapplies it on resume
        // regardless.
        if (enabled != e) {
            enabled = e;
            setEnabled();
        }
    }

    private void setEnabled() {
        // Skips view work while the fragment is not added or is being detached or removed; the
        // loops cover all 12 slots, hidden ones included.
        if (isAdded() && !isDetached() && !isRemoving()) {
            for (TextView v : tWeatherDelay) {
                v.setEnabled(enabled);
            }

            for (SeekBar v : sWeatherDelay) {
                v.setEnabled(enabled);
            }
        }
    }

    public void displayExpertWeather() {
        if (isAdded() && !isDetached() && !isRemoving()) {
            for (int i = 0; i < BuildConfig.COUNT_CHANNELS; i++) {
                try {
                    // The stored value is in tenths: 25 shows as "2.5" (with the locale's decimal
                    // separator) and sets the seek bar progress to 25.
                    int val = TWILED.expertWeather.WeatherDelay.Index[i];
                    tWeatherDelay[i].setText(String.format(Locale.getDefault(), "%.01f", val * .1));
                    sWeatherDelay[i].setProgress(val);
                } catch (Exception e) {
                    Log.e(TAG, "displayExpertWeather failed", e);
                    // Stops at the first failing channel, so later channels keep their previous
                    // display.
                    break;
                }
            }
        }
    }

    public void displayConfig() {
        if (isAdded() && !isDetached() && !isRemoving()) {
            for (int i = 0; i < BuildConfig.COUNT_CHANNELS; i++) {
                try {
                    // Label is the channel letter plus the color name picked from
                    // R.array.name_color by the channel's configured color index.
                    String cname = tConfig.getLetterChannel(i) + ": " + getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[i]];
                    tNameWeatherDelay[i].setText(cname);

                    sWeatherDelay[i].getProgressDrawable().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[i]],
                            PorterDuff.Mode.SRC_IN);
                    // Only the progress track is tinted on older platforms; the thumb is tinted
                    // from JELLY_BEAN on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        sWeatherDelay[i].getThumb().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[i]],
                                PorterDuff.Mode.SRC_IN);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "displayConfig failed", e);
                    break;
                }
            }
        }
    }


    /**
     * Listeners for Dialog
     */

    private class CallbackWeatherDelay implements Dialog.Callback {
        int channel;

        CallbackWeatherDelay(int channel) {
            this.channel = channel;
        }

        @Override
        public void onPositive(View v, String s) {
            try {
                // Entered text is scaled to tenths and rounded, e.g. "2.46" gives 24.6 and then
                // 25. Float.parseFloat accepts only '.' as the separator; any parse failure lands
                // in the empty catch and changes nothing.
                int val = Math.round(Float.parseFloat(s) * 10);
                TWILED.expertWeather.WeatherDelay.Index[channel] = val;
                tWeatherDelay[channel].setText(String.format(Locale.getDefault(), "%.01f", val * .1));
                sWeatherDelay[channel].setProgress(val);
                mComm.setExpertWeather();
            } catch (Exception e) {
            }
        }
    }

    /**
     * OnClick Listener
     */

    private class OnClickTextWeatherDelay implements View.OnClickListener {
        int channel;

        OnClickTextWeatherDelay(int channel) {
            this.channel = channel;
        }

        @Override
        public void onClick(View v) {
            // The callback is bound to this listener's channel, so the dialog result updates only
            // that slot.
            Dialog dlg = new Dialog(v, getActivity(), new CallbackWeatherDelay(channel));
            String cname = tConfig.getLetterChannel(channel) + ": " + getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[channel]];
            dlg.showEditText(getString(R.string.weatherdelay_title), String.format(getString(R.string.weatherdelay_dlg), cname), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
    }


    /**
     * On Seekbar changed Listener
     */

    private class OnChangeSeekBar implements SeekBar.OnSeekBarChangeListener {
        int channel;

        OnChangeSeekBar(int channel) {
            this.channel = channel;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls from display and the dialog also reach this method, with fromUser
            // false, so only user drags write back and notify mComm.
            if (fromUser) {
                TWILED.expertWeather.WeatherDelay.Index[channel] = progress;
                String val = String.format(Locale.getDefault(), "%.01f", progress * .1);
                tWeatherDelay[channel].setText(val);

                // Runs for every progress step during a drag, not just once at release.
                mComm.setExpertWeather();
            }
        }

        /**
         * Left empty; only progress changes matter here.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }


}
