/*
 * Hosts PlusListFragment: it inflates pluslistactivity and places a fragment made by the fragment
 * factory into the container view.
 */
package com.prirobex.android.wootchecker;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

public class PlusListActivity extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pluslistactivity);

        PlusListFragment fragment = (PlusListFragment)getSupportFragmentManager()
            .getFragmentFactory()
            .instantiate(getClassLoader(), PlusListFragment.class.getName());

        // commitNow attaches the fragment at once, before onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
    }

}
