/*
 * An object whose loaded content can be dropped through hibernate.
 */
package com.melvalor.android.engine.entity;

/**
 * 延迟加载的数据对象：内容加载后向UIFLazyEntityManager注册，释放时调用hibernate丢弃内容
 */
public interface UIFLazyEntity
{
	void hibernate();
}
