package fr.lantelio.sereva;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Set;

/** Pure schedule arithmetic. */
public final class Schedule {

    /**
     * Returns the next occurrence strictly after the given instant, on one of
     * the given ISO weekdays at the given hour, not before the start date and
     * not after the end date. Occurrences whose key (prefix followed by the
     * epoch milliseconds) is in the skipped set are passed over. Returns -1
     * when none is found within 370 days.
     */
    public static long next(
            long after, ZoneId zone, String start, String end, Set<Integer> days,
            String hour, Set<String> skipped, String keyPrefix) {
        LocalDate date = Instant.ofEpochMilli(after).atZone(zone).toLocalDate();
        LocalDate first = LocalDate.parse(start);
        LocalDate last = end.isEmpty() ? null : LocalDate.parse(end);
        // The search never starts before the start date.
        if (date.isBefore(first)) date = first;
        LocalTime time = LocalTime.parse(hour);
        for (int day = 0; day < 370; day++) {
            LocalDate current = date.plusDays(day);
            if (last != null && current.isAfter(last)) return -1L;
            if (!days.contains(current.getDayOfWeek().getValue())) continue;
            long at = current.atTime(time).atZone(zone).toInstant().toEpochMilli();
            // The strict comparison drops an occurrence equal to after, and earlier hours on the
            // first day. A skipped key moves the search on to the next matching day.
            if (at > after && !skipped.contains(keyPrefix + at)) return at;
        }
        return -1L;
    }
}
