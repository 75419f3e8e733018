/*
 * Builds the helper's settings screen entirely in code and stores each choice in the
 * "jump_settings" shared preferences as soon as it changes. onCreate creates one scrolling column
 * of cards: accessibility and battery status with shortcuts, toggles for the in-game panel and the
 * automatic no-overlay mode, a frame-rate picker and a press-time offset slider. The two toggles
 * are linked, because enabling automatic mode disables the panel button. onResume and
 * onWindowFocusChanged re-read system state so the status texts stay current after the user
 * returns from Settings. Small factory helpers at the end give every view the same sizes, colours
 * and margins.
 */
package local.jumpassist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public final class MainActivity extends Activity {
    private static final int INK = 0xFF172D29;
    private static final int SECONDARY = 0xFF51635F;
    private static final int TEAL = 0xFF12675F;
    /**
     * These preference names and keys are package-visible, so other classes in this package can
     * read the same file that this screen writes.
     */
    static final String PREFS = "jump_settings";
    static final String FPS = "fps";
    static final String OFFSET = "offset";
    static final String SHOW_PANEL = "show_panel";
    static final String AUTO_NO_OVERLAY = "auto_no_overlay";
    /**
     * The order matches rateLabels in onCreate, so a spinner position indexes this array directly.
     */
    static final int[] FRAME_RATES = {30, 60, 90, 120};
    private SharedPreferences settings;
    private TextView serviceStatus;
    private Button batteryOptimization;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be assigned before any listener or update*Label call below, because they all
        // read it.
        settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        ScrollView content = new ScrollView(this);
        content.setFillViewport(true);
        LinearLayout page = column();
        page.setPadding(dp(24), dp(28), dp(24), dp(24));
        page.setBackgroundColor(0xFFF2F6F4);
        content.addView(page);
        setContentView(content);
        page.addView(label("跳一跳助手", 30, INK, true));
        add(page, label("识别棋子脚点与下一块台面中心", 15, SECONDARY, false), 6);
        LinearLayout access = card();
        add(page, access, 22);
        serviceStatus = label("", 14, TEAL, true);
        access.addView(serviceStatus);
        add(access, action("定位无障碍授权", true, this::openAccessibilitySettings), 10);
        Button panel = action("", false, null);
        panel.setOnClickListener(v -> {
            // Reads the current value (default true) and stores its negation, then redraws the
            // button text from the stored value.
            settings.edit().putBoolean(SHOW_PANEL, !settings.getBoolean(SHOW_PANEL, true)).apply();
            updatePanelLabel(panel);
        });
        updatePanelLabel(panel);
        add(access, panel, 6);
        Button automatic = action("", false, null);
        automatic.setOnClickListener(v -> {
            settings.edit().putBoolean(AUTO_NO_OVERLAY,
                    !settings.getBoolean(AUTO_NO_OVERLAY, false)).apply();
            updateAutomaticLabel(automatic);
            // The panel button stays disabled while automatic mode is on, and this line and the
            // one after the loop keep that rule both on toggle and on first display.
            panel.setEnabled(!settings.getBoolean(AUTO_NO_OVERLAY, false));
        });
        updateAutomaticLabel(automatic);
        panel.setEnabled(!settings.getBoolean(AUTO_NO_OVERLAY, false));
        add(access, automatic, 6);
        add(access, label("开启后回到微信游戏即可自动连跳，游戏画面无悬浮条和标记。切出微信暂停，回本页可关闭。",
                13, SECONDARY, false), 7);
        // The field is assigned before updateBatteryOptimizationLabel runs, because that method
        // does nothing while the field is null.
        batteryOptimization = action("", false, this::openBatteryOptimizationSettings);
        updateBatteryOptimizationLabel();
        add(access, batteryOptimization, 10);
        add(access, label("当后台进程被杀时可开启该选项：点击自动定位本应用电池设置，设为「不受限制」或「不优化」。",
                13, SECONDARY, false), 7);
        LinearLayout steps = card();
        add(page, steps, 14);
        steps.addView(label("开始跳跃", 19, INK, true));
        add(steps, label("在无障碍设置中启用「跳一跳助手」，然后打开微信里的跳一跳，进入单人游戏并使用默认棋子皮肤。", 15, INK, false), 8);
        add(steps, label("在游戏悬浮条点「识别」预览两点，点「跳一次」试跳，或点「连跳」持续识别并跳跃。",
                15, INK, false), 8);
        LinearLayout calibration = card();
        add(page, calibration, 14);
        calibration.addView(label("蓄力校准", 19, INK, true));
        add(calibration, label("游戏帧率", 15, INK, true), 10);
        Spinner frameRate = new Spinner(this);
        String[] rateLabels = {"30 帧/秒", "60 帧/秒", "90 帧/秒", "120 帧/秒"};
        ArrayAdapter<String> rates = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, rateLabels);
        rates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frameRate.setAdapter(rates);
        // Index 1 is 60 fps, which matches the getInt default, so a stored rate missing from
        // FRAME_RATES also shows as 60. A stored 90 selects index 2.
        int selectedFrameRate = 1;
        for (int i = 0; i < FRAME_RATES.length; i++) {
            if (FRAME_RATES[i] == settings.getInt(FPS, 60)) {
                selectedFrameRate = i;
            }
        }
        frameRate.setSelection(selectedFrameRate);
        frameRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                settings.edit().putInt(FPS, FRAME_RATES[position]).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        add(calibration, frameRate, 4);
        TextView offset = label("", 15, INK, true);
        add(calibration, offset, 10);
        SeekBar slider = new SeekBar(this);
        // Progress 0..160 is shifted by 80 to give an offset of -80..+80 ms. A stored -20 becomes
        // progress 60, and progress 130 reads back as +50.
        slider.setMax(160);
        slider.setProgress(settings.getInt(OFFSET, 0) + 80);
        slider.setContentDescription("长按时间补偿，毫秒");
        showOffset(offset, slider.getProgress() - 80);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                int value = progress - 80;
                showOffset(offset, value);
                // Only user drags are saved, so programmatic progress changes never overwrite the
                // stored offset.
                if (fromUser) {
                    settings.edit().putInt(OFFSET, value).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        add(calibration, slider, 4);
        add(calibration, label("跳得偏短时增加补偿，偏长时减少。", 14, SECONDARY, false), 2);
        add(page, label("截图只在本机内存中处理。", 13, SECONDARY, false), 15);
        addFooter(page);
    }

    /**
     * The footer is a centred column added below the main cards, holding plain text rows and
     * tappable rows that open a mail app, a web page or a dialog.
     */
    private void addFooter(LinearLayout page) {
        LinearLayout footer = column();
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        footer.setPadding(dp(8), 0, dp(8), 0);
        add(page, footer, 20);
        add(footer, footerText("开发者：示例作者、GPT-6.1sol"), 0);
        add(footer, footerLink("意见反馈：feedback@mail.example",
                () -> openLink(Intent.ACTION_SENDTO, "mailto:feedback@mail.example")), 2);
        add(footer, footerLink("个人博客：blog.example",
                () -> openLink(Intent.ACTION_VIEW, "https://blog.example")), 0);
        add(footer, footerLink("赞赏通道", this::showAppreciation), 0);
        add(footer, footerText("允许二创，禁止商用"), 4);
    }

    private TextView footerText(String text) {
        TextView view = label(text, 13, SECONDARY, false);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private TextView footerLink(String text, Runnable action) {
        TextView link = footerText(text);
        link.setTextColor(TEAL);
        link.setMinHeight(dp(48));
        TypedValue feedback = new TypedValue();
        // The theme's selectable background gives touch feedback when the attribute resolves;
        // otherwise the link keeps its default background.
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, feedback, true)) {
            link.setBackgroundResource(feedback.resourceId);
        }
        link.setFocusable(true);
        link.setOnClickListener(v -> action.run());
        return link;
    }

    /**
     * When no installed app handles the intent, a toast replaces the ActivityNotFoundException.
     */
    private void openLink(String action, String url) {
        try {
            startActivity(new Intent(action, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "未找到可打开此链接的应用", Toast.LENGTH_SHORT).show();
        }
    }

    private void showAppreciation() {
        ImageView code = new ImageView(this);
        code.setImageResource(R.drawable.appreciation_code);
        code.setContentDescription("微信赞赏二维码");
        code.setAdjustViewBounds(true);
        code.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Caps the image at 65% of the screen height so the dialog stays on screen. On a 2000 px
        // tall display, that is 1300 px.
        code.setMaxHeight(Math.round(getResources().getDisplayMetrics().heightPixels * 0.65F));
        code.setPadding(dp(16), dp(8), dp(16), dp(8));
        new AlertDialog.Builder(this)
                .setTitle("赞赏通道")
                .setView(code)
                .setPositiveButton("关闭", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The setting is a colon-separated list of flattened component names, and it may be null
        // when nothing is enabled.
        String enabledServices = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName service = new ComponentName(this, JumpService.class);
        boolean enabled = false;
        if (enabledServices != null) {
            String[] services = enabledServices.split(":");
            for (String name : services) {
                // unflattenFromString yields null for a malformed entry, and equals(null) is
                // false, so such entries are skipped. The loop keeps going after a match, but the
                // result does not change.
                if (service.equals(ComponentName.unflattenFromString(name))) {
                    enabled = true;
                }
            }
        }
        serviceStatus.setText(enabled ? "无障碍服务已启用" : "等待启用无障碍服务");
        // Battery state can change in Settings while this screen is paused, so it is rechecked
        // together with the service state.
        updateBatteryOptimizationLabel();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can come back without onResume, for example when a dialog over this activity
        // closes, so the battery label is refreshed here too.
        if (hasFocus) {
            updateBatteryOptimizationLabel();
        }
    }

    private void showOffset(TextView offset, int value) {
        // Only positive values get an explicit sign: 25 shows "+25 ms", 0 shows "0 ms" and -15
        // shows "-15 ms".
        offset.setText("长按补偿  " + (value > 0 ? "+" : "") + value + " ms");
    }

    private void updateAutomaticLabel(Button button) {
        button.setText(settings.getBoolean(AUTO_NO_OVERLAY, false)
                ? "关闭无浮窗连跳" : "开启无浮窗连跳");
    }

    private void updateBatteryOptimizationLabel() {
        if (batteryOptimization == null) {
            return;
        }
        // A missing PowerManager counts as "not ignoring", so the button then offers to open the
        // settings.
        PowerManager powerManager = getSystemService(PowerManager.class);
        boolean ignoring = powerManager != null
                && powerManager.isIgnoringBatteryOptimizations(getPackageName());
        batteryOptimization.setText(ignoring ? "已关闭电池优化（不受限制）" : "定位电池优化设置");
    }

    private void openBatteryOptimizationSettings() {
        Bundle highlight = new Bundle();
        // Settings can use these fragment-args extras to scroll to and highlight the named entry.
        // A receiver that does not know these keys simply ignores them.
        highlight.putString(":settings:fragment_args_key", "battery");
        try {
            // The first try opens this app's own details page with the battery entry highlighted.
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null))
                    .putExtra(":settings:fragment_args_key", "battery")
                    .putExtra(":settings:show_fragment_args", highlight);
            startActivity(details);
            return;
        } catch (ActivityNotFoundException ignored) {
            // The fallback opens the system-wide battery optimization list and highlights this
            // package. If that screen is also missing, a toast asks the user to change it by hand.
            Bundle appHighlight = new Bundle();
            appHighlight.putString(":settings:fragment_args_key", getPackageName());
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .putExtra(":settings:fragment_args_key", getPackageName())
                        .putExtra(":settings:show_fragment_args", appHighlight));
            } catch (ActivityNotFoundException ignoredToo) {
                Toast.makeText(this, "无法打开电池优化设置，请在系统设置中手动关闭", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openAccessibilitySettings() {
        // The highlight key is the flattened component name, which is the same form onResume looks
        // for in the enabled-services list.
        String target = new ComponentName(this, JumpService.class).flattenToString();
        Bundle highlight = new Bundle();
        highlight.putString(":settings:fragment_args_key", target);
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .putExtra(":settings:fragment_args_key", target)
                .putExtra(":settings:show_fragment_args", highlight));
    }

    private void updatePanelLabel(Button button) {
        button.setText(settings.getBoolean(SHOW_PANEL, true) ? "隐藏微信悬浮条" : "显示微信悬浮条");
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private LinearLayout card() {
        LinearLayout value = column();
        value.setPadding(dp(16), dp(16), dp(16), dp(16));
        value.setBackground(background(0xFFFFFFFF, dp(16)));
        return value;
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextSize(size);
        value.setTextColor(color);
        // Adds 3 dp of extra spacing between lines and leaves the multiplier at 1.
        value.setLineSpacing(dp(3), 1);
        if (bold) {
            value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return value;
    }

    private Button action(String text, boolean primary, Runnable click) {
        Button value = new Button(this);
        value.setText(text);
        value.setAllCaps(false);
        value.setGravity(Gravity.CENTER);
        // The 48 dp minimum height keeps every button a comfortable touch target, the same height
        // footerLink uses for links.
        value.setMinHeight(dp(48));
        value.setTextColor(primary ? 0xFFFFFFFF : INK);
        value.setBackground(background(primary ? TEAL : 0xFFE8F1ED, dp(10)));
        if (click != null) {
            // When click is null, no listener is set here, so the caller attaches its own, as the
            // two toggle buttons do.
            value.setOnClickListener(v -> click.run());
        }
        return value;
    }

    /**
     * Every child gets the parent's full width and its own height, and topMargin is given in dp
     * and converted here.
     */
    private void add(LinearLayout parent, View child, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topMargin);
        parent.addView(child, params);
    }

    /**
     * Package-visible and static, so it can be used without an activity. The radius is in pixels,
     * so callers here pass dp(...) values.
     */
    static GradientDrawable background(int color, float radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(radius);
        return value;
    }

    /**
     * Rounds dp to whole pixels using the screen density. At density 2.75, dp(16) is 44 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
