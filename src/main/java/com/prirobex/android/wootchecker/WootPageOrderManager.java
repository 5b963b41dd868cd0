/*
 * Keeps the ordered list of page ids the app shows, built from the comma-separated "pageOrderPref"
 * preference or the default order in resources. Ids whose WootUtil.dotWoots entry is disabled are
 * dropped. The public constructor registers for preference changes and rebuilds the list when that
 * key changes. Every rebuild sets a changed flag, and every accessor clears it, so hasChanged
 * tells a caller whether the order moved since its last read.
 */
package com.prirobex.android.wootchecker;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnora.woot.WootUtil;

import java.util.ArrayList;

public class WootPageOrderManager implements SharedPreferences.OnSharedPreferenceChangeListener
{
	SharedPreferences settings;
	final String defaultPageOrder;
	ArrayList<Integer> pageOrderCache;
	boolean changed = false;
	
	public WootPageOrderManager(Context c)
	{
		settings = c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		this.defaultPageOrder = c.getString(R.string.default_page_order);
		
		settings.registerOnSharedPreferenceChangeListener(this);
		populatePageOrderCache(settings);
	}
	
	/**
	 * This constructor never sets settings, so the instance it builds does not follow preference
	 * changes.
	 */
	private WootPageOrderManager(Context c, String pageOrder)
	{
		this.defaultPageOrder = c.getString(R.string.default_page_order);
		ArrayList<Integer> newPageOrderCache = new ArrayList<Integer>();
		
		for(String value : pageOrder.split(","))
		{
			// Every entry must be a plain integer, or parseInt throws NumberFormatException; for
			// example, "0,2,1" with id 2 disabled yields [0, 1].
			int num = Integer.parseInt(value);
			
			if(!WootUtil.dotWoots.get(num).disabled)
				newPageOrderCache.add(Integer.valueOf(value));
		}
		
		/* Mark the cache as changed */
		this.changed = true;
		this.pageOrderCache = newPageOrderCache;
	}
	
	/* Builds an instance from the default page order without listening to preferences */
	public static WootPageOrderManager getMockedInstance(Context c)
	{
		return new WootPageOrderManager(c, c.getString(R.string.default_page_order));
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals("pageOrderPref"))
			populatePageOrderCache(sharedPreferences);
	}

	public void populatePageOrderCache(SharedPreferences settings)
	{
		ArrayList<Integer> newPageOrderCache = new ArrayList<Integer>();

		// The default order is used only when the preference has never been set.
		String pageOrder = settings.getString("pageOrderPref", defaultPageOrder);
		for(String value : pageOrder.split(","))
		{
			int num = Integer.parseInt(value);
			if(!WootUtil.dotWoots.get(num).disabled)
				newPageOrderCache.add(Integer.valueOf(value));
		}
		
		this.changed = true;
		// A new list replaces the field, so lists handed out earlier by getAll keep the old order.
		this.pageOrderCache = newPageOrderCache;
	}

	public int idToPos(int woot)
	{
		this.changed = false;
		// Returns -1 when the id is not in the list, for example when its page is disabled.
		return pageOrderCache.indexOf(woot);
	}

	public int posToId(int offset)
	{
		this.changed = false;
		// An offset outside 0..size()-1 throws IndexOutOfBoundsException.
		return pageOrderCache.get(offset);
	}

	public int size()
	{
		this.changed = false;
		return pageOrderCache.size();
	}
	
	public ArrayList<Integer> getAll()
	{
		this.changed = false;
		// The caller gets the cached list itself, so changes made to it alter this manager's
		// order.
		return pageOrderCache;
	}
	
	/* Test to see if the pageOrderCache has changed, this is reset
	 *  on /every/ access to the cache itself.
	 */
	public boolean hasChanged()
	{
		return changed;
	}
	
	/* Unregister the preference listener when collected */
	@Override
	protected void finalize() throws Throwable 
	{
		try
		{
			this.settings.unregisterOnSharedPreferenceChangeListener(this);
		} 
		catch (Exception e) { } /* NO-OP */
		
		super.finalize();
	}
}
