/*
 * Plain public fields set by whoever posts the message. Unset numbers read 0, and key and info
 * read null.
 */
package org.privevio.lib.bean;

import com.qiniu.android.http.ResponseInfo;

/**
 * 七牛上传结果：type 1成功 2失败 3进度
 */
public class QiniuEventMsg {
    public int type;
    public double percent;
    public String key;
    public ResponseInfo info;
}
