/*
 * Appends four strings in order to a builder, for toString text.
 */
package app.format;

public abstract class ToStringHelper {
    public static void appendFields(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }
}
