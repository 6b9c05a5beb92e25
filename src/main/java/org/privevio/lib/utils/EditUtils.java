/*
 * Groups static helpers for note editing. They check ownership against the signed-in user held in
 * UserContants, rewrite note HTML so locally stored image paths become uploaded-image URLs, create
 * storage folders under external storage, build random keys, convert CSS rgb/rgba colors to hex,
 * and read asset text. The save method writes into the wl folder helper's path and applies the
 * same HTML rewrite that getSrcHtml returns. getKey and getWLKey build keys from the shared date
 * formatters, getRandomStr, the millisecond clock and, for getWLKey, getUUID.
 */
package org.privevio.lib.utils;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.longtu.base.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.privevio.lib.bean.ChapterBean;
import org.privevio.lib.bean.WlBean;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteImages;

public class EditUtils {

    public static Integer defaultFontSize =3;//初始化字体大小

    /**
     * getKey formats through this single shared instance, and SimpleDateFormat keeps internal
     * state, so it is meant to be used from one thread at a time.
     */
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Same date as formatter but without dashes; getWLKey uses it.
     */
    public static SimpleDateFormat dformatter = new SimpleDateFormat("yyyyMMdd");


    /**
     * 判断是否是编辑状态
     */
    public static boolean isEdit(ChapterBean bean){

        // False when nobody is signed in. Otherwise it is true only when the chapter's user id
        // matches the signed-in user's id. bean must not be null.
        return UserContants.userBean != null&&bean.getUserId()== UserContants.userBean.getId();
    }
    /**
     * 判断是否是编辑状态
     */
    public static boolean isEdit(Note note){

        // Matches on union id rather than numeric id. A note with no userInfo counts as not
        // editable, and the note's union id must be non-null when userInfo is present.
        return UserContants.userBean != null&&note.getUserInfo() != null
                && note.getUserInfo().getUnionID().equals( UserContants.userBean.getUnionid());
    }

    /**
     * The token bean in UserContants must be loaded whenever any image has a local copy, because
     * its image URL is read for each one.
     */
    public static void saveQiniuFile(Note note){
        String filepaht = getFilePath() + note.getFiles().getFileUrl();
        String html = note.getHtml();
        List<NoteImages> images = note.getNoteImages();
        int size = images.size();
        for (int i = 0; i < size; i++) {
            if(images.get(i).getLocalImage()!= null) {
                // Images without a local copy are left as they are. String.replace rewrites every
                // occurrence, so a path repeated in the HTML becomes base URL + key + the fixed
                // query suffix each time.
                html =  html.replace(images.get(i).getLocalImage().getImgUrl(),
                        UserContants.qiniuTokenBean.getData().getImg().getUrl() + images.get(i).getKey()+"?imageView/2/w/750");
            }
        }
        WlBean wlBean = new WlBean();
        wlBean.setHtml(html);
        Gson gson = new Gson();
        FileUtils.writeFile(filepaht, gson.toJson(wlBean), false);
    }

    /**
     * Applies the same rewrite as the save method but returns the HTML without writing it. The
     * note's own html stays unchanged because String.replace returns a new string.
     */
    public static String getSrcHtml(Note note){
        String html = note.getHtml();
        List<NoteImages> images = note.getNoteImages();
        int size = images.size();
        for (int i = 0; i < size; i++) {
            if( images.get(i).getLocalImage()!=null) {
                html =  html.replace( images.get(i).getLocalImage().getImgUrl(),
                        UserContants.qiniuTokenBean.getData().getImg().getUrl() + images.get(i).getKey()+"?imageView/2/w/750");
            }
        }
        return html;
    }
    public static String getFileWordPath() {
        String path = Environment.getExternalStorageDirectory() + "/privevio/doc/";
        File file = new File(path);
        // mkdirs returns false both when the folder already exists and when it cannot be created.
        // Both branches return the same path, so callers must not assume the folder exists. The
        // four folder methods below follow this same pattern.
        if (file.mkdirs()) {
            return path;
        } else {
            return path;
        }
    }

