/*
 * Converts the HTML of a rich-text editor into a map from character positions in the editor's
 * plain text to style names, then passes the map and the text to ExportDocxUtils.export. runHtml
 * first swaps &nbsp; entities and input/img tags for text placeholders, then parses the HTML. It
 * takes the space-stripped text of the element with id "editor" as editorStr and walks that
 * element's descendants depth-first. Each element's own stripped text is found in editorStr by
 * indexOf from the shared cursor curIndex, and its styles are recorded at those positions in
 * mapStyles. All state is static, so runs must not overlap; initTag resets the cursor and the map
 * for each run, but the list fields liIndex, liTag and parentLiEnd carry over from the previous
 * run.
 */
package org.privevio.lib.utils;

import android.os.Handler;
import android.util.Log;

import com.longtu.base.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

@SuppressWarnings("ALL")
public class JsoupAnalysisUtils {

    //b加粗
    public static final String BOLD = "bold";
    //i斜体
    public static final String ITALIC = "italic";
    //u下划线
    public static final String UNDERLINE = "underline";
    //h6-h1
    public static final String FONTSIZETAG = "fontSize-";
    //strike
    public static final String STRIKE = "strike";

    public static final String BACKCOLOR = "backColor";

    /**
     * Marker for a left-indented block; addForStyles puts it first in a position's list rather
     * than appending it.
     */
    public static final String BLOCKLEFT40 = "blockquoteleft40";
    //段落
    public static final String PARAGRAPH = "paragraph";
    //居中
    public static final String ALIGNCENTER = "align-center";
    //居右
    public static final String ALIGNRIGHT = "align-right";
    //无序列表
    public static final String ULTAG = "ul-";

    /**
     * NBSP, CHECK and IMG are placeholder texts put into the raw HTML before parsing, so these
     * marks remain as characters in editorStr and take up positions like any other text.
     */
    public static final String NBSP = "&[160]";

    public static final String CHECK = "&[161]";

    public static final String IMG = "&[162]";

    private static final String NBSPCHAR = "&nbsp;";

    public static final String OLTAG = "ol-";

    public static final String FONTCOLOR = "fontColor-";

    public static final String FONTSIZESTYLE = "size-";

    /**
     * Key is a character index into editorStr; the value is the list of style names for that
     * index, in the order they were added. Keys can be -1 when a text was not found, and can reach
     * one past an element's last character, because paragraph ends are marked at curIndex +
     * length.
     */
    private static Map<Integer, List<String>> mapStyles;

    /**
     * Space-stripped text of the editor element; every index in mapStyles refers to this string,
     * and runHtml passes it to the exporter.
     */
    public static String editorStr;

    private static final String P = "p";
    private static final String DIV = "div";
    private static final String H1 = "h1";
    private static final String H2 = "h2";
    private static final String H3 = "h3";
    private static final String H4 = "h4";
    private static final String H5 = "h5";
    private static final String H6 = "h6";

    private static final String U = "u";
    private static final String B = "b";
    private static final String I = "i";

    private static final String OL = "ol";
    private static final String UL = "ul";
    private static final String LI = "li";

    /**
     * Compared against style declarations after their spaces are removed, so "margin: 0 0 0 40px"
     * becomes "margin:00040px" and matches.
     */
    private static final String MARGINLEFT = "margin:00040px";

    private static final String SIZE = "size";
    private static final String COLOR = "color";
    private static final String BACKGROUNDCOLOR = "background-color";
    private static final String ALIGN = "text-align";
    private static final String FONTSIZE = "font-size";

    //私有数据
    private static int curIndex;
    /**
     * Position just past the last non-empty div or p; an empty div or p adds another PARAGRAPH
     * mark here. It is -1 until a non-empty one is seen.
     */
    private static int paragraphIndex = -1;
    /**
     * Number of the next list item. 0 means no active list, so li elements add no marker.
     */
    private static int liIndex = 1;
    /**
     * Index just past the text of the current ol or ul; an element that starts after it ends the
     * list.
     */
    private static int parentLiEnd;
    private static String liTag = "";

