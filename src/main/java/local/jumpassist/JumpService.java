/*
 * Runs an accessibility service that plays a jump game inside WeChat. It finds a full-screen
 * portrait WeChat window, then shows a floating control panel or, with the "auto_no_overlay"
 * setting, starts continuous play with no panel. Each run loops through the same steps. A
 * screenshot is taken on the main thread, BoardDetector reads it on the single vision thread, and
 * the result is posted back to accept(). JumpModel turns the detected distance into a press
 * length, dispatchGesture performs the long press, and the next capture is queued after a settle
 * delay. The generation counter is the run token: finish() increments it, so every pending
 * callback from an older run sees a mismatch and stops.
 */
package local.jumpassist;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import local.jumpassist.BoardDetector.Detection;

public final class JumpService extends AccessibilityService {
    private static final String WECHAT = "com.tencent.mm";
    /**
     * FRAME_INTERVAL_MS is the delay before recapturing after a failed or unstable frame.
     * SETTLE_MS and BONUS_SETTLE_MS are the waits after a normal jump and after a jump onto a
     * bonus platform.
     */
    private static final int FRAME_INTERVAL_MS = 400;
    private static final int SETTLE_MS = 1100;
    private static final int BONUS_SETTLE_MS = 2700;
    /**
     * A run stops after this many consecutive failed frames, except while automatic continuous
     * play is still waiting for its first jump.
     */
    private static final int MAX_ATTEMPTS = 7;
    /**
     * The panel never takes focus, and touches outside it go on to the game underneath.
     */
    private static final int OVERLAY_FLAGS =
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

    private final Handler main = new Handler(Looper.getMainLooper());
    private WindowManager windows;
    private PowerManager power;
    private KeyguardManager keyguard;
    private SharedPreferences settings;
    private final BoardDetector detector = new BoardDetector();
    private final ExecutorService vision = Executors.newSingleThreadExecutor();

    private LinearLayout panel;
    private TextView status;
    private Button preview;
    private Button single;
    private Button continuous;
    private Button stop;
    private Markers markers;
    private JumpModel model;
    private int modelFps;

    private enum Mode { IDLE, PREVIEW, SINGLE, CONTINUOUS }
    private Mode mode = Mode.IDLE;
    /**
     * Token of the current run. Callbacks capture it and compare it in stillActive().
     */
    private int generation;
    /**
     * Id of the window the current run started on, or -1 when idle.
     */
    private int targetWindow = -1;
    private int jumps;
    private int attempts;
    /**
     * Detection used for the last jump. A new detection that repeats it means the screen has not
     * yet changed since the press.
     */
    private Detection lastJump;
    /**
     * Frame before the current one. It must agree with the current frame before a jump, and it
     * supplies the bonus when the current frame has none.
     */
    private Detection previous;
    /**
     * WeChat window last seen by automatic mode, or -1. Continuous play is started only when this
     * value changes to a real window.
     */
    private int automaticWindow = -1;
    /**
     * Last foreground package from window-state events. It is used when a window's root node
     * cannot be read.
     */
    private String lastPackage = "";

