/*
 * Holds one deal item as read from JSON by Jackson and turns it into the app's result object. Each
 * JSON key maps to a field through its annotations, and any key with no field lands in the
 * extra-properties map, so unknown keys do not fail the read. The richer offer details are not
 * part of this JSON; a caller attaches them with setOffer. toWootResult first copies this item's
 * own fields, then, when an offer is attached, lets the offer add description, stock, shipping and
 * image data. Call setType before getGalleryPhotos, or its log line shows "null" as the type.
 */
package com.talnora.woot.apiv3.contract;

import com.talnora.woot.WootResult;
import com.talnora.woot.WootUtil;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "Categories",
        "Condition",
        "EndDate",
        "ForumUrl",
        "IsAvailableOnMobileAppOnly",
        "IsFeatured",
        "IsFulfilledByAmazon",
        "IsWootOff",
        "ListPrice",
        "OfferId",
        "Photo",
        "SalePrice",
        "Site",
        "StartDate",
        "Subtitle",
        "Title",
        "Url"
})
public class Item {
	
	// Logger name for this class; it is also the only place the logger's category is set.
	private final static String TAG = "ItemV3";
	
    @JsonProperty("Categories")
    private List<String> categories = null;
    @JsonProperty("Condition")
    private String condition;
    @JsonProperty("EndDate")
    private String endDate;
    @JsonProperty("ForumUrl")
    private String forumUrl;
    @JsonProperty("IsAvailableOnMobileAppOnly")
    private Boolean isAvailableOnMobileAppOnly;
    @JsonProperty("IsFeatured")
    private Boolean isFeatured;
    @JsonProperty("IsFulfilledByAmazon")
    private Boolean isFulfilledByAmazon;
    @JsonProperty("IsWootOff")
    private Boolean isWootOff;
    @JsonProperty("ListPrice")
    private PriceRange listPrice;
    @JsonProperty("OfferId")
    private String offerId;
    @JsonProperty("Photo")
    private String photo;
    @JsonProperty("SalePrice")
    private PriceRange salePrice;
    @JsonProperty("Site")
    private String site;
    @JsonProperty("StartDate")
    private String startDate;
    @JsonProperty("Subtitle")
    private Object subtitle;
    @JsonProperty("Title")
    private String title;
    @JsonProperty("Url")
    private String url;
    // Catch-all for JSON keys that have no matching field. It is filled by the any-setter and
    // written back out flat by the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // Not read from this item's JSON. It stays null until setOffer is called, and several methods
    // below check for that null.
    private Offer offer;
    // Only used to label the photo-count log line in getGalleryPhotos.
    private String mType = null;

	private final Logger log = Logger.getLogger(TAG);
    
    @JsonProperty("Categories")
    public List<String> getCategories() {
        return categories;
    }

    @JsonProperty("Categories")
    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    @JsonProperty("Condition")
    public String getCondition() {
        return condition;
    }

    @JsonProperty("Condition")
    public void setCondition(String condition) {
        this.condition = condition;
    }

    @JsonProperty("EndDate")
    public String getEndDate() {
        return endDate;
    }

    @JsonProperty("EndDate")
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    @JsonProperty("ForumUrl")
    public String getForumUrl() {
        return forumUrl;
    }

    @JsonProperty("ForumUrl")
    public void setForumUrl(String forumUrl) {
        this.forumUrl = forumUrl;
    }

    @JsonProperty("IsAvailableOnMobileAppOnly")
    public Boolean getIsAvailableOnMobileAppOnly() {
        return isAvailableOnMobileAppOnly;
    }

    @JsonProperty("IsAvailableOnMobileAppOnly")
    public void setIsAvailableOnMobileAppOnly(Boolean isAvailableOnMobileAppOnly) {
        this.isAvailableOnMobileAppOnly = isAvailableOnMobileAppOnly;
    }

    @JsonProperty("IsFeatured")
    public Boolean getIsFeatured() {
        return isFeatured;
    }

    @JsonProperty("IsFeatured")
    public void setIsFeatured(Boolean isFeatured) {
        this.isFeatured = isFeatured;
    }

    @JsonProperty("IsFulfilledByAmazon")
    public Boolean getIsFulfilledByAmazon() {
        return isFulfilledByAmazon;
    }

