/*
 * Shows the page-order screen: it inflates page_order_activity and, on first creation only, puts a
 * PageOrderListView fragment into R.id.container. On recreation the fragment manager restores the
 * fragment itself, so adding it again would duplicate it.
 */
package com.prirobex.android.wootchecker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PageOrderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_order_activity);
        if (savedInstanceState == null) {
            final PageOrderListView fragm = (PageOrderListView) getSupportFragmentManager().getFragmentFactory()
                .instantiate(
                    getClassLoader(),
                    PageOrderListView.class.getName());

            getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragm)
                .commitNow();
        }
    }

}
