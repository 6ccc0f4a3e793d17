/*
 * Serializable website entry pairing a URL with a label, both null until set.
 */
package com.velsalin.rolo.contact;

import java.io.Serializable;

public class Website implements Serializable{

    private String url;

    private String label;

    public void setUrl(String url) { this.url = url;}

    public void setLabel(String label) {this.label = label;}
}
