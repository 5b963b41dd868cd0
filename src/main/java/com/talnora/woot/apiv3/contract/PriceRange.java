/*
 * Holds a minimum and maximum price. It is read from JSON, or parsed from text by fromString, and
 * printed as US-dollar text by toString. When the two values are equal it shows one price, and
 * otherwise it shows a range joined by an en dash. Unknown JSON keys are kept in the
 * extra-properties map.
 */
package com.talnora.woot.apiv3.contract;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "Minimum",
        "Maximum"
})
public class PriceRange {

    @JsonProperty("Maximum")
    private Double maximum;
    @JsonProperty("Minimum")
    private Double minimum;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("Minimum")
    public Double getMinimum() {
        return minimum;
    }

    @JsonProperty("Minimum")
    public void setMinimum(Double minimum) {
        this.minimum = minimum;
    }

    @JsonProperty("Maximum")
    public Double getMaximum() {
        return maximum;
    }

    @JsonProperty("Maximum")
    public void setMaximum(Double maximum) {
        this.maximum = maximum;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

	// Takes the first number in the text as the minimum and the second as the maximum, and ignores
	// any text around them. For example, "$12.99 - $24.50" gives 12.99 and 24.50. "$5" gives 5.0
	// for both. Text with no digits leaves both null.
	public static PriceRange fromString(String s) {
		PriceRange priceRange = new PriceRange();
		// Matches digits with an optional decimal part. A sign is never captured, so parsed values
		// are never negative.
		Matcher m = Pattern.compile("\\d+(\\.\\d+)?").matcher(s);
		if (m.find()) {
			priceRange.setMinimum(Double.valueOf(m.group()));
			if (m.find()) {
				priceRange.setMaximum(Double.valueOf(m.group()));
			}
			else {
				priceRange.setMaximum(priceRange.getMinimum());
			}
		}

		return priceRange;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Uses the US-dollar currency format, so 19.99 prints as "$19.99" and 5.0 prints as
		// "$5.00".
		NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
		String minPrice = nf.format(minimum);
		String maxPrice = nf.format(maximum);
		
		// Compares by value through Double.equals, so equal bounds give a single price and
		// different bounds give "min–max".
		if (minimum.equals(maximum)) {
			sb.append(minPrice);
		}
		else {
			sb.append(minPrice);
			sb.append("\u2013");
			sb.append(maxPrice);
		}
		
		return sb.toString();
	}
}
