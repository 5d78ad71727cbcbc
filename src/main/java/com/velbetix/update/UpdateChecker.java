/*
 * Offers a newer build when one is published and downloads and installs it on request.
 * checkForUpdates compares the installed versionCode with Version's code and, if that is higher,
 * shows a non-cancelable dialog and creates a single-thread executor. The confirm button swaps the
 * prompt for a progress bar and runs the download on that executor, saving the APK to the cache
 * directory. Afterwards the installer starts and the process exits; on failure the dialog returns
 * to its prompt. Views and forceUpdate saved by showDialog are read later by the download's posted
 * callbacks.
 */
package com.velbetix.update;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateChecker {
	private Context mContext;
	private TextView update_tv_updateMessage;
	private TextView umeng_update_id_ok;
	private ProgressBar update_pb_progressBar;
	private TextView umeng_update_id_cancel;
	private AlertDialog alertDialog;
	/**
	 * Created only when an update is offered; its one thread runs downloads in order, and cancel
	 * shuts it down.
	 */
	private ExecutorService fixedThreadPool;
	/**
	 * Copied from Version so the failure path knows whether to bring the cancel button back.
	 */
	private boolean forceUpdate;

	public void checkForUpdates(Context context, boolean showtips,
			final Version version) {
		try {
			mContext = context;
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
			Log.i("main", "getVersionCode:" + version.getVersionCode());
			// Version carries the code as text; only NameNotFoundException is caught, so
			// non-numeric text escapes as NumberFormatException.
			int targetVersion = Integer.parseInt(version.getVersionCode());
			// 发现新版本，提示用户更新
			if (targetVersion > versionCode) {
				// The cast means context must be an Activity whenever a newer version is found.
				showDialog((Activity) context, version);
				// Assigned after the dialog is shown, but the buttons that use it only act on
				// later clicks, so it exists by then.
				fixedThreadPool = Executors.newSingleThreadExecutor();
			} else {
				if (showtips) {
					Toast.makeText(mContext, "您已安装最新版本", Toast.LENGTH_SHORT)
							.show();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示更新提示对话框
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showDialog(final Activity context, final Version version) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.NobackDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.update_dialog,
				null);
		alertDialog = builder.create();
		alertDialog.show();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		// The inflated layout is installed on the dialog's window after show() rather than through
		// the builder.
		alertDialog.getWindow().setContentView(view);
		TextView update_tv_versionName = (TextView) view
				.findViewById(R.id.update_tv_versionName);
		update_tv_updateMessage = (TextView) view
				.findViewById(R.id.update_tv_updateMessage);
		umeng_update_id_cancel = (TextView) view
				.findViewById(R.id.umeng_update_id_cancel);
		umeng_update_id_ok = (TextView) view
				.findViewById(R.id.umeng_update_id_ok);
		update_pb_progressBar = (ProgressBar) view
				.findViewById(R.id.update_pb_progressBar);
		String versionName = version.getVersionName();
		if (!TextUtils.isEmpty(versionName))
			update_tv_versionName.setText(versionName);
		String updateMessage = version.getUpdateMessage();
		if (!TextUtils.isEmpty(updateMessage)) {
			update_tv_updateMessage.setText(updateMessage);
			update_tv_updateMessage.setMovementMethod(ScrollingMovementMethod
					.getInstance());// 可滚动
		}
		umeng_update_id_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posted to the button's queue, so the switch to the progress bar runs after this
				// click handler returns.
				umeng_update_id_ok.post(new Runnable() {

					@Override
					public void run() {
						update_tv_updateMessage.setVisibility(View.GONE);
						umeng_update_id_cancel.setVisibility(View.GONE);
						umeng_update_id_ok.setVisibility(View.GONE);
						update_pb_progressBar.setVisibility(View.VISIBLE);
						update_pb_progressBar.setProgress(1);// 让进度条显示比较明显一点
					}
				});
				String buildUrl = version.getBuildUrl();
				if (!TextUtils.isEmpty(buildUrl))
					downLoadApk(context, buildUrl);
			}
		});
		
		umeng_update_id_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// Cancel is hidden while a download runs, so shutting the executor here only
				// discards an idle thread.
				fixedThreadPool.shutdown();
			}

		});
		forceUpdate = version.isForceUpdate();
		// Forced updates hide cancel, leaving confirm as the only way forward from the prompt.
		if(version.isForceUpdate()){
			umeng_update_id_cancel.setVisibility(View.GONE);
		}
	}

	/**
	 * 下载新版本程序
	 */
	private void downLoadApk(final Context context, final String apkUrl) {

		fixedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				InputStream inputStream = null;
				FileOutputStream fileOutputStream = null;
				HttpURLConnection urlConn = null;
				try {
					URL url = new URL(apkUrl);
					urlConn = (HttpURLConnection) url
							.openConnection();
					urlConn.setRequestMethod("GET");
					urlConn.setDoOutput(false);
					urlConn.setConnectTimeout(10 * 1000);
					urlConn.setReadTimeout(10 * 1000);
					urlConn.setRequestProperty("Connection", "Keep-Alive");
					urlConn.setRequestProperty("Charset", "UTF-8");
					urlConn.setRequestProperty("Accept-Encoding",
							"gzip, deflate");
					urlConn.connect();
					// Content length is -1 when the server sends none.
					long bytetotal = urlConn.getContentLength();
					long bytesum = 0;
					int byteread = 0;
					inputStream = urlConn.getInputStream();
					File file = StorageUtils.getCacheDirectory(context);
					// The file is named after the URL's last path segment, e.g.
					// .../files/app-2.apk becomes app-2.apk; with no slash the whole URL is used.
					String filename = apkUrl.substring(
							apkUrl.lastIndexOf("/") + 1, apkUrl.length());
					File apkFile = new File(file, filename);
					fileOutputStream = new FileOutputStream(apkFile);
					byte[] buffer = new byte[1024 * 10];
					int oldProgress = 0;
					while ((byteread = inputStream.read(buffer)) != -1) {
						bytesum += byteread;
						fileOutputStream.write(buffer, 0, byteread);
						// Without a length (-1, as with a compressed answer) the bar keeps its start
						int progress = bytetotal > 0 ? (int) (bytesum * 100L / bytetotal) : 1;
						// 如果进度与上一次相同，则不更新进度
						if (progress != oldProgress) {
							// With bytetotal 204800, after 51200 bytes progress is 25; following
							// chunks still at 25 post nothing, keeping UI traffic to about one
							// post per percent.
							updateProgress(progress);
						}
						oldProgress = progress;
					}
					Intent installAPKIntent = new Intent(Intent.ACTION_VIEW);
					
					// 让安装程序能够读取缓存目录中的apk文件
					String[] command = { "chmod", "644", apkFile.toString() };
					ProcessBuilder builder = new ProcessBuilder(command);
					builder.start();
					
					installAPKIntent.setDataAndType(Uri.fromFile(apkFile),
							"application/vnd.android.package-archive");
					installAPKIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(installAPKIntent);
					alertDialog.dismiss();
					
					// System.exit does not return, so the finally block below never runs on this
					// success path.
					System.exit(0);// 启动安装后退出应用程序
				} catch (Exception e) {
					// Any exception, from a bad URL, the network, the file write or starting the
					// installer, lands here.
					Log.e("main", "download apk file error", e);
					// The dialog offers the update again, so the user can retry or, unless forced, cancel
					umeng_update_id_ok.post(new Runnable() {
						@Override
						public void run() {
							// Runs on the UI thread via post, undoing the switch made on confirm.
							update_pb_progressBar.setVisibility(View.GONE);
							update_tv_updateMessage.setVisibility(View.VISIBLE);
							umeng_update_id_ok.setVisibility(View.VISIBLE);
							if (!forceUpdate) {
								umeng_update_id_cancel.setVisibility(View.VISIBLE);
							}
							Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					// Each close swallows its own IOException so the remaining resources are still
					// released.
					if (urlConn != null) {
						urlConn.disconnect();
					}
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

	}

	/**
	 * 下载进度
	 */
	private void updateProgress(final int progress) {
		// Views may only be touched on the UI thread, so each progress value from the download
		// thread is posted.
		update_pb_progressBar.post(new Runnable() {
			@Override
			public void run() {
				update_pb_progressBar.setProgress(progress);
			}
		});

	}
}
