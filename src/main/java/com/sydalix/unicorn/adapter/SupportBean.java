/*
 * Pairs one support option's name with its list of accepted values; toString prints them as
 * name=list.
 */
package com.sydalix.unicorn.adapter;

import org.json.JSONArray;

/**
 * One "...Support" option from camera.getOptions: the option's name and the values it accepts.
 */
public class SupportBean {
    public String supportName;
    public JSONArray Supportlist;

    @Override
    public String toString() {
        return supportName + "=" + Supportlist;
    }
}
