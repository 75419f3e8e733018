/*
 * Plain JUnit checks, without a Robolectric runner, of BoardDetector, BonusPlatform and JumpModel
 * on frames drawn by Host.Frame. The board frame fixes the numbers that the service tests rely on:
 * the foot at (130, 600), the target at (300, 502), a distance of 19.7 and a 719 ms press at 60
 * fps. fingerprint reads a platform's private sample table by reflection and paints it onto the
 * board's target, and JumpServiceTest reuses it.
 */
package local.jumpassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import local.jumpassist.BoardDetector.Detection;
import local.jumpassist.Host.Frame;
import org.junit.Test;

/** The rules the runs rest on: reading a frame, recognising bonus platforms, and the press-time model. */
public class VisionTest {
    private final BoardDetector detector = new BoardDetector();

    @Test
    public void findsPawnFootAndTargetCentre() {
        Detection found = detector.detect(Frame.board().pixels, 414, 920);
        // Positions may be off by up to 3 px, and the distance must be within 0.05.
        assertEquals(130, found.startX, 3);
        assertEquals(600, found.startY, 3);
        assertEquals(300, found.goalX, 3);
        assertEquals(502, found.goalY, 3);
        assertEquals(19.7, found.distance(), 0.05);
        assertNull(found.bonus);
    }

    @Test
    public void rejectsUnreadableFrames() {
        int[] board = Frame.board().pixels;
        // Rejected inputs: a width of 400, a height of 500, the board without its pawn, and a dark
        // background.
        assertNull(detector.detect(Arrays.copyOf(board, 400 * 920), 400, 920));
        assertNull(detector.detect(Arrays.copyOf(board, 414 * 500), 414, 500));
        assertNull(detector.detect(Frame.platforms().pixels, 414, 920));
        int[] dark = board.clone();
        for (int i = 0; i < dark.length; i++) if (dark[i] == 0xFFD6DCE4) dark[i] = 0xFF202830;
        assertNull(detector.detect(dark, 414, 920));
    }

    @Test
    public void comparesDetections() {
        Detection first = new Detection(414, 920, 130, 600, 300, 502, 7, 1, null);
        // With a tolerance of 3.5, shifts of 2 px in start and goal agree, a 4 px shift of startX
        // does not, and frames of different sizes never agree, nor does null.
        assertTrue(first.agreesWith(new Detection(414, 920, 132, 602, 300, 500, 8, 1, null), 3.5));
        assertFalse(first.agreesWith(new Detection(414, 920, 134, 600, 300, 502, 7, 1, null), 3.5));
        assertFalse(first.agreesWith(new Detection(414, 921, 130, 600, 300, 502, 7, 1, null), 3.5));
        assertFalse(first.agreesWith(null, 3.5));
        // repeats accepts the 4 px shift but not a change of the seventh argument from 7 to 8.
        assertTrue(first.repeats(new Detection(414, 920, 134, 600, 300, 502, 7, 1, null)));
        assertFalse(first.repeats(new Detection(414, 920, 134, 600, 300, 502, 8, 1, null)));
    }

    @Test
    public void recognisesEveryBonusFingerprint() throws Exception {
        for (BonusPlatform platform : BonusPlatform.values()) {
            int[] pixels = fingerprint(platform).pixels;
            assertEquals(platform, BonusPlatform.match(pixels, 414, 300, 502, 45));
            // Matching at a radius of 29 instead of 45 finds no platform.
            assertNull(BonusPlatform.match(pixels, 414, 300, 502, 29));
        }
    }

    /** The board with the target filled in the fingerprint's first colour and its samples drawn as 5-px squares. */
    static Frame fingerprint(BonusPlatform platform) throws Exception {
        Field field = BonusPlatform.class.getDeclaredField("samples");
        field.setAccessible(true);
        int[] samples = (int[]) field.get(platform);
        // The target's face takes the colour of the first sample; OR-ing with 0xFF000000 makes
        // each colour opaque.
        Frame frame = Frame.board().platform(300, 502, 45, false, 0xFF000000 | samples[2], Frame.TARGET_SIDE, 40);
        for (int i = 0; i < samples.length; i += 3) {
            // Each triple's first two values are offsets scaled by 0.45, and the −2 centres the 5
            // px square on that point.
            frame.rect(300 + (int) Math.round(samples[i] * 0.45) - 2, 502 + (int) Math.round(samples[i + 1] * 0.45) - 2,
                    5, 0xFF000000 | samples[i + 2]);
        }
        return frame;
    }

    @Test
    public void modelKeepsItsRange() {
        assertEquals(29.4, JumpModel.distance(1000, 0), 1e-9);
        assertEquals(14.12, JumpModel.worldDistance(0, 100, 414), 0.01);
        JumpModel model = new JumpModel(60);
        assertEquals(719, model.duration(19.7, 0));
        // -1 marks a distance the model refuses: NaN, anything below MIN_DISTANCE, or a huge
        // value.
        assertEquals(-1, model.duration(Double.NaN, 0));
        assertEquals(-1, model.duration(JumpModel.MIN_DISTANCE - 0.1, 0));
        assertEquals(-1, model.duration(1e6, 0));
        // Even at MIN_DISTANCE with an offset of −200 the press stays at 85 ms, and a large
        // distance with an offset of +500 gives 3200 ms.
        assertEquals(85, model.duration(JumpModel.MIN_DISTANCE, -200));
        assertEquals(3200, model.duration(JumpModel.distance(3000, 99), 500));
    }
}
