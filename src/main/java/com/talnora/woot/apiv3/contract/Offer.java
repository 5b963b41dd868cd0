/*
 * Holds the full JSON form of one offer and fills in a result object's detail fields from it.
 * Jackson maps each JSON key to a field through the annotations, and unknown keys go into the
 * extra-properties map. populateDataToResult is the main consumer. It builds the description from
 * the write-up and specs, turns the blurred remaining percentage into a sold fraction, joins the
 * shipping names, and lists the gallery photos after the first as tab-separated alternate image
 * URLs. getGalleryPhotos and getShippingMethodString are also used directly by the item that owns
 * this offer. Both loop over their lists without a null check, so those lists must have been
 * filled.
 */
package com.talnora.woot.apiv3.contract;

import com.talnora.woot.WootResult;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "EventId",
        "ExtendedWarranty",
        "Features",
        "FullTitle",
        "Id",
        "Items",
        "Photos",
        "PurchaseLimit",
        "QuantityLimit",
        "ShippingMethods",
        "Slug",
        "Snippet",
        "IsSoldOut",
        "Specs",
        "Subtitle",
        "Teaser",
        "Title",
        "IsWootOff",
        "Url",
        "Win",
        "WriteUpBody",
        "WriteUpIntro",
        "PercentageRemainingBlurred"
})
public class Offer {

	// Tag that marks a photo as belonging to the gallery. The match is exact and case-sensitive.
	private static final String TAG_GALLERY = "gallery";
	
    @JsonProperty("EventId")
    private String eventId;
    @JsonProperty("ExtendedWarranty")
    private Object extendedWarranty;
    @JsonProperty("Features")
    private String features;
    @JsonProperty("FullTitle")
    private String fullTitle;
    @JsonProperty("Id")
    private String id;
    // The getter and setter bind this value to the JSON key "SoldOutOn", not "IsSoldOut". What
    // gets stored is only whether that key held a non-null value.
    @JsonProperty("IsSoldOut")
    private Boolean isSoldOut;
    @JsonProperty("IsWootOff")
    private Boolean isWootOff;
    // Whole-number percent of stock left. populateDataToResult turns it into a sold fraction, so
    // it must be set before that call.
    @JsonProperty("PercentageRemainingBlurred")
    private Integer percentageRemainingBlurred;
    @JsonProperty("PurchaseLimit")
    private Integer purchaseLimit;
    @JsonProperty("QuantityLimit")
    private Object quantityLimit;
    @JsonProperty("Slug")
    private String slug;
    @JsonProperty("Snippet")
    private Object snippet;
    @JsonProperty("Specs")
    private String specs;
    @JsonProperty("Subtitle")
    private String subtitle;
    @JsonProperty("Teaser")
    private String teaser;
    @JsonProperty("Title")
    private String title;
    @JsonProperty("Url")
    private String url;
    @JsonProperty("Win")
    private String win;
    @JsonProperty("WriteUpBody")
    private String writeUpBody;
    @JsonProperty("WriteUpIntro")
    private Object writeUpIntro;
    @JsonProperty("Items")
    private List<OfferItem> items = null;
    @JsonProperty("Photos")
    private List<Photo> photos = null;
    @JsonProperty("ShippingMethods")
    private List<ShippingMethod> shippingMethods = null;
    // Catch-all for JSON keys with no matching field. It is filled by the any-setter and written
    // back out flat by the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("EventId")
    public String getEventId() {
        return eventId;
    }

    @JsonProperty("EventId")
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @JsonProperty("ExtendedWarranty")
    public Object getExtendedWarranty() {
        return extendedWarranty;
    }

    @JsonProperty("ExtendedWarranty")
    public void setExtendedWarranty(Object extendedWarranty) {
        this.extendedWarranty = extendedWarranty;
    }

    @JsonProperty("Features")
    public String getFeatures() {
        return features;
    }

    @JsonProperty("Features")
    public void setFeatures(String features) {
        this.features = features;
    }

    @JsonProperty("FullTitle")
    public String getFullTitle() {
        return fullTitle;
    }

    @JsonProperty("FullTitle")
    public void setFullTitle(String fullTitle) {
        this.fullTitle = fullTitle;
    }

    @JsonProperty("Id")
    public String getId() {
        return id;
    }

