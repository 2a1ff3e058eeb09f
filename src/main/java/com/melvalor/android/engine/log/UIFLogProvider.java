package com.melvalor.android.engine.log;

/**
 * 日志内容的提供者
 */
public interface UIFLogProvider
{
	/** 生成日志文本，参数数组及其元素都可能为null */
	String getLogMessage(Object[] in_Params);
}
