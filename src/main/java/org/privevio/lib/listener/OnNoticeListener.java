/*
 * Declares four no-argument callbacks that an implementer supplies.
 */
package org.privevio.lib.listener;

/**
 * 说明：用户协议监听
 */
public interface OnNoticeListener {

	void onAgree();

	void onAgrreYes();

	void onAgreeNo();

	void onPolicies();
}
