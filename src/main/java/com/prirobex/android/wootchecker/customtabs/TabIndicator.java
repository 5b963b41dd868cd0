/*
 * Draws a strip of coloured segments, one per deal type in page order, where the current page's
 * segment is wide and shrinks as the next one grows while swiping. setPos stores the page position
 * and swipe offset and invalidates, and onDraw works out each segment's width from those two
 * values.
 */
package com.prirobex.android.wootchecker.customtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talnora.woot.DotWoot;
import com.talnora.woot.WootUtil;
import com.prirobex.android.wootchecker.GeneralUtils;
import com.prirobex.android.wootchecker.WootPageOrderManager;

public class TabIndicator extends View {
	/**
	 * Maps page positions to DotWoot ids; a mocked instance is used in the layout editor.
	 */
	final WootPageOrderManager porder;
	Paint[] paints;
	int currentTab = 0;
	float posOffset = 0;
	int selWidth = 0;
	volatile boolean running = false;
	
	public TabIndicator (Context c) {
		super(c);
		setFocusable(false);
		porder = new WootPageOrderManager(c);
		// Indexed by each DotWoot's type, so the types must lie between 0 and size - 1.
		paints = new Paint[WootUtil.dotWoots.size()];
		for (DotWoot e : WootUtil.dotWoots) {
			paints[e.type] = new Paint();
			paints[e.type].setColor(e.color);
		}
	}
    
    public TabIndicator(Context c, AttributeSet attrs) {
    	super(c, attrs);
    	setFocusable(false);
    	if (isInEditMode()) {
    		porder = WootPageOrderManager.getMockedInstance(c);
    	} else {
    		porder = new WootPageOrderManager(c);
    	}
    	paints = new Paint[WootUtil.dotWoots.size()];
		for (DotWoot e : WootUtil.dotWoots) {
			paints[e.type] = new Paint();
			paints[e.type].setColor(e.color);
		}
	}
    
    /**
     * running is only set here and in pause; drawing does not check it.
     */
    public void resume() {
    	running = true;
    	doDraw();
	}

	public void pause() {
    	running = false;
	}

	/**
	 * tab is a page position, not a type, and offset is the swipe fraction toward the next page,
	 * from 0 to 1.
	 */
	public void setPos(int tab, float offset) {
    	currentTab = tab;
		posOffset = offset;
		doDraw();
	}
	
	public void doDraw() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
        // Every segment gets at least base_width; selWidth is what remains after the other tabs
        // take theirs.
        int base_width = GeneralUtils.dip2px(getContext(), 10);
        // We reserve base_width for each of the (porder.size() - 1) other tabs. 
        // "The rest" of the width goes to the showing tab

        selWidth = getWidth() - ((porder.size() - 1) * base_width) + 1;
		// Draw each tab's segment in page order
		int startPos = 0;
		for (int i = 0; i < porder.size(); i++) {
        	final int id = porder.posToId(i);
        	final DotWoot d = WootUtil.dotWoots.get(id);
			Paint p = paints[d.type];
			if (d.type == porder.posToId(currentTab)) {
                // The current segment shrinks from selWidth to base_width as the offset goes from
                // 0 to 1. With width 300, base 10, four tabs and offset 0.25: selWidth = 271,
                // current = 195 + 10 = 205, next = 65 + 10 = 75, and the other two are 10 each,
                // 300 in total.
                int selTabOffset = ((int) (((float) (selWidth - base_width)) * (1.0F - posOffset))) + base_width;
                int currStop = startPos + selTabOffset;
				canvas.drawRect(startPos, 0, currStop, getHeight(), p);
				startPos = currStop;
			} else if ((currentTab + 1) < porder.size() && d.type == porder.posToId(currentTab + 1)) {
                // The next segment grows by the share the current one loses; it does not exist
                // when the current tab is the last page.
                int nextTabOffset = ((int) (((float) (selWidth - base_width)) * posOffset)) + base_width;
                int currStop = startPos + nextTabOffset;
				canvas.drawRect(startPos, 0, currStop, getHeight(), p);
				startPos = currStop;
			} else {
                int currStop = startPos + base_width;
				canvas.drawRect(startPos, 0, currStop, getHeight(), p);
				startPos = currStop;
			}
		}
	}
}
