package com.prirobex.android.wootchecker;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.google.android.material.tabs.TabLayout;
import com.prirobex.android.wootchecker.customtabs.CustomTabsActivity;
import com.talnora.woot.DotWoot;
import com.talnora.woot.WootUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;
import standin.DealsApiStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsActivityTest {

    private DealsApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = new DealsApiStandIn();
        AndroidHost.useDealsApi(api.baseUrl());
        AndroidHost.start();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void launchShowsOneColouredTabPerEnabledSiteInPageOrder() throws Exception {
        CustomTabsActivity activity = AndroidHost.launch(new Intent());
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
