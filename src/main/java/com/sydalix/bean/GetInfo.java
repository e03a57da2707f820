/*
 * Pairs a property id, 0 until set, with its string value and a JSON array of supported entries,
 * and toString prints all three together.
 */
package com.sydalix.bean;

import org.json.JSONArray;

public class GetInfo {

    public int propertyId = 0;

    public String value;
    public JSONArray Supportlist;

    @Override
    public String toString() {
        return "GetInfo{" +
                "propertyId=" + propertyId +
                ", value='" + value + '\'' +
                ", Supportlist=" + Supportlist +
                '}';
    }
}
