/*
 * Wraps the lessons list. The list constructor keeps the given list itself, so later changes to it
 * show through.
 */
package com.norsatix.android.model;

import java.util.ArrayList;
import java.util.List;

public class Lessons {

    private List<Lesson> lessons = new ArrayList<>();

    public Lessons() {
    }

    public Lessons(List<Lesson> lessons) {
        this.lessons = lessons;
    }

    /** The live, mutable list. */
    public List<Lesson> getLessons() {
        return lessons;
    }
}
