package com.acme.timebox.net;

public class NetStateCode {
	// 无网
	public static final int NO_NET = -1;
	// 数据操作
	public static final int DATA = -5;
	// 取消
	public static final int CANCEL = -2;
	// 准备
	public static final int READY = -3;
	// 错误
	public static final int ERROR = -4;
	// 成功
	public static final int OK = 200;
}
