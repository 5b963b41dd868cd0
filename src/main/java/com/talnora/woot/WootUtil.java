/*
 * Builds, once at class load, a fixed catalog of twelve site entries and three ways to find them:
 * dotWoots by list position, typeLookup by result-type key and siteLookup by site label. Each
 * entry is a DotWoot filled field by field and then registered in the lookups, and WootResult uses
 * the list and the site map to set its type. The maps and list are public and mutable, so any
 * change a caller makes is seen by every later lookup.
 */
package com.talnora.woot;

import java.util.ArrayList;
import java.util.HashMap;

public final class WootUtil {

    /**
     * Positions in dotWoots; each equals the type of the entry stored there, so
     * dotWoots.get(DOT_WOOT_WINE) returns the entry whose type is 3.
     */
    public static final int DOT_WOOT_MAIN = 0;
    public static final int DOT_WOOT_SHIRT = 1;
    public static final int DOT_WOOT_SELLOUT = 2;
    public static final int DOT_WOOT_WINE = 3;
    public static final int DOT_WOOT_KIDS = 4;
    public static final int DOT_WOOT_MOOFI = 5;
    public static final int DOT_WOOT_HOME = 6;
    public static final int DOT_WOOT_SPORT = 7;
    public static final int DOT_WOOT_ELECTRONICS = 8;
    public static final int DOT_WOOT_COMPUTERS = 9;
    public static final int DOT_WOOT_TOOLS = 10;
    protected static final int DOT_WOOT_ACCESSORIES = 11;
    /**
     * Keyed by each entry's site label; holds eleven entries, since the DOT_WOOT_MOOFI entry is
     * never put here.
     */
    public static HashMap<String, DotWoot> siteLookup = new HashMap<String, DotWoot>();
    /**
     * Keyed by resultType, one of WootResult's TYPE_ strings; holds all twelve entries.
     */
    public static HashMap<String, DotWoot> typeLookup = new HashMap<String, DotWoot>();
    /**
     * List in which each index equals the stored entry's type, filled in ascending order.
     */
    public static ArrayList<DotWoot> dotWoots = new ArrayList<DotWoot>();

