/*
 * Holds one shipping option from the offer JSON: its name, plus the postal codes and states it
 * excludes and whether it excludes PO boxes. Jackson fills the fields through the annotations, and
 * any other keys are kept in the extra-properties map. The offer's shipping text reads only the
 * name.
 */
package com.talnora.woot.apiv3.contract;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields that are null are left out when this object is written back to JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "ExcludedPostalCodes",
        "ExcludedStates",
        "ExcludePOBox",
        "Name"
})
public class ShippingMethod {

    // Typed as plain objects, so the codes keep whatever JSON type they arrive in, such as strings
    // or numbers.
    @JsonProperty("ExcludedPostalCodes")
    private List<Object> excludedPostalCodes = null;
    @JsonProperty("ExcludedStates")
    private List<String> excludedStates = null;
    @JsonProperty("ExcludePOBox")
    private Boolean excludePOBox;
    @JsonProperty("Name")
    private String name;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("ExcludedPostalCodes")
    public List<Object> getExcludedPostalCodes() {
        return excludedPostalCodes;
    }

    @JsonProperty("ExcludedPostalCodes")
    public void setExcludedPostalCodes(List<Object> excludedPostalCodes) {
        this.excludedPostalCodes = excludedPostalCodes;
    }

    @JsonProperty("ExcludedStates")
    public List<String> getExcludedStates() {
        return excludedStates;
    }

    @JsonProperty("ExcludedStates")
    public void setExcludedStates(List<String> excludedStates) {
        this.excludedStates = excludedStates;
    }

    @JsonProperty("ExcludePOBox")
    public Boolean getExcludePOBox() {
        return excludePOBox;
    }

    @JsonProperty("ExcludePOBox")
    public void setExcludePOBox(Boolean excludePOBox) {
        this.excludePOBox = excludePOBox;
    }

    // This is the text that the offer joins with " OR " to build the shipping description.
    @JsonProperty("Name")
    public String getName() {
        return name;
    }

    @JsonProperty("Name")
    public void setName(String name) {
        this.name = name;
    }

    // Returns the live map of keys that had no named field. Jackson writes them back out as
    // top-level keys.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this once per unmapped key. A repeated key overwrites the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
