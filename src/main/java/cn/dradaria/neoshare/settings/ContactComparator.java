/*
 * Orders ContactEntry rows, first by follow state rules and then by sort key, with "@" keys first,
 * "#" keys last and all others in String.compareTo order.
 */
package cn.dradaria.neoshare.settings;

import java.util.Comparator;

public class ContactComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareEntries((ContactEntry) lhs, (ContactEntry) rhs);
    }

    public int compareEntries(ContactEntry lhs, ContactEntry rhs) {
        // For different states, state 0 sorts before any higher state and state 1 after any higher
        // state. For example, 0 beats 2 and 3 beats 1, while 2 against 3 falls through to the sort
        // key comparison.
        if (lhs.getFollowState() < rhs.getFollowState()) {
            if (lhs.getFollowState() == 0) {
                return -1;
            }
            if (lhs.getFollowState() == 1) {
                return 1;
            }
        } else if (rhs.getFollowState() < lhs.getFollowState()) {
            if (rhs.getFollowState() == 0) {
                return 1;
            }
            if (rhs.getFollowState() == 1) {
                return -1;
            }
        }
        // A null sort key throws here; equal sort keys compare as equal.
        if (lhs.getSortKey().equals(rhs.getSortKey())) {
            return 0;
        } else if (lhs.getSortKey().equals("@") || rhs.getSortKey().equals("#")) {
            return -1;
        } else if (lhs.getSortKey().equals("#") || rhs.getSortKey().equals("@")) {
            return 1;
        } else {
            return lhs.getSortKey().compareTo(rhs.getSortKey());
        }
    }
}
