/*
 * Four lowercase post kinds; valueOf only accepts these exact lowercase names.
 */
package com.velsalin.rolo.feed;

public enum PostType {
    link,
    status,
    photo,
    video
}
