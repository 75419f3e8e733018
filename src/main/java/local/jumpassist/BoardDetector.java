/*
 * Finds a start point and a goal point in a packed-RGB screen frame and returns them as a
 * Detection. detect scans the middle rows, takes each row's light background colour from sparse
 * samples and fills two masks: pixels in the pawn's colour range, and pixels that differ from the
 * background in more than brightness. findPawn picks the best-scoring pawn-coloured blob that the
 * object mask also supports below. PlatformContour.find then traces the goal face from that mask.
 * A hash of dark pixels higher up lets repeats tell an unchanged frame from a new one.
 */
package local.jumpassist;

import java.util.ArrayList;
import java.util.List;

final class BoardDetector {
    static final int FRAME_WIDTH = 414;

    Detection detect(int[] pixels, int width, int height) {
        // Rejects frames whose width is not FRAME_WIDTH, whose height is outside 1.35 to 3 widths,
        // or whose array length is not width*height; at width 414 only heights 559 to 1242 pass.
        if (width != FRAME_WIDTH || height < width * 1.35 || height > width * 3 || pixels.length != width * height) return null;

        // Only rows from 24% to 79% of the height are examined; all mask entries outside them stay
        // false.
        int topScan = (int) (height * 0.24);
        int bottomScan = (int) (height * 0.79);
        boolean[] pawnMask = new boolean[pixels.length];
        boolean[] objectMask = new boolean[pixels.length];
        // Rows from topScan up to 36% of the height form a band in which at least 75% of rows must
        // yield a background colour, checked after the scan.
        int platformBand = (int) (height * 0.36) - topScan;
        int previousBackground = -1;
        int backgroundBandRows = 0;
        int[] sparseColumns = new int[23];

        for (int y = topScan; y < bottomScan; y++) {
            int row = y * width;
            for (int sample = 0; sample < sparseColumns.length; sample++) {
                // Samples odd positions 1..45 out of 46 across the row; at width 414 this reads
                // columns 9, 27, ... 405.
                int x = 1 + sample * 2;
                sparseColumns[sample] = pixels[row + x * width / 46] & 0xffffff;
            }
            // A row without a clear background reuses the last accepted colour, so a platform
            // crossing a row does not blank it, while rows before the first accepted colour are
            // skipped.
            int background = rowBackground(sparseColumns, previousBackground);
            if (background >= 0) {
                if (y < topScan + platformBand) backgroundBandRows++;
                previousBackground = background;
            }
            if (previousBackground < 0) continue;
            // Columns 0 and width-1 are never marked, so both masks keep a one-pixel border of
            // false.
            for (int x = 1; x < width - 1; x++) {
                int p = pixels[row + x];
                pawnMask[row + x] = isPawn(p);
                objectMask[row + x] = foreground(p, previousBackground);
            }
        }
        if (backgroundBandRows < platformBand * 0.75) return null;

        Pawn pawn = findPawn(pawnMask, objectMask, width, height, topScan, bottomScan);
        if (pawn == null) return null;
        PlatformContour.Face platformFace = PlatformContour.find(pixels, objectMask, width, topScan, pawn.x, pawn.footY);
        if (platformFace == null) return null;
        return new Detection(width, height, pawn.x, pawn.footY, platformFace.x, platformFace.y,
                scoreSignature(pixels, width, height), pawn.scale, platformFace.isRound() ? null
                : BonusPlatform.match(pixels, width, platformFace.x, platformFace.y, platformFace.radius()));
    }

    /**
     * Adds one bit per pixel, on every fourth row and column of an upper-left region, into a
     * base-31 hash; a bit is set when all three channels are below 125. Overflow just wraps, and
     * the value is only compared for equality.
     */
    private static int scoreSignature(int[] pixels, int width, int height) {
        int signature = 1;
        for (int y = height / 9; y < height / 4; y += 4) {
            for (int x = width / 14; x < width / 2; x += 4) {
                int p = pixels[y * width + x];
                signature = signature * 31 + (red(p) < 125 && green(p) < 125 && blue(p) < 125 ? 1 : 0);
            }
        }
        return signature;
    }

    /**
     * Candidates must be light (red at least 144, green 150, blue 128) and, once a background
     * exists, within distance 8 of it. Each candidate counts how many of the samples, itself
     * included, lie within distance 5; the first candidate with the highest count wins, and fewer
     * than 6 matches gives -1.
     */
    private static int rowBackground(int[] colors, int previous) {
        int best = -1, count = 0;
        for (int color : colors) {
            if (red(color) < 144 || green(color) < 150 || blue(color) < 128 || (previous >= 0 && colorDistance(previous, color) > 8))
                continue;
            int matching = 0;
            for (int other : colors) matching += colorDistance(color, other) <= 5 ? 1 : 0;
            if (matching > count) {
                best = color;
                count = matching;
            }
        }
        return count >= 6 ? best : -1;
    }

