/*
 * Fifteen story kinds in snake_case, so valueOf only matches strings written exactly in that form.
 */
package com.velsalin.rolo.feed;

public enum StoryType {
    mobile_status_update,
    created_note,
    added_photos,
    added_video,
    shared_story,
    created_group,
    created_event,
    wall_post,
    app_created_story,
    published_story,
    tagged_in_photo,
    approved_friend,
    with_tag,
    shared_photo,
    update_profile_picture
}
