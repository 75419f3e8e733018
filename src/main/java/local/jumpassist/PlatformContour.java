/*
 * Locates the best-scoring upper outline of a diamond-shaped or round-capped surface in a frame,
 * from an RGB array, a per-pixel map of surface-top pixels and a reference point (cx, cy). find
 * first turns starts of top runs into a graded strength map. It then sweeps a coarse grid of
 * radii, shape kinds and positions near a slope line through the reference point, and keeps the
 * highest-scoring Face that candidate accepts. It refines that match at single-pixel steps, and
 * returns null when no position passes.
 */
package local.jumpassist;

final class PlatformContour {
  static Face find(int[] rgb, boolean[] top, int width, int topRow, double cx, double cy) {
    int bottom = (int) cy;
    // The strength map holds rows up to limit only; the y loop stops at bottom - 11, so the +3
    // spread reaches at most bottom - 8 and stays inside it.
    int limit = bottom - 7;
    // Edge strength map: marks upper edges of surfaces, fading over three rows above and below.
    byte[] strength = new byte[limit * width];
    for (int x = 1; x < width - 1; x++) {
      for (int y = topRow + 3; y < bottom - 10; y++) {
        int index = y * width + x;
        // A run start is three top rows in a row with two non-top rows above them.
        if (top[index] && top[index + width] && top[index + width * 2]
            && !top[index - width] && !top[index - width * 2]) {
          for (int offset = -EDGE_TOLERANCE; offset <= EDGE_TOLERANCE; offset++) {
            int spreadIndex = index + offset * width;
            // Overlapping spreads keep the larger value, so a row two above one start and on
            // another start holds 4, not 2.
            strength[spreadIndex] = (byte) Math.max(strength[spreadIndex], 4 - Math.abs(offset));
          }
        }
      }
    }
    Face best = null;
    // Radii run 13, 16, ..., 103; only 13, 16 and 19 fall below MIN_RADIUS.
    for (int radius = 13;
        radius <= MAX_RADIUS;
        radius += 3) {
      for (boolean round : new boolean[] { false, true }) {
        // Small radii are only tried as round caps.
        if (!round && radius < MIN_RADIUS) continue;
        Shape shape = new Shape(radius, round);
        for (int x = radius + 2; x < width - radius - 2; x += 2) {
          double axis = Math.abs(x - cx);
          if (axis < 27.0) continue;
          double slopeY = cy - JumpModel.FLOOR_SLOPE * axis;
          // The lower bound keeps the outline's apex, y - shape.height, at or below topRow.
          int minY = Math.max(shape.height + topRow, (int) slopeY - AXIS_TOLERANCE);
          int maxY = Math.min(bottom - 8, (int) slopeY + AXIS_TOLERANCE);
          for (int y = minY; y <= maxY; y += 2) {
            best = candidate(best, rgb, top, strength, width, shape, x, y, cx, cy);
          }
        }
      }
    }
    if (best == null) return null;
    // Refine around the coarse match at single-pixel steps.
    Face refined = best;
    // The coarse loops no longer bound these steps, so the continue checks below keep samples
    // inside the image and the strength map; starting from best means refinement can only raise
    // the score.
    for (int radius = best.shape.radius - 2; radius <= best.shape.radius + 2; radius++) {
      Shape shape = new Shape(radius, best.shape.round);
      for (int x = best.x - 2; x <= best.x + 2; x++) {
        if (x - radius < 2 || x + radius >= width - 2) continue;
        for (int y = best.y - 2; y <= best.y + 2; y++) {
          if (y - shape.height < topRow || y >= limit) continue;
          refined = candidate(refined, rgb, top, strength, width, shape, x, y, cx, cy);
        }
      }
    }
    return refined;
  }
  private static Face candidate(Face best, int[] rgb, boolean[] top, byte[] strength,
      int width, Shape shape, int x, int y, double cx, double cy) {
    double axis = Math.abs(x - cx);
    // The reference point must lie outside the outline widened by 12 pixels.
    if (axis < 27.0
        || shape.contains(axis, cy - y, 12)) {
      return best;
    }
    int index = y * width + x;
    if (!top[index] || !top[index - 6] || !top[index + 6]) return best;
    int left = 0;
    int right = 0;
    int sum = 0;
    // Each sample is offset[i] to the left and right of x and rise[i] rows above y, so both sides
    // of the outline are checked together.
    for (int i = 0; i < SAMPLES_PER_SIDE; i++) {
      int row = index - shape.rise[i] * width;
      int leftScore = strength[row - shape.offset[i]];
      int rightScore = strength[row + shape.offset[i]];
      if (leftScore != 0) left++;
      if (rightScore != 0) right++;
      sum += leftScore + rightScore;
    }
    boolean smallCap = shape.radius < MIN_RADIUS;
    // Five hits per side is required; 5 + 6 = 11 passes only for small caps.
    if (left < 5 || right < 5 || left + right < (smallCap ? 11 : 13)) return best;
    if (smallCap && !narrowCap(top, width, x, y, shape.radius)) return best;
    double floor = cy - JumpModel.FLOOR_SLOPE * axis;
    // For example, sum 40 with 14 hits at 10 rows from the slope line scores 40 + 21 - 1.2 = 59.8.
    double score = sum + (left + right) * 1.5 - Math.abs(y - floor) * 0.12;
    if (!shape.round) {
      score += shoulder(strength, width, shape.radius, x, y, -1);
      score += shoulder(strength, width, shape.radius, x, y, 1);
    }
    // On a tie the earlier candidate is kept.
    if (best != null && score <= best.score) return best;
    // Nearby candidates on the same surface as the current position are ignored.
    if (axis < shape.radius + 24 && sameSurface(rgb, width, x, y, cx, cy)) return best;
    return new Face(x, y, shape, score);
  }
  /**
   * Requires top pixels 3 inside each end of the width and 21 rows below the center, and none 5
   * beyond each end.
   */
  private static boolean narrowCap(boolean[] top, int width, int x, int y, int radius) {
    int index = y * width + x;
    return x - radius >= 5 && x + radius + 5 < width
        && top[index - radius + 3] && top[index + radius - 3]
        && !top[index - radius - 5] && !top[index + radius + 5]
        && top[index + width * 21];
  }
  /**
   * Walks from the reference point toward the candidate in 2-pixel steps, skipping the first 21
   * and last 7 pixels, and compares each sample with the color 6 rows below the candidate. One
   * sample further than 15 away is tolerated; a second returns false.
   */
  private static boolean sameSurface(int[] rgb, int width, int x, int y, double cx, double cy) {
    int color = rgb[(y + 6) * width + x];
    double dx = x - cx;
    double dy = y - cy;
    double length = Math.hypot(dx, dy);
    int changes = 0;
    for (int step = 21; step < length - 7; step += 2) {
      double ratio = step / length;
      int sampleX = (int) Math.round(cx + dx * ratio);
      int sampleY = (int) Math.round(cy + dy * ratio);
      if (BoardDetector.colorDistance(rgb[sampleY * width + sampleX], color) > 15 && ++changes > 1) {
        return false;
      }
    }
    return true;
  }
  /**
   * Samples along the slope around the corner at radius, skipping offsets -1 to 1. Inner hits (-5
   * to -2) add 2 each and outer hits (3 to 9) take 2 each, so the result ranges from -14 to 8.
   */
  private static int shoulder(byte[] strength, int width, int radius, int x, int y, int side) {
    int inner = 0;
    int outer = 0;
    for (int offset = -5; offset <= 9; offset++) {
      if (Math.abs(offset) < 2) continue;
      int sampleX = side * (radius + offset) + x;
      int sampleY = y + (int) Math.round(JumpModel.FLOOR_SLOPE * offset);
      if (sampleX < 1 || sampleX >= width - 1) continue;
      int index = sampleY * width + sampleX;
      if (index >= strength.length || strength[index] < 2) continue;
      if (offset < 0) inner++;
      else if (offset >= 3) outer++;
    }
    return inner * 2 - outer * 2;
  }
  private static final int EDGE_TOLERANCE = 3;
  private static final int AXIS_TOLERANCE = 24;
  private static final int MIN_RADIUS = 22;
  private static final int MAX_RADIUS = 103;
  private static final int SAMPLES_PER_SIDE = 8;
  private static final double SLOPE = JumpModel.FLOOR_SLOPE;
  private static final class Shape {
    final int radius;
    final boolean round;
    final int[] offset = new int[SAMPLES_PER_SIDE];
    final int[] rise = new int[SAMPLES_PER_SIDE];
    final int height;
    Shape(int radius, boolean round) {
      this.radius = radius;
      this.round = round;
      height = (int) Math.round(SLOPE * radius);
      for (int i = 0; i < SAMPLES_PER_SIDE; i++) {
        // Fractions run from 0.10 to 0.905 of the radius; for radius 40, offsets go from 4 to 36.
        offset[i] = (int) Math.round((0.10 + i * 0.115) * radius);
        rise[i] = (int) Math.round(SLOPE * depth(offset[i], radius));
      }
    }
    boolean contains(double axis, double lift, int margin) {
      double limit = radius + margin;
      // Matches points both above and below the center row, within the outline's depth at that
      // axis.
      return axis <= limit && Math.abs(lift) <= SLOPE * depth(axis, limit);
    }
    private double depth(double axis, double halfWidth) {
      return round ? Math.sqrt(halfWidth * halfWidth - axis * axis) : halfWidth - axis;
    }
  }
  /**
   * (x, y) is the center of the row where the outline is widest; the outline rises above it.
   */
  static final class Face {
    final int x;
    final int y;
    final Shape shape;
    final double score;
    Face(int x, int y, Shape shape, double score) {
      this.x = x;
      this.y = y;
      this.shape = shape;
      this.score = score;
    }
    int radius() { return shape.radius; }
    boolean isRound() { return shape.round; }
  }
}
