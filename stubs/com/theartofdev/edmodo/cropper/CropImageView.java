/* Stand-in for com.theartofdev.edmodo.cropper (android-image-cropper; not served by the registry here): the members Rolo calls. */
package com.theartofdev.edmodo.cropper;

/** The cropping view's options. */
public class CropImageView {

    /** When the crop guidelines show. */
    public enum Guidelines { OFF, ON_TOUCH, ON }
}
