/*
 * One topic from the topics reply: a numeric id and its tag.
 */
package com.norsatix.android.model;

import java.io.Serializable;

public class Topic implements Serializable {

    private int id;
    private String tag;

    public int getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }
}
