package model;

import java.io.Serializable;

/**
 * One picture of an image service (or a collection, shown by its cover): the id the service knows
 * it by, its thumbnail and full-size addresses and the author it is credited to.
 */
public class Photo implements Serializable {

    private String id;
    private String title;
    private String thumbUrl;
    private String url;
    private String userName;
    private String userLink;

    public Photo() {
    }

    public Photo(String id, String userName, String url) {
        this.id = id;
        this.userName = userName;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserLink(String userLink) {
        this.userLink = userLink;
    }

    /** The credit line handed back with a downloaded picture. */
    public String getAuthor() {
        return userName;
    }
}
