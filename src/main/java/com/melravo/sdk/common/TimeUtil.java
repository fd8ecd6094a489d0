/*
 * Formats a millisecond duration as text in one of six styles. formatDuration splits the value
 * into days, hours, minutes, seconds and milliseconds by repeated division. Each FormatType then
 * assembles those parts differently. The result is trimmed, which drops the trailing space that
 * LONG leaves.
 */
package com.melravo.sdk.common;

import java.util.Locale;

public class TimeUtil {

    public enum FormatType {
        LONG, SHORT, PRETTY_PRINT, HHMMSSXXX, MMmSS_Ss, MM_SS
    }

    public static String formatDuration(Locale locale, long abs) {
        return formatDuration(locale, abs, FormatType.LONG);
    }

    public static String formatDuration(Locale locale, long abs, FormatType type) {

        // Example: 90061001 ms splits into ms=1, ss=1, mm=1, hh=1 and dd=1, via 90061 seconds,
        // 1501 minutes and 25 hours.
        long ms = abs % 1000;
        abs /= 1000;
        long ss = abs % 60;
        abs /= 60;
        long mm = abs % 60;
        abs /= 60;
        long hh = abs % 24;
        long dd = abs / 24;


        StringBuilder sb = new StringBuilder();
        switch (type) {
            // Only non-zero parts appear, so 90061001 gives "1d 1h 1min 1s 1ms" and 0 gives an
            // empty string.
            case LONG:
                if (dd > 0) sb.append(String.format(locale, "%dd ", dd));
                if (hh > 0) sb.append(String.format(locale, "%dh ", hh));
                if (mm > 0) sb.append(String.format(locale, "%dmin ", mm));
                if (ss > 0) sb.append(String.format(locale, "%ds ", ss));
                if (ms > 0) sb.append(String.format(locale, "%dms ", ms));
                break;
            // Example: 3723000 gives "01:02:03". With days the count is prefixed, as in
            // "1d01:01:01".
            case SHORT:
                if (dd == 0) {
                    sb.append(String.format(locale, "%02d:%02d:%02d", hh, mm, ss));
                } else {
                    sb.append(String.format(locale, "%dd%02d:%02d:%02d", dd, hh, mm, ss));
                }
                break;
            // Shows only the largest unit. Minutes appear only from 2 and seconds only from 3, and
            // "now" covers what remains. For example, 150000 ms gives "2 minutes ago" and 7200000
            // ms gives "2 hours ago".
            case PRETTY_PRINT:
                if (dd > 0) {
                    sb.append(String.format(locale, "%d day", dd));
                    if (dd > 1) {
                        sb.append('s');
                    }
                    sb.append(" ago");
                } else if (hh > 0) {
                    sb.append(String.format(locale, "%d hour", hh));
                    if (hh > 1) {
                        sb.append('s');
                    }
                    sb.append(" ago");
                } else if (mm > 1) {
                    sb.append(String.format(locale, "%d minutes ago", mm));
                } else if (ss > 2) {
                    sb.append(String.format(locale, "%d seconds ago", ss));
                } else {
                    sb.append("now");
                }

                break;
            case HHMMSSXXX:
                // Days are folded into hours, so 90061001 gives "25:01:01.001".
                sb.append(String.format(locale, "%02d", (dd > 0) ? hh + (dd * 24) : hh)).append(":")
                        .append(String.format(locale, "%02d", mm)).append(":")
                        .append(String.format(locale, "%02d", ss)).append(".")
                        .append(String.format(locale, "%03d", ms));
                break;
            // Days and hours are folded into minutes, and milliseconds are cut to tenths. For
            // example, 90061001 gives "1501m01.0s", and 5250 gives "05.2s" because the minutes
            // part is omitted at zero.
            case MMmSS_Ss:
                if (dd > 0) {
                    hh += dd * 24;
                }
                if (hh > 0) {
                    mm += hh * 60;
                }
                if (mm > 0) {
                    sb.append(String.format(locale, "%02dm", mm));
                }
                int dms = (int) (ms / 100);
                sb.append(String.format(locale, "%02d.%ds", ss, dms));
                break;
            case MM_SS:
                if (dd > 0) {
                    hh += dd * 24;
                }
                // Days and hours fold into total minutes with no padding, so 90061001 gives
                // "1501:01" and 65000 gives "1:05".
                long mmTotal = hh > 0 ? hh * 60 + mm : mm;
                sb.append(String.format(locale, "%d:%02d", mmTotal, ss));
                break;
        }
        return sb.toString().trim();
    }
}