    /**
     * Accepts mid-dark bluish colours: blue exceeds both red and green by at least 6, while red
     * and green differ by at most 31.
     */
    private static boolean isPawn(int color) {
        int r = red(color), g = green(color), b = blue(color);
        return r >= 30 && r <= 113 && g >= 29 && g <= 112 && b >= 51 && b <= 159
                && b - g >= 6 && b - r >= 6 && Math.abs(r - g) <= 31;
    }

    /**
     * A pixel within 7 of the background on every channel is background. Otherwise, a pixel at
     * least 97% as bright counts as an object, and a darker one counts only if some channel misses
     * the background scaled by the same ratio by more than 2.6. Background (200,200,180) against
     * pixel (180,180,162) gives ratio 0.9 with exact channel matches, so a plain shadow is
     * rejected.
     */
    private static boolean foreground(int color, int background) {
        int changed = colorDistance(color, background);
        if (changed < 7) return false;
        double brightness = (double) (red(color) + green(color) + blue(color))
                / (red(background) + green(background) + blue(background));
        return brightness >= 0.97 || Math.abs(red(color) - brightness * red(background)) > 2.6
                || Math.abs(green(color) - brightness * green(background)) > 2.6
                || Math.abs(blue(color) - brightness * blue(background)) > 2.6;
    }

    /**
     * Blobs are grouped with 8-connectivity and filtered by size. The foot is placed a fixed body
     * height below the blob top: at scale 1 and width 414 this is top plus about 72.7. The left
     * and right bounds keep the probes at supportX plus or minus 17 inside the row, and the footY
     * limit keeps the deepest probe, at footY plus 12, inside the scanned rows.
     */
    private static Pawn findPawn(boolean[] mask, boolean[] objects, int width, int height, int top, int bottom) {
        Pawn best = null;
        for (Component component : components(mask, width, top, bottom, 1)) {
            if (component.width() < 15 || component.width() > 29 || component.height() < 14 || component.height() > 29
                    || component.size < 180 || component.left < 17 || component.right > width - 18) continue;
            double centerX = (component.left + component.right + 1) * 0.5;
            double meanSide = (component.width() + component.height()) * 0.5;
            // Blobs whose mean side is under 25 keep scale 1; a 27 by 27 blob gives 27/23, about
            // 1.17.
            double scale = meanSide >= 25 ? meanSide / 23 : 1;
            double footY = component.top + 0.25 + (Math.sqrt(2.0 / 3.0) * 6.075 + 0.945) * width / JumpModel.SCREEN_WORLD_WIDTH * scale;
            if (footY > bottom - 24 || footY < height * 0.38) continue;

            int supportX = (int) Math.round(centerX);
            int shoulderRows = 0;
            // Counts rows from the blob top plus 28 down to just below the foot in which at least
            // 9 of the 15 pixels around the centre are pawn-coloured; 34 such rows are required.
            for (int y = component.top + 28; y <= footY + 3; y++) {
                int shoulder = 0;
                for (int x = supportX - 7; x <= supportX + 7; x++) if (mask[y * width + x]) shoulder++;
                if (shoulder >= 9) shoulderRows++;
            }
            int supportY = (int) footY;
            int leftSupport = 0;
            int rightSupport = 0;
            for (int y = supportY - 4; y <= footY + 10; y++) {
                if (objects[y * width + supportX - 17]) leftSupport++;
                if (objects[y * width + supportX + 17]) rightSupport++;
            }
            int columnSupport = Math.max(leftSupport, rightSupport);
            int lowerBodySupport = 0;
            for (int y = supportY + 8; y <= footY + 12; y++) {
                for (int x = supportX - 6; x <= supportX + 6; x++) if (objects[y * width + x]) lowerBodySupport++;
            }
            if (shoulderRows < 34 || lowerBodySupport < 10
                    || (columnSupport < 9 && !narrowSupport(objects, width, supportX, supportY))) continue;

            // Lower is better: the cost measures how far the blob is from a 23 by 23 box of 380
            // pixels, and side support lowers it slightly. Ties keep the earlier blob.
            double cost = Math.abs(component.width() - 23) + Math.abs(component.height() - 23)
                    + Math.abs(component.size - 380) / 120.0 - columnSupport * 0.1;
            if (best == null || cost < best.cost) best = new Pawn(centerX, footY, cost, scale);
        }
        return best;
    }

