/*
 * Holds one deviation row's display text together with two integer keys, priority and sortOrder.
 * The two static comparators order rows by one key or the other.
 */
package mtr.se.reskoll.view.models;

import java.util.Comparator;

public class AllDeviations implements Comparable<AllDeviations> {

    public String title;
    public String subTitle;
    public String dateTime;
    public String expandText;
    public int priority;
    public int sortOrder;

    @Override
    public int compareTo(AllDeviations another) {
        return 0;
    }

    /**
     * Sorts ascending by priority, so a row with priority 1 comes before one with priority 3.
     * Integer.compare gives the sign without subtracting, so extreme values cannot overflow.
     */
    public static Comparator<AllDeviations> PRIORITY_SORT = new Comparator<AllDeviations>() {

        @Override
        public int compare(AllDeviations item1, AllDeviations item2) {
            int priority1 = item1.priority;
            int priority2 = item2.priority;

            return Integer.compare(priority1, priority2);
        }
    };

    /**
     * Sorts ascending by sortOrder in the same way, e.g. 2 before 5, and ignores priority.
     */
    public static Comparator<AllDeviations> ORDER_SORT = new Comparator<AllDeviations>() {

        @Override
        public int compare(AllDeviations item1, AllDeviations item2) {
            int order1 = item1.sortOrder;
            int order2 = item2.sortOrder;

            return Integer.compare(order1, order2);
        }
    };
}
