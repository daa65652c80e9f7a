/*
 * Shows a dialog with a DatePicker and an optional 24-hour TimePicker, and reports the choice
 * through Callback as formatted text. The bounds are parsed once in the constructor; show clamps
 * the starting time into them, and the confirm handler clamps again before formatting, since the
 * date picker limits days but not hours and minutes.
 */
package com.peltafen.view.view.datePicker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks a time between two bounds; all times are "yyyy-MM-dd HH:mm". Without the precise time
 * only the day is chosen and the hour and minute of the shown time are kept.
 */
public class CustomDatePicker {
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private final Context context;
    private final Callback callback;
    private final Date startDate;
    private final Date endDate;
    private boolean canShowPreciseTime;

    public CustomDatePicker(Context context, Callback callback, String startDate, String endDate) {
        this.context = context;
        this.callback = callback;
        this.startDate = parse(startDate, new Date(0));
        // An unparseable start falls back to the epoch, an unparseable end to the current time.
        this.endDate = parse(endDate, new Date());
    }

    public void setCanShowPreciseTime(boolean canShowPreciseTime) {
        this.canShowPreciseTime = canShowPreciseTime;
    }

    /** Opens the picker at the given time, kept within the bounds. */
    public void show(String time) {
        Date date = parse(time, new Date());
        // Clamping here keeps the pickers' initial values inside the bounds; the same calendar is
        // then changed by the confirm handler, so fields the pickers do not show, such as seconds,
        // carry over.
        if (date.before(startDate)) date = startDate;
        if (date.after(endDate)) date = endDate;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        DatePicker datePicker = new DatePicker(context);
        datePicker.setMinDate(startDate.getTime());
        datePicker.setMaxDate(endDate.getTime());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        // The time picker is always built and only hidden, and its values are read only when the
        // precise time is allowed.
        timePicker.setVisibility(canShowPreciseTime ? View.VISIBLE : View.GONE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);

        new AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> {
                    calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    if (canShowPreciseTime) {
                        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    }
                    // A chosen day equal to the start day can still fall before the start time:
                    // with the start at 09:30 and 08:00 picked on that day, the result becomes the
                    // start time.
                    if (calendar.getTime().before(startDate)) calendar.setTime(startDate);
                    if (calendar.getTime().after(endDate)) calendar.setTime(endDate);
                    callback.onTimeSelected(format.format(calendar.getTime()));
                })
                .show();
    }

    private Date parse(String time, Date fallback) {
        try {
            return format.parse(time);
        } catch (ParseException | NullPointerException e) {
            return fallback;
        }
    }

    public interface Callback {
        void onTimeSelected(String time);
    }
}
