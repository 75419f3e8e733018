/*
 * Picks which fingerprinted special platform, if any, sits at a detected face. match tries every
 * constant at three sizes and nine centre shifts and keeps the lowest cost. cost scales each
 * stored offset, reads the pixel there and sums capped colour distances. A placement is
 * disqualified if any sample falls outside the frame or too few samples match.
 */
package local.jumpassist;

/**
 * Bonus-platform fingerprints: triples of x offset, y offset and colour, base samples first, then accent samples.
 */
enum BonusPlatform {
    LUBAN("\u9c81\u73ed", 5, 2, new int[] {
            -61, -7, 14834530, -20, -23, 14834530, 15, 20, 14834530, 38, 1, 14834530,
            -23, 86, 5844006, 6, -6, 15979372, 21, -15, 16110440, 46, 75, 6521518,
            30, 100, 15917258, -54, 49, 4270098}),
    WECHAT_PAY("\u5fae\u4fe1\u652f\u4ed8", 6, 2, new int[] {
            -56, -5, 14737632, 0, -26, 14737632, 23, 5, 14737632, -17, 20, 14737632,
            38, 61, 8092539, 66, 43, 8026746, -64, 27, 7254908, -56, 32, 7058810,
            -48, 48, 7254655, 27, 52, 5351996}),
    PINK("\u7c89\u8272\u793c\u76d2", 5, 3, new int[] {
            -59, -2, 16227238, -25, -13, 15969971, 11, -21, 16035251, 39, 4, 15969971,
            0, 24, 16101044, -74, 44, 12879756, -44, 66, 11957627, 26, 71, 15180195,
            53, 58, 14850717, 78, 25, 14387857}),
    CUBE("\u9b54\u65b9", 5, 2, new int[] {
            -1, -39, 7838705, -35, -18, 7838705, -69, -1, 7838707, 36, -19, 7838705,
            1, 37, 7838705, -81, 31, 13017141, -81, 49, 12481581, -52, 85, 13017139,
            62, 40, 14774630, 74, 69, 15317058}),
    RECORD("\u5531\u7247\u673a", 6, 2, new int[] {
            -34, -24, 7763574, -1, -38, 7763574, 32, -21, 7697789, 2, 18, 7763574,
            -34, -2, 7566971, 42, 65, 7630434, -6, -18, 13534840, -2, -5, 15193268,
            8, -9, 15127215, -62, 46, 5195325});

    final String label;
    /**
     * baseCount is the number of leading triples that are base samples; minAccent is how many of
     * the rest must match.
     */
    private final int baseCount, minAccent;
    private final int[] samples;

    BonusPlatform(String label, int baseCount, int minAccent, int[] samples) {
        this.label = label; this.baseCount = baseCount; this.minAccent = minAccent; this.samples = samples;
    }

    /**
     * Faces with radius under 30 return null. With radius 48 the stride is 4, so the centre moves
     * by -4, 0 and 4 on each axis, and at scale 100 the factor is 0.48, turning an offset of -61
     * into -29. A strictly lower cost is needed to replace the current best, and if every
     * placement is disqualified the result stays null.
     */
    static BonusPlatform match(int[] pixels, int width, int centerX, int centerY, int radius) {
        if (radius < 30) return null;
        int stride = Math.max(2, radius / 12), bestCost = Integer.MAX_VALUE;
        BonusPlatform best = null;
        for (BonusPlatform platform : values()) {
            for (int scale : new int[] {88, 100, 112}) {
                double factor = scale * radius / 10000.0;
                for (int sy = -stride; sy <= stride; sy += stride) for (int sx = -stride; sx <= stride; sx += stride) {
                    int cost = platform.cost(pixels, width, centerX + sx, centerY + sy, factor);
                    if (cost < bestCost) { bestCost = cost; best = platform; }
                }
            }
        }
        return best;
    }

    /**
     * A sample within distance 29 counts as a hit. A LUBAN placement needs at least 4 of its 5
     * base hits, at least 2 accent hits and at least 7 hits in total. Each sample adds at most 65
     * to the cost, so one badly wrong pixel cannot outweigh the others.
     */
    private int cost(int[] pixels, int width, int centerX, int centerY, double factor) {
        int base = 0, accent = 0, cost = 0;
        for (int i = 0; i < samples.length; i += 3) {
            int x = centerX + (int) Math.round(samples[i] * factor);
            int y = centerY + (int) Math.round(samples[i + 1] * factor);
            if (x < 0 || x >= width || y < 0 || y >= pixels.length / width) return Integer.MAX_VALUE;
            int distance = BoardDetector.colorDistance(pixels[y * width + x], samples[i + 2]);
            cost += Math.min(65, distance);
            if (distance <= 29) { if (i / 3 < baseCount) base++; else accent++; }
        }
        return base < baseCount - 1 || accent < minAccent || base + accent < 7 ? Integer.MAX_VALUE : cost;
    }
}
