/*
 * Wraps the topics reply's list, which starts as an empty list.
 */
package com.norsatix.android.model;

import java.util.ArrayList;
import java.util.List;

public class Topics {

    private List<Topic> topics = new ArrayList<>();

    public List<Topic> getTopics() {
        return topics;
    }
}
