package com.nordetor.mjxgnyyqsb.utilitis;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Wraps the system DownloadManager for a single file. Each instance tracks only the last
 * downloadId it enqueued.
 */
public class AndroidDownloadManager {
	public final Context context;
	public final String url;
	public final String fileName;
	public DownloadManager downloadManager;
	public DownloadListener listener;

	public interface DownloadListener {
		void onDownloadStart();
		void onDownloadComplete(String filePath, long downloadId);
		void onDownloadFailed(Throwable error);
	}


	public AndroidDownloadManager(Context context, String url, String fileName) {
		this.context = context;
		this.url = url;
		this.fileName = fileName;
	}

	public long downloadId;

	/**
	 * 开始下载并返回id
	 * @return 下载任务 id
	 */
	public long startDownload() {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setAllowedOverRoaming(true); // 允许漫游
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		// Android Q 之前的文件可见性设置
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			request.setVisibleInDownloadsUi(false); // 不在系统“下载管理器”中显示
		}

		// 保存到应用专属的外部下载目录
		File file =new  File(context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
		request.setDestinationUri(Uri.fromFile(file));
		// Set before enqueueing so the completion receiver can report the path.
		filePath = file.getAbsolutePath();

		// 获取系统下载服务
		if (downloadManager == null) {
			downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		}

		// If the download service is unavailable, nothing is enqueued and downloadId keeps its old
		// value (0 at first). The completion receiver is still registered.
		if (downloadManager != null){
			if (listener != null) {
				listener.onDownloadStart();
			}
			// 将请求加入下载队列
			downloadId = downloadManager.enqueue(request);
		}
		// 注册广播接收器
		context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		return downloadId;
	}


	// 定义广播接收器
	public final BroadcastReceiver completeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast fires for every finished system download, so the status is looked up
			// by this instance's id.
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor cursor = downloadManager.query(query);

			// With no matching row, the receiver stays registered.
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = cursor.getInt(columnIndex);
				switch (status) {
					case DownloadManager.STATUS_SUCCESSFUL:
						if (listener != null) {
							listener.onDownloadComplete(filePath, downloadId);
						}
						break;
					case DownloadManager.STATUS_FAILED:
						// 处理下载失败
						if (listener != null) {
							listener.onDownloadFailed(new Exception("下载失败"));
						}
						break;
					default:
						// 其他状态：保持接收器注册，继续等待
						return;
				}
				// Reached only on success or failure. Only then is the receiver removed.
				cursor.close();
				// 移除临时广播接收器
				context.unregisterReceiver(this);
			}
		}
	};

	// 查询下载状态
	public Cursor queryStatus() {
		// Needs startDownload to have run first, since that sets downloadManager. The caller owns
		// the returned cursor.
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		return downloadManager.query(query);
	}

	public String filePath;
}
