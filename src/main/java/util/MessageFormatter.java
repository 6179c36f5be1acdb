/*
 * String joins built on String.valueOf of the first part and concatenation of the rest, so null
 * anywhere renders as "null"; for example, join(null, 5) gives "null5". joinThree and concat only
 * forward to join.
 */
package util;

/** Joins the parts of a message or a path. */
public final class MessageFormatter {
    private MessageFormatter() {
    }

    public static String join(Object first, Object second) {
        return String.valueOf(first) + second;
    }

    public static String join(Object first, Object second, Object third) {
        return String.valueOf(first) + second + third;
    }

    public static String joinThree(Object first, Object second, Object third) {
        return join(first, second, third);
    }

    public static String concat(Object first, Object second) {
        return join(first, second);
    }
}
