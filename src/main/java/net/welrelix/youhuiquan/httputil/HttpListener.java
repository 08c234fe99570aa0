package net.welrelix.youhuiquan.httputil;

public abstract class HttpListener {
	/**
	 * Public and writable so that HttpProgressDialog can clear it on back press; it starts as
	 * true.
	 */
	public boolean isContinue = true;

	/**
	 * 完成回调
	 * 
	 * @param json
	 */
	public abstract void onComplete(String json);

	/**
	 * 失败回调
	 * 
	 * @param code
	 */
	public abstract void onFailed(Integer code);

	/**
	 * 错误回调
	 * 
	 * @param errorMessage
	 */
	public abstract void onError(String errorMessage);

	/**
	 * 是否继续（用户单击返回键后为false）
	 * 
	 * @return
	 */
	public boolean isContinue() {
		return isContinue;
	}
}
