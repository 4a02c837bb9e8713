/*
 * Binds a panel's seven day toggle buttons and two time fields to a pair of Calendar values, and
 * converts between them and a TimeOfInterest. Each constructor first sets the two calendars,
 * either to now and one hour later or to a given TimeOfInterest's times, and then calls init to
 * look up the widgets and wire the time fields to a picker dialog. Picking a time writes the hour
 * and minute into the matching calendar in place and refreshes that field's text.
 * getTimeOfInterest reads the calendars back as HHMM integers and the buttons' selected states as
 * a day bitmask, while setTimeOfInterest pushes values the other way.
 */
package com.eltelio.dopravnisituace.utils;

import android.app.TimePickerDialog;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import com.eltelio.dopravnisituace.App;
import com.eltelio.dopravnisituace.BaseActivity;
import com.eltelio.dopravnisituace.R;
import com.eltelio.dopravnisituace.model.TimeOfInterest;

import java.util.Calendar;

public class TimeOfInterestPanelHelper {
    /**
     * Container in which init looks up every widget; the activity is the dialog context and
     * decides the 12- or 24-hour picker.
     */
    View _panelView;
    BaseActivity _activity;

    /**
     * Only hour and minute of these calendars are read back, through Utils.transformToTimeInt, so
     * the date and seconds they carry never reach the TimeOfInterest.
     */
    Calendar _startTime;
    Calendar _endTime;

    Button btMonday;
    Button btTuesday;
    Button btWednesday;
    Button btThursday;
    Button btFriday;
    Button btSaturday;
    Button btSunday;

    EditText etStartTime;
    EditText etEndTime;

    public TimeOfInterestPanelHelper(View panelView, BaseActivity activity) {
        _panelView = panelView;
        _activity = activity;

        _startTime = Calendar.getInstance();
        _startTime.set(Calendar.SECOND, 0);
        _startTime.set(Calendar.MILLISECOND, 0);

        _endTime = Calendar.getInstance();
        // Adding an hour also rolls the date, so at 23:30 the end becomes 00:30 the next day; as
        // HHMM that gives start 2330 and end 30, which isOverMidnight reports as true.
        _endTime.add(Calendar.HOUR_OF_DAY, 1);
        _endTime.set(Calendar.SECOND, 0);
        _endTime.set(Calendar.MILLISECOND, 0);

        init();
    }

    public TimeOfInterestPanelHelper(View panelView, BaseActivity activity, TimeOfInterest initToi) {
        _panelView = panelView;
        _activity = activity;

        // tranformToCalendar sets only hour and minute on a fresh calendar, so the current seconds
        // remain, and transformToTimeInt ignores them.
        _startTime = Utils.tranformToCalendar(initToi.getStartTime());
        _endTime = Utils.tranformToCalendar(initToi.getEndTime());

        // init must run before updateDayButtons, because the button fields stay null until init
        // looks them up.
        init();

        updateDayButtons(initToi);
    }

    /**
     * Selects the button exactly when bit position is set; with activeDays 34, position 1 (Monday)
     * and position 5 (Friday) are selected and the rest are cleared.
     */
    private void updateBtSelection(int activeDays, int position, Button bt)
    {
        if (Utils.isActiveDay(activeDays,position))
        {
            bt.setSelected(true);
        }
        else
        {
            bt.setSelected(false);
        }
    }

    // Day positions run from 1 (Monday) to 7 (Sunday), matching the bits set by Utils.getActiveDays
    private void updateDayButtons(TimeOfInterest timeOfInterest) {
        updateBtSelection(timeOfInterest.getActiveDays(),1, btMonday);
        updateBtSelection(timeOfInterest.getActiveDays(),2, btTuesday);
        updateBtSelection(timeOfInterest.getActiveDays(),3, btWednesday);
        updateBtSelection(timeOfInterest.getActiveDays(),4, btThursday);
        updateBtSelection(timeOfInterest.getActiveDays(),5, btFriday);
        updateBtSelection(timeOfInterest.getActiveDays(),6, btSaturday);
        updateBtSelection(timeOfInterest.getActiveDays(),7, btSunday);
    }

