/*
 * Serializable record holding a name, a description and a Score, all of which start null.
 * Serialization also covers the score, and Score implements Serializable.
 */
package com.velsalin.rolo.model2;

import java.io.Serializable;

public class Review implements Serializable {

    private String name = null;
    private String description = null;
    Score score = null;

    public Score getScore() {
        return score;
    }

    public void setScore(Score score) {
        this.score = score;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
