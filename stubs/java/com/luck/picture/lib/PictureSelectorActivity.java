// Stand-in for PictureSelector's picker screen (no fitting version served): lists the image files
// under the shared DCIM and Pictures folders, newest first; "完成" returns the checked ones as
// LocalMedia, compressed as JPEG into the compress path when asked, with the "imgId" extra echoed.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PictureSelectorActivity extends Activity {

    static final String MAX_SELECT = "maxSelectNum";
    static final String MIN_SELECT = "minSelectNum";
    static final String IMG_ID = "imgId";
    static final String SELECTION_MODE = "selectionMode";
    static final String COMPRESS = "compress";
    static final String COMPRESS_PATH = "compressSavePath";
    static final String GIF = "isGif";
    static final String MIN_COMPRESS_KB = "minimumCompressSize";

    private final List<File> images = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean gif = getIntent().getBooleanExtra(GIF, false);
        // Images are found by walking these two folders on disk, unlike the library, which queries
        // the MediaStore and so also lists images kept elsewhere.
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), gif);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), gif);
        Collections.sort(images, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<String> names = new ArrayList<>();
        for (File image : images) {
            names.add(image.getName());
        }

        boolean single = getIntent().getIntExtra(SELECTION_MODE, 2) == 1;
        listView = new ListView(this);
        listView.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, single ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_multiple_choice, names));
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(v -> finishWithSelection());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(done, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        setTitle("选择图片");
    }

    private void collect(File dir, boolean gif) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                collect(file, gif);
            } else if (name.matches(".*\\.(jpe?g|png|webp|bmp)") || (gif && name.endsWith(".gif"))) {
                images.add(file);
            }
        }
    }

    private void finishWithSelection() {
        ArrayList<LocalMedia> picked = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < images.size(); i++) {
            if (checked != null && checked.get(i)) {
                picked.add(new LocalMedia(images.get(i).getPath()));
            }
        }
        int min = getIntent().getIntExtra(MIN_SELECT, 1);
        int max = getIntent().getIntExtra(MAX_SELECT, 9);
        if (picked.size() < min || picked.size() > max) {
            Toast.makeText(this, "请选择" + min + "到" + max + "张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        for (LocalMedia media : picked) {
            // Without compression the compress path is set to the original path here, whereas the
            // library leaves getCompressPath() null for media it did not compress.
            media.setCompressPath(getIntent().getBooleanExtra(COMPRESS, false) ? compress(media.getPath()) : media.getPath());
        }
        Intent result = new Intent()
                .putExtra(PictureSelector.EXTRA_RESULT, picked)
                .putExtra(IMG_ID, getIntent().getStringExtra(IMG_ID));
        setResult(RESULT_OK, result);
        finish();
    }

    /** Writes a JPEG copy into the compress path; small or unreadable files keep their own path. */
    private String compress(String path) {
        File source = new File(path);
        String dir = getIntent().getStringExtra(COMPRESS_PATH);
        if (dir == null || source.length() <= getIntent().getIntExtra(MIN_COMPRESS_KB, 100) * 1024L) {
            return path;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return path;
        }
        File target = new File(dir, System.currentTimeMillis() + "_" + source.getName().replaceAll("\\.\\w+$", "") + ".jpg");
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            // A single Bitmap re-encode at quality 80 keeps the full pixel size, unlike the
            // library, which compresses through Luban and scales large images down.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return target.getPath();
        } catch (IOException e) {
            return path;
        }
    }
}
