package com.cyvero.pinpai;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.cyvero.pinpai.activitys.MainActivity;
import com.cyvero.pinpai.fragment.Fragment_Main;
import com.cyvero.pinpai.fragment.Fragment_Personal;
import com.cyvero.pinpai.fragment.Fragment_Sk_one;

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
    public void setUp() {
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

    private Fragment shown(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag, fragment.isVisible());
        return fragment;
    }
}
