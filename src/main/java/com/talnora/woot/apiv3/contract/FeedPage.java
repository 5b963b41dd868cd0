/*
 * Holds one page of a deals feed as Jackson binds it. The Items array goes into items, and any
 * other top-level key goes into additionalProperties so it is written back out on serialization.
 * toWootResultList then turns the bound items into results, in the same order, for the rest of the
 * program.
 */
package com.talnora.woot.apiv3.contract;

import com.talnora.woot.WootResultList;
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
 * Jackson-bound feed page: the listing items of one feed. Unknown keys are kept in
 * additionalProperties.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "Items"
})
public class FeedPage {

    // Stays null when the JSON has no Items key, and NON_NULL then leaves it out when the page is
    // written.
    @JsonProperty("Items")
    private List<Item> items = null;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("Items")
    public List<Item> getItems() {
        return items;
    }

    @JsonProperty("Items")
    public void setItems(List<Item> items) {
        this.items = items;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated unknown key keeps only its last value, because put replaces the earlier one.
        this.additionalProperties.put(name, value);
    }

    // One result per item, in feed order; a page without items gives an empty list.
    public WootResultList toWootResultList() {
        WootResultList list = new WootResultList();
        if (items != null) {
            for (Item item : items) {
                list.add(item.toWootResult());
            }
        }
        return list;
    }
}
