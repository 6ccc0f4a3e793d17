/*
 * Holds one post: its title and body, their cached lengths, a rank, a published flag, counters for
 * comments, likes, shares and views, and nine lists of related items. Callers fill the lists by
 * adding to what the getters return, since the lists have no setters. Title and body have no
 * setters either, so the lengths taken in the constructor stay in step with them.
 */
package com.velsalin.rolo.model2;

import java.util.ArrayList;

public class Post {

    private String title;
    private String body;
    private int titleLength = 0;
    private int bodyLength = 0;
    /**
     * Rank and the counters below start at zero until their setters are called; the setters accept
     * any int, including negatives.
     */
    private int rank = 0;

    private ArrayList<String> authors;
    private ArrayList<String> mentions;
    private ArrayList<String> links;
    private ArrayList<String> hashtags;
    private ArrayList<String> photos;
    private ArrayList<String> videos;
    private ArrayList<Reference> references;
    private ArrayList<Attachment> attachments;
    private ArrayList<Label> labels;

    private boolean published = false;

    private int commentCount = 0;
    private int likeCount = 0;
    private int unusedLevel = 0;
    private int shareCount = 0;
    private int viewCount = 0;

    public Post(String title, String body) {
        this.title = title;
        this.body = body;
        // Neither title nor body may be null, because calling length() on null throws
        // NullPointerException before any list is created.
        titleLength = title.length();
        bodyLength = body.length();
        // Every list starts empty rather than null, so each list getter's result can be iterated
        // or appended to at once.
        authors = new ArrayList<>();
        mentions = new ArrayList<>();
        links = new ArrayList<>();
        hashtags = new ArrayList<>();
        photos = new ArrayList<>();
        videos = new ArrayList<>();
        references = new ArrayList<>();
        attachments = new ArrayList<>();
        labels = new ArrayList<>();
    }

    public ArrayList<String> getPhotos() {
        return photos;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public ArrayList<String> getVideos() {
        return videos;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isPublished() {
        return published;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public int getRank() {
        return rank;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public ArrayList<Label> getLabels() {
        return labels;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getShareCount() {
        return shareCount;
    }

    public ArrayList<Reference> getReferences() {
        return references;
    }

    public int getViewCount() {
        return viewCount;
    }

    public ArrayList<String> getAuthors () {
        return authors;
    }

    public ArrayList<String> getMentions() {
        return mentions;
    }

    public ArrayList<String> getLinks() {
        return links;
    }

    public ArrayList<String> getHashtags() {
        return hashtags;
    }
}