    /**
     * Fallback when neither side column at plus or minus 17 has 9 covered rows: at least 8 of the
     * 11 rows from topY+13 to topY+23 must qualify.
     */
    private static boolean narrowSupport(boolean[] objects, int width, int x, int topY) {
        int matches = 0;
        // Count rows where both sides of the pawn's foot are covered.
        for (int y = topY + 13; y <= topY + 23; y++) {
            if (objects[y * width + x - 4] && objects[y * width + x + 4]) matches++;
        }
        return matches >= 8;
    }

    /**
     * Breadth-first flood fill over the square neighbourhood of the given radius, limited to rows
     * top to bottom-1 and clamped columns so it never wraps between rows. A pixel is marked done
     * when it is queued, so each pixel enters the queue at most once and a queue the size of the
     * mask cannot overflow.
     */
    private static List<Component> components(boolean[] mask, int width, int top, int bottom, int radius) {
        boolean[] done = new boolean[mask.length];
        int[] queue = new int[mask.length];
        List<Component> result = new ArrayList<>();
        for (int initial = top * width; initial < bottom * width; initial++) {
            if (!mask[initial] || done[initial]) continue;
            int size = 0, first = 0;
            queue[size++] = initial;
            done[initial] = true;
            Component blob = new Component(initial % width, initial / width);
            while (first < size) {
                int index = queue[first++];
                int x = index % width, y = index / width;
                blob.include(x, y);
                for (int yy = Math.max(top, y - radius); yy <= Math.min(bottom - 1, y + radius); yy++) {
                    for (int xx = Math.max(0, x - radius); xx <= Math.min(width - 1, x + radius); xx++) {
                        int next = yy * width + xx;
                        if (mask[next] && !done[next]) {
                            done[next] = true;
                            queue[size++] = next;
                        }
                    }
                }
            }
            // Blobs of 80 pixels or fewer are dropped.
            if (size > 80) result.add(blob);
        }
        return result;
    }

    private static final class Pawn {
        final double x, footY, cost, scale;
        Pawn(double x, double y, double cost, double scale) { this.x = x; footY = y; this.cost = cost; this.scale = scale; }
    }

    /**
     * Bounding box and pixel count of one blob, grown one pixel at a time by include.
     */
    private static final class Component {
        int left, right, top, bottom, size;
        Component(int x, int y) { left = right = x; top = bottom = y; }
        void include(int x, int y) { left = Math.min(left, x); right = Math.max(right, x); top = Math.min(top, y); bottom = Math.max(bottom, y); size++; }
        int width() { return right - left + 1; }
        int height() { return bottom - top + 1; }
    }

    /**
     * Largest single-channel difference, so 7 means some channel changed by 7; BonusPlatform uses
     * it as well.
     */
    static int colorDistance(int first, int second) {
        return Math.max(Math.abs(red(first) - red(second)),
                Math.max(Math.abs(green(first) - green(second)), Math.abs(blue(first) - blue(second))));
    }

    /**
     * Channel extractors for 0xRRGGBB values; the top byte is ignored.
     */
    private static int red(int color) { return color >>> 16 & 255; }
    private static int green(int color) { return color >>> 8 & 255; }
    private static int blue(int color) { return color & 255; }

    static final class Detection {
        final int width, height;
        final double startX, startY, goalX, goalY;
        final int scoreSignature;
        final double scale;
        final BonusPlatform bonus;
        Detection(int width, int height, double startX, double startY, double goalX, double goalY, int scoreSignature,
                  double scale, BonusPlatform bonus) {
            this.width = width; this.height = height; this.startX = startX; this.startY = startY; this.goalX = goalX;
            this.goalY = goalY; this.scoreSignature = scoreSignature; this.scale = scale; this.bonus = bonus;
        }
        /**
         * Divides by scale so the distance is relative to the pawn's apparent size.
         */
        double distance() { return JumpModel.worldDistance(goalX - startX, goalY - startY, width) / scale; }
        /**
         * Same frame size, and both start and goal within the given pixel radius of the other
         * detection's points; null never agrees.
         */
        boolean agreesWith(Detection other, double pixels) {
            return other != null && width == other.width && height == other.height
                    && Math.hypot(startX - other.startX, startY - other.startY) <= pixels
                    && Math.hypot(goalX - other.goalX, goalY - other.goalY) <= pixels;
        }
        /**
         * Treats a frame as unchanged when both points lie within 6 pixels and the dark-pixel hash
         * is equal.
         */
        boolean repeats(Detection other) { return agreesWith(other, 6) && scoreSignature == other.scoreSignature; }
    }
}
