// Part of the stand-in for the Matisse picker library, which is not served.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the Matisse stand-in: lists the device's images from MediaStore, lets the user pick up to
 * maxSelectable of them or take a photo, and returns the picked Uris.
 */
public class PickerActivity extends Activity {

    private static final int REQUEST_CAPTURE = 1;
    private static final int COLUMNS = 3;

    static Matisse.Selection selection;

    private final List<Uri> images = new ArrayList<>();
    private final List<Uri> picked = new ArrayList<>();
    private Button btnApply;
    private Uri captureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(selection.theme);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(selection.orientation);
        queryImages();

        final int size = (int) (getResources().getDisplayMetrics().widthPixels / COLUMNS * selection.thumbnailScale);
        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(PickerActivity.this);
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                view.setPadding(8, 8, 8, 8);
                // A picked image gets a blue frame.
                view.setBackgroundColor(picked.contains(images.get(position)) ? 0xFF1E88E5 : 0);
                selection.imageEngine.loadThumbnail(PickerActivity.this, size, view, images.get(position));
                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Uri uri = images.get(position);
            if (picked.contains(uri)) {
                picked.remove(uri);
            } else if (picked.size() < selection.maxSelectable) {
                picked.add(uri);
            }
            adapter.notifyDataSetChanged();
            updateApply();
        });

        LinearLayout bar = new LinearLayout(this);
        if (selection.capture) {
            Button btnCapture = new Button(this);
            btnCapture.setText("拍照");
            btnCapture.setOnClickListener(v -> capture());
            bar.addView(btnCapture);
        }
        btnApply = new Button(this);
        btnApply.setOnClickListener(v -> finishWith(picked));
        bar.addView(btnApply);
        updateApply();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);
    }

    private void queryImages() {
        String[] args = new String[selection.mimeTypes.size()];
        StringBuilder where = new StringBuilder(MediaStore.Images.Media.MIME_TYPE + " IN (");
        int i = 0;
        for (MimeType type : selection.mimeTypes) {
            args[i] = type.mimeType;
            where.append(i++ == 0 ? "?" : ",?");
        }
        where.append(")");
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = getContentResolver().query(collection, new String[]{MediaStore.Images.Media._ID},
                where.toString(), args, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
            }
            cursor.close();
        }
    }

    private void updateApply() {
        btnApply.setEnabled(!picked.isEmpty());
        // With countable set, this stub only adds the count to the apply button, while Matisse
        // itself numbers each picked thumbnail.
        btnApply.setText(selection.countable
                ? "确定(" + picked.size() + "/" + selection.maxSelectable + ")" : "确定");
    }

    private void capture() {
        File dir = selection.captureStrategy.isPublic
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        captureUri = FileProvider.getUriForFile(this, selection.captureStrategy.authority, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            finishWith(Collections.singletonList(captureUri));
        }
    }

    private void finishWith(List<Uri> uris) {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, new ArrayList<>(uris)));
        finish();
    }
}
