/*
 * Replaces the parts of the Android host that the tests need to control under Robolectric, and
 * builds game frames pixel by pixel. Windows hands back obtained copies of the shadow's window
 * list, so the service can recycle what it receives without emptying the list a test has set.
 * Screen turns every screenshot's hardware buffer into a bitmap built from the static frame array
 * that a test assigns. The static helpers connect a service over a focused full-screen
 * com.tencent.mm window, find the overlay panel through the shadow window manager, and step the
 * main looper and the service's vision executor together. Frame paints onto a light background
 * with chained calls, each returning the same frame.
 */
package local.jumpassist;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What the phone gives the service under Robolectric: WeChat's windows, the screen's pixels and the game's frames. */
final class Host {
    /** The system hands out fresh window copies on each call, which the service recycles. */
    @Implements(value = AccessibilityService.class, isInAndroidSdk = false)
    public static class Windows extends ShadowAccessibilityService {
        @Implementation
        @Override
        protected List<AccessibilityWindowInfo> getWindows() {
            List<AccessibilityWindowInfo> copies = new ArrayList<>();
            // AccessibilityWindowInfo.obtain(window) makes a new copy on every call, so recycling
            // the returned list leaves the windows held by the shadow intact for the next call.
            for (AccessibilityWindowInfo window : super.getWindows()) copies.add(AccessibilityWindowInfo.obtain(window));
            return copies;
        }
    }

