/*
 * Int mode codes for showing content: default -1, share, Word or image export, browse, edit.
 */
package org.privevio.utils;

public class PreviewType {
    public static final int DEFALUT=-1;
    public static final int SHARE=0;//分享
    public static final int EXPORTWORD=1;//导出word
    public static final int EXPORTIMAGE=2;//导出图片
    public static final int BROWSE=3;//预览
    public static final int EDIT=4;
}
