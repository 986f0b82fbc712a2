/*
 * Subclass with no members of its own; all behavior comes from FileProvider.
 */
package com.jd.util;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
