package com.velbevik.view.travel.model;

/**
 * What the voyage loader shows in its header: the welcome name, and the group's picture or name.
 */
public class LoadVoyageData {
    public String welcomeName;
    public String pictureFileName;
    public String pictureUrl;
    public String groupName;
}
