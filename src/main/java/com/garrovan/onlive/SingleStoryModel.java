/*
 * Holds one story as shown by StoryAddAdapter: the Firestore document id used for deletion, the
 * heading, the image URL and the link. Values are set only by the constructor.
 */
package com.garrovan.onlive;

public class SingleStoryModel {
    String id, heading, ppurl, linkurl;

    public SingleStoryModel(String id, String heading, String ppurl, String linkurl) {
        this.id = id;
        this.heading = heading;
        this.ppurl = ppurl;
        this.linkurl = linkurl;
    }

    public String getId() {
        return id;
    }

    public String getHeading() {
        return heading;
    }

    public String getPpurl() {
        return ppurl;
    }

    public String getLinkurl() {
        return linkurl;
    }
}
