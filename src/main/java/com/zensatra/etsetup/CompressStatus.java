package com.zensatra.etsetup;

/**
 * 用于Extract的Handler,定义进度的状态Key
 */
public class CompressStatus {
	/** 正在执行 */
	public static final int HANDLING = 1;

	/** 开始 */
	public static final int START = 0;

	/** 完成 */
	public static final int COMPLETED = 2;

	/** 出现异常 */
	public static final int ERROR = 3;
}