    private final Runnable refresh = this::updateOverlay;
    /**
     * Any settings change re-evaluates the panel and the automatic mode at once.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
        (preferences, key) -> updateOverlay();

    @Override protected void onServiceConnected() {
        windows = getSystemService(WindowManager.class);
        power = getSystemService(PowerManager.class);
        keyguard = getSystemService(KeyguardManager.class);
        settings = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE);
        // The listener is unregistered in onDestroy.
        settings.registerOnSharedPreferenceChangeListener(listener);
        updateOverlay();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence changed = event.getPackageName();
            if (changed != null) {
                String current = changed.toString();
                // Events from this service's own overlay and from the system UI are ignored, so
                // they cannot overwrite the real foreground package.
                if (!current.isEmpty()
                        && !current.equals(getPackageName())
                        && !"com.android.systemui".equals(current)) {
                    lastPackage = current;
                }
            }
        }
        // Debounces events: each one cancels the pending refresh and reposts it 100 ms later, so a
        // burst of events leads to a single updateOverlay().
        main.removeCallbacks(refresh);
        main.postDelayed(refresh, 100);
    }

    @Override public void onInterrupt() {
        finish("已暂停");
    }

    @Override public void onDestroy() {
        if (settings != null) {
            settings.unregisterOnSharedPreferenceChangeListener(listener);
        }
        // finish() bumps the generation first, so queued captures, gestures and analysis results
        // from the current run are dropped.
        finish("");
        hideOverlay();
        main.removeCallbacksAndMessages(null);
        // Analysis already queued may still finish, but its posted result fails the generation
        // check.
        vision.shutdown();
        super.onDestroy();
    }

    // Prefers the focused WeChat window, then any WeChat window, then one hinted by the last package event.
    private int wechatWindow() {
        // Returns -1 while the screen is off or locked, so no run can start or continue then.
        if (power == null || !power.isInteractive() || keyguard.isKeyguardLocked()) {
            return -1;
        }
        Point screen = screenSize();
        // Only portrait windows qualify. A landscape or square screen returns -1.
        if (screen.x >= screen.y) {
            return -1;
        }

        List<AccessibilityWindowInfo> reported = getWindows();
        try {
            int idleWeChat = -1;
            int hintedWeChat = -1;
            for (AccessibilityWindowInfo info : reported) {
                if (info.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) {
                    continue;
                }
                Rect bounds = new Rect();
                info.getBoundsInScreen(bounds);
                // The window must cover most of the screen. On a 1080×2400 display it needs at
                // least 972 px of width and 1800 px of height.
                if (bounds.width() < screen.x * 0.9 || bounds.height() < screen.y * 0.75) {
                    continue;
                }
                AccessibilityNodeInfo root = info.getRoot();
                if (root != null) {
                    try {
                        // When the root is readable, the package decides. A focused WeChat window
                        // wins at once, and a focused window of any other app means WeChat is not
                        // in front.
                        if (isWeChat(root)) {
                            if (info.isFocused()) {
                                return info.getId();
                            }
                            if (idleWeChat == -1) {
                                idleWeChat = info.getId();
                            }
                        } else if (info.isFocused()) {
                            return -1;
                        }
                    } finally {
                        root.recycle();
                    }
                    // Skips the package-hint checks below when the root could be read.
                    continue;
                }
                // With no readable root, a focused window counts as WeChat if the active root or
                // the last event says so. An unfocused one is kept only as a last-resort hint.
                if (info.isFocused()) {
                    if (isActiveRootWeChat() || WECHAT.equals(lastPackage)) {
                        return info.getId();
                    }
                } else if (hintedWeChat == -1 && WECHAT.equals(lastPackage)) {
                    hintedWeChat = info.getId();
                }
            }
            return idleWeChat != -1 ? idleWeChat : hintedWeChat;
        } finally {
            // Every reported window is recycled on all exit paths, including the early returns.
            for (AccessibilityWindowInfo info : reported) {
                info.recycle();
            }
        }
    }

    private boolean isActiveRootWeChat() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return false;
        }
        try {
            return isWeChat(root);
        } finally {
            root.recycle();
        }
    }

    private boolean isWeChat(AccessibilityNodeInfo root) {
        CharSequence packageName = root.getPackageName();
        return packageName != null && WECHAT.contentEquals(packageName);
    }

    private void updateOverlay() {
        if (settings == null) {
            return;
        }
        int active = wechatWindow();
        // Automatic mode removes the panel and stops a run whose window has changed. It starts
        // continuous play once each time a new WeChat window id appears. A run that stopped on its
        // own does not restart until that id changes again.
        if (settings.getBoolean(MainActivity.AUTO_NO_OVERLAY, false)) {
            if (panel != null) {
                finish("");
                hideOverlay();
            }
            if (targetWindow != -1 && active != targetWindow) {
                finish("");
            }
            if (active != automaticWindow) {
                automaticWindow = active;
                if (active != -1) {
                    begin(Mode.CONTINUOUS);
                }
            }
            return;
        }
        // Leaving automatic mode ends any run it started.
        if (automaticWindow != -1) {
            automaticWindow = -1;
            finish("");
        }
        if (active == -1 || !settings.getBoolean(MainActivity.SHOW_PANEL, true)) {
            if (panel != null) {
                finish("");
                hideOverlay();
            }
            return;
        }
        // In panel mode, switching windows stops the run but keeps the panel.
        if (targetWindow != -1 && active != targetWindow) {
            finish("窗口已切换");
        }
        if (panel == null) {
            showOverlay();
        }
    }

    private void showOverlay() {
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(8), dp(6), dp(8), dp(6));
        panel.setBackground(MainActivity.background(0xEE172D29, dp(14)));

        status = new TextView(this);
        status.setTextSize(12);
        status.setTextColor(0xFFD9EEE4);
        status.setGravity(Gravity.CENTER);
        status.setMaxLines(2);
        status.setText("进入游戏后可识别或跳跃");
        panel.addView(status, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        preview = control(controls, "识别", 0xFF35544E, () -> begin(Mode.PREVIEW));
        single = control(controls, "跳一次", 0xFF12675F, () -> begin(Mode.SINGLE));
        continuous = control(controls, "连跳", 0xFF12675F, () -> begin(Mode.CONTINUOUS));
        stop = control(controls, "停止", 0xFF8A3E35, () -> finish("已停止"));
        panel.addView(controls, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        setButtons();

        // Panel width is the smaller of 380 dp and 90% of the screen width.
        int availableWidth = Math.round(screenSize().x * 0.9f);
        int panelWidth = Math.min(dp(380), availableWidth);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            panelWidth,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            OVERLAY_FLAGS,
            PixelFormat.TRANSLUCENT);
        // The panel sits at the bottom. jump() keeps the touch point at least 24 dp above it.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.y = dp(34);
        windows.addView(panel, params);
    }

    private Button control(
        LinearLayout parent,
        String text,
        int color,
        Runnable listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(0xFFFFFFFF);
        button.setMinWidth(0);
        button.setSingleLine(true);
        button.setMinHeight(dp(44));
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setBackground(MainActivity.background(color, dp(8)));
        button.setOnClickListener(view -> listener.run());
        // A width of 0 with weight 1 gives all four buttons equal width.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(44), 1);
        layout.setMargins(dp(2), dp(5), dp(2), 0);
        parent.addView(button, layout);
        return button;
    }

    private void hideOverlay() {
        clearMarkers();
        if (panel != null) {
            windows.removeView(panel);
            panel = null;
            // Clearing status makes showStatus() a no-op while no panel is shown. The button
            // fields stay set, but setButtons() checks panel first.
            status = null;
        }
    }

    private void setButtons() {
        if (panel == null) {
            return;
        }
        // When idle, the three start buttons are enabled and Stop is disabled. While a run is
        // active it is the other way round.
        boolean idle = mode == Mode.IDLE;
        for (Button button : new Button[] {preview, single, continuous, stop}) {
            boolean enabled = button == stop ? !idle : idle;
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1f : 0.52f);
        }
    }

    private void begin(Mode selected) {
        int window = wechatWindow();
        // A run starts only from idle and only with a WeChat window in front. Otherwise the call
        // is ignored.
        if (mode != Mode.IDLE || window == -1) {
            return;
        }
        mode = selected;
        targetWindow = window;
        lastJump = null;
        previous = null;
        jumps = 0;
        attempts = 0;
        clearMarkers();
        setButtons();
        showStatus("正在识别棋子和台面");
        // The incremented generation becomes this run's token, which invalidates any leftovers
        // from earlier runs.
        queueCapture(++generation, 160);
    }

    private void finish(String message) {
        generation++;
        mode = Mode.IDLE;
        targetWindow = -1;
        lastJump = null;
        previous = null;
        clearMarkers();
        showStatus(message);
        setButtons();
    }

    private boolean stillActive(int token) {
        // Called at every asynchronous step. Besides checking the token, it ends the run if the
        // WeChat window it started on is no longer the one in front.
        if (generation != token || mode == Mode.IDLE) {
            return false;
        }
        if (wechatWindow() != targetWindow) {
            finish("微信已离开前台");
            return false;
        }
        return true;
    }

    private void queueCapture(int token, long delay) {
        main.postDelayed(() -> capture(token), delay);
    }

    private void capture(int token) {
        if (!stillActive(token)) {
            return;
        }
        // Markers from the previous frame are removed before the next screenshot is taken.
        clearMarkers();
        takeScreenshot(
            Display.DEFAULT_DISPLAY,
            getMainExecutor(),
            new TakeScreenshotCallback() {
                @Override public void onSuccess(ScreenshotResult result) {
                    HardwareBuffer buffer = result.getHardwareBuffer();
                    // If the run ended while the screenshot was pending, the buffer is closed here
                    // because no analysis will own it.
                    if (!stillActive(token)) {
                        buffer.close();
                        return;
                    }
                    // Analysis runs off the main thread. Try-with-resources closes the buffer
                    // after analyze() even when it throws. A RuntimeException is logged and
                    // treated as "nothing found", which leads to a retry.
                    vision.execute(() -> {
                        Detection found = null;
                        try (HardwareBuffer closing = buffer) {
                            found = analyze(result);
                        } catch (RuntimeException failure) {
                            Log.w("JumpAssist", "Cannot read display screenshot", failure);
                        }
                        Detection completed = found;
                        // A result is always posted back to the main thread, even a null one, so
                        // all state changes stay there.
                        main.post(() -> accept(token, completed));
                    });
                }

                @Override public void onFailure(int code) {
                    if (!stillActive(token)) {
                        return;
                    }
                    // The platform's screenshot rate limit counts as a normal retry. Any other
                    // error code ends the run.
                    if (code == ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT) {
                        retry(token, "系统限制截图频率");
                    } else {
                        finish("无法截图（系统代码 " + code + "）");
                    }
                }
            });
    }

    private Detection analyze(ScreenshotResult result) {
        Bitmap wrapped = Bitmap.wrapHardwareBuffer(result.getHardwareBuffer(), result.getColorSpace());
        if (wrapped == null) {
            return null;
        }
        Bitmap scaled = null;
        Bitmap readable = null;
        try {
            int width = BoardDetector.FRAME_WIDTH;
            // The screenshot is scaled to 414 px wide, keeping its aspect ratio. For a 1080×2400
            // capture, height = round(2400·414/1080) = 920.
            int height = Math.round((float) wrapped.getHeight() * width / wrapped.getWidth());
            // Accepts only a height/width ratio from 1.35 to 3 (1242/414). The 920 px example
            // passes, and a landscape frame is rejected.
            if (height < width * 1.35 || height > 1242) {
                return null;
            }
            scaled = Bitmap.createScaledBitmap(wrapped, width, height, true);
            // Pixels of a HARDWARE-config bitmap cannot be read with getPixels, so such a bitmap
            // is first copied to ARGB_8888.
            readable = scaled.getConfig() == Bitmap.Config.HARDWARE
                ? scaled.copy(Bitmap.Config.ARGB_8888, false)
                : scaled;
            if (readable == null) {
                return null;
            }
            int[] pixels = new int[width * height];
            readable.getPixels(pixels, 0, width, 0, 0, width, height);
            return detector.detect(pixels, width, height);
        } finally {
            // Recycles each bitmap only if it is a distinct object, so one shared instance is
            // never recycled twice.
            if (readable != null && readable != scaled) {
                readable.recycle();
            }
            if (scaled != null && scaled != wrapped) {
                scaled.recycle();
            }
            wrapped.recycle();
        }
    }

    private void accept(int token, Detection detection) {
        if (!stillActive(token)) {
            return;
        }
        // A missing detection, or one equal to the last jump's, resets the stability check and
        // retries.
        if (detection == null || detection.repeats(lastJump)) {
            previous = null;
            retry(token, detection == null ? "未识别到棋子或目标台面" : "跳跃后画面未更新");
            return;
        }
        // The detection must agree with the previous frame within a tolerance of 3.5. If it does
        // not, it becomes the new reference frame and the next frame must confirm it.
        if (!detection.agreesWith(previous, 3.5)) {
            previous = detection;
            retry(token, "画面未稳定");
            return;
        }

        int fps = settings.getInt(MainActivity.FPS, 60);
        // The model is rebuilt only when the fps setting changes. The default is 60.
        if (model == null || modelFps != fps) {
            model = new JumpModel(fps);
            modelFps = fps;
        }
        double distance = detection.distance();
        int duration = model.duration(distance, settings.getInt(MainActivity.OFFSET, 0));
        // A negative duration from the model means the distance is outside the jumpable range.
        if (duration < 0) {
            finish("目标距离超出可跳范围");
            return;
        }

        String message = String.format(Locale.ROOT, "距离 %.1f  ·  长按 %d ms", distance, duration);
        if (mode == Mode.PREVIEW) {
            // finish() runs before showMarkers() because finish() clears markers. In the reverse
            // order, the preview markers would vanish at once.
            finish(message);
            showMarkers(detection);
            return;
        }
        showMarkers(detection);
        showStatus((jumps == 0 ? "" : "已跳 " + jumps + " 次  ·  ") + message);
        // If this frame shows no bonus, the bonus seen in the agreeing previous frame is used.
        jump(token, detection, duration, detection.bonus == null ? previous.bonus : detection.bonus);
    }

    private void retry(int token, String reason) {
        attempts++;
        if (attempts >= MAX_ATTEMPTS) {
            // In automatic continuous mode with no jump made yet, failures never stop the run. The
            // counter resets and the service polls every 1200 ms until the game is readable.
            if (automaticWindow != -1 && jumps == 0 && mode == Mode.CONTINUOUS) {
                attempts = 0;
                queueCapture(token, 1200);
                return;
            }
            finish(reason + "，已停止");
        } else {
            queueCapture(token, FRAME_INTERVAL_MS);
        }
    }

    private void jump(int token, Detection detection, int duration, BonusPlatform bonus) {
        if (!stillActive(token)) {
            return;
        }
        Point screen = screenSize();
        // Touches at the horizontal center and 75% of the height, lifted above the panel if
        // needed. On a 2400 px tall screen the start is y = 1800, and a raised point below y =
        // 1320 (55%) is refused.
        float touchX = screen.x * 0.5f;
        float touchY = screen.y * 0.75f;
        if (panel != null) {
            int[] location = new int[2];
            panel.getLocationOnScreen(location);
            touchY = Math.min(touchY, location[1] - dp(24));
        }
        if (touchY < screen.y * 0.55f) {
            finish("游戏窗口过小，无法定位触点");
            return;
        }
        // A single-point path with a stroke lasting duration ms makes a stationary long press.
        Path path = new Path();
        path.moveTo(touchX, touchY);
        GestureDescription gesture = new GestureDescription.Builder()
            .addStroke(new GestureDescription.StrokeDescription(path, 0, duration))
            .build();
        // Gesture callbacks run on the main handler, like every other state change.
        boolean accepted = dispatchGesture(gesture, new GestureResultCallback() {
            @Override public void onCompleted(GestureDescription description) {
                if (!stillActive(token)) {
                    return;
                }
                jumps++;
                if (mode == Mode.SINGLE) {
                    finish("已长按 " + duration + " ms");
                    return;
                }
                // The jumped detection is remembered so that an unchanged next frame is
                // recognised, and the retry and stability state start fresh.
                lastJump = detection;
                previous = null;
                attempts = 0;
                clearMarkers();
                showStatus("已跳 " + jumps + " 次  ·  "
                    + (bonus == null ? "等待落地" : "等待" + bonus.label + "加分"));
                // Waits longer after a bonus-platform jump before capturing again.
                queueCapture(token, bonus == null ? SETTLE_MS : BONUS_SETTLE_MS);
            }

            @Override public void onCancelled(GestureDescription description) {
                // Only the token is compared here, so a cancellation from an older run is ignored.
                if (generation == token) {
                    finish("长按已取消");
                }
            }
        }, main);
        // dispatchGesture returns false when the system refuses the gesture. In that case neither
        // callback runs, so the run is ended here.
        if (!accepted) {
            finish("系统未接受长按");
        }
    }

    private void showMarkers(Detection detection) {
        clearMarkers();
        // Automatic mode draws no markers.
        if (settings.getBoolean(MainActivity.AUTO_NO_OVERLAY, false)) {
            return;
        }
        markers = new Markers(detection);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            OVERLAY_FLAGS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        windows.addView(markers, params);
    }

    private void clearMarkers() {
        if (markers != null) {
            windows.removeView(markers);
            markers = null;
        }
    }

    private void showStatus(String message) {
        if (status != null) {
            status.setText(message);
        }
    }

    private Point screenSize() {
        Point result = new Point();
        windows.getDefaultDisplay().getRealSize(result);
        return result;
    }

    private int dp(float value) {
        // Converts dp to pixels with the display density, rounding to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A full-screen view that draws a line from the detected start to the goal, with a labelled
     * dot at each end.
     */
    private final class Markers extends View {
        private final Detection detection;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int[] origin = new int[2];

