package com.norrevia.safemessenger.app.ui.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    /**
     * A message's time in milliseconds as day and time, e.g. "17 Dec 2026, 09:30".
     */
    public static String getDateFormatted(long time) {
        return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
