package com.melvalor.android.engine.validate;

/**
 * 输入校验消息的提供者，由应用实现
 */
public interface UIFInputValidationProvider
{
	/** 把一条校验错误（代码、字段名、参数）变成给用户看的消息 */
	String getValidationMessage(UIFInputValidationEntity in_Entity);
}
