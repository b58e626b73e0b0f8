/*
 * Builds stat keys from op types; for example, 3 gives input_op_3.
 */
package app.stream.util;

/** Names of the input op types, for the stats. */
public final class EventNames {
    private EventNames() {}

    public static String nameOf(int opType) {
        return "input_op_" + opType;
    }
}
