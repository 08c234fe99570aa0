/*
 * Callbacks for a background job: doAsyncTask returns a value that finishTask later receives, and
 * checkWork reports whether an update is due.
 */
package net.welrelix.youhuiquan.toolbox;

public interface IAsyncTaskWorkCallBack {
	/**
	 * 耗时的后台操作，子工作线程
	 * 
	 * @return 将后台操作生成的数据传给后台任务结束后的操作
	 */
	public Object doAsyncTask();

	/**
	 * 后台任务结束后的操作
	 * 
	 * @param param
	 *            接收doAsyncTask的返回值
	 */
	public void finishTask(Object param);

	/**
	 * 检查任务状态是否有需要更新
	 * 
	 * @return 如果有更新，则需要通知finishTask方法更新界面；否则不进行通知
	 */
	public Object checkWork();
}
