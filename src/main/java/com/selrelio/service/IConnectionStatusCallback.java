package com.selrelio.service;

/**
 * 聊天连接状态的回调，在主线程调用
 */
public interface IConnectionStatusCallback {
	// connectedState: 0 已连接，-1 连接失败（reason 为原因）
	public void connectionStatusChanged(int connectedState, String reason);
}
