/*
 * Connects a source NameList to a target NameList and carries a list of posts. All three fields
 * are public and start null, so callers must set them before using what the getters return.
 */
package com.velsalin.rolo.model2;

import java.util.ArrayList;

public class Relation {

    public NameList source;
    public NameList target;
    public ArrayList<Post> posts;

    public NameList getSource() {
        return source;
    }

    public void setSource(NameList source) {
        this.source = source;
    }

    public void setPosts(ArrayList<Post> posts) {
        this.posts = posts;
    }

    public NameList getTarget() {
        return target;
    }

    public void setTarget(NameList target) {
        this.target = target;
    }

    public ArrayList<Post> getPosts() {
        return posts;
    }
}
