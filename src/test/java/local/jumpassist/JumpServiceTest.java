/*
 * Drives the accessibility service end to end under Robolectric with native graphics. Each test
 * connects a fresh service over a focused full-screen window, clicks panel buttons, swaps the
 * screenshot frame held in Host.Screen, and steps time with Host.advance. Assertions read the
 * panel's status text, the overlay list and the gestures recorded by the shadow. Completing or
 * cancelling a gesture goes through its recorded callback by hand. The advance steps in each test
 * are the moments at which the assertions look at the service, so reordering or resizing them
 * changes what is seen.
 */
package local.jumpassist;

import static android.accessibilityservice.AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR;
import static android.accessibilityservice.AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT;
import static local.jumpassist.Host.advance;
import static local.jumpassist.Host.panel;
import static local.jumpassist.Host.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

import local.jumpassist.Host.Frame;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;

/** Each job of the service, created and connected as the host does it, over a stand-in WeChat window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.Windows.class, Host.Screen.class})
public class JumpServiceTest {
    // Status text expected for Frame.board(): a distance of 19.7 and a 719 ms press. These agree
    // with VisionTest's detection and its model check at 60 fps.
    private static final String RESULT = "距离 19.7  ·  长按 719 ms";
    private JumpService service;

    @Before
    public void connect() {
        // Set before connecting, so the very first screenshot already shows the board.
        Host.Screen.frame = Frame.board().pixels;
        service = Host.connect();
    }

    @After
    public void clear() {
        // Clears the static frame, so a later test that installs Host.Screen without setting a
        // frame gets no bitmap.
        Host.Screen.frame = null;
    }

    private void click(String text) {
        Host.button(service, text).performClick();
    }

    private void event(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    private void windowChange(String packageName) throws Exception {
        event(packageName);
        // The 100 ms step gives the service time to act on the window change before the test
        // checks the panel.
        advance(service, 100);
    }

    private List<GestureDispatch> gestures() {
        return Host.shadow(service).getGesturesDispatched();
    }

    private SharedPreferences settings() {
        return service.getSharedPreferences("jump_settings", Context.MODE_PRIVATE);
    }

    /** Checks that the i-th gesture is a long press of the given length at the given point, then completes it. */
    private void complete(int i, long duration, float x, float y) throws Exception {
        assertEquals(1, gestures().get(i).description().getStrokeCount());
        GestureDescription.StrokeDescription stroke = gestures().get(i).description().getStroke(0);
        RectF bounds = new RectF();
        stroke.getPath().computeBounds(bounds, true);
        assertEquals(duration, stroke.getDuration());
        // A single-point path has zero-size bounds, so the expected rectangle collapses to (x, y).
        assertEquals(new RectF(x, y, x, y), bounds);
        // The shadow only records dispatches and never finishes them, so the callback is invoked
        // here. advance(service, 0) then runs whatever the service posts in response.
        gestures().get(i).callback().onCompleted(gestures().get(i).description());
        advance(service, 0);
    }

    /** Starts a run and lets it read two agreeing frames. */
    private void start(String button) throws Exception {
        click(button);
        // Two captures of the same frame, 160 ms and then 400 ms later.
        advance(service, 160);
        advance(service, 400);
    }

    private void assertIdle() {
        assertTrue(Host.button(service, "识别").isEnabled() && Host.button(service, "跳一次").isEnabled()
                && Host.button(service, "连跳").isEnabled());
        assertFalse(Host.button(service, "停止").isEnabled());
    }

    /** A phone lets the service take screenshots only when its configuration asks for it. */
    @Test
    public void configurationAsksForScreenshots() throws Exception {
        ResolveInfo resolved = new ResolveInfo();
        // Builds AccessibilityServiceInfo from the service's manifest metadata, so the flags come
        // from the packaged service configuration.
        resolved.serviceInfo = service.getPackageManager().getServiceInfo(
                new ComponentName(service, JumpService.class), PackageManager.GET_META_DATA);
        int capabilities = new AccessibilityServiceInfo(resolved, service).getCapabilities();
        assertTrue((capabilities & AccessibilityServiceInfo.CAPABILITY_CAN_TAKE_SCREENSHOT) != 0);
        assertTrue((capabilities & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) != 0);
    }

    @Test
    public void panelShowsOverFocusedFullScreenWeChatOnly() throws Exception {
        assertEquals("进入游戏后可识别或跳跃", status(service));
        assertIdle();
        // Another package holds focus and the com.tencent.mm window is unfocused, so no panel is
        // shown.
        Host.shadow(service).setWindows(List.of(Host.window(1, "com.example", 320, 470, true),
                Host.window(2, "com.tencent.mm", 320, 470, false)));
        windowChange("com.example");
        assertNull(panel(service));
        // A width of 280 instead of 320 means the window no longer covers the display.
        Host.shadow(service).setWindows(List.of(Host.window(1, "com.tencent.mm", 280, 470, true)));
        windowChange("com.tencent.mm");
        assertNull(panel(service));
        Host.wechat(service, 1);
        windowChange("com.tencent.mm");
        assertNotNull(panel(service));
        // A locked keyguard, a non-interactive screen and landscape each hide the panel on their
        // own. Each condition is undone before the next one is tried.
        shadowOf(service.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        windowChange("com.tencent.mm");
        assertNull(panel(service));
        shadowOf(service.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        shadowOf(service.getSystemService(PowerManager.class)).setIsInteractive(false);
        windowChange("com.tencent.mm");
        assertNull(panel(service));
        shadowOf(service.getSystemService(PowerManager.class)).setIsInteractive(true);
        RuntimeEnvironment.setQualifiers("land");
        windowChange("com.tencent.mm");
        assertNull(panel(service));
    }

    @Test
    public void rootlessWindowCountsByActiveRootOrLastEvent() throws Exception {
        // A rootless window gives no package, so the panel depends on the events and on the active
        // window's root.
        Host.shadow(service).setWindows(List.of(Host.window(1, null, 320, 470, true)));
        windowChange("com.example");
        assertNull(panel(service));
        // The panel appears 160 ms after the com.tencent.mm event, not at 120 ms, and the
        // com.android.systemui event in between does not prevent it.
        event("com.tencent.mm");
        advance(service, 60);
        event("com.android.systemui");
        advance(service, 60);
        assertNull(panel(service));
        advance(service, 40);
        assertNotNull(panel(service));
        // An event from the service's own package keeps the panel, while an event from a third
        // package removes it.
        windowChange("local.jumpassist");
        assertNotNull(panel(service));
        windowChange("com.example");
        assertNull(panel(service));
        AccessibilityNodeInfo active = AccessibilityNodeInfo.obtain();
        active.setPackageName("com.tencent.mm");
        // With the active window's root reporting com.tencent.mm, the panel shows even though the
        // last event came from another package.
        Host.shadow(service).setRootInActiveWindow(active);
        windowChange("com.example");
        assertNotNull(panel(service));
    }

    @Test
    public void previewShowsDistanceAndMarkers() throws Exception {
        start("识别");
        assertEquals(RESULT, status(service));
        // Recognition shows one overlay besides the panel, leaves the buttons idle and presses
        // nothing.
        assertEquals(2, Host.views(service).size());
        assertIdle();
        assertTrue(gestures().isEmpty());
    }

    @Test
    public void singleJumpLongPressesAbovePanel() throws Exception {
        start("跳一次");
        assertEquals(1, gestures().size());
        // 719 ms matches JumpModel.duration(19.7, 0) at the default 60 fps, pressed at (160, 333)
        // while the panel is shown.
        complete(0, 719, 160, 333);
        assertEquals("已长按 719 ms", status(service));
    }

    @Test
    public void continuousJumpsOnlyOnNewFramesUntilStopped() throws Exception {
        click("连跳");
        advance(service, 160);
        // One capture is not enough to press; the press comes only after the second, agreeing
        // capture.
        assertTrue(gestures().isEmpty());
        advance(service, 400);
        complete(0, 719, 160, 333);
        assertEquals("已跳 1 次  ·  等待落地", status(service));
        // After landing, captures of the unchanged frame give no new press.
        advance(service, 1100);
        advance(service, 400);
        advance(service, 400);
        assertEquals(1, gestures().size());
        // A dark 20-px square changes the frame but leaves the pawn and target where they were.
        Host.Screen.frame = Frame.board().rect(40, 120, 20, 0xFF202020).pixels;
        advance(service, 400);
        // An exact boundary: 799 ms after the frame changes there is no second press, and at 800
        // ms there is.
        advance(service, 399);
        assertEquals(1, gestures().size());
        advance(service, 1);
        assertEquals(2, gestures().size());
        assertEquals("已跳 1 次  ·  " + RESULT, status(service));
        click("停止");
        assertEquals("已停止", status(service));
        assertIdle();
    }

    @Test
    public void bonusJumpWaitsForItsPoints() throws Exception {
        Host.Screen.frame = VisionTest.fingerprint(BonusPlatform.LUBAN).pixels;
        start("连跳");
        gestures().get(0).callback().onCompleted(gestures().get(0).description());
        advance(service, 0);
        assertEquals("已跳 1 次  ·  等待" + BonusPlatform.LUBAN.label + "加分", status(service));
        Host.Screen.frame = Frame.board().rect(40, 120, 20, 0xFF202020).pixels;
        // 2699 ms plus 1 ms ends the wait for the bonus, and one more 400 ms step produces the
        // second press.
        advance(service, 2699);
        assertEquals(1, gestures().size());
        advance(service, 1);
        advance(service, 400);
        assertEquals(2, gestures().size());
    }

    @Test
    public void settingsReachTheServiceAtOnce() throws Exception {
        settings().edit().putBoolean("show_panel", false).apply();
        // Each apply is followed by advance(service, 0), so whatever the change posts runs before
        // the check.
        advance(service, 0);
        assertNull(panel(service));
        settings().edit().putBoolean("show_panel", true).putInt("fps", 30).putInt("offset", 40).apply();
        advance(service, 0);
        start("跳一次");
        // With fps 30 and offset 40, the same distance gives 742 ms instead of 719.
        complete(0, 742, 160, 333);
        // Automatic no-overlay mode removes every overlay and starts capturing without a click.
        // With the panel gone, the press point moves from y 333 to y 352.5.
        settings().edit().putBoolean("auto_no_overlay", true).putInt("fps", 60).putInt("offset", 0).apply();
        advance(service, 160);
        advance(service, 400);
        assertEquals(List.of(), Host.views(service));
        complete(1, 719, 160, 352.5F);
        // After a cancel and an event from the same window id, no press comes within 1560 ms.
        // Showing window id 2 then gives a new press within two captures.
        gestures().get(1).callback().onCancelled(gestures().get(1).description());
        windowChange("com.tencent.mm");
        advance(service, 1560);
        assertEquals(2, gestures().size());
        Host.wechat(service, 2);
        windowChange("com.tencent.mm");
        advance(service, 160);
        advance(service, 400);
        assertEquals(3, gestures().size());
        // Turning automatic mode off lets the pending press complete but starts no further one,
        // and the panel returns to its idle text.
        settings().edit().putBoolean("auto_no_overlay", false).apply();
        advance(service, 0);
        complete(2, 719, 160, 352.5F);
        advance(service, 1500);
        assertEquals(3, gestures().size());
        assertEquals("进入游戏后可识别或跳跃", status(service));
    }

    @Test
    public void screenshotErrorsRetryOrEndTheRun() throws Exception {
        // A too-short-interval error keeps the run alive: the status stays at recognising and
        // later captures succeed.
        Host.shadow(service).setTakeScreenshotErrorCode(ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT);
        click("识别");
        advance(service, 160);
        assertEquals("正在识别棋子和台面", status(service));
        Host.shadow(service).unsetTakeScreenshotErrorCode();
        advance(service, 400);
        advance(service, 400);
        assertEquals(RESULT, status(service));
        // An internal error ends the run, and the status shows the system's error code.
        Host.shadow(service).setTakeScreenshotErrorCode(ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        click("识别");
        advance(service, 160);
        assertEquals("无法截图（系统代码 " + ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR + "）", status(service));
    }

    @Test
    public void unreadableFramesEndAPanelRunButNotAnAutomaticOneBeforeItsFirstJump() throws Exception {
        // A blank frame has no pawn or platforms. The run is still recognising after 160 ms plus
        // five 400 ms steps, and the sixth step stops it.
        Host.Screen.frame = new Frame().pixels;
        click("识别");
        advance(service, 160);
        for (int i = 0; i < 5; i++) advance(service, 400);
        assertEquals("正在识别棋子和台面", status(service));
        advance(service, 400);
        assertEquals("未识别到棋子或目标台面，已停止", status(service));
        // In automatic mode the same blank captures never stop the run. Once the board returns, a
        // press needs 1200 ms plus one more 400 ms capture.
        settings().edit().putBoolean("auto_no_overlay", true).apply();
        advance(service, 160);
        for (int i = 0; i < 6; i++) advance(service, 400);
        Host.Screen.frame = Frame.board().pixels;
        advance(service, 1199);
        assertTrue(gestures().isEmpty());
        advance(service, 1);
        advance(service, 400);
        assertEquals(1, gestures().size());
    }

    @Test
    public void refusedCancelledAndOutOfRangePressesEndTheRun() throws Exception {
        Host.shadow(service).setCanDispatchGestures(false);
        start("跳一次");
        assertEquals("系统未接受长按", status(service));
        Host.shadow(service).setCanDispatchGestures(true);
        start("跳一次");
        GestureDispatch last = gestures().get(gestures().size() - 1);
        last.callback().onCancelled(last.description());
        assertEquals("长按已取消", status(service));
        // A small diamond and a small oval placed 28 px along the floor from the pawn give a
        // distance that the service reports as out of range.
        Host.Screen.frame = new Frame().platform(130, 600, 20, false, Frame.PAWN_TOP, Frame.PAWN_SIDE, 40)
                .platform(158, 600 - 28 * JumpModel.FLOOR_SLOPE, 14, true, Frame.TARGET_TOP, Frame.TARGET_SIDE, 30)
                .pawn(130, 600).pixels;
        start("跳一次");
        assertEquals("目标距离超出可跳范围", status(service));
    }

    @Test
    public void leavingSwitchingInterruptingAndDestroyingEndTheRun() throws Exception {
        click("连跳");
        // A new window id ends the run even though the package stays the same.
        Host.wechat(service, 2);
        windowChange("com.tencent.mm");
        assertEquals("窗口已切换", status(service));
        assertIdle();
        click("连跳");
        // Focus moving to another package ends the run at the next capture, with no event sent.
        Host.shadow(service).setWindows(List.of(Host.window(3, "com.example", 320, 470, true)));
        advance(service, 160);
        assertEquals("微信已离开前台", status(service));
        Host.wechat(service, 2);
        click("连跳");
        service.onInterrupt();
        assertEquals("已暂停", status(service));
        start("识别");
        assertEquals(2, Host.views(service).size());
        // Destroying the service removes every overlay, including the two the preview had shown.
        service.onDestroy();
        assertEquals(List.of(), Host.views(service));
    }
}