    /**
     * The calendars are replaced with new objects; this works because the listeners from init read
     * _startTime and _endTime at each event rather than keeping the old objects.
     */
    public void setTimeOfInterest(TimeOfInterest toi) {
        _startTime = Utils.tranformToCalendar(toi.getStartTime());
        _endTime = Utils.tranformToCalendar(toi.getEndTime());

        updateDisplayTime(etStartTime, _startTime);
        updateDisplayTime(etEndTime, _endTime);

        updateDayButtons(toi);
    }

    /**
     * For example, 22:15 to 06:00 on Monday and Friday gives start 2215, stop 600 and activeDays 2
     * | 32 = 34.
     */
    public TimeOfInterest getTimeOfInterest() {
        int start = Utils.transformToTimeInt(_startTime);
        int stop = Utils.transformToTimeInt(_endTime);

        int activeDays = Utils.getActiveDays(btMonday.isSelected(), btTuesday.isSelected(),
                btWednesday.isSelected(), btThursday.isSelected(),
                btFriday.isSelected(), btSaturday.isSelected(), btSunday.isSelected());

        return new TimeOfInterest(start, stop, activeDays);
    }

    /**
     * Compares HHMM values, so 2200 to 0600 counts as over midnight, while equal start and end
     * times do not.
     */
    public boolean isOverMidnight() {
        TimeOfInterest tempTimeOfInterest = getTimeOfInterest();

        return tempTimeOfInterest.getStartTime() > tempTimeOfInterest.getEndTime();
    }

    private void init() {
        btMonday = _panelView.findViewById(R.id.btMonday);
        btTuesday = _panelView.findViewById(R.id.btTuesday);
        btWednesday = _panelView.findViewById(R.id.btWednesday);
        btThursday = _panelView.findViewById(R.id.btThursday);
        btFriday = _panelView.findViewById(R.id.btFriday);
        btSaturday = _panelView.findViewById(R.id.btSaturday);
        btSunday = _panelView.findViewById(R.id.btSunday);

        etStartTime = _panelView.findViewById(R.id.etStartTime);
        etEndTime = _panelView.findViewById(R.id.etEndTime);

        updateDisplayTime(etStartTime, _startTime);
        // The field is opened both on gaining focus and on click, so the picker appears whether or
        // not the field already had focus.
        etStartTime.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etStartTime.setTextIsSelectable(true);
        etStartTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    onTimeClick(etStartTime, _startTime, R.string.from);
            }
        });
        etStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimeClick(etStartTime, _startTime, R.string.from);
            }
        });

        updateDisplayTime(etEndTime, _endTime);
        etEndTime.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etEndTime.setTextIsSelectable(true);
        etEndTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    onTimeClick(etEndTime, _endTime, R.string.to);
            }
        });
        etEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimeClick(etEndTime, _endTime, R.string.to);
            }
        });
    }

    /**
     * The picker starts at the calendar's current hour and minute; confirming mutates that same
     * calendar object, which is the one held in _startTime or _endTime, and dismissing without
     * confirming leaves it unchanged.
     */
    private void onTimeClick(final EditText editText, final Calendar time, int titleResId) {
        boolean is24clock = android.text.format.DateFormat.is24HourFormat(_activity);

        TimePickerDialog timePickerDialog = new TimePickerDialog(_activity, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                time.set(Calendar.MINUTE, minute);

                updateDisplayTime(editText, time);
            }
        }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), is24clock);
        timePickerDialog.setTitle(titleResId);
        timePickerDialog.show();
    }

    /**
     * The text is only a rendering of the calendar; getTimeOfInterest never parses it back.
     */
    private void updateDisplayTime(EditText editText, Calendar time) {
        editText.setText(App.timeFormat.format(time.getTime()));
    }
}
