/*
 * Holds a name and an integer weight; only weight can be read back through a getter.
 */
package com.velsalin.rolo.model2;

public class Attachment {

    private String name;
    private int weight;

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setName(String name) {
        this.name = name;
    }
}
