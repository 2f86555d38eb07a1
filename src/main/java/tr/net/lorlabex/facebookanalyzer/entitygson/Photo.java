/*
 * Holds one photo both as parsed from JSON and as the database hands it back. Gson maps the
 * snake_case fields to JSON keys of the same names and skips the transient fields, which code sets
 * instead. created and modified have no setters, so only parsing fills them, while modifiedDate
 * has a setter but no getter here.
 */
package tr.net.lorlabex.facebookanalyzer.entitygson;

import java.util.Date;

/**
 * A photo row of an FQL answer, as Gson reads it (created and modified in seconds), with the
 * counts and dates the database keeps beside it.
 */
public class Photo {
    private String pid;
    private String aid;
    private String src_small;
    private String src_big;
    private String link;
    private String caption;
    private long created;
    private long modified;
    /**
     * object_id keys the first engagement request for the photo, while pid identifies it when its
     * like and comment totals are stored.
     */
    private String object_id;
    /**
     * Transient, so JSON parsing leaves these at 0 and null until code sets them.
     */
    private transient int likesCount;
    private transient int commentsCount;
    private transient Date createdDate;
    private transient Date modifiedDate;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getSrc_small() {
        return src_small;
    }

    public void setSrc_small(String src_small) {
        this.src_small = src_small;
    }

    public String getSrc_big() {
        return src_big;
    }

    public void setSrc_big(String src_big) {
        this.src_big = src_big;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public long getCreated() {
        return created;
    }

    public long getModified() {
        return modified;
    }

    public String getObject_id() {
        return object_id;
    }

    public void setObject_id(String object_id) {
        this.object_id = object_id;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
