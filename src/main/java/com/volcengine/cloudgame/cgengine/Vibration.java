/*
 * Stores a vibration pattern as steps that pair each timing with its amplitude, and splits the
 * pattern back into separate JSON arrays on demand.
 */
package com.volcengine.cloudgame.cgengine;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** A vibration pattern: one step per timing (ms) with its amplitude. */
public class Vibration {
    public static class Step {
        public long timing;
        public int amplitude;
    }

    public final List<Step> steps = new ArrayList<>();

    public Vibration(long[] timings, int[] amplitudes) {
        // amplitudes must be at least as long as timings, or ArrayIndexOutOfBoundsException is
        // thrown; extra amplitudes are ignored.
        for (int i = 0; i < timings.length; i++) {
            Step step = new Step();
            step.timing = timings[i];
            step.amplitude = amplitudes[i];
            steps.add(step);
        }
    }

    /** The amplitudes. */
    public JSONArray getAmplitudes() {
        JSONArray array = new JSONArray();
        for (Step step : steps) array.put(step.amplitude);
        return array;
    }

    /** The steps. */
    public List<Step> getSteps() {
        // Returns the live list, so changes made by the caller alter the pattern.
        return steps;
    }

    /** The timings. */
    public JSONArray getTimings() {
        JSONArray array = new JSONArray();
        for (Step step : steps) array.put(step.timing);
        return array;
    }
}
