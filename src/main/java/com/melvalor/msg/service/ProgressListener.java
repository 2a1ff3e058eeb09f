package com.melvalor.msg.service;

/**
 * 上传进度监听
 */
public interface ProgressListener
{
	/**
	 * @param bytes 本次新发送的字节数（增量）
	 */
	void informProgress(int bytes);
}
