/*
 * Mutable holder for one offer's details, filled through setters and read back through getters;
 * most fields are strings kept exactly as given, so an amount stays text. Its type is stored as
 * one of the TYPE_ string keys, set either from a WootUtil list position or from a site label, and
 * those keys match the resultType values WootUtil assigns. WootChecker.logResult reads the type,
 * the new flag, the amount and the item name.
 */
package com.talnora.woot;

public class WootResult {

    /**
     * Keys stored in mType and used as WootUtil.typeLookup keys; TYPE_UNKNOWN is the fallback
     * setTypeFromSite uses when a site label is not found.
     */
    public static final String TYPE_MAIN = "MAIN";
    public static final String TYPE_SHIRT = "SHIRT";
    public static final String TYPE_SELLOUT = "SELLOUT";
    public static final String TYPE_WINE = "WINE";
    public static final String TYPE_KIDS = "KIDS";
    public static final String TYPE_MOOFI = "MOOFI";
    public static final String TYPE_HOME = "HOME";
    public static final String TYPE_SPORT = "SPORT";
    public static final String TYPE_ELECTRONICS = "ELECTRONICS";
    public static final String TYPE_COMPUTERS = "COMPUTERS";
    public static final String TYPE_TOOLS = "TOOLS";
    public static final String TYPE_ACCESSORIES = "ACCESSORIES";
    public static final String TYPE_UNKNOWN = "UNKNOWN";
    /**
     * Every field below is null, false or zero until its setter runs.
     */
    private String itemUrl;
    private String itemCondition;
    private String itemName;
    private String amount;
    private boolean wootOff;
    private boolean soldOut;
    private float soldOutPercentage;
    private String imageUrl;
    private String lastImageUrl;
    private String buyUrl;
    private String commentsUrl;
    private String lastBuyUrl;
    private String description;
    /**
     * Null until setType or setTypeFromSite runs, so getType can return null.
     */
    private String mType;
    /**
     * Starts false and changes only through setNew.
     */
    private boolean mNew = false;
    private String teaser;
    private String product;
    private String shipping;
    private String subtitle;
    private String altImageUrls;
    private boolean offerPopulated = false;
    private String startDate;
    private String endDate;
    private boolean mobileOnly;
    private String id;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Written as the last field of each stats line by WootChecker.logResult.
     */
    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /**
     * Kept as text and written verbatim into stats lines, so any currency sign or formatting
     * survives.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Per-item flag; WootResultList.isWootOff is true when any item in a list has it set.
     */
    public boolean isWootOff() {
        return wootOff;
    }

    public void setWootOff(boolean wootOff) {
        this.wootOff = wootOff;
    }

    public boolean isSoldOut() {
        return soldOut;
    }

    public void setSoldOut(boolean soldOut) {
        this.soldOut = soldOut;
    }

    public float getSoldOutPercentage() {
        return soldOutPercentage;
    }

    public void setSoldOutPercentage(float f) {
        soldOutPercentage = f;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLastImageUrl() {
        return lastImageUrl;
    }

    public void setLastImageUrl(String lastImageUrl) {
        this.lastImageUrl = lastImageUrl;
    }

    public String getBuyUrl() {
        return buyUrl;
    }

    public void setBuyUrl(String buyUrl) {
        this.buyUrl = buyUrl;
    }

    public String getCommentsUrl() {
        return commentsUrl;
    }

    public void setCommentsUrl(String commentsUrl) {
        this.commentsUrl = commentsUrl;
    }

    public String getLastBuyUrl() {
        return lastBuyUrl;
    }

    public void setLastBuyUrl(String lastBuyUrl) {
        this.lastBuyUrl = lastBuyUrl;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public void setItemUrl(String itemUrl) {
        this.itemUrl = itemUrl;
    }

    public String getItemCondition() {
        return itemCondition;
    }

    public void setItemCondition(String itemCondition) {
        this.itemCondition = itemCondition;
    }

    public String getTeaser() {
        return teaser;
    }

    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getShipping() {
        return shipping;
    }

    public void setShipping(String shipping) {
        this.shipping = shipping;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAltImageUrls() {
        return altImageUrls;
    }

    public void setAltImageUrls(String altImageUrls) {
        this.altImageUrls = altImageUrls;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public boolean isMobileOnly() {
        return mobileOnly;
    }

    public void setMobileOnly(boolean mobileOnly) {
        this.mobileOnly = mobileOnly;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isOfferPopulated() {
        return offerPopulated;
    }

    public void setOfferPopulated(boolean offerPopulated) {
        this.offerPopulated = offerPopulated;
    }

    /**
     * Returns the stored key, e.g. "SHIRT" after setType(WootUtil.DOT_WOOT_SHIRT).
     */
    public String getType() {
        return mType;
    }

    /**
     * Indexes WootUtil.dotWoots, whose position equals each entry's type, so setType(9) yields
     * "COMPUTERS"; an index outside 0 to 11 makes ArrayList.get throw IndexOutOfBoundsException.
     */
    public void setType(int type) {
        mType = WootUtil.dotWoots.get(type).resultType;
    }

    /**
     * Looks the label up in WootUtil.siteLookup: "Tools & Garden" gives "TOOLS", and any label not
     * in the map, including null, gives "UNKNOWN".
     */
    public void setTypeFromSite(String site) {
        DotWoot dotWoot = WootUtil.lookupBySite(site);
        if (dotWoot == null) {
            mType = WootResult.TYPE_UNKNOWN;
        } else {
            mType = dotWoot.resultType;
        }
    }

    /**
     * Read by WootChecker.logResult as the third field of each stats line.
     */
    public boolean isNew() {
        return mNew;
    }

    public void setNew(boolean b) {
        mNew = b;
    }
}
