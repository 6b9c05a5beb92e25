/*
 * Turns a note string plus a per-character map of style tags into a Word document and writes it to
 * disk on a background thread. export resets the shared image counter. generateDocument then walks
 * the text one character at a time, creating a run for each character, applying the tags keyed by
 * that character's index and expanding &[...] tokens. addPicture embeds images, from a local copy
 * when the database has one and otherwise by downloading them. setContext must be called before
 * each export, because export clears the context when it finishes.
 */
package org.privevio.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.bumptech.glide.Glide;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.NoteImages;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHighlight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHighlightColor;

public class ExportDocxUtils {
  private static Context context;
  /**
   * Message codes for the caller's Handler; each export call sends exactly one of them.
   */
  public static final int EXPORTSUCCESS = 6666;
  public static final int EXPORTFAIL = 7777;
  /**
   * Position in listImages of the next image to embed; shared by all calls and reset to zero at
   * the start of each export.
   */
  public static int imgIndex = 0;
  /**
   * Width in points given to every embedded image; the height is scaled from the bitmap to keep
   * its aspect ratio.
   */
  private static final double IMGWIDTH = 414d;

  public static void setContext(Context context) {
    ExportDocxUtils.context = context;
  }

  /**
   * Every run starts at 12 points in this fixed font family, and style tags applied afterwards can
   * override either setting.
   */
  private static void defaultStyles(XWPFRun run) {
    run.setFontSize(12);
    run.setFontFamily("微软雅黑");
  }

