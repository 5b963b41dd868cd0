/*
 * Debug screen that fills a spinner with the name of each entry in WootUtil.dotWoots. On a button
 * press it asks Notifizer to post a notification for the selected entry.
 */
package com.prirobex.android.wootchecker;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.talnora.woot.DotWoot;
import com.talnora.woot.WootUtil;

import java.util.ArrayList;
import java.util.List;

public class DebugActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity);
        final Spinner notificationTypeSpinner = findViewById(R.id.wootTypeSpinner);
        // Names are added in list order, so a spinner position is also the index into
        // WootUtil.dotWoots, and that index is the value handed to addNotification.
        List<String> wootTypes = new ArrayList<>();
        for (DotWoot dw : WootUtil.dotWoots) {
            wootTypes.add(dw.name);
        }
        ArrayAdapter<String> wootTypesAdapter =
                new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item,
                    android.R.id.text1, wootTypes
                );

        wootTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        notificationTypeSpinner.setAdapter(wootTypesAdapter);

        final Button forceNotificationButton = findViewById(R.id.forceNotificationButton);
        // The position is read at click time, so the current selection is used; getBaseContext()
        // is passed rather than the activity itself.
        forceNotificationButton.setOnClickListener(
            view -> Notifizer
                .getInstance()
                .addNotification(getBaseContext(), notificationTypeSpinner.getSelectedItemPosition(), false)
        );
    }
}
