/*
 * Lets the user reorder the Woot site pages and switch each one on or off in a drag-and-drop list,
 * then saves the choice. onCreate fills pageOrderIds from the saved enabled ids, then adds any
 * default-enabled sites that are not yet listed. onViewCreated wraps that list in IconicAdapter
 * and hooks the TouchListView drop and remove listeners, which edit the list through the adapter.
 * Row checkboxes set each page's enabled flag, and onPause writes the enabled ids, in list order,
 * as a comma-separated string to the pageOrderPref preference.
 */
package com.prirobex.android.wootchecker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.talnora.woot.DotWoot;
import com.talnora.woot.WootUtil;
import com.commonsware.cwac.tlv.TouchListView;

import java.util.ArrayList;

public class PageOrderListView extends ListFragment {

    WootPageOrderManager porder;
    /**
     * Backing list handed to the adapter; getView and onPause index it directly, so they rely on
     * the adapter's remove and insert editing this same list.
     */
    ArrayList<WootPage> pageOrderIds;

    private IconicAdapter adapter=null;
    /**
     * Moves a row by removing it and reinserting it at the target index; e.g. dragging position 0
     * to 2 in [A,B,C,D] gives [B,C,A,D].
     */
    private final TouchListView.DropListener onDrop = (from, to) -> {
        WootPage item = adapter.getItem(from);

        adapter.remove(item);
        adapter.insert(item, to);
    };

    /**
     * A removed page leaves the list entirely, so onPause does not save it.
     */
    private final TouchListView.RemoveListener onRemove = which -> adapter.remove(adapter.getItem(which));

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TouchListView lv=(TouchListView)getListView();

        // Built here rather than in onCreate; pageOrderIds is already filled by then, and the
        // adapter needs it.
        adapter=new IconicAdapter();
        setListAdapter(adapter);
        lv.setDropListener(onDrop);
        lv.setRemoveListener(onRemove);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.maindragdrop, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /* setup initial lines in data */
        porder = new WootPageOrderManager(requireContext());
        pageOrderIds = new ArrayList<>();

        // Each saved id becomes an enabled entry, in the order returned.
        for (int i : porder.getAll()) {
            WootPage nextpage = new WootPage(i);
            nextpage.enabled = true;
            pageOrderIds.add(nextpage);
        }

        for (DotWoot dotWoot : WootUtil.dotWoots) {
            // If we're not present in the enabled pages list, and we're a default-enabled site,
            // add ourselves "disabled".
            WootPage nextpage = new WootPage(dotWoot.type);
            // contains compares WootPage by id only, so a site already saved is not added a second
            // time, and sites marked disabled are never appended.
            if(!pageOrderIds.contains(nextpage) && (!dotWoot.disabled)) {
                nextpage.enabled = false;
                pageOrderIds.add(nextpage);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        StringBuilder enabledPagesString = new StringBuilder();
        boolean firstLine = true;
        for (int i = 0; i < pageOrderIds.size(); ++i) {
            WootPage wp = adapter.getItem(i);
            // Only enabled pages are written; e.g. entries 3 (on), 1 (off), 5 (on) produce "3,5".
            if(wp.enabled) {
                if(! firstLine) {
                    enabledPagesString.append(",");
                }

                enabledPagesString.append(wp.id);
                firstLine = false;
            }
        }

        if (enabledPagesString.length() == 0) {
            /* if there are no pages - then add page 0 */
            enabledPagesString.append("0");
        }

        Activity curActivity = getActivity();
        // Once the fragment is detached there is no activity, and nothing is saved.
        if(curActivity != null) {
            SharedPreferences prefs = curActivity.getSharedPreferences(getActivity().getPackageName()+"_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putString("pageOrderPref", enabledPagesString.toString());
            prefEdit.apply();
        }
    }

    /**
     * One row of the list; id is used as an index into WootUtil.dotWoots, and enabled mirrors the
     * row's checkbox.
     */
    static class WootPage {
        public boolean enabled=true;
        public final int id;

        public WootPage(int id)
        {
            this.id = id;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // Equality by id alone is what contains and indexOf in this file depend on.
            if(obj instanceof WootPage) {
                return ((WootPage) obj).id == this.id;
            }

            return super.equals(obj);
        }
    }

    class IconicAdapter extends ArrayAdapter<WootPage> {
        IconicAdapter() {
            super(PageOrderListView.this.getContext(),
                    R.layout.draggable_row, pageOrderIds);
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            View row;

            if (convertView == null) {
                LayoutInflater inflater=getLayoutInflater();

                row=inflater.inflate(R.layout.draggable_row, parent, false);
            }
            else {
                row=convertView;
            }

            TextView label=row.findViewById(R.id.label);
            DotWoot dotWoot = WootUtil.dotWoots.get(pageOrderIds.get(position).id);
            label.setText(dotWoot.name);
            CheckBox checkBox = row.findViewById(R.id.checkbox);

            // The page is looked up through the checkbox tag rather than the position, because a
            // recycled row keeps its listener while showing another page.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int idOfCheckbox = (int) buttonView.getTag();
                WootPage checkboxWootPage = adapter.getItem(pageOrderIds.indexOf(new WootPage(idOfCheckbox)));
                checkboxWootPage.enabled = isChecked;
            });

            // Tags are set before setChecked, so when a recycled row's listener fires from
            // setChecked it updates the page the row now shows.
            row.setTag(pageOrderIds.get(position).id);
            checkBox.setTag(pageOrderIds.get(position).id);
            checkBox.setChecked(pageOrderIds.get(position).enabled);

            return row;
        }
    }
}