    /**
     * Both patterns are applied case-insensitively and match from the tag name up to the first
     * '>'.
     */
    private static final String REGEXINPUT = "<input[^>]*?>";

    private static final String REGEXIMG = "<img[^>]*?>";

    /**
     * The order matters: placeholders must be inserted before parsing so they become text, and
     * startJsoup must finish before export, because export reads the mapStyles and editorStr it
     * fills.
     */
    public static void runHtml(String html, String title, Handler evenHander, List<String> imgList) {
        html = character(html);
        Log.e("runHtml", "runHtml");
        html = regEx(html);
        Log.e("runHtml", "runHtml");
        //处理编辑文字
        startJsoup(html);
        Log.e("runHtml", "runHtml");
        //插入样式
        ExportDocxUtils.export(mapStyles, editorStr, title, evenHander, imgList);

    }

    private static void startJsoup(String html) {
        Jsoup.clean(html, Whitelist.relaxed());

        Log.e("startJsoup", "startJsoup");
        Document doc = Jsoup.parse(html);
        Log.e("startJsoup", "startJsoup");
        // Every index recorded in this run is relative to this element's text; the rest of the
        // page is ignored.
        Element element = doc.getElementById("editor");
        Log.e("startJsoup", "startJsoup");
        //元素的内容的文本
        editorStr = element.text();

        //去除文本中的空格
        editorStr = editorStr.replace(" ", "");

        // Must run after editorStr is set and before the walk, so the cursor starts at -1 and the
        // map is empty.
        initTag();

        Log.e("startJsoup", "startJsoup");

        analysisChilds(element);
    }

    /**
     * Pre-order walk: a parent is located and styled before its children, so a child's search
     * starts at the parent's position. isFirstChild is true only for the first child of each
     * parent.
     */
    private static void analysisChilds(Element element) {
        boolean isFirstChild = true;
        //分析子类
        Elements elements = element.children();
        for (Element child : elements) {

            //处理元素和属性
            analysisElement(child, isFirstChild);

            isFirstChild = false;

            //递归调用
            analysisChilds(child);

        }

    }

    private static void analysisElement(Element element, boolean isFirstChild) {
        //去除元素文本中空格
        String text = element.text().replace(" ", "");

        // A first child begins where its parent begins, so the search starts at curIndex itself.
        // Later siblings search from curIndex + 1 so that repeated text moves forward. Example: in
        // <p><b>ab</b>ab</p> with editorStr "abab", p is found at 0, b at 0 and the second "ab"
        // from 1 at 2. A negative start is treated as 0. indexOf returns -1 when nothing matches,
        // which sends the cursor back to -1.
        if (!StringUtils.isEmpty(text)) {
            //文本在编辑器文本中的开始位置，非第一个子元素从下一个位置开始查找
            curIndex = editorStr.indexOf(text, isFirstChild ? curIndex : curIndex + 1);
        }

        //超文本处理
        analysisDivOrP(element, text);

        //行内样式
        Attributes attributes = element.attributes();
        // Alignment and attribute styles run even for empty text. An alignment mark is a single
        // entry at curIndex, while per-character styles with length 0 add nothing.
        if (attributes != null) {
            //处理段落居左右居中
            analysisAttributes(attributes);
            //处理属性
            analysisAttributes(attributes, text);
        }

        //空文本不需处理
        if (StringUtils.isEmpty(text)) {
            // Tag styles and list handling need a text span, so they are skipped for empty
            // elements.
            return;
        }

        //处理段落以标签形式出现
        analysisStyleTag(element, text);
        //处理列表
        analysisList(element, text);

    }

