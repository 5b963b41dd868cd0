/*
 * Read-only view of one site entry, returned by WootFactory.makeDotWoot for a site string.
 */
package com.talnora.woot;

public interface WootSite {

    class Type {

    }

    String getSite();

    String getName();

    int getType();

    int getColor();

    int getColorGradientEdge();

    int getColorLight();

    String getImageTag();

    String getWrapUrl();
}
