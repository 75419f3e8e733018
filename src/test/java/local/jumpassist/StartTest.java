/*
 * Launches the settings activity and connects the service the way the host would, prints every
 * text each one shows, and checks those texts. texts walks the view tree depth first, collecting
 * TextView text and a Spinner's selected item without descending into the Spinner.
 */
package local.jumpassist;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: does the host's part, launching the settings screen and connecting the service over WeChat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Windows.class)
public class StartTest {
    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> settings = texts(screen.getWindow().getDecorView(), new ArrayList<>());
        System.out.println("Settings screen:\n  " + String.join("\n  ", settings));
        // Only the window shadow is installed here. The panel must list exactly the status text
        // and then four buttons, in that order.
        List<String> panel = texts(Host.panel(Host.connect()), new ArrayList<>());
        System.out.println("WeChat panel:\n  " + String.join("\n  ", panel));
        assertTrue(settings.containsAll(List.of("跳一跳助手", "等待启用无障碍服务", "隐藏微信悬浮条", "开启无浮窗连跳",
                "定位电池优化设置", "60 帧/秒", "长按补偿  0 ms")));
        assertTrue(panel.equals(List.of("进入游戏后可识别或跳跃", "识别", "跳一次", "连跳", "停止")));
    }

    static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        // A Spinner's children are not walked, so its item views add nothing beyond the selected
        // item.
        if (view instanceof Spinner) found.add(((Spinner) view).getSelectedItem().toString());
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
