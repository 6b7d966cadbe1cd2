/*
 * Shows and edits the schedule held in TWILED.scheduleArray.scheduleArray, one list row per
 * tSchedule entry, for either one colour channel or a switches page picked in a spinner. display()
 * rebuilds the spinner labels from the current configuration. It also switches the header columns
 * between clock time and sun altitude by mode, and between the colour and switch columns by
 * channel, then asks the list adapter to rebind. Each row's listeners write the edited value
 * straight into the shared tSchedule object and then call mComm.setDataArray. setComm must
 * therefore be called before the user can edit anything. The enabled flag, changed through
 * setEnabled(boolean), decides whether the spinner and the row controls accept input.
 */
package de.veldavio.twiled;

import android.app.Fragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Locale;

public class FrgSchedule extends Fragment {
    private static final String TAG = "ECOTWILED 1x4.Sch";
    private static final boolean D = false;

    /**
     * Used by every edit listener below, so it must be set through setComm before the list can be
     * edited.
     */
    private Comm mComm;

    /**
     * Spinner position: 0 to COUNT_CHANNELS-1 selects a colour channel, and COUNT_CHANNELS selects
     * the switches page. It stays 0 until the spinner reports a selection.
     */
    private int Channel;
    /**
     * The spinner adapter is built on this same array, so display() can fill it in place and then
     * notify the adapter to refresh the labels.
     */
    private String[] sChannelName;

    private ListView lvSchedule;
    private DataAdapter iaList;

    private Spinner sChannel;

    private TextView tTime;
    private TextView tAlt;
    private TextView tColor;
    private TextView tLCDBL;
    private TextView tCloud;
    private TextView tStorm;
    private TextView tTimer;

    /**
     * Starts false, so the spinner and row controls are disabled until setEnabled(true) is called.
     */
    private boolean enabled;

    public FrgSchedule() {
        // One slot per colour channel plus one for the switches page; with 4 channels that gives
        // indices 0 to 3 for channels and 4 for switches.
        sChannelName = new String[BuildConfig.COUNT_CHANNELS + 1];
    }

    public void setComm(Comm c) {
        mComm = c;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.schedule, container, false);

        lvSchedule = (ListView) rootView.findViewById(R.id.list);
        // ArrayAdapter keeps a reference to the list it is given, so edits made in the callbacks
        // to these shared tSchedule objects show up on the next notifyDataSetChanged.
        iaList = new DataAdapter(lvSchedule.getContext(),
                R.layout.schedule_row,
                TWILED.scheduleArray.scheduleArray);
        lvSchedule.setAdapter(iaList);

        sChannel = (Spinner) rootView.findViewById(R.id.sChannel);
        ArrayAdapter<String> aaChannelName = new ArrayAdapter<>(
                sChannel.getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                sChannelName
        );
        sChannel.setAdapter(aaChannelName);
        // A selection stores its index in Channel and redraws headers and rows for that channel.
        sChannel.setOnItemSelectedListener(new OnChangeSpinner());

