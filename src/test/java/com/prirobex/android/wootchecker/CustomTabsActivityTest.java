package com.prirobex.android.wootchecker;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.google.android.material.tabs.TabLayout;
import com.prirobex.android.wootchecker.customtabs.CustomTabsActivity;
import com.talnora.woot.DotWoot;
import com.talnora.woot.WootUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsActivityTest {

    @Before
    public void setUp() {
        AndroidHost.start();
        AndroidHost.wootService();
    }

    private static CustomTabsActivity launch(Intent intent) {
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(CustomTabsActivity.class, intent).setup().get();
    }

    @Test
    public void launchShowsOneColouredTabPerEnabledSiteInPageOrder() {
        CustomTabsActivity activity = launch(new Intent());
        TabLayout tabs = activity.findViewById(android.R.id.tabhost);
        String[] order = activity.getString(R.string.default_page_order).split(",");

        assertEquals(order.length, tabs.getTabCount());
        for (int i = 0; i < order.length; i++) {
            DotWoot site = WootUtil.dotWoots.get(Integer.parseInt(order[i]));
            assertEquals(site.name, tabs.getTabAt(i).getText().toString());
            assertEquals(site.color, ((ColorDrawable) tabs.getTabAt(i).getCustomView().getBackground()).getColor());
        }
    }
}