    public static String getFileImagePath() {
        String path = Environment.getExternalStorageDirectory() + "/privevio/Picture/";
        File file = new File(path);
        if (file.mkdirs()) {
            return path;
        } else {
            return path;
        }
    }


    public static String getFilePath() {
        String path = Environment.getExternalStorageDirectory() + "/privevio/wl/";
        File file = new File(path);
        if (file.mkdirs()) {
            return path;
        } else {
            return path;
        }
    }


    public static String getEditPath() {
        String path = Environment.getExternalStorageDirectory() + "/privevio/editimage/";
        File file = new File(path);
        if (file.mkdirs()) {
            return path;
        } else {
            return path;
        }
    }


    public static String getPath() {
        String path = Environment.getExternalStorageDirectory() + "/privevio/smallimage/";
        File file = new File(path);
        if (file.mkdirs()) {
            return path;
        } else {
            return path;
        }
    }

    /**
     * nextInt(62) yields indices 0..61, which covers the whole 62-character alphabet. A count of
     * zero or less gives an empty string.
     */
    public static String getRandomStr(int count){

        String str="ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuffer strBuffer = new StringBuffer();
        Random random=new Random();
        for(int i=0;i<count;i++){
            strBuffer.append(str.charAt(random.nextInt(62)));
        }
        return strBuffer.toString();
    }
    /**
     * Builds the key as date (10 chars) + 4 random chars + the millisecond string without its
     * first 5 and last digit + 4 random chars. For millis 1234567890123, substring(5, 12) gives
     * "6789012", so the key is 25 chars long.
     */
    public static String getKey(){
        Long current = System.currentTimeMillis();
        String key = "";
        key += formatter.format(new Date(System.currentTimeMillis()));
        key += getRandomStr(4);
        key += String.valueOf(current).substring(5, String.valueOf(current).length() - 1);

        key += getRandomStr(4);

        return key;



    }

    public static String getUUID() {
        String str = UUID.randomUUID().toString();
        // The canonical UUID text is 36 chars with dashes at indices 8, 13, 18 and 23. Joining the
        // five pieces drops those dashes and leaves 32 hex digits.
        return str.substring(0, 8) + str.substring(9, 13) + str.substring(14, 18) + str.substring(19, 23)
                + str.substring(24);
    }
    public static String getWLKey(){
        Long current = System.currentTimeMillis();
        String key = "";
        key += dformatter.format(new Date(System.currentTimeMillis()));
        key += getRandomStr(5);
        // Unlike getKey, this keeps the millis from index 5 to the end. For 1234567890123 that is
        // "67890123", so the key is 8 + 5 + 8 + 32 + 3 = 56 chars.
        key += String.valueOf(current).substring(5);
        key += getUUID();
        key += ".wl";
        return key;
    }



    /**
     * Each call returns a new mutable list that holds only "bold".
     */
    public static List<String> getQuerys(){
        List<String> list = new ArrayList<String>();
        list.add("bold");
        return list;
    }


    public static String getTextColor(String rgb){
        String text = rgb.trim();

        // The rgba check must come first. After "rgba(" and the closing parenthesis are cut away,
        // the text no longer contains "rgb", so the next check does not cut it again. Input with
        // neither prefix, such as "1,2,3", is split as it stands.
        if(text.indexOf("rgba")> -1){

            text = text.substring(5, text.length() - 1);
        }
        if(text.indexOf("rgb")> -1){

            text = text.substring(4, text.length() - 1);
        }
        String array[] = text.split(",");
        String r = null;
        String g = null;
        String b = null;
        for(int i = 0;i<array.length;i++){

            if(i ==0){
                r  = array[i].trim();
            }
            if(i ==1){
                g  = array[i].trim();
            }

            if(i ==2){
                b  = array[i].trim();
            }
            // The fourth part (alpha) is read but never used, so the result carries no
            // transparency.
            if(i ==3){
               String a  = array[i].trim();
            }
        }
        // Fewer than three parts returns "". Non-numeric parts throw NumberFormatException. For
        // example, "rgba(12, 34, 255, 0.5)" gives r=12, g=34, b=255 and the result "#0C22FF".
        if(r != null && g != null && b!= null){
            return convertRGBToHex(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b)).toUpperCase();
        }

