/*
 * Runs a callback's doAsyncTask on a new thread and delivers its result to finishTask on the
 * calling thread, unless checkWork already yields a non-null result, which is finished at once.
 */
package net.welrelix.youhuiquan.toolbox;

import android.os.Handler;

public class AsyncTaskWorker {
	// 异步操作
	public static void doAsyncTask(final IAsyncTaskWorkCallBack callBack) {
		// 如果当前没有需要执行的处理
		// 直接继续执行界面
		Object object = callBack.checkWork();
		if (object != null) {
			callBack.finishTask(object);
		} else {
			final Handler handler = new Handler();
			new Thread(new Runnable() {
				public void run() {
					// 执行处理
					final Object result = callBack.doAsyncTask();
					// 回到创建Handler的线程完成任务
					handler.post(new Runnable() {
						public void run() {
							callBack.finishTask(result);
						}
					});
				}
			}).start();
		}
	}
}
