package com.zensatra.etsetup;

/**
 * Compress和Extract要用的的一些常量
 */
public class CompressKeys {

	/** 显示错误的Key */
	public static final String ERROR = "ERROR";

	/** 显示完成百分比的Key */
	public static final String PERCENT = "PERCENT";
}