  public static void export(final Map<Integer, List<String>> mapStyles, final String docxStr, final String outPath, final Handler handler, final List<String> listImages) {
    Log.e("docStartTime", System.currentTimeMillis() + "");
    // The document is built and written off the calling thread, so the method returns at once and
    // the result arrives later through handler.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          XWPFDocument document = new XWPFDocument();
          imgIndex = 0;
          generateDocument(docxStr, document, mapStyles, listImages);
          Log.e("export", mapStyles.size() + "");
          // The output directory is the part of outPath up to and including the last slash,
          // created with any missing parents.
          File outDir = new File(outPath.substring(0, outPath.lastIndexOf("/") + 1));
          if (!outDir.isDirectory())
            outDir.mkdirs();
          FileOutputStream out = new FileOutputStream(outPath);
          Log.e("export", System.currentTimeMillis() + "");

          document.write(out);
          out.close();
          Log.e("docEndTime", System.currentTimeMillis() + "");
          handler.sendEmptyMessage(EXPORTSUCCESS);
        } catch (Exception e) {
          // Any failure lands here and is reported as EXPORTFAIL, including a non-numeric size in
          // a font tag.
          Log.e("ExceptionTime", System.currentTimeMillis() + "");
          handler.sendEmptyMessage(EXPORTFAIL);
          e.printStackTrace();
        } finally {
          // This runs after success or failure, so setContext must be called again before the next
          // export.
          context = null;
        }
      }
    }).start();
  }

  private static void generateDocument(String docxStr, XWPFDocument document, Map<Integer, List<String>> mapStyles, List<String> listImages) {
    XWPFParagraph paragraph = document.createParagraph();
    XWPFRun run = null;
    // The leading space shifts every character by one, so the loop reads list[i] as docxStr
    // character i-1 and looks up styles and tokens with that index.
    String[] list = (" " + docxStr).split("");
    int strindex = 1;
    for (int i = strindex; i < list.length; i++) {
      run = paragraph.createRun();
      defaultStyles(run);
      // Tags are applied in list order, so a tag before "paragraph" or an ol-/ul- marker affects
      // the old paragraph or run, and a tag after it affects the new one.
      if (mapStyles.containsKey((i - 1))) {
        List<String> stylearr = mapStyles.get(i - 1);
        // Counts blockquoteleft40 tags seen before a "paragraph" tag in the same list; each adds
        // 400 twips of first-line indent, so two give 800.
        int blockquoteleftNum = 0;
        for (int j = 0; j < stylearr.size(); j++) {
          if (stylearr.get(j).equals("align-right")) {
            paragraph.setAlignment(ParagraphAlignment.RIGHT);
          } else if (stylearr.get(j).equals("align-center")) {
            paragraph.setAlignment(ParagraphAlignment.CENTER);
          } else if (stylearr.get(j).equals("blockquoteleft40")) {
            blockquoteleftNum++;
          } else if (stylearr.get(j).equals("paragraph")) {
            paragraph = document.createParagraph();
            paragraph.setAlignment(ParagraphAlignment.LEFT);
            paragraph.setIndentationFirstLine(blockquoteleftNum * 400);
            run = paragraph.createRun();
            defaultStyles(run);
          } else if (stylearr.get(j).equals("bold")) {
            run.setBold(true);
          } else if (stylearr.get(j).equals("italic")) {
            run.setItalic(true);
          } else if (stylearr.get(j).equals("underline")) {
            run.setUnderline(UnderlinePatterns.SINGLE);
          } else if (stylearr.get(j).equals("strike")) {
            run.setStrikeThrough(true);
          } else if (stylearr.get(j).equals("backColor")) {
            CTRPr ctrPr;
            if (run.getCTR().isSetRPr()) {
              ctrPr = run.getCTR().getRPr();
            } else {
              ctrPr = run.getCTR().addNewRPr();
            }
            CTHighlight highlight = ctrPr.isSetHighlight() ? ctrPr.getHighlight() : ctrPr.addNewHighlight();
            highlight.setVal(STHighlightColor.YELLOW);
          } else if (stylearr.get(j).indexOf("fontSize-") > -1) {
            setFontSize(stylearr.get(j), run);
          } else if (stylearr.get(j).indexOf("size-") > -1) {
            setFontSize(stylearr.get(j), run);
          } else if (stylearr.get(j).indexOf("fontColor-") > -1) {
            setFontColor(stylearr.get(j), run);
          } else if (stylearr.get(j).indexOf("ol-") > -1) {
            // A list item starts on a new line with its marker, so "ol-3" writes "3. ". A fresh
            // run follows, so later tags and the item text do not share the marker's run.
            run.addBreak();
            run.setText(stylearr.get(j).split("-")[1] + ". ");
            run = paragraph.createRun();
            defaultStyles(run);
          } else if (stylearr.get(j).indexOf("ul-") > -1) {
            run.addBreak();
            run.setText("•. ");
            run = paragraph.createRun();
            defaultStyles(run);
          }
        }
      }
      // Placeholder tokens: &[160] space, &[161] checkbox, &[162] next image
      if (list[i].equals("&")) {
        // A token is recognised only when six characters fit, the second is '[' and the sixth is
        // ']'. Every such token moves i past all six characters, and unknown ones are dropped.
        if ((i + 5) < list.length&&list[i + 1].equals("[") && list[i + 5].equals("]")) {
          String token = docxStr.substring((i - 1), (i + 5));
          if (token.equals("&[160]")) {
            run.setText(" ");
            i += 5;
          } else if (token.equals("&[161]")) {
            run = paragraph.createRun();
            defaultStyles(run);
            run.setText("□");
            i += 5;
          } else if (token.equals("&[162]")) {
            // When the text holds more image tokens than listImages has entries, the extra tokens
            // produce nothing.
            if (listImages.size() > imgIndex) {
              addPicture(run, listImages.get(imgIndex));
              imgIndex++;
            }
            i += 5;
          } else {
            i += 5;
          }
          continue;
        }
      }
      // Ordinary characters go into the run created for this index, one character per run.
      run.setText(list[i]);
    }
  }

  /**
   * Embeds the image at imgUrl in run, then adds a line break even when the image could not be
   * loaded.
   */
  private static void addPicture(XWPFRun run, String imgUrl) {
    InputStream imgInputStream = null;
    Bitmap bitmap = null;
    try {
      int pictureType = XWPFDocument.PICTURE_TYPE_JPEG;
      int hostIndex = imgUrl.indexOf("privevio.co");
      int queryIndex = imgUrl.lastIndexOf("?");
      boolean needDownload = true;
      // Prefer a locally cached copy of the image when one exists
      if (hostIndex > -1 && queryIndex > -1) {
        // The cache key is the text from 12 characters past the start of the host match up to the
        // last '?'.
        String key = imgUrl.substring(hostIndex + 12, queryIndex);
        NoteImages noteImages = DaoManager.getInstance(context).findNoteImages(key);
        if (noteImages != null) {
          if (noteImages.getLocalImage() != null) {
            File fImg = new File(noteImages.getLocalImage().getImgUrl());
            if (fImg.exists()) {
              // The decoded bitmap only supplies the dimensions; the file's own bytes are what get
              // embedded.
              bitmap = BitmapFactory.decodeFile(noteImages.getLocalImage().getImgUrl());
              imgInputStream = new FileInputStream(fImg);
              needDownload = false;
            } else {
              needDownload = true;
            }
            if (fImg.exists()) {
              int width = Units.toEMU(IMGWIDTH);
              // The height keeps the aspect ratio at the fixed width: an 800x600 bitmap gives 414
              // * 600 / 800 = 310.5 points.
              double height = bitmap.getHeight() * IMGWIDTH;
              int imgWidth = bitmap.getWidth();
              height = height / imgWidth;
              int EMU = Units.toEMU(height);
              run.addPicture(imgInputStream, pictureType, key, width, EMU);
              imgInputStream.close();
            }
          }
        }
      }
      // A download runs for a host-matching URL that had no usable local copy and for any http or
      // https URL; other strings embed nothing.
      if ((hostIndex > -1 && queryIndex > -1) || imgUrl.indexOf("http://") == 0 || imgUrl.indexOf("https://") == 0) {
        if (needDownload) {
          // get() blocks until Glide has loaded the image, which works here because export calls
          // this on its worker thread.
          bitmap = Glide.with(context)
            .asBitmap()
            .load(imgUrl)
            .submit()
            .get();
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          // The downloaded bitmap is re-encoded as full-quality PNG so that its bytes can be
          // streamed into the document.
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
          imgInputStream = new ByteArrayInputStream(os.toByteArray());
          int width = Units.toEMU(IMGWIDTH);
          double height = bitmap.getHeight() * IMGWIDTH;
          int imgWidth = bitmap.getWidth();
          height = height / imgWidth;
          int EMU = Units.toEMU(height);
          run.addPicture(imgInputStream, pictureType, imgUrl, width, EMU);
        }

      }
    } catch (Exception e) {
      // Load or embed errors are only printed, so the export goes on without this image.
      e.printStackTrace();
    }
    run.addBreak();
  }

  /**
   * For a tag such as "fontColor-#ff0000", drops the first character after the dash and sets
   * "ff0000" as the run colour; tags without exactly one dash, or with nothing after that first
   * character, are ignored.
   */
  private static void setFontColor(String style, XWPFRun run) {
    Log.e("fontColor", style + "--");
    String[] styleArr = style.split("-");
    if (styleArr.length == 2) {
      if (styleArr[1].length() > 1)
        run.setColor(styleArr[1].substring(1));
    }
  }

  /**
   * "fontSize-N" maps a level to N * 2 + 6 points, so fontSize-3 gives 12, while "size-N" uses N
   * as is; a non-numeric N throws and fails the whole export.
   */
  private static void setFontSize(String style, XWPFRun run) {
    String[] styleArr = style.split("-");
    if (styleArr.length == 2) {
      if ((styleArr[0] + "-").equals("fontSize-")) {
        run.setFontSize(Integer.parseInt(styleArr[1]) * 2 + 6);
      } else if ((styleArr[0] + "-").equals("size-")) {
        run.setFontSize(Integer.parseInt(styleArr[1]));
      }
    }
  }

}
