package com.talnora.woot;

/**
 * Maps a site string to the WootSite it describes.
 */
public interface WootFactory {
    /**
     * Creates a <code>WootSite</code> for a given site String.
     *
     * @param site the site <code>String</code> used for lookup of desired
     * <code>WootSite</code>
     */
    WootSite makeDotWoot(String site);
}
