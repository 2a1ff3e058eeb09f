/*
 * Callbacks around a page transfer: its start, its end with whether it happened, and a transfer
 * left hung.
 */
package com.melvalor.android.engine.command;

/**
 * 页面跳转事件监听器
 */
public interface UIFCommandTransferEventListener
{
	void onStartTransfer(UIFCommandTransferInfo in_Info);

	void onFinishTransfer(boolean in_Transfered);

	void onHungTransfer(UIFCommandTransferInfo in_Info);
}
