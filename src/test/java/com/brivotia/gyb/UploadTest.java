/*
 * Covers a web page's file input on MainActivity. The WebChromeClient's file chooser checks camera
 * and storage permissions and then starts the picker for a result. When the picker's result
 * reaches MainActivity, the page's callback receives the chosen URIs, or null if nothing was
 * chosen or a permission was refused. Each test captures that callback value in answer[0] and
 * feeds the picker's results back by hand, since no system delivers them here.
 */
package com.brivotia.gyb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivotia.gyb.ui.MainActivity;
import com.zhihu.matisse.PickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class UploadTest extends GybTestCase {

    /**
     * Starts as a marker rather than null, so a null answer from the page's callback can be told
     * apart from no answer.
     */
    private final Object[] answer = {"unanswered"};

    /** A page's file input on MainActivity; answer[0] gets what the page is given. */
    private MainActivity openFileInput() {
        MainActivity main = launchMain();
        // True means the app took over the file input rather than leaving it to the WebView.
        assertTrue(web(main).getWebChromeClient().onShowFileChooser(sysWebView(main),
                value -> answer[0] = value, BridgeTest.params("image/*")));
        // Lets MainActivity finish the work it posted, such as starting the picker or requesting
        // permissions.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Granted before the file input opens, so MainActivity goes straight to the picker; the
     * refusal test skips this to get a permission request.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The picker's image grid (0) or its button bar (1). */
    private static View pickerView(PickerActivity picker, int index) {
        ViewGroup frame = picker.findViewById(android.R.id.content);
        // These lookups depend on the picker's layout order; a change there breaks them.
        return ((LinearLayout) frame.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void pickedImageReachesThePage() throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri[] images = new Uri[2];
        // Two real JPEGs in MediaStore give the picker's grid two items whose thumbnails can be
        // decoded.
        for (int i = 0; i < 2; i++) {
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + i + ".jpg");
            image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            images[i] = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            Bitmap pixels = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            pixels.eraseColor(i == 0 ? Color.RED : Color.BLUE);
            try (OutputStream out = resolver.openOutputStream(images[i])) {
                pixels.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        grant();
        MainActivity main = openFileInput();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The request code MainActivity uses for the picker.
        assertEquals(4132, pick.requestCode);

        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pick.intent).setup().get();
        GridView grid = (GridView) pickerView(picker, 0);
        Button apply = (Button) ((LinearLayout) pickerView(picker, 1)).getChildAt(1);
        assertEquals(2, grid.getAdapter().getCount());
        Uri second = (Uri) grid.getAdapter().getItem(1);
        assertTrue(Arrays.asList(images).contains(second));
        // The apply button stays disabled until something is selected.
        assertFalse(apply.isEnabled());
        ImageView cell = (ImageView) grid.getChildAt(1);
        // Waits until the cell's thumbnail has loaded before tapping.
        waitFor(() -> cell.getDrawable() != null);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);
        // The count stays at one of one after two taps, and the result below holds only the item
        // at position 1, so the later tap on position 0 did not replace it.
        assertEquals("确定(1/1)", apply.getText().toString());
        apply.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Hands the picker's result back to MainActivity, as the system would.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertArrayEquals(new Uri[]{second}, (Uri[]) answer[0]);
    }

    @Test
    public void cameraPhotoIsSharedThroughTheAppsFileProvider() {
        grant();
        MainActivity main = openFileInput();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pick.intent).setup().get();
        ((LinearLayout) pickerView(picker, 1)).getChildAt(0).performClick();
        // The earlier tap on the bar's first button started the camera.
        IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is shared through the fileprovider authority, which differs from the provider
        // authority used for the update APK.
        assertEquals("com.brivotia.gyb.fileprovider", photo.getAuthority());

        // The camera returns no data; the picker reports the output URI it chose.
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertArrayEquals(new Uri[]{photo}, (Uri[]) answer[0]);
    }

    @Test
    public void cancelledPickGivesNull() {
        grant();
        MainActivity main = openFileInput();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled pick answers the page with null.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
        // A second result, with the page's callback already answered, is ignored.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void refusedPermissionGivesNullAndToasts() {
        // Permissions were not granted, so MainActivity asked for them instead of opening the
        // picker.
        MainActivity main = openFileInput();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The first requested permission is granted and the second is refused, so the request
        // fails as a whole.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answer[0]);
        // Refusing a permission gives the page null and shows the reminder toast.
        assertEquals(main.getString(R.string.reminder_granted_camera), ShadowToast.getTextOfLatestToast());
    }
}
