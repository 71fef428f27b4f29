/*
 * Carries one lesson's server fields, whose names must stay equal to the JSON keys, together with
 * purchase and read flags that change only through their setters. The media helpers derive the
 * file name and the video check from the media URL and treat a missing URL as empty.
 */
package com.norsatix.android.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * A lesson as served by the lessons API (field names are the JSON keys), plus the local state
 * that DBHelper keeps for it.
 */
public class Lesson implements Serializable {

    private int id;
    private String name;
    private String title;
    private String summary;
    private String content;
    private String premium_content;
    private String media;
    private double price;
    private int total_seconds;
    private String tags;
    /**
     * A timestamp string; ContentManager compares these as strings to find the newest.
     */
    private String modified;

    // local state, not in the JSON
    private boolean purchased;
    private boolean readFromMain;
    private boolean readFromFavorites;

    /**
     * Both constructors leave the three local flags false.
     */
    public Lesson() {
    }

    public Lesson(int id, String name, String title, String summary, String content,
                  String premiumContent, String media, double price, int totalSeconds,
                  String tags, String modified) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.summary = summary;
        this.content = content;
        this.premium_content = premiumContent;
        this.media = media;
        this.price = price;
        this.total_seconds = totalSeconds;
        this.tags = tags;
        this.modified = modified;
    }

    public int getId() {
        return id;
    }

    /** The store SKU. */
    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getContent() {
        return content;
    }

    public String getPremium_content() {
        return premium_content;
    }

    /** The media URL, "" when the lesson has none. */
    public String getMedia() {
        return media == null ? "" : media;
    }

    /** The last path segment of the media URL, "" when there is no media. */
    public String getFilename() {
        // lastIndexOf returns -1 when there is no slash, so +1 gives 0 and the whole string comes
        // back; ".../audio/x.mp3" gives "x.mp3".
        String m = getMedia();
        return m.substring(m.lastIndexOf('/') + 1);
    }

    public double getPrice() {
        return price;
    }

    public int getTotalSeconds() {
        return total_seconds;
    }

    public String getTags() {
        return tags;
    }

    public String getModified() {
        return modified;
    }

    public boolean isVideo() {
        // Locale.ROOT keeps lower-casing independent of the device language; "CLIP.MP4" counts as
        // video, "clip.mp3" does not.
        return getMedia().toLowerCase(Locale.ROOT).endsWith(".mp4");
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public boolean isReadFromMain() {
        return readFromMain;
    }

    public void setReadFromMain(boolean readFromMain) {
        this.readFromMain = readFromMain;
    }

    public boolean isReadFromFavorites() {
        return readFromFavorites;
    }

    public void setReadFromFavorites(boolean readFromFavorites) {
        this.readFromFavorites = readFromFavorites;
    }
}
