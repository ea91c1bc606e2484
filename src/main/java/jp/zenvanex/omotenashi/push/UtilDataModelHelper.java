/*
 * Parses timestamps with an hour-only zone offset into a Calendar.
 */
package jp.zenvanex.omotenashi.push;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class UtilDataModelHelper {
    /**
     * "2014-09-11 16:20:46+09" の形式を Calendar にする。null や解釈できない文字列は null。
     */
    static Calendar getCreatedAtFromString(String createdAt) {
        if (createdAt == null) return null;
        try {
            Calendar calendar = Calendar.getInstance();
            // X reads the ISO 8601 offset, so "+09" means nine hours ahead of UTC; Locale.ROOT
            // keeps parsing independent of the device locale.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX", Locale.ROOT).parse(createdAt));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }
}
