/*
 * Orders decoder keys longest first, so Message.decodePayload tries longer keys before shorter
 * ones.
 */
package app.net;

import java.util.Comparator;

/**
 * Comparator to sort keys by decreasing length.
 */
class CommandKeyComparator implements Comparator {
    final Message owner;

    CommandKeyComparator(Message owner) {
        super();

        this.owner = owner;
    }

    @Override
    public int compare(Object e1, Object e2) {
        return this.compareLengthDesc((String) e1, (String) e2);
    }

    public int compareLengthDesc(String k1, String k2) {
        // Equal lengths compare as 0 and keep their relative order.
        return (k2.length() - k1.length());
    }
}
