/*
 * Launches the settings activity through Robolectric and works it only through its views, found
 * depth first by type and by text or content description. Choices are checked in the jump_settings
 * shared preferences, the same file JumpServiceTest edits to steer the service. Outgoing intents
 * are taken from the shadow activity's started-activity queue after the main looper idles. Several
 * tests relaunch the activity, or pause and resume it, to check that state is read again from
 * preferences or system services.
 */
package local.jumpassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each job of the settings screen, through the activity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The service's flattened component name as it appears in the secure list of enabled
     * accessibility services.
     */
    private static final String SERVICE = "local.jumpassist/local.jumpassist.JumpService";

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jump_settings", Context.MODE_PRIVATE);
    }

    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // TextViews match by their text and other views by their content description, so an image
        // can be found by its description.
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // A null text matches the first view of the type in depth-first order.
        if (type.isInstance(view) && (text == null || text.equals(String.valueOf(shown)))) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView text(MainActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text);
    }

    private static Intent click(MainActivity activity, String text) {
        text(activity, text).performClick();
        ShadowLooper.idleMainLooper();
        // Returns null when the click started nothing. getNextStartedActivity also removes the
        // intent it returns, so each call sees only newer starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Writes the secure setting before launching a fresh activity, so the new screen reads the new
     * value.
     */
    private static String status(String enabledServices) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabledServices);
        return text(launch().get(), "无障碍服务已启用") != null ? "enabled" : "waiting";
    }

    @Test
    public void accessibilityStatusReadsTheEnabledServices() {
        // Full names and the short dotted form count as enabled, including after another entry
        // separated by a colon. An empty value, null or a bare package name do not.
        assertEquals("enabled", status("com.example/.Reader:" + SERVICE));
        assertEquals("enabled", status("local.jumpassist/.JumpService"));
        assertEquals("waiting", status(""));
        assertEquals("waiting", status(null));
        assertEquals("waiting", status("local.jumpassist"));
        ActivityController<MainActivity> screen = launch();
        assertNotNull(text(screen.get(), "等待启用无障碍服务"));
        status(SERVICE);
        // A change made under a live screen appears after pause and resume.
        screen.pause().resume();
        assertNotNull(text(screen.get(), "无障碍服务已启用"));
        Intent started = click(screen.get(), "定位无障碍授权");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started.getAction());
        // The fragment-args-key extra carries the service's flattened name.
        assertEquals(SERVICE, started.getStringExtra(":settings:fragment_args_key"));
    }

    @Test
    public void panelToggleStoresAndReadsBack() {
        MainActivity activity = launch().get();
        // Each click flips the label, which is why the second click looks for the opposite text.
        click(activity, "隐藏微信悬浮条");
        assertFalse(settings().getBoolean("show_panel", true));
        click(activity, "显示微信悬浮条");
        assertTrue(settings().getBoolean("show_panel", false));
        assertNotNull(text(activity, "隐藏微信悬浮条"));
    }

    @Test
    public void automaticModeDisablesThePanelButton() {
        MainActivity activity = launch().get();
        click(activity, "开启无浮窗连跳");
        assertTrue(settings().getBoolean("auto_no_overlay", false));
        assertNotNull(text(activity, "关闭无浮窗连跳"));
        // While automatic mode is on, the panel toggle is disabled, both on this screen and on a
        // fresh launch.
        assertFalse(text(activity, "隐藏微信悬浮条").isEnabled());
        assertFalse(text(launch().get(), "隐藏微信悬浮条").isEnabled());
    }

    @Test
    public void batteryButtonFollowsPowerManagerAndFallsBack() {
        ActivityController<MainActivity> screen = launch();
        MainActivity activity = screen.get();
        // By default the app is not exempt from battery optimisation, so the button opens the
        // app-details page for the package.
        Intent details = click(activity, "定位电池优化设置");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:local.jumpassist", details.getDataString());
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("local.jumpassist", true);
        screen.pause().resume();
        assertNotNull(text(activity, "已关闭电池优化（不受限制）"));
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("local.jumpassist", false);
        // The window-focus callback also refreshes the battery state, without a resume.
        activity.onWindowFocusChanged(true);
        // checkActivities(true) makes starts fail for intents that nothing resolves. The button
        // then falls back to the battery-optimisation list, and to a toast once that list is gone
        // as well.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "BatterySettings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(fallback, settingsApp);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                click(activity, "定位电池优化设置").getAction());
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(fallback, "com.android.settings");
        assertNull(click(activity, "定位电池优化设置"));
        assertEquals("无法打开电池优化设置，请在系统设置中手动关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void frameRatePickerOpensAtStoredRateAndStoresPicks() {
        settings().edit().putInt("fps", 90).apply();
        assertEquals("90 帧/秒", find(launch().get().getWindow().getDecorView(), Spinner.class, null).getSelectedItem());
        settings().edit().putInt("fps", 45).apply();
        Spinner picker = find(launch().get().getWindow().getDecorView(), Spinner.class, null);
        // A stored 45 is not one of the choices, so 60 is shown. Selecting index 3 stores 120.
        assertEquals("60 帧/秒", picker.getSelectedItem());
        picker.setSelection(3);
        ShadowLooper.idleMainLooper();
        assertEquals(120, settings().getInt("fps", 0));
    }

    @Test
    public void offsetSliderStoresOnlyUserDrags() {
        settings().edit().putInt("offset", -20).apply();
        MainActivity activity = launch().get();
        assertNotNull(text(activity, "长按补偿  -20 ms"));
        SeekBar slider = find(activity.getWindow().getDecorView(), SeekBar.class, null);
        // setProgress is not a user change, so the label updates but the stored -20 stays.
        // Progress 100 shows +20 and 130 shows +50, so the offset is progress − 80.
        slider.setProgress(100);
        assertNotNull(text(activity, "长按补偿  +20 ms"));
        assertEquals(-20, settings().getInt("offset", 0));
        // setProgressInternal with fromUser set to true imitates a drag, and only that is stored.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, slider, "setProgressInternal",
                ClassParameter.from(int.class, 130), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        assertNotNull(text(activity, "长按补偿  +50 ms"));
        assertEquals(50, settings().getInt("offset", 0));
    }

    @Test
    public void footerOpensMailBlogAndAppreciation() {
        MainActivity activity = launch().get();
        Intent mail = click(activity, "意见反馈：feedback@mail.example");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        Intent blog = click(activity, "个人博客：blog.example");
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals("https://blog.example", blog.getDataString());
        // Once unresolved intents fail, the link click starts nothing and shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(click(activity, "个人博客：blog.example"));
        assertEquals("未找到可打开此链接的应用", ShadowToast.getTextOfLatestToast());
        click(activity, "赞赏通道");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("赞赏通道", shadowOf(dialog).getTitle());
        // The dialog's image, found by its content description, must have a drawable.
        assertNotNull(find(dialog.getWindow().getDecorView(), ImageView.class, "微信赞赏二维码").getDrawable());
        assertEquals("关闭", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }
}