    /**
     * ol and ul start a new numbered run. Each following li gets liTag + number at its first
     * character; the third item of an ol gets "ol-3". Any other element that begins after
     * parentLiEnd clears the list state. Elements nested inside an item, such as a b inside an li,
     * keep the list active. Example: ol text "abcdef" at 10 gives parentLiEnd 16, and a p found at
     * 20 resets liIndex to 0.
     */
    private static void analysisList(Element element, String text) {
                /*-------处理列表功能------*/
        //有序列表
        if (element.tagName().toLowerCase().equals(OL)) {
            //从1开始
            liIndex = 1;
            liTag = OLTAG;
            //记录父元素结束位置
            parentLiEnd = curIndex + text.length();
            //无序列表
        } else if (element.tagName().toLowerCase().equals(UL)) {
            //从1开始
            liIndex = 1;
            liTag = ULTAG;
            parentLiEnd = curIndex + text.length();
            //当前元素为li元素
        } else if (element.tagName().toLowerCase().equals(LI)) {
            if (liIndex > 0) {
                addStyle(curIndex, liTag + liIndex);
                //自增
                liIndex++;
            }
        } else {
            //判断索引是否在父元素结束内，如果不是，恢复默认值
            if (curIndex > parentLiEnd) {
                liIndex = 0;
                liTag = "";
            }
        }
    }

    /**
     * b, i, u and strike add one style to each character of the text. h1 to h6 map to fontSize-7
     * down to fontSize-2, with a PARAGRAPH mark at the start if missing and one just past the end.
     * Example: h2 "Title" at 4 adds fontSize-6 at 4 to 8 and PARAGRAPH at 9. The STRIKE constant
     * serves both as the tag name and as the style name.
     */
    private static void analysisStyleTag(Element element, String text) {
        //加粗
        if (element.tagName().toLowerCase().equals(B)) {
            addForStyles(curIndex, text.length(), BOLD);
            //斜体
        } else if (element.tagName().toLowerCase().equals(I)) {
            addForStyles(curIndex, text.length(), ITALIC);
            //下划线
        } else if (element.tagName().toLowerCase().equals(U)) {
            addForStyles(curIndex, text.length(), UNDERLINE);
            //删除线
        } else if (element.tagName().toLowerCase().equals(STRIKE)) {
            addForStyles(curIndex, text.length(), STRIKE);
            //h1-h6
        } else if (element.tagName().toLowerCase().equals(H1)) {
            isParagraph(curIndex);
            addForStyles(curIndex, text.length(), FONTSIZETAG + 7);
            addStyle(curIndex +
                    text.length(), PARAGRAPH);
        } else if (element.tagName().toLowerCase().equals(H2)) {
            isParagraph(curIndex);
            addForStyles(curIndex, text.length(), FONTSIZETAG + 6);
            addStyle(curIndex +
                    text.length(), PARAGRAPH);
        } else if (element.tagName().toLowerCase().equals(H3)) {
            isParagraph(curIndex);
            addForStyles(curIndex, text.length(), FONTSIZETAG + 5);
            addStyle(curIndex +
                    text.length(), PARAGRAPH);
        } else if (element.tagName().toLowerCase().equals(H4)) {
            isParagraph(curIndex);
            addForStyles(curIndex, text.length(), FONTSIZETAG + 4);
            addStyle(curIndex +
                    text.length(), PARAGRAPH);
        } else if (element.tagName().toLowerCase().equals(H5)) {
            isParagraph(curIndex);
            addForStyles(curIndex, text.length(), FONTSIZETAG +
                    3);
            addStyle(curIndex +
                    text.length(), PARAGRAPH);
        } else if (element.tagName().toLowerCase().equals(H6)) {
            isParagraph(curIndex);
            addForStyles(curIndex, text.length(), FONTSIZETAG +
                    2);
            addStyle(curIndex +
                    text.length(), PARAGRAPH);
        }
    }

    /**
     * A non-empty div or p gets a PARAGRAPH at its start if missing and one at its end. An empty
     * one re-marks the last end. Example: <p>ab</p><p></p> at 0 gives PARAGRAPH at 0 and at 2,
     * then a second PARAGRAPH entry at 2 for the empty p.
     */
    private static void analysisDivOrP(Element element, String text) {
        //段落div和p
        if (element.tagName().toLowerCase().equals(DIV) || element.tagName().toLowerCase().equals(P)) {
            //非空元素记录段落结束位置
            if (!StringUtils.isEmpty(text)) {
                isParagraph(curIndex);
                paragraphIndex = curIndex + text.length();
            }
            addStyle(paragraphIndex, PARAGRAPH);
        }
    }