        tTime = (TextView) rootView.findViewById(R.id.tTime);
        tAlt = (TextView) rootView.findViewById(R.id.tAlt);
        tColor = (TextView) rootView.findViewById(R.id.tColor);
        tLCDBL = (TextView) rootView.findViewById(R.id.tLCDBL);
        tCloud = (TextView) rootView.findViewById(R.id.tCloud);
        tStorm = (TextView) rootView.findViewById(R.id.tStorm);
        tTimer = (TextView) rootView.findViewById(R.id.tTimer);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes labels, headers and rows each time the fragment comes back to the foreground.
        display();
    }

    private class OnChangeSpinner implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // pos indexes sChannelName, so pos == COUNT_CHANNELS means the switches page.
            Channel = pos;
            display();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    public void display() {
        // getResources and getString need an attached fragment, so display() does nothing while
        // the fragment is not attached or is being removed.
        if (isAdded() && !isDetached() && !isRemoving()) {
            setEnabled();
            for (int i = 0; i < BuildConfig.COUNT_CHANNELS; i++) {
                String letterChannel = tConfig.getLetterChannel(i);
                // The colour name comes from the name_color array, indexed by the colour
                // configured for channel i.
                String nameColor = getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[i]];
                String s = letterChannel + ": " + nameColor;
                sChannelName[i] = String.format(
                        getString(R.string.schedule_channel),
                        s
                );
            }
            // The extra last slot labels the switches page.
            sChannelName[BuildConfig.COUNT_CHANNELS] = getString(R.string.schedule_switches);
            ((ArrayAdapter<?>) sChannel.getAdapter()).notifyDataSetChanged();

            // Time or Alt ?
            if (TWILED.config.Mode == tConfig.MOD_GEO) {
                tTime.setVisibility(View.GONE);
                tAlt.setVisibility(View.VISIBLE);
            } else {
                tTime.setVisibility(View.VISIBLE);
                tAlt.setVisibility(View.GONE);
            }

            // Which channel ?
            if (Channel < BuildConfig.COUNT_CHANNELS) {
                tColor.setVisibility(View.VISIBLE);

                tLCDBL.setVisibility(View.GONE);
                tCloud.setVisibility(View.GONE);
                tStorm.setVisibility(View.GONE);
                tTimer.setVisibility(View.GONE);
            } else {
                tColor.setVisibility(View.GONE);

                // The LCDBL and timer columns appear on the switches page only when the matching
                // build flag is set.
                if (BuildConfig.LCD)
                    tLCDBL.setVisibility(View.VISIBLE);
                else
                    tLCDBL.setVisibility(View.GONE);
                tCloud.setVisibility(View.VISIBLE);
                tStorm.setVisibility(View.VISIBLE);
                if (BuildConfig.JMPMode)
                    tTimer.setVisibility(View.VISIBLE);
                else
                    tTimer.setVisibility(View.GONE);
            }

            // Rebinds every visible row so that it picks up the new Channel, mode and enabled
            // state.
            iaList.notifyDataSetChanged();
        }
    }

    /**
     * Binds one tSchedule entry per row and builds the listeners that write user edits back into
     * that entry.
     */
    private class DataAdapter extends ArrayAdapter<tSchedule> {

        private ArrayList<tSchedule> schedules;

        DataAdapter(Context context,
                    int textViewResourceId,
                    ArrayList<tSchedule> objects) {
            super(context, textViewResourceId, objects);
            // The same list the superclass holds, kept so listeners can look entries up by
            // position.
            schedules = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final tSchedule sch = schedules.get(position);
            ViewHolder holder;
            // A null convertView means a new row is inflated; otherwise the recycled row's cached
            // ViewHolder is reused.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                );
                v = vi.inflate(R.layout.schedule_row, parent, false);

                holder = new ViewHolder();
                holder.tTime = (TextView) v.findViewById(R.id.tTime);
                holder.tAlt = (TextView) v.findViewById(R.id.tAlt);
                holder.sColor = (SeekBar) v.findViewById(R.id.sColor);
                holder.tColor = (TextView) v.findViewById(R.id.tColor);
                holder.tbLCDBL = (ToggleButton) v.findViewById(R.id.tbLCDBL);
                holder.tbCloud = (ToggleButton) v.findViewById(R.id.tbCloud);
                holder.tbStorm = (ToggleButton) v.findViewById(R.id.tbStorm);
                holder.tTimer = (TextView) v.findViewById(R.id.tTimer);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Listeners are replaced on every bind because a recycled row must point at its
            // current entry. The type codes are 0 for time, 1 for altitude, 2 for brightness and 3
            // for timer.
            holder.tTime.setOnClickListener(new OnClickText(sch, 0));
            holder.tAlt.setOnClickListener(new OnClickText(sch, 1));
            // The seek-bar listener keeps the position rather than the entry and looks the entry
            // up again when the bar moves.
            holder.sColor.setOnSeekBarChangeListener(new OnChangeSeekBar(position));
            holder.tColor.setOnClickListener(new OnClickText(sch, 2));
            holder.tbLCDBL.setOnClickListener(new OnClickToggle(sch, 0));
            holder.tbCloud.setOnClickListener(new OnClickToggle(sch, 1));
            holder.tbStorm.setOnClickListener(new OnClickToggle(sch, 2));
            holder.tTimer.setOnClickListener(new OnClickText(sch, 3));

            // For a null entry the controls keep whatever state and text they had from their
            // previous binding.
            if (sch != null) {
                holder.tTime.setEnabled(enabled);
                holder.tAlt.setEnabled(enabled);
                holder.sColor.setEnabled(enabled);
                holder.tColor.setEnabled(enabled);
                holder.tbLCDBL.setEnabled(enabled);
                holder.tbCloud.setEnabled(enabled);
                holder.tbStorm.setEnabled(enabled);
                holder.tTimer.setEnabled(enabled);

                if (TWILED.config.Mode == tConfig.MOD_GEO) {
                    holder.tTime.setVisibility(View.GONE);
                    holder.tAlt.setVisibility(View.VISIBLE);
                    try {
                        // Alt holds the sine of the sun's elevation scaled by 10000, and asin
                        // turns it back into degrees: 5000 gives asin(0.5), shown as 30.00. A
                        // value beyond ±10000 makes asin return NaN rather than throw.
                        holder.tAlt.setText(String.format(
                                Locale.getDefault(),
                                "%.02f",
                                Math.asin(sch.Alt / 10000.0) / Math.PI * 180.0));
                    } catch (Exception ex) {
                        holder.tAlt.setText("0");
                    }
                } else {
                    holder.tTime.setVisibility(View.VISIBLE);
                    // Hour 7 and Minute 5 are shown as 07:05.
                    holder.tTime.setText(String.format(Locale.getDefault(), "%02d:%02d", sch.Hour, sch.Minute));
                    holder.tAlt.setVisibility(View.GONE);
                }

                if (Channel < BuildConfig.COUNT_CHANNELS) {
                    holder.sColor.setVisibility(View.VISIBLE);
                    holder.tColor.setVisibility(View.VISIBLE);

                    holder.sColor.setMax(BuildConfig.MAX_COLOR);
                    // The progress is the raw Color16 value for the selected channel, within 0 to
                    // MAX_COLOR.
                    holder.sColor.setProgress(sch.Color16.Index[Channel]);
                    // Tints the bar with the colour configured for this channel.
                    holder.sColor.getProgressDrawable().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[Channel]], PorterDuff.Mode.SRC_IN);
                    // SeekBar.getThumb exists only from API level 16, so older systems leave the
                    // thumb untinted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        holder.sColor.getThumb().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[Channel]], PorterDuff.Mode.SRC_IN);
                    // Shown as a percentage of MAX_COLOR; if MAX_COLOR were 4000, a value of 1000
                    // would show as 25.00.
                    holder.tColor.setText(String.format(Locale.getDefault(), "%.02f", sch.Color16.Index[Channel] * 100.0 / BuildConfig.MAX_COLOR));

                    holder.tbLCDBL.setVisibility(View.GONE);
                    holder.tbCloud.setVisibility(View.GONE);
                    holder.tbStorm.setVisibility(View.GONE);
                    holder.tTimer.setVisibility(View.GONE);
                } else {
                    holder.sColor.setVisibility(View.GONE);
                    holder.tColor.setVisibility(View.GONE);
                    if (BuildConfig.LCD)
                        holder.tbLCDBL.setVisibility(View.VISIBLE);
                    else
                        holder.tbLCDBL.setVisibility(View.GONE);
                    holder.tbCloud.setVisibility(View.VISIBLE);
                    holder.tbStorm.setVisibility(View.VISIBLE);
                    if (BuildConfig.JMPMode)
                        holder.tTimer.setVisibility(View.VISIBLE);
                    else
                        holder.tTimer.setVisibility(View.GONE);

                    // The toggles mirror the entry's three switch flags, and the timer text shows
                    // its Timer value.
                    holder.tbLCDBL.setChecked(sch.isSwitchLCDBL());
                    holder.tbCloud.setChecked(sch.isSwitchCloud());
                    holder.tbStorm.setChecked(sch.isSwitchStorm());
                    holder.tTimer.setText(String.format(Locale.getDefault(), "%d", sch.Timer));
                }
            }

            return v;
        }

        /**
         * Writes one switch flag of an entry from a toggle click; type 0 is LCDBL, 1 is Cloud and
         * 2 is Storm.
         */
        private class OnClickToggle implements View.OnClickListener {
            tSchedule schedule;
            int type;

            private OnClickToggle(tSchedule schedule, int type) {
                this.schedule = schedule;
                this.type = type;
            }

            @Override
            public void onClick(View view) {
                // CompoundButton flips its checked state before the click listener runs, so
                // isChecked() is already the new value.
                ToggleButton tb = (ToggleButton) view;
                switch (type) {
                    case 0:
                        schedule.setSwitchLCDBL(tb.isChecked());
                        // The entry's Line value tells mComm which schedule line changed.
                        mComm.setDataArray(schedule.Line);
                        break;
                    case 1:
                        schedule.setSwitchCloud(tb.isChecked());
                        mComm.setDataArray(schedule.Line);
                        break;
                    case 2:
                        schedule.setSwitchStorm(tb.isChecked());
                        mComm.setDataArray(schedule.Line);
                        break;
                }
            }
        }

        /**
         * Opens an input dialog for one field of an entry; type chooses the title, the prompt
         * (formatted with the entry's Line) and the keyboard input type.
         */
        private class OnClickText implements View.OnClickListener {
            tSchedule data;
            int type;

            private OnClickText(tSchedule data, int type) {
                this.data = data;
                this.type = type;
            }

            @Override
            public void onClick(View view) {
                // The Callback carries the same entry and type, so the confirmed text is written
                // back to the field the user clicked.
                Dialog dlg = new Dialog(view, getContext(), new Callback(data, type));

                switch (type) {
                    case 0:
                        dlg.showEditText(
                                getString(R.string.schedule_time),
                                String.format(getString(R.string.schedule_time_dlg), data.Line),
                                InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME
                        );
                        break;
                    case 1:
                        dlg.showEditText(
                                getString(R.string.schedule_alt),
                                String.format(getString(R.string.schedule_alt_dlg), data.Line),
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        );
                        break;
                    case 2:
                        dlg.showEditText(getString(R.string.schedule_brightness),
                                String.format(getString(R.string.schedule_brightness_dlg), data.Line),
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        break;
                    case 3:
                        dlg.showEditText(getString(R.string.sub_timer),
                                String.format(getString(R.string.schedule_timer_dlg), data.Line),
                                InputType.TYPE_CLASS_NUMBER);
                        break;
                }
            }
        }

        /**
         * Parses the dialog text into the field selected by type and passes the entry's line to
         * mComm. If parsing fails, the exception is swallowed, the field is left unchanged and
         * nothing is sent.
         */
        private class Callback implements Dialog.Callback {
            tSchedule schedule;
            int type;

            public Callback(tSchedule schedule, int type) {
                this.schedule = schedule;
                this.type = type;
            }

            @Override
            public void onPositive(View view, String s) {
                switch (type) {
                    case 0:
                        try {
                            // "7:5" gives Hour 7 and Minute 5. "7" alone fails on as[1], and
                            // because both parts are parsed before either is assigned, nothing
                            // changes. The parsed numbers are not range-checked.
                            String[] as = s.split(":");
                            int h = Integer.parseInt(as[0]);
                            int m = Integer.parseInt(as[1]);
                            schedule.Hour = h;
                            schedule.Minute = m;
                            mComm.setDataArray(schedule.Line);
                        } catch (Exception ex) {
                        }
                        break;
                    case 1:
                        try {
                            // This is the inverse of the display conversion: 30 degrees becomes
                            // sin(30°)·10000 = 5000.
                            schedule.Alt = (int) Math.round(
                                    Math.sin(Double.parseDouble(s) * Math.PI / 180.0) * 10000
                            );
                            mComm.setDataArray(schedule.Line);
                        } catch (Exception ex) {
                        }
                        break;
                    case 2:
                        try {
                            // Uses whatever Channel is selected when the dialog is confirmed. If
                            // MAX_COLOR were 4000, entering 25 would store 1000; the result is not
                            // clamped to 0 to MAX_COLOR.
                            schedule.Color16.Index[Channel] =
                                    (int) Math.round((Double.parseDouble(s) / 100.0) * BuildConfig.MAX_COLOR);
                            mComm.setDataArray(schedule.Line);
                        } catch (Exception ex) {
                        }
                        break;
                    case 3:
                        try {
                            schedule.Timer = Integer.parseInt(s);
                            mComm.setDataArray(schedule.Line);
                        } catch (Exception ex) {

                        }
                }
                // Runs even after a failed parse, rebinding the rows so they show the values
                // actually stored.
                notifyDataSetChanged();
            }
        }

        /**
         * Writes a channel value on every user step of a row's seek bar and updates only that
         * row's percentage text.
         */
        private class OnChangeSeekBar implements SeekBar.OnSeekBarChangeListener {

            int position;

            OnChangeSeekBar(int p) {
                position = p;
            }

            /**
             * Maps an adapter position to its on-screen child, or null when it is scrolled out of
             * view. With first visible position 10 and 5 children, positions 10 to 14 map to
             * children 0 to 4.
             */
            View getViewByPosition(int pos, ListView listView) {
                final int firstListItemPosition = listView.getFirstVisiblePosition();
                final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
                View v;
                if (pos < firstListItemPosition || pos > lastListItemPosition) {
                    v = null;
                } else {
                    final int childIndex = pos - firstListItemPosition;
                    v = listView.getChildAt(childIndex);
                }

                return v;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // The setProgress call in getView also fires this callback, with fromUser false,
                // and that path must neither write nor send.
                if (fromUser) {
                    tSchedule sch = schedules.get(position);
                    sch.Color16.Index[Channel] = i;

                    // This path hands mComm the list position, whereas the dialog and toggle paths
                    // hand it schedule.Line.
                    mComm.setDataArray(position);

                    // Only the percentage label of the visible row is updated, without rebinding
                    // the whole list while the bar is being dragged.
                    View v = getViewByPosition(position, lvSchedule);
                    if (v != null) {
                        TextView tColor = (TextView) v.findViewById(R.id.tColor);
                        tColor.setText(String.format(
                                Locale.getDefault(),
                                "%.02f",
                                i * 100.0 / BuildConfig.MAX_COLOR
                        ));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        public TextView tTime;
        TextView tAlt;
        public TextView tColor;
        SeekBar sColor;
        ToggleButton tbLCDBL;
        ToggleButton tbCloud;
        ToggleButton tbStorm;
        TextView tTimer;
    }

    /**
     * Acts only when the state actually changes. The new state reaches the spinner and the rows
     * through display().
     */
    public void setEnabled(boolean e) {
        if (enabled != e) {
            enabled = e;
            // display applies the state to the spinner and rebinds the rows shown.
            display();
        }
    }

    /**
     * Applies the enabled state to the spinner only; rows receive it when getView binds them.
     */
    private void setEnabled() {
        if (isAdded() && !isDetached() && !isRemoving()) {
            sChannel.setEnabled(enabled);
        }
    }
}
