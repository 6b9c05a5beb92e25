// Stand-in for the image editor's com.xinlan.imageeditlibrary.editimage.EditImageActivity (not
// served): shows the image of "file_path"; "保存" saves it unchanged to "extra_output" and into the
// "compress_output" folder and returns image_is_edit, "imgId" (echoed) and the saved file as
// "compress_output"; "取消" returns nothing.
package com.xinlan.imageeditlibrary.editimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.longtu.base.util.FileUtils;

import java.io.File;

public class EditImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("file_path")));
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> finish());
        Button save = new Button(this);
        save.setText("保存");
        save.setOnClickListener(v -> save());

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(save, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(image, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
    }

    private void save() {
        Intent data = getIntent();
        String source = data.getStringExtra("file_path");
        String output = data.getStringExtra("extra_output");
        String compress = data.getStringExtra("compress_output");
        File compressed = null;
        if (compress != null) {
            File target = new File(compress);
            compressed = compress.endsWith("/") || target.isDirectory()
                    ? new File(target, System.currentTimeMillis() + ".jpg") : target;
        }
        boolean saved = source != null && (output == null || FileUtils.copyFile(source, output))
                && (compressed == null || FileUtils.copyFile(source, compressed.getPath()));
        // image_is_edit here tells whether the copies were written, whereas the library sets it
        // only when the user actually changed the picture.
        Intent result = new Intent()
                .putExtra("image_is_edit", saved)
                .putExtra("imgId", data.getStringExtra("imgId"))
                .putExtra("extra_output", output)
                .putExtra("compress_output", compressed == null ? output : compressed.getPath());
        setResult(RESULT_OK, result);
        finish();
    }
}
