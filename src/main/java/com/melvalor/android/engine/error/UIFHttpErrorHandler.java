package com.melvalor.android.engine.error;

/**
 * HTTP错误的代码
 */
public class UIFHttpErrorHandler
{
	/** 网络或IO错误，不同于200、100和HTTP状态码 */
	public static final int CODE_NETWORK = -1;
}