    @JsonProperty("Id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("Items")
    public List<OfferItem> getItems() {
        return items;
    }

    @JsonProperty("Items")
    public void setItems(List<OfferItem> items) {
        this.items = items;
    }

    @JsonProperty("Photos")
    public List<Photo> getPhotos() {
        return photos;
    }

    @JsonProperty("Photos")
    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    @JsonProperty("PurchaseLimit")
    public Integer getPurchaseLimit() {
        return purchaseLimit;
    }

    @JsonProperty("PurchaseLimit")
    public void setPurchaseLimit(Integer purchaseLimit) {
        this.purchaseLimit = purchaseLimit;
    }

    @JsonProperty("QuantityLimit")
    public Object getQuantityLimit() {
        return quantityLimit;
    }

    @JsonProperty("QuantityLimit")
    public void setQuantityLimit(Object quantityLimit) {
        this.quantityLimit = quantityLimit;
    }

    @JsonProperty("ShippingMethods")
    public List<ShippingMethod> getShippingMethods() {
        return shippingMethods;
    }

    @JsonProperty("ShippingMethods")
    public void setShippingMethods(List<ShippingMethod> shippingMethods) {
        this.shippingMethods = shippingMethods;
    }

    @JsonProperty("Slug")
    public String getSlug() {
        return slug;
    }

    @JsonProperty("Slug")
    public void setSlug(String slug) {
        this.slug = slug;
    }

    @JsonProperty("Snippet")
    public Object getSnippet() {
        return snippet;
    }

    @JsonProperty("Snippet")
    public void setSnippet(Object snippet) {
        this.snippet = snippet;
    }

    @JsonProperty("SoldOutOn")
    public Boolean getIsSoldOut() {
        return isSoldOut;
    }

    // Any non-null value, such as a date string, stores true, and JSON null stores false. If the
    // key is absent, this is never called and the field stays null.
    @JsonProperty("SoldOutOn")
    public void setIsSoldOut(Object soldOut) {
        this.isSoldOut = soldOut != null;
    }

    @JsonProperty("Specs")
    public String getSpecs() {
        return specs;
    }

    @JsonProperty("Specs")
    public void setSpecs(String specs) {
        this.specs = specs;
    }

    @JsonProperty("Subtitle")
    public String getSubtitle() {
        return subtitle;
    }

    @JsonProperty("Subtitle")
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @JsonProperty("Teaser")
    public String getTeaser() {
        return teaser;
    }

    @JsonProperty("Teaser")
    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    @JsonProperty("Title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("Title")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("IsWootOff")
    public Boolean getIsWootOff() {
        return isWootOff;
    }

    @JsonProperty("IsWootOff")
    public void setIsWootOff(Boolean isWootOff) {
        this.isWootOff = isWootOff;
    }

    @JsonProperty("Url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("Url")
    public void setUrl(String url) {
        this.url = url;
    }

    @JsonProperty("Win")
    public String getWin() {
        return win;
    }

    @JsonProperty("Win")
    public void setWin(String win) {
        this.win = win;
    }

    @JsonProperty("WriteUpBody")
    public String getWriteUpBody() {
        return writeUpBody;
    }

    @JsonProperty("WriteUpBody")
    public void setWriteUpBody(String writeUpBody) {
        this.writeUpBody = writeUpBody;
    }

    @JsonProperty("WriteUpIntro")
    public Object getWriteUpIntro() {
        return writeUpIntro;
    }

    @JsonProperty("WriteUpIntro")
    public void setWriteUpIntro(Object writeUpIntro) {
        this.writeUpIntro = writeUpIntro;
    }

    @JsonProperty("PercentageRemainingBlurred")
    public Integer getPercentageRemainingBlurred() {
        return percentageRemainingBlurred;
    }

    @JsonProperty("PercentageRemainingBlurred")
    public void setPercentageRemainingBlurred(Integer percentageRemainingBlurred) {
        this.percentageRemainingBlurred = percentageRemainingBlurred;
    }

    // Returns the live map, not a copy.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this once per unmapped key. A repeated key overwrites the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

	// Joins the shipping method names in list order with " OR " between them. For example,
	// "Standard" and "Express" give "Standard OR Express". One method gives its name alone, and an
	// empty list gives "".
	public String getShippingMethodString() {
		StringBuilder sb = new StringBuilder();
		// Lets the separator go between names but not before the first one.
		boolean isFirst = true;
		for (ShippingMethod sm : shippingMethods) {
			if (isFirst) {
				isFirst = false;
			}
			else {
				sb.append(" OR ");
			}
			sb.append(sm.getName());
		}
		return sb.toString();
	}
    
	// Keeps, in their original order, the photos that carry the gallery tag. If none carries it,
	// all photos are returned instead. For example, with three photos where only the second is
	// tagged, the result is just the second. With no tags at all, the result is all three. A photo
	// is added once for each gallery tag it has, so a repeated tag adds it again.
	public List<Photo> getGalleryPhotos() {
		List<Photo> safePhotos = new ArrayList<Photo>();
		// Stays true until some photo matches, and that switches on the fall-back to all photos.
		boolean hasNoGallery = true;
		for (Photo p : photos) {
			for (String s : p.getTags()) {
				if (TAG_GALLERY.equals(s)) {
					safePhotos.add(p);
					hasNoGallery = false;
				}
			}
		}

		if (hasNoGallery) {
			safePhotos.addAll(photos);
		}

		return safePhotos;
	}

	// Writes this offer's details into the given result. Fields already set there, such as the
	// item's own values, are overwritten where they overlap.
	public void populateDataToResult(WootResult result) {
		// Specs are appended under a heading only when they are non-empty. For example, body "B"
		// and specs "S" give "B<br /><h2>Specs:</h2>S". When specs are null or "", only the body
		// is used.
		if (specs != null && specs.length() > 0) {
			result.setDescription(writeUpBody + "<br /><h2>Specs:</h2>" + specs);
		}
		else {
			result.setDescription(writeUpBody);
		}
		result.setSoldOut(isSoldOut);
		// Converts the percent remaining into the fraction sold. For example, 30 remaining gives
		// (100 − 30) / 100f = 0.7. The 100f forces float division, so the result is not cut to 0.
		result.setSoldOutPercentage((100 - percentageRemainingBlurred) / 100f);
		result.setTeaser(teaser);
		result.setProduct(fullTitle);
		result.setSubtitle(subtitle);
        result.setShipping(getShippingMethodString());
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        List<Photo> galleries = getGalleryPhotos();
        // The first gallery photo is skipped; the rest become tab-separated alternate images
        for (int i = 1; i < galleries.size(); i++) {
        	// Puts a tab between URLs but not before the first one. For example, a gallery of
        	// three photos gives "url2\turl3", and a gallery of zero or one photo gives "".
        	if (isFirst) {
        		isFirst = false;
        	}
        	else {
        		sb.append("\t");
        	}
        	sb.append(galleries.get(i).getUrl());
        }
        result.setAltImageUrls(sb.toString());
		// Also marks the result as holding offer data, so it is set even when this method is
		// called without going through the item.
		result.setOfferPopulated(true);
	}
}