    //处理style属性，查找居中居右
    private static void analysisAttributes(Attributes attributes) {
        //标签属性
        if (attributes.hasKey("style")) {
            // Handles only alignment; the other declarations in the same style attribute are read
            // by the two-argument overload.
            analysisAttributes(attributes.get("style"));
        }

    }

    /**
     * Spaces are removed and the declarations split on ';'. For each declaration that mentions
     * text-align, analysisAlign checks the whole style string, so matching is by substring.
     */
    private static void analysisAttributes(String styles) {
        styles = styles.replace(" ", "");
        String[] styleArrs = styles.split(";");
        for (int i = 0; i < styleArrs.length; i++) {
            if (!StringUtils.isEmpty(styleArrs[i])) {
                if (styleArrs[i].indexOf(ALIGN) > -1) {
                    analysisAlign(styles);
                }
            }
        }
    }

    /**
     * Right wins over center if both appear; other alignments add nothing.
     */
    private static void analysisAlign(String styles) {
        if (styles.indexOf("text-align:right") > -1) {
            addStyle(curIndex, ALIGNRIGHT);
        } else if (styles.indexOf("text-align:center") > -1) {
            addStyle(curIndex, ALIGNCENTER);
        }
    }

    //处理属性数据
    private static void analysisAttributes(Attributes attributes, String text) {
        // The style attribute is read first, then the legacy size and color attributes. size="3"
        // adds fontSize-3 to each character. color="#ff0000" is rewritten as "color:#ff0000" so
        // setFontColor can parse it. A named color such as "red" has no '#' and is dropped there.
        if (attributes.hasKey("style")) {
            analysisAttributes(attributes.get("style"), text);
        }
        if (attributes.hasKey(SIZE)) {
            addForStyles(curIndex, text.length(), FONTSIZETAG + attributes.get
                    (SIZE));
        }
        if (attributes.hasKey(COLOR)) {

            String styleColor = COLOR + ":" + attributes.get(COLOR);
            setFontColor(styleColor, text);
        }
    }

    /**
     * Each declaration goes to the first branch it matches. A margin of 40px left marks the block.
     * A background color other than white adds BACKCOLOR without keeping the color value. "color:"
     * gives a font color, and font-size gives a size style.
     */
    private static void analysisAttributes(String styles, String text) {
        styles = styles.replace(" ", "");
        String[] styleArrs = styles.split(";");
        for (int i = 0; i < styleArrs.length; i++) {
            if (!StringUtils.isEmpty(styleArrs[i])) {
                if (styleArrs[i].indexOf(MARGINLEFT) > -1) {
                    addForStyles(curIndex, text.length(), BLOCKLEFT40);
                } else if (styleArrs[i].indexOf(BACKGROUNDCOLOR) > -1 && styleArrs[i].indexOf("background-color:rgb(255,255,255)") < 0 &&
                        styleArrs[i].indexOf("background-color:rgba(255,255,255") < 0) {
                    addForStyles(curIndex, text.length(), BACKCOLOR);
                } else if (styleArrs[i].startsWith(COLOR + ":") && styleArrs[i].indexOf
                        (BACKGROUNDCOLOR) < 0) {
                    setFontColor(styleArrs[i], text);
                } else if (styleArrs[i].indexOf(FONTSIZE) > -1) {
                    setFontSize(styleArrs[i], text);
                }
            }
        }
    }

    /**
     * Takes the value after ':'. "inherit" is skipped, and any value without "px" falls back to
     * 12. A decimal part is cut off and non-digits are removed. Examples: "font-size:14.5px" gives
     * size-14, and "font-size:1.2em" gives size-12. A declaration with more than one ':' is
     * ignored.
     */
    private static void setFontSize(String styleSize, String text) {
        String[] styleSplit = styleSize.split(":");
        if (styleSplit.length == 2) {
            String size = styleSplit[1];
            if (size.equals("inherit")) {
                return;
            }
            size = size.indexOf("px") >= 0 ? size : "12";
            if (size.indexOf(".") > 0) {
                size = size.substring(0, size.indexOf("."));
            }
            Pattern p = Pattern.compile("[^0-9]");
            Matcher m = p.matcher(size);
            size = m.replaceAll("").trim();
            Log.e("size", "" + size);
            addForStyles(curIndex, text.length(), FONTSIZESTYLE +
                    size);
        }
    }

