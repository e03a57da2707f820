/*
 * A plain pair of public strings that callers set directly; both start as null.
 */
package com.sydalix.bean;

/**
 * One selectable value of a camera parameter: the value sent to the camera and the text shown
 * for it.
 */
public class ItemParameterInfo {
    public String parameterInSetting;
    public String uiStringInPreview;
}