    @JsonProperty("IsFulfilledByAmazon")
    public void setIsFulfilledByAmazon(Boolean isFulfilledByAmazon) {
        this.isFulfilledByAmazon = isFulfilledByAmazon;
    }

    @JsonProperty("IsWootOff")
    public Boolean getIsWootOff() {
        return isWootOff;
    }

    @JsonProperty("IsWootOff")
    public void setIsWootOff(Boolean isWootOff) {
        this.isWootOff = isWootOff;
    }

    @JsonProperty("ListPrice")
    public PriceRange getListPrice() {
        return listPrice;
    }

    @JsonProperty("ListPrice")
    public void setListPrice(PriceRange listPrice) {
        this.listPrice = listPrice;
    }

    @JsonProperty("OfferId")
    public String getOfferId() {
        return offerId;
    }

    @JsonProperty("OfferId")
    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    @JsonProperty("Photo")
    public String getPhoto() {
        return photo;
    }

    @JsonProperty("Photo")
    public void setPhoto(String photo) {
        this.photo = photo;
    }

    @JsonProperty("SalePrice")
    public PriceRange getSalePrice() {
        return salePrice;
    }

    @JsonProperty("SalePrice")
    public void setSalePrice(PriceRange salePrice) {
        this.salePrice = salePrice;
    }

    @JsonProperty("Site")
    public String getSite() {
        return site;
    }

    @JsonProperty("Site")
    public void setSite(String site) {
        this.site = site;
    }

    @JsonProperty("StartDate")
    public String getStartDate() {
        return startDate;
    }

    @JsonProperty("StartDate")
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    @JsonProperty("Subtitle")
    public Object getSubtitle() {
        return subtitle;
    }

    @JsonProperty("Subtitle")
    public void setSubtitle(Object subtitle) {
        this.subtitle = subtitle;
    }

    @JsonProperty("Title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("Title")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("Url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("Url")
    public void setUrl(String url) {
        this.url = url;
    }

    // Returns the live map, not a copy, so changes made by the caller show up in this item. On
    // write, Jackson emits each entry as a top-level key beside the named fields.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this once per unmapped key. A repeated key overwrites the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // The item's id is its OfferId, so two items with the same OfferId count as the same id.
    public String getId() {
    	return offerId;
    }

    // Looks up the entry at this position in a static list on the utility class and keeps its
    // result type. The index must lie within that list's bounds.
    public void setType(int index) {
    	mType = WootUtil.dotWoots.get(index).resultType;
    }

	public void setOffer(Offer offers) {
		this.offer = offers;
	}
	
	public Offer getOffer() {
		return offer;
	}

	// Returns null when no offer is attached. Otherwise it returns the offer's gallery-filtered
	// photos and logs how many there are.
	public List<Photo> getGalleryPhotos() {
		List<Photo> photos = null;
		if (offer != null) {
			photos = offer.getGalleryPhotos();
			log.info(mType + ": Number of photos: " + photos.size());
		}
		
		return photos;
	}

	// Returns null without an offer. With one, it returns the shipping names joined by " OR ".
	public String getShippingMethodString() {
		if (offer != null) {
			return offer.getShippingMethodString();
		}
		
		return null;
	}

	// Builds a fresh result on each call and never changes this item.
	public WootResult toWootResult() {
		WootResult result = new WootResult();
	    result.setItemName(title);
	    // The amount comes from PriceRange.toString, for example "$19.99" or "$10.00–$20.00". When
	    // SalePrice is missing, a warning is logged and the amount is left unset.
	    if (getSalePrice() != null) {
	        result.setAmount(getSalePrice().toString());
	    } else {
	    	log.warning("Missing sale price!");
	    }
	    result.setWootOff(isWootOff);
	    result.setImageUrl(photo);
        result.setCommentsUrl(forumUrl);
        result.setItemCondition(condition);
        // The same Url is used both as the buy link and as the item link.
        result.setBuyUrl(url);
        result.setItemUrl(url);
        result.setTypeFromSite(site);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setMobileOnly(isAvailableOnMobileAppOnly);
        result.setId(offerId);
        // Offer data is applied after this item's fields. It sets description, sold-out state,
        // shipping and alternate images, and marks the result as having offer data.
        if (offer != null) {
        	offer.populateDataToResult(result);
        	result.setOfferPopulated(true);
        }
		return result;
	}

}
