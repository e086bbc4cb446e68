// Part of the stand-in for the Matisse picker library, which is not served.
package com.zhihu.matisse.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Part of the Matisse stand-in: draws the picker's thumbnails. The app gives one (Glide4Engine).
 */
public interface ImageEngine {

    void loadThumbnail(Context context, int resize, ImageView imageView, Uri uri);
}