    /**
     * rgb and rgba values are converted to uppercase hex; anything still lacking '#' is dropped.
     * Example: "color:rgb(255,0,0)" gives fontColor-#FF0000. A hex value that is already present
     * keeps its original case.
     */
    private static void setFontColor(String styleColor, String text) {
        Log.e("styleColor", styleColor + "--" + text);
        String[] styleSplit = styleColor.split(":");
        if (styleSplit.length == 2) {
            String color = styleSplit[1];
            if (color.indexOf("rgb") > -1 || color.indexOf("rgba") > -1) {
                color = getTextColor(color);
            }
            if (color.indexOf("#") < 0) {
                return;
            }
            addForStyles(curIndex, text.length(), FONTCOLOR + color);
        }
    }


    //给对应文字索引增加样式
    private static void addForStyles(int curIndex, int length, String style) {
        // Adds one entry at each index from curIndex to curIndex + length - 1. The parameter hides
        // the field of the same name. The put is needed because getStyles may return a new list
        // that is not yet in the map.
        for (int i = 0; i < length; i++) {
            int index = curIndex + i;

            List<String> styles = getStyles(index);
            //段落左缩进
            if (style.equals(BLOCKLEFT40)) {
                styles.add(0, style);
            } else {
                styles.add(style);
            }

            mapStyles.put(index, styles);
        }
    }

    //判断某个索引的样式是否设置段落
    private static void isParagraph(int index) {
        //判断段落属性是否存在,如果不存在添加段落符
        List<String> styles = getStyles(index);
        // Unlike addStyle, this adds PARAGRAPH only when the index has none, so a heading or
        // paragraph start is never marked twice.
        boolean isParagraph = false;
        for (int j = 0; j < styles.size(); j++) {
            if (styles.get(j).equals(PARAGRAPH)) {
                isParagraph = true;
                break;
            }
        }
        if (!isParagraph) {
            addStyle(index, PARAGRAPH);
        }

    }

    //从查询索引的样式
    private static List<String> getStyles(int index) {
        // Returns the stored list itself, so callers change it in place. A new list is not stored
        // until the caller puts it.
        List<String> styles;
        if (mapStyles.containsKey(index)) {
            styles = mapStyles.get(index);
        } else {
            //新建样式数组
            styles = new ArrayList<>();
        }
        return styles;
    }

    //初始化变量
    private static void initTag() {
        // The list fields liIndex, liTag and parentLiEnd are not reset here.
        curIndex = -1;
        paragraphIndex = -1;
        mapStyles = new HashMap<>();
    }

