// Part of the stand-in for the Matisse picker library, which is not served.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/**
 * Part of the Matisse stand-in: the kinds of media the picker lists.
 */
public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/bmp"),
    WEBP("image/webp");

    final String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public static Set<MimeType> ofImage() {
        return EnumSet.of(JPEG, PNG, GIF, BMP, WEBP);
    }
}
