/*
 * Checks the exported-files screen. It writes two .docx files to the Word export directory and one
 * .jpg to the image directory, opens LocalManagerActivity with type 2 and the name of the picture,
 * and finds the documents and images fragments among the screen's fragments. The idle, layout,
 * clickRow and confirm helpers come from HistoryTestBase.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import cn.org.privevio.wordone.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.fragment.LocalManagerDocsFragment;
import org.privevio.fragment.LocalManagerImagesFragment;
import org.privevio.lib.utils.EditUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalManagerActivityTest extends HistoryTestBase {

    /** Job 23: exported files listed in their tabs, one sent, one deleted. */
    @Test
    public void listsSendsAndDeletesExportedFiles() throws Exception {
        // The directory string is joined directly to the file name.
        File doc = new File(EditUtils.getFileWordPath() + "plan.docx");
        Files.write(doc.toPath(), new byte[]{1, 2});
        Files.write(new File(EditUtils.getFileWordPath() + "todo.docx").toPath(), new byte[]{3});
        File jpg = new File(EditUtils.getFileImagePath() + "trip.jpg");
        Files.write(jpg.toPath(), new byte[]{4});

        LocalManagerActivity screen = Robolectric.buildActivity(LocalManagerActivity.class,
                new Intent(app, LocalManagerActivity.class).putExtra("type", 2).putExtra("name", "trip.jpg")).setup().get();
        idle(300);
        // Type 2 opens on the second tab, index 1.
        assertEquals(1, ((TabLayout) screen.findViewById(R.id.indicator)).getSelectedTabPosition());
        View docs = null, images = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocalManagerDocsFragment) docs = f.getView();
            if (f instanceof LocalManagerImagesFragment) images = f.getView();
        }
        RecyclerView docRows = docs.findViewById(R.id.recyclerFiles);
        assertEquals(2, docRows.getAdapter().getItemCount());

        docs.findViewById(R.id.tvSend).performClick();
        // Sending with no document picked shows a toast and starts nothing.
        assertEquals("请选择操作文档", ShadowToast.getTextOfLatestToast());
        // Row order is not assumed: the rows are laid out, then scanned until the one named
        // plan.docx is found.
        layout(docRows);
        int row = 0;
        while (!((android.widget.TextView) docRows.findViewHolderForAdapterPosition(row).itemView
                .findViewById(R.id.tvName)).getText().toString().equals("plan.docx")) row++;
        clickRow(docRows, row, R.id.rlFile);
        docs.findViewById(R.id.tvSend).performClick();
        // Sending wraps an ACTION_SEND in a chooser, with the picked file as the stream Uri.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("plan.docx"));

        RecyclerView imageRows = images.findViewById(R.id.recyclerFiles);
        assertEquals(1, imageRows.getAdapter().getItemCount());
        // No row is clicked: delete acts on trip.jpg, the file named in the intent. Afterwards the
        // tab is empty and shows its empty view, while the documents are untouched.
        images.findViewById(R.id.tvDel).performClick();
        confirm();
        idle(600);
        assertFalse(jpg.exists());
        assertEquals(0, imageRows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, images.findViewById(R.id.emptyView).getVisibility());
        assertTrue(doc.exists());
    }
}
