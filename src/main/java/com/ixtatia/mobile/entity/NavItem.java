/*
 * Holds the five strings describing one navigation entry, with a getter and setter for each. The
 * "" defaults are overwritten by the constructor, so any field can hold whatever the caller
 * passed, including null.
 */
package com.ixtatia.mobile.entity;

public class NavItem {

    private String name = "";
    private String itemUrl = "";
    private String image = "";
    private String subtext = "";
    private String navExtra = "";

    public NavItem(String name, String itemUrl, String image, String subtext, String navExtra) {
        this.name = name;
        this.itemUrl = itemUrl;
        this.image = image;
        this.subtext = subtext;
        this.navExtra = navExtra;
    }

    public String getNavExtra() {
        return navExtra;
    }

    public void setNavExtra(String navExtra) {
        this.navExtra = navExtra;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubText(String subtext) {
        this.subtext = subtext;
    }

    public String getSubtext() {
        return subtext;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public void setItemUrl(String itemUrl) {
        this.itemUrl = itemUrl;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
