/*
 * Integer codes for the two binding kinds: mobile number 1, email 2.
 */
package org.privevio.utils;

public class BindingType {
    public static final int MOBILE=1;//手机号
    public static final int EMAIL=2;//邮箱
}
