/*
 * Turns a player's clarity code into an index of KBPS_PERCENT, which scales the maximum bit rate.
 */
package app.stream.engine;

/** Maps the clarity code that a player asks for to a level of the stream's settings. */
public final class ClarityMapper {
    /** The share of the maximum bit rate at each level, in percent; level 0 is the setting as given. */
    public static final int[] KBPS_PERCENT = {100, 25, 50, 75, 100};

    private ClarityMapper() {}

    /** The level for a clarity code from 1 (lowest) to 4 (highest); 0 for any other code. */
    public static int toIndex(int clarity) {
        // Example: code 2 gives level 2, so a 4000 kbps maximum becomes 2000; code 5 or -1 gives
        // level 0, the full rate.
        return clarity >= 1 && clarity < KBPS_PERCENT.length ? clarity : 0;
    }
}
