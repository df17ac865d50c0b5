package com.cyvero.pinpai;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvero.pinpai.activitys.MainActivity;
import com.cyvero.pinpai.fragment.Fragment_Main;
import com.cyvero.pinpai.fragment.Fragment_Personal;
import com.cyvero.pinpai.fragment.Fragment_Sk_one;
import com.cyvero.pinpai.views.BannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** J1：应用启动，三个标签切换首页、收款、我的 */
    @Test
    public void startsAndSwitchesTabs() {
        assertNotNull(MyApplication.getManager());
        assertEquals("1.0.0", Constants.version);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        assertTrue(shown(main, "main") instanceof Fragment_Main);
        main.findViewById(R.id.tab_two).performClick();
        Host.settle();
        assertTrue(shown(main, "shoukuan") instanceof Fragment_Sk_one);
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("main").isVisible());
        main.findViewById(R.id.tab_three).performClick();
        Host.settle();
        assertTrue(shown(main, "personal") instanceof Fragment_Personal);
        assertEquals(main.getResources().getColor(R.color.blue), ((TextView) main.findViewById(R.id.tab_text_three)).getCurrentTextColor());
        main.findViewById(R.id.tab_one).performClick();
        Host.settle();
        assertTrue(shown(main, "main").isVisible());
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("personal").isVisible());
    }

    /** J2：登录后首页显示服务器数据里的标题、轮播图和服务；多于 9 个服务时 更多/收起 */
    @Test
    public void homeShowsServerDataAndTogglesServices() {
        Host.login("13800138000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        assertEquals("收款助手", ((TextView) main.findViewById(R.id.tv_appName)).getText().toString());
        BannerView banner = (BannerView) main.findViewById(R.id.cust_banner);
        assertEquals(Integer.MAX_VALUE, banner.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.layout_point)).getChildCount());
        GridView grid = (GridView) main.findViewById(R.id.gv_service);
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals("信用卡申请", cell(grid, 0));
        assertEquals("更多", cell(grid, 8));
        grid.performItemClick(null, 8, 8);
        assertEquals(11, grid.getAdapter().getCount());
        assertEquals("帮助中心", cell(grid, 9));
        assertEquals("收起", cell(grid, 10));
        grid.performItemClick(null, 10, 10);
        assertEquals(9, grid.getAdapter().getCount());
    }

    private String cell(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_name)).getText().toString();
    }

    private Fragment shown(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag, fragment.isVisible());
        return fragment;
    }
}