    //标签提取
    private static String regEx(String input) {
        //正则提取input
        String imgStr = "";
        // Works on raw HTML before parsing: every input tag becomes CHECK and every img tag
        // becomes IMG, so they turn into text with a position in editorStr.
        Pattern r = Pattern.compile(REGEXINPUT, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(input);
        //将input替换为占位符
        imgStr = m.replaceAll(CHECK);
        r = Pattern.compile(REGEXIMG, Pattern.CASE_INSENSITIVE);
        m = r.matcher(imgStr);
        imgStr = m.replaceAll(IMG);
        return imgStr;
    }


    //识别空格字符
    private static String character(String str) {
        // Only the exact lowercase "&nbsp;" entity is replaced; it must happen before parsing,
        // which would otherwise turn it into a character.
        return str.replace(NBSPCHAR, NBSP);
    }

    /****************************************************公共类方法******************************************************/
    //给对应索引插入单个样式
    private static void addStyle(int index, String style) {
        // Appends even if the style is already in the list, so duplicate entries are possible.
        List<String> styles = getStyles(index);
        styles.add(style);
        mapStyles.put(index, styles);
    }

    //内联样式颜色，将rgb颜色及rgba转换为word格式
    private static String getTextColor(String color) {
        // Removes the "rgba(" or "rgb(" prefix and the last character, then splits on commas; the
        // hex is built from the first three parts. Example: "rgba(0,128,255,0.5)" gives "#0080FF".
        // With fewer than three parts it returns "", which setFontColor then drops.
        String resutlColor = "";

        //获取颜色模式
        color = color.trim();
        Log.e("color", color);
        // After the rgba prefix is removed the text no longer contains "rgb", so the next branch
        // does not strip it a second time.
        if (color.indexOf("rgba") > -1) {
            color = color.substring("rgba(".length(), color.length() - 1);
        }
        if (color.indexOf("rgb") > -1) {
            color = color.substring("rgb(".length(), color.length() - 1);
        }

        //获取分级颜色
        String[] colors = color.split(",");
        String red = null, green = null, blue = null, alpha = null;
        for (int i = 0; i < colors.length; i++) {
            //红色
            if (i == 0) {
                red = colors[i].trim();
                //绿色
            } else if (i == 1) {
                green = colors[i].trim();
                //蓝色
            } else if (i == 2) {
                blue = colors[i].trim();
                //透明度
            } else if (i == 3) {
                alpha = colors[i].trim();
            }
        }

        if (red != null && green != null && blue != null) {
            resutlColor = convertRGBToHex(Integer.parseInt(red), Integer
                    .parseInt(green), Integer.parseInt(blue));
            Log.e("color", resutlColor);
            resutlColor = resutlColor.toUpperCase();
        }
        return resutlColor;
    }

    /**
     * 将rgb颜色值转换为16进制的表示
     */
    private static String convertRGBToHex(int r, int g, int b) {

        // Each component becomes two hex digits, value / 16 and value % 16, with 10 to 15 written
        // as A to F. Example: 200 gives 12 and 8, so "C8"; 128 gives "80". The result is already
        // uppercase.
        String tempR = "";
        String tempG = "";
        String tempB = "";

        int second, first;

        second = r / 16;
        first = r % 16;

        if (second == 10) {
            tempR += "A";
        } else if (second == 11) {
            tempR += "B";
        } else if (second == 12) {
            tempR += "C";
        } else if (second == 13) {
            tempR += "D";
        } else if (second == 14) {
            tempR += "E";
        } else if (second == 15) {
            tempR += "F";
        } else {
            tempR += String.valueOf(second);
        }

        if (first == 10) {
            tempR += "A";
        } else if (first == 11) {
            tempR += "B";
        } else if (first == 12) {
            tempR += "C";
        } else if (first == 13) {
            tempR += "D";
        } else if (first == 14) {
            tempR += "E";
        } else if (first == 15) {
            tempR += "F";
        } else {
            tempR += String.valueOf(first);
        }

        //g
        second = g / 16;
        first = g % 16;

        if (second == 10) {
            tempG += "A";
        } else if (second == 11) {
            tempG += "B";
        } else if (second == 12) {
            tempG += "C";
        } else if (second == 13) {
            tempG += "D";
        } else if (second == 14) {
            tempG += "E";
        } else if (second == 15) {
            tempG += "F";
        } else {
            tempG += String.valueOf(second);
        }

        if (first == 10) {
            tempG += "A";
        } else if (first == 11) {
            tempG += "B";
        } else if (first == 12) {
            tempG += "C";
        } else if (first == 13) {
            tempG += "D";
        } else if (first == 14) {
            tempG += "E";
        } else if (first == 15) {
            tempG += "F";
        } else {
            tempG += String.valueOf(first);
        }

        //b
        second = b / 16;
        first = b % 16;

        if (second == 10) {
            tempB += "A";
        } else if (second == 11) {
            tempB += "B";
        } else if (second == 12) {
            tempB += "C";
        } else if (second == 13) {
            tempB += "D";
        } else if (second == 14) {
            tempB += "E";
        } else if (second == 15) {
            tempB += "F";
        } else {
            tempB += String.valueOf(second);
        }

        if (first == 10) {
            tempB += "A";
        } else if (first == 11) {
            tempB += "B";
        } else if (first == 12) {
            tempB += "C";
        } else if (first == 13) {
            tempB += "D";
        } else if (first == 14) {
            tempB += "E";
        } else if (first == 15) {
            tempB += "F";
        } else {
            tempB += String.valueOf(first);
        }
        return "#" + tempR + tempG + tempB;
    }

}