    static {
        // One variable is reused for every entry; each block must finish registering its object
        // before the variable is reassigned, since the maps and list keep the object, not the
        // variable.
        DotWoot d;

        d = new DotWoot();
        // d is the Main Woot page
        d.name = "Woot!";
        d.type = DOT_WOOT_MAIN;
        d.resultType = WootResult.TYPE_MAIN;
        d.color = 0xff61861e;
        d.color_light = 0xff81a63e;
        d.color_gradient_edge = 0xff567b13;
        d.site = "Main";
        // Every entry gets this same wrapUrl string.
        d.wrapUrl = "http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=LINKURL";

        // Main's feedName is null, as are those of Kids, Moofi and Accessories, which never set
        // it.
        d.feedName = null;

        siteLookup.put(d.site, d);
        typeLookup.put(d.resultType, d);
        // ArrayList.add(index, element) needs an index no greater than the current size, so
        // entries must be added in ascending type order; type 0 goes first into the empty list at
        // position 0.
        dotWoots.add(d.type, d);

        d = new DotWoot();
        d.name = "Shirt!";
        d.type = DOT_WOOT_SHIRT;
        d.resultType = WootResult.TYPE_SHIRT;
        d.color = 0xff216294; // Woot site colors for a given Dot Woot
        d.color_light = 0xff4182a4;
        d.color_gradient_edge = 0xff165789;

        // Only the Shirt entry sets imageTag; it stays null in all the others.
        d.imageTag = "detailimage";
        d.site = "Shirt";
        d.wrapUrl = "http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=LINKURL";
        d.feedName = "Shirts";

        siteLookup.put(d.site, d);
        typeLookup.put(d.resultType, d);
        dotWoots.add(d.type, d);

        d = new DotWoot();
        d.name = "Clearance!";
        d.type = DOT_WOOT_SELLOUT;
        d.resultType = WootResult.TYPE_SELLOUT;
        d.color = 0xff4b437d;
        d.color_light = 0xff6b639d;
        d.color_gradient_edge = 0xff403872;
        d.site = "Clearance";

        d.wrapUrl = "http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=LINKURL";

        d.feedName = "Clearance";

        siteLookup.put(d.site, d);
        typeLookup.put(d.resultType, d);
        dotWoots.add(d.type, d);

        d = new DotWoot();
        d.name = "Grocery!";
        d.type = DOT_WOOT_WINE;
        d.resultType = WootResult.TYPE_WINE;
        d.color = 0xff8a1b26;
        d.color_light = 0xffaa3b46;
        d.color_gradient_edge = 0xff7f101b;

        d.site = "Grocery & Household";

        d.wrapUrl = "http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=LINKURL";

        // The feed name need not match name or site: this entry's site label is "Grocery &
        // Household" but its feed name is "Gourmet".
        d.feedName = "Gourmet";

        siteLookup.put(d.site, d);
        typeLookup.put(d.resultType, d);
        dotWoots.add(d.type, d);

        d = new DotWoot();
        d.name = "Kids!";
        d.type = DOT_WOOT_KIDS;
        d.resultType = WootResult.TYPE_KIDS;
        d.color = 0xffe19433;
        d.color_light = 0xffffb453;
        d.color_gradient_edge = 0xffd68928;
        d.site = "kids.woot.com";

        d.wrapUrl = "http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=LINKURL";

        siteLookup.put(d.site, d);
        // Setting disabled after the map insert still takes effect, since siteLookup holds this
        // same object.
        d.disabled = true;
        typeLookup.put(d.resultType, d);
        dotWoots.add(d.type, d);

        d = new DotWoot();
        d.name = "Moofi!";
        d.type = DOT_WOOT_MOOFI;
        d.resultType = WootResult.TYPE_MOOFI;
        d.color = 0xff416600; // green
        d.color_light = 0xff81a63e;
        d.color_gradient_edge = 0xff567b13;
        d.site = "www.woot.com";

        d.wrapUrl = "http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=LINKURL";

        // This entry is registered by type and list position only, so lookupBySite with its site
        // label returns null and setTypeFromSite then yields TYPE_UNKNOWN.
        d.disabled = true;

        typeLookup.put(d.resultType, d);
        dotWoots.add(d.type, d);

        d = new DotWoot();
        d.name = "Home!";
        d.type = DOT_WOOT_HOME;
        d.resultType = WootResult.TYPE_HOME;
        d.color = 0xffd35500;
        d.color_light = 0xfff37520;
        d.color_gradient_edge = 0xffc84a00;
        d.site = "Home & Kitchen";

        d.wrapUrl = "http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=LINKURL";

        d.feedName = "Home";

        siteLookup.put(d.site, d);
        typeLookup.put(d.resultType, d);
        dotWoots.add(d.type, d);

        d = new DotWoot();
        d.name = "Sport!";
        d.type = DOT_WOOT_SPORT;
        d.resultType = WootResult.TYPE_SPORT;
        d.color = 0xff6abb01;
        d.color_light = 0xff8acb21;
        d.color_gradient_edge = 0xff567b13;
        d.site = "Sports & Outdoors";

        d.wrapUrl = "http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=LINKURL";

        d.feedName = "Sports";

        siteLookup.put(d.site, d);
        typeLookup.put(d.resultType, d);
        dotWoots.add(d.type, d);

        d = new DotWoot();
        d.name = "Electronics!";
        d.type = DOT_WOOT_ELECTRONICS;
        d.resultType = WootResult.TYPE_ELECTRONICS;
        d.color = 0xff108486;
        d.color_light = 0xff20a4a6;
        d.color_gradient_edge = 0xff107476;
        d.site = "Electronics";

        d.wrapUrl = "http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=LINKURL";

        d.feedName = "Electronics";

        siteLookup.put(d.site, d);
        typeLookup.put(d.resultType, d);
        dotWoots.add(d.type, d);

        d = new DotWoot();
        d.name = "Computers!";
        d.type = DOT_WOOT_COMPUTERS;
        d.resultType = WootResult.TYPE_COMPUTERS;
        d.color = 0xff019eb2;
        d.color_light = 0xff21bed2;
        d.color_gradient_edge = 0xff008ea2;
        d.site = "Computers";

        d.wrapUrl = "http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=LINKURL";

        d.feedName = "Computers";

        siteLookup.put(d.site, d);
        typeLookup.put(d.resultType, d);
        dotWoots.add(d.type, d);

        d = new DotWoot();
        d.name = "Tools!";
        d.type = DOT_WOOT_TOOLS;
        d.resultType = WootResult.TYPE_TOOLS;
        d.color = 0xffff6900;
        d.color_light = 0xffff8900;
        d.color_gradient_edge = 0xffef5900;
        d.site = "Tools & Garden";

        d.wrapUrl = "http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=LINKURL";

        d.feedName = "Tools";

        siteLookup.put(d.site, d);
        typeLookup.put(d.resultType, d);
        dotWoots.add(d.type, d);

        d = new DotWoot();
        d.name = "Accessories!";
        d.type = DOT_WOOT_ACCESSORIES;
        d.resultType = WootResult.TYPE_ACCESSORIES;
        d.color = 0xff462677;
        d.color_light = 0xff664697;
        d.color_gradient_edge = 0xff361667;
        d.site = "accessories.woot.com";

        d.wrapUrl = "http://www.anrdoezrs.net/click-PUBLISHER_ID-AD_ID?url=LINKURL";

        // Kids, Moofi and Accessories are the three entries flagged disabled; the flag is only
        // stored here.
        d.disabled = true;

        siteLookup.put(d.site, d);
        typeLookup.put(d.resultType, d);
        // This last add fills position 11, leaving dotWoots with twelve entries at positions 0 to
        // 11.
        dotWoots.add(d.type, d);
    }

    private WootUtil() {
    }

    /**
     * Returns the entry for a TYPE_ key, e.g. resolve("HOME") gives the type-6 entry; an unknown
     * key gives null.
     */
    public static DotWoot resolve(String type) {
        return typeLookup.get(type);
    }

    /**
     * Returns null for a label not in siteLookup; WootResult.setTypeFromSite maps that null to
     * TYPE_UNKNOWN.
     */
    public static DotWoot lookupBySite(String site) {
        return siteLookup.get(site);
    }
}
