package text;

/**
 * Joins the parts of a string in order.
 */
public final class TextJoiner {
    public static String join(Object a, Object b, Object c) {
        return String.valueOf(a) + b + c;
    }

    public static String appendTo(StringBuilder builder, Object a, Object b) {
        return builder.append(a).append(b).toString();
    }
}
