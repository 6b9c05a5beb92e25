/*
 * Fixed web page addresses for the contact, about, VIP recharge and policies pages, held as shared
 * string constants.
 */
package org.privevio.utils;

public class UrlStr {
    public  static final String contactUrl="http://mobile.notes.example/customer";
    public  static final String aboutUrl="http://mobile.notes.example/about";
    public  static final String vipUrl="http://pay.notes.example/vip/recharge";
    public  static final String policiesUrl="http://m.policies.example/pages/policies/policies";
}
