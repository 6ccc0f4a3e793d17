/*
 * Subclasses FileProvider unchanged, inheriting all of its content-URI file sharing behaviour.
 */
package com.velsalin.rolo.util;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
