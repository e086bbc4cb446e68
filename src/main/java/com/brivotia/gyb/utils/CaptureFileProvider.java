package com.brivotia.gyb.utils;

import android.support.v4.content.FileProvider;

/**
 * FileProvider for the picker's camera captures ("com.brivotia.gyb.fileprovider"). The support
 * FileProvider serves one authority per declaration and class, and the app's own
 * "com.brivotia.gyb.provider" already uses it.
 */
public class CaptureFileProvider extends FileProvider {
}
