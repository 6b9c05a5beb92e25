package org.privevio.lib.utils;

/**
 * 说明：小图内容类型
 */
public class ContentsType {

	// 不带标题
	public final static long NOT = 0;
	// 带标题 没有重点
	public final static long DEFAULT = 1;

	// 带标题 带有重点
	public final static long MIDDEN = 2;
}