        return "";
    }

    /**
     * Each channel is split into value/16 and value%16, with 10–15 written as A–F. For example,
     * 171 gives 10 and 11, which becomes "AB". Only values from 0 to 255 give exactly two digits
     * per channel.
     */
    public static String convertRGBToHex(int R, int G, int B) {
        String cR, cG, cB;
        int iX = 0, iY = 0, iZ = 0;
        iX = R / 16;
        iY = R % 16;
        if(iX == 10) {
            cR = "A";
        } else if(iX == 11) {
            cR = "B";
        } else if(iX == 12) {
            cR = "C";
        } else if(iX == 13) {
            cR = "D";
        } else if(iX == 14) {
            cR = "E";
        } else if(iX == 15) {
            cR = "F";
        } else
            cR = String.valueOf(iX);
        if(iY == 10) {
            cR += "A";
        } else if(iY == 11) {
            cR += "B";
        } else if(iY == 12) {
            cR += "C";
        } else if(iY == 13) {
            cR += "D";
        } else if(iY == 14) {
            cR += "E";
        } else if(iY == 15) {
            cR += "F";
        } else
            cR += String.valueOf(iY);
        iX = G / 16;
        iY = G % 16;
        if(iX == 10) {
            cG = "A";
        } else if(iX == 11) {
            cG = "B";
        } else if(iX == 12) {
            cG = "C";
        } else if(iX == 13) {
            cG = "D";
        } else if(iX == 14) {
            cG = "E";
        } else if(iX == 15) {
            cG = "F";
        } else
            cG = String.valueOf(iX);
        if(iY == 10) {
            cG += "A";
        } else if(iY == 11) {
            cG += "B";
        } else if(iY == 12) {
            cG += "C";
        } else if(iY == 13) {
            cG += "D";
        } else if(iY == 14) {
            cG += "E";
        } else if(iY == 15) {
            cG += "F";
        } else
            cG += String.valueOf(iY);
        iX = B / 16;
        iY = B % 16;
        if(iX == 10) {
            cB = "A";
        } else if(iX == 11) {
            cB = "B";
        } else if(iX == 12) {
            cB = "C";
        } else if(iX == 13) {
            cB = "D";
        } else if(iX == 14) {
            cB = "E";
        } else if(iX == 15) {
            cB = "F";
        } else
            cB = String.valueOf(iX);
        if(iY == 10) {
            cB += "A";
        } else if(iY == 11) {
            cB += "B";
        } else if(iY == 12) {
            cB += "C";
        } else if(iY == 13) {
            cB += "D";
        } else if(iY == 14) {
            cB += "E";
        } else if(iY == 15) {
            cB += "F";
        } else
            cB += String.valueOf(iY);
        return "#" + cR + cG + cB;
    }

    /**
     * Returns null when the asset cannot be opened or read, because the IOException is swallowed.
     * Unlike AssetsUtils.read, it keeps the line breaks.
     */
    public static String getHtmlFromFile(Context context, String file){

        String html = null;
        try (InputStream inputStream = context.getAssets().open(file)) {
            html = getStringFromInputStream(inputStream);
        } catch (IOException e) {
        }
        return html;
    }

    /**
     * Util method to write an InputStream to a String
     */
    public static String getStringFromInputStream(InputStream is) throws IOException {

        // Uses the platform default charset. Closing is left to the caller, which owns the stream.
        InputStreamReader reader = new InputStreamReader(is);
        StringBuilder sb = new StringBuilder();

        BufferedReader in = new BufferedReader(reader);
        String content = in.readLine();

        while (content != null) {
            sb.append(content);
            // Every line gets '\n', the last one included, so non-empty input always ends with a
            // newline and an empty stream gives "".
            sb.append('\n');
            content = in.readLine();
        }
        return sb.toString();
    }
}
