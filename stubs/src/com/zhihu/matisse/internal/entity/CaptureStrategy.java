// Part of the stand-in for the Matisse picker library, which is not served.
package com.zhihu.matisse.internal.entity;

/**
 * Part of the Matisse stand-in: where a captured photo goes (the public Pictures folder or the
 * app's own) and the FileProvider authority that shares it with the camera.
 */
public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
