/*
 * Holds one entry's key, title, summary and int widget value, all public fields set by the
 * constructor.
 */
package com.evdenex.btphone.entity;

public class AboutItem {

    public String key;
    public String title;
    public String summary;
    public int widget;

    public AboutItem(String key, String title, String summary, int widget) {
        this.key = key;
        this.title = title;
        this.summary = summary;
        this.widget = widget;
    }
}
