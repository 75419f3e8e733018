/*
 * Tabulates the modelled jump distance for every press duration from 0 to 3000 ms and answers
 * duration queries by nearest match. worldDistance converts a screen offset into the same units,
 * and Detection.distance uses it.
 */
package local.jumpassist;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Maps press durations to jump distances and back. */
final class JumpModel {
    static final double MIN_DISTANCE = 4;
    static final double SCREEN_WORLD_WIDTH = 33.75;
    static final double FLOOR_SLOPE = 1 / Math.sqrt(3);
    private final double[] distances = new double[3001];

    JumpModel(int fps) {
        for (int hold = 0; hold < distances.length; hold++) {
            // The second argument grows with the hold and is capped at 99; with fps 60 a 500 ms
            // hold passes 30, and integer division truncates.
            distances[hold] = distance(hold, Math.min(99, hold * fps / 1000));
        }
    }

    /**
     * Dividing by the slope multiplies dy by the square root of 3; dx 0 and dy 100 at width 414
     * give about 14.12.
     */
    static double worldDistance(double screenDx, double screenDy, double frameWidth) {
        // Undo the floor's vertical foreshortening, then convert screen pixels to world units.
        return Math.hypot(screenDx, screenDy / FLOOR_SLOPE) * SCREEN_WORLD_WIDTH / frameWidth;
    }

    /**
     * Each term is rounded to two decimals. With hold 1000 and frames 0, power is 70, gravity is
     * 150 and the square-root term cancels, giving 70 times round2(300/720)=0.42, which is 29.4.
     */
    static double distance(int hold, int frames) {
        double time = hold / 1000.0;
        double power = round2(Math.min(70.0 * time, 150.0));
        double gravity = round2(Math.min(time * 15.0 + 135.0, 180.0));
        double clockedGravity = 2.75 - round2(2.75 - frames * 0.033875);
        return power * round2(gravity / 720.0 * 2.0 - round2((-gravity + Math.sqrt(gravity * gravity - (clockedGravity * 1440.0))) / -720.0));
    }

    /**
     * Non-finite distances, distances below MIN_DISTANCE and distances past the 3000 ms entry
     * return -1. Only holds from 100 ms are searched, the first closest entry wins, and the
     * corrected result is clamped to 85..3200.
     */
    int duration(double distance, int correction) {
        if (!Double.isFinite(distance) || distance < MIN_DISTANCE || distance > distances[distances.length - 1]) return -1;
        int bestDuration = 100;
        double bestError = Double.POSITIVE_INFINITY;
        for (int hold = 100; hold < distances.length; hold++) {
            double error = Math.abs(distances[hold] - distance);
            if (error < bestError) { bestError = error; bestDuration = hold; }
        }
        return Math.max(85, Math.min(3200, bestDuration + correction));
    }

    private static double round2(double value) {
        // BigDecimal takes the double's exact binary value, so a value stored just below a .xx5
        // boundary rounds down.
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