        Markers(Detection detection) {
            super(JumpService.this);
            this.detection = detection;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            Point screen = screenSize();
            getLocationOnScreen(origin);
            // Maps detector coordinates in the scaled image to this view. With a detection width
            // of 414 on a 1080 px screen, sx ≈ 2.609, so startX 207 becomes 540 minus the view's
            // screen x.
            float sx = (float) screen.x / detection.width;
            float sy = (float) screen.y / detection.height;
            float startX = (float) detection.startX * sx - origin[0];
            float startY = (float) detection.startY * sy - origin[1];
            float goalX = (float) detection.goalX * sx - origin[0];
            float goalY = (float) detection.goalY * sy - origin[1];
            paint.setStrokeWidth(dp(2));
            paint.setColor(0xDDFFFFFF);
            canvas.drawLine(startX, startY, goalX, goalY, paint);
            mark(canvas, startX, startY, 0xFF116D63, "起点");
            mark(canvas, goalX, goalY, 0xFFBE521D, "落点");
        }

        /**
         * Draws a white ring under a coloured dot. The label is drawn twice, first as a white
         * stroke outline and then as a dark fill, so it stays readable on any background.
         */
        private void mark(Canvas canvas, float x, float y, int color, String label) {
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, y, dp(7), paint);
            paint.setColor(color);
            canvas.drawCircle(x, y, dp(5), paint);
            paint.setTextSize(dp(12));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor(0xFFFFFFFF);
            canvas.drawText(label, x + dp(8), y - dp(6), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF172D29);
            canvas.drawText(label, x + dp(8), y - dp(6), paint);
        }
    }
}
