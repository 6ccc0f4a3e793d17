package com.velsalin.rolo.model2;

import java.io.Serializable;

/**
 * Holds a float value, default 0.0, and a rank that starts at zero. Score is serializable so that
 * a Review can carry it.
 */
public class Score implements Serializable {

    private float value;
    private int rank = 0;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
