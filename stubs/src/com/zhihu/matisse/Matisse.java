// Part of the stand-in for the Matisse picker library, which is not served.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Matisse picker library (not served here): the calls the app makes, and
 * PickerActivity, which lists the device's images and returns the picked Uris.
 */
public final class Matisse {

    static final String EXTRA_RESULT_SELECTION = "matisse_result_selection";

    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public static List<Uri> obtainResult(Intent data) {
        return data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
    }

    public Selection choose(Set<MimeType> mimeTypes) {
        return new Selection(activity, mimeTypes);
    }

    /**
     * The picker's options. forResult hands them to PickerActivity, which reads them while it
     * runs (the image engine can't travel in an Intent).
     */
    public static final class Selection {
        final Activity activity;
        final Set<MimeType> mimeTypes;
        int theme;
        boolean countable;
        int maxSelectable = 1;
        int orientation;
        float thumbnailScale = 1f;
        ImageEngine imageEngine;
        boolean capture;
        CaptureStrategy captureStrategy;

        Selection(Activity activity, Set<MimeType> mimeTypes) {
            this.activity = activity;
            this.mimeTypes = mimeTypes;
        }

        public Selection theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Selection countable(boolean countable) {
            this.countable = countable;
            return this;
        }

        public Selection maxSelectable(int maxSelectable) {
            this.maxSelectable = maxSelectable;
            return this;
        }

        public Selection restrictOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Selection thumbnailScale(float scale) {
            this.thumbnailScale = scale;
            return this;
        }

        public Selection imageEngine(ImageEngine imageEngine) {
            this.imageEngine = imageEngine;
            return this;
        }

        public Selection capture(boolean capture) {
            this.capture = capture;
            return this;
        }

        public Selection captureStrategy(CaptureStrategy captureStrategy) {
            this.captureStrategy = captureStrategy;
            return this;
        }

        public void forResult(int requestCode) {
            PickerActivity.selection = this;
            activity.startActivityForResult(new Intent(activity, PickerActivity.class), requestCode);
        }
    }
}