    /** The screen shows the frame the test drew; null gives no bitmap. */
    @Implements(value = Bitmap.class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Screen extends ShadowNativeBitmap {
        /**
         * Static and shared by every test that installs this shadow, so each test sets it and
         * resets it to null afterwards. Its length must be a multiple of Frame.WIDTH, because the
         * height is derived as length / WIDTH; for example, 414 × 920 pixels give a 414×920
         * bitmap.
         */
        static int[] frame;

        @Implementation
        protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace space) {
            // The buffer and colour space are ignored. Each screenshot reads whatever frame holds
            // at that moment, so a test can swap frames between captures.
            return frame == null ? null : Bitmap.createBitmap(frame, Frame.WIDTH, frame.length / Frame.WIDTH, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The cast holds only when a test's config installs Windows as the AccessibilityService
     * shadow; without that config, extract returns a different shadow type.
     */
    static Windows shadow(JumpService service) {
        return Shadow.extract(service);
    }

    /**
     * A null packageName leaves the window without a root node, so no package can be read from the
     * window itself. Bounds always start at (0, 0), and the type is always an application window.
     */
    static AccessibilityWindowInfo window(int id, String packageName, int width, int height, boolean focused) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setId(id);
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setBoundsInScreen(new Rect(0, 0, width, height));
        shadowOf(window).setFocused(focused);
        if (packageName != null) {
            AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
            root.setPackageName(packageName);
            shadowOf(window).setRoot(root);
        }
        return window;
    }

    /** Shows a focused full-screen WeChat window with the given id on the default 320×470 display. */
    static void wechat(JumpService service, int id) {
        shadow(service).setWindows(List.of(window(id, "com.tencent.mm", 320, 470, true)));
    }

    static JumpService connect() {
        // The window is set before onServiceConnected, so the service's first check already sees a
        // focused full-screen window with id 1.
        JumpService service = Robolectric.setupService(JumpService.class);
        wechat(service, 1);
        service.onServiceConnected();
        return service;
    }

    static List<View> views(JumpService service) {
        // Overlays the service has added through its own WindowManager and not yet removed, in the
        // order they were added.
        ShadowWindowManagerImpl manager = Shadow.extract(service.getSystemService(WindowManager.class));
        return manager.getViews();
    }

    static LinearLayout panel(JumpService service) {
        // Returns the first LinearLayout among the added views and skips any other overlay, or
        // returns null when no panel is shown.
        for (View view : views(service)) if (view instanceof LinearLayout) return (LinearLayout) view;
        return null;
    }

    static String status(JumpService service) {
        // Assumes the panel's first child is the status TextView. It throws a NullPointerException
        // when no panel is shown.
        return ((TextView) panel(service).getChildAt(0)).getText().toString();
    }

    static View button(JumpService service, String text) {
        // The panel's second child holds the buttons. Matching is by exact label text, and a
        // missing label fails the test with that label as the message.
        ViewGroup controls = (ViewGroup) panel(service).getChildAt(1);
        for (int i = 0; i < controls.getChildCount(); i++) {
            if (((TextView) controls.getChildAt(i)).getText().toString().equals(text)) return controls.getChildAt(i);
        }
        throw new AssertionError(text);
    }

    /** Lets the main thread run for the given time, then waits for the vision thread and the result it posts. */
    static void advance(JumpService service, long millis) throws Exception {
        // Runs main-looper tasks that fall due within millis first, so timers the service posted
        // can fire and hand work to the vision executor.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        // The executor is read by reflection from the private field vision.
        Field vision = JumpService.class.getDeclaredField("vision");
        vision.setAccessible(true);
        ((ExecutorService) vision.get(service)).submit(() -> { }).get();
        // Runs whatever the vision work posted back to the main thread, without letting more time
        // pass.
        ShadowLooper.idleMainLooper();
    }

    /** A 414×920 game frame: light background, diamond or oval platforms with a darker side, and the pawn. */
    static final class Frame {
        static final int WIDTH = 414, HEIGHT = 920;
        static final int PAWN_TOP = 0xFFEFEFEF, PAWN_SIDE = 0xFFB8B8B8, TARGET_TOP = 0xFFE8B07A, TARGET_SIDE = 0xFFB08050;
        final int[] pixels = new int[WIDTH * HEIGHT];

        Frame() {
            // Every pixel starts as the background colour, and platforms and the pawn paint over
            // it.
            Arrays.fill(pixels, 0xFFD6DCE4);
        }

        /** The board the issue describes: the pawn on (130, 600), the target's centre at (300, 502). */
        static Frame board() {
            // The pawn is drawn after the platforms so its pixels overwrite the pawn platform's
            // face.
            return platforms().pawn(130, 600);
        }

        /** The board's two platforms without the pawn. */
        static Frame platforms() {
            return new Frame().platform(130, 600, 50, false, PAWN_TOP, PAWN_SIDE, 40)
                    .platform(300, 502, 45, false, TARGET_TOP, TARGET_SIDE, 40);
        }

        /** A face of half-width rx, foreshortened by the floor's slope, over a side depth px deep. */
        Frame platform(double cx, double cy, double rx, boolean round, int top, int side, int depth) {
            // ry squashes the face vertically by the floor slope, so a half-width of 50 gives a
            // half-height of 50 × FLOOR_SLOPE.
            double ry = rx * JumpModel.FLOOR_SLOPE;
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    // u and v are the pixel's offsets divided by the half-axes. A u beyond 1 lies
                    // outside the face horizontally, so that column is skipped.
                    double u = Math.abs(x - cx) / rx, v = (y - cy) / ry;
                    if (u > 1) continue;
                    // A diamond narrows linearly and an oval follows the ellipse. At u = 0.5 the
                    // diamond covers |v| ≤ 0.5, while the oval covers |v| ≤ about 0.87.
                    double edge = round ? Math.sqrt(1 - u * u) : 1 - u;
                    // Pixels inside the face take the top colour. Pixels below the face's lower
                    // edge, down to depth pixels under it, take the side colour. Later calls
                    // overwrite earlier ones.
                    if (Math.abs(v) <= edge) pixels[y * WIDTH + x] = top;
                    else if (v > 0 && y - cy <= edge * ry + depth) pixels[y * WIDTH + x] = side;
                }
            }
            return this;
        }

        Frame pawn(double footX, double footY) {
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    // The head is a disc and the body a rectangle, both placed relative to the
                    // foot point. The x + 0.5 term measures from each pixel's centre.
                    boolean head = Math.hypot(x + 0.5 - footX, y - (footY - 61.2)) <= 11.5;
                    boolean body = Math.abs(x + 0.5 - footX) <= 8.5 && y >= footY - 44.7 && y <= footY + 4;
                    if (head || body) pixels[y * WIDTH + x] = 0xFF363C66;
                }
            }
            return this;
        }

        Frame rect(int left, int top, int size, int color) {
            // Fills a size × size square from (left, top) with no bounds check. A square past the
            // right edge wraps into the next row, and one past the bottom throws.
            for (int y = top; y < top + size; y++) Arrays.fill(pixels, y * WIDTH + left, y * WIDTH + left + size, color);
            return this;
        }
    }
}
