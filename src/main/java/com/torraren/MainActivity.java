/*
 * Prepares a game's data on external storage, then hands off to that game and relays push messages
 * as notifications. onCreate shows a blocking progress dialog and starts a worker thread that
 * extracts a bundled zip asset only when the game's obb directory is missing. The worker always
 * posts TASK_LOOP_COMPLETE to messageListener, which dismisses the dialog on the UI thread,
 * launches the game's activity and finishes this one. Meanwhile the push service is initialised
 * and this activity registers itself so incoming pushes reach showNotification.
 */
package com.torraren;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.abc.abc.ClickReceiver;
import com.abc.abc.ListenerManager;
import com.abc.abc.PushDemoReceiver;
import com.abc.abc.PushModel;
import com.abc.abc.WindowView;
import com.abc.abc.util.Util;
import com.facebook.R;
import com.igexin.sdk.PushManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity implements PushDemoReceiver.NotificationListener {
	/**
	 * Static so other classes can reach the overlay view; it is replaced on every setView call.
	 */
	public static WindowView windowView;
	/**
	 * 任务循环完成
	 */
	public static final int TASK_LOOP_COMPLETE = 0;

	
	/**
	 * Indeterminate and non-cancelable, so the user waits until messageListener dismisses it.
	 */
	ProgressDialog pd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pd = ProgressDialog.show(this, "初始化", "首次运行游戏需要初始化，请耐心等待", true, false);
		
		// The finally block sends the completion message even when extraction throws, so the
		// dialog never stays up forever.
		new Thread() {
			public void run() {
				try {
					if (!fileIsExists()) {
						unZip();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					messageListener.sendEmptyMessage(TASK_LOOP_COMPLETE);
				}
			};
		}.start();
		

		// Runs at once on the UI thread, in parallel with the extraction.
		setView();
		registNotification();
		
	}



	public void setView() {
		PushManager.getInstance().initialize(this.getApplicationContext());
		windowView = new WindowView(MainActivity.this);

	}

	/**
	 * Builds a notification whose tap opens ClickReceiver carrying the url plus task and message
	 * ids. It is posted under the fixed id 110, so a newer push replaces the previous one.
	 */
	@SuppressWarnings("deprecation")
	public void showNotification(String title, String content, String srcurl, String subtype, PushModel pushModel) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(MainActivity.this);
		PendingIntent pdi;
		Intent intent = new Intent(MainActivity.this, ClickReceiver.class);
		intent.putExtra("url", srcurl);
		intent.putExtra("getTaskid", pushModel.getTaskid());
		intent.putExtra("getMessageid", pushModel.getMessageid());
		pdi = PendingIntent.getActivity(MainActivity.this, 0, intent, 0);
		builder.setContentIntent(pdi)
				// 该通知要启动的Intent
				.setSmallIcon(R.drawable.everyplay_button_blue)// 设置顶部状态栏的小图标
				.setWhen(System.currentTimeMillis())// 设置时间发生时间
				.setAutoCancel(true)
				// 设置可以清除
				.setContentTitle(title)// 设置下拉列表中的标题
				.setContentText(content);// 设置上下文内容
		Notification notification = builder.getNotification();// 获取一个Notification
		notification.defaults = Notification.DEFAULT_SOUND;// 设置声音
		// Skipped only when both hold: the named package is installed and subtype is "box". If
		// either fails, feedback code 90002 is sent and the notification is shown.
		if (!Util.checkApkExist(MainActivity.this, "com.m4399.gamecenter")
				|| !subtype.equals("box")) {
			PushManager.getInstance().sendFeedbackMessage(MainActivity.this,
					pushModel.getTaskid(), pushModel.getMessageid(), 90002);
			notificationManager.notify(110, notification);// 发动该通知
		}
	}
	
	/**
	 * Only the directory's existence is checked, not its contents; any exception counts as missing
	 * and leads to extraction.
	 */
	public boolean fileIsExists() {
		try {
			File f = new File(getSDPath() + "/Android/obb/" + "com.weraku.xcitemountainbikemod" + "/");
			if (!f.exists()) {
				return false;
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	// 开启通知栏监听
	private void registNotification() {
		// The contains check keeps a recreated activity from being registered twice.
		if (!ListenerManager.notificationListener.contains(this)) {
			ListenerManager.notificationListener.add(this);
		}
	}

	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		return sdDir.toString();
	}

	@Override
	public void onNotificationReceive(String title, String content, String srcurl, String subtype, PushModel pushModel) {
		showNotification(title, content, srcurl, subtype, pushModel);
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs where the
	 * dialog can be dismissed.
	 */
	private Handler messageListener = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case TASK_LOOP_COMPLETE: {
				pd.dismiss();
				startActivity(new String[] { "com.weraku.xcitemountainbikemod", "com.unity3d.player.UnityPlayerProxyActivity" });
				break;
			}

			}
		};
	};
	/**
	 * Expects a package name at index 0 and a class name at index 1. On success this activity
	 * finishes; if the launch throws, the error is only printed.
	 */
	private void startActivity(String[] packages) {
		Intent launchIntent = new Intent();
		try {
			launchIntent.setComponent(new ComponentName(packages[0], packages[1]));
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launchIntent);
			finish();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	
	
	/**
	 * Writes each entry under the storage root by its zip name. It uses mkdir rather than mkdirs,
	 * so parent folders must appear as earlier entries, and it returns after the first file entry.
	 */
	@SuppressWarnings({ "unused", "resource" })
	public void unZip() throws IOException {
		// 目标目录
		String dir = getSDPath() + "/";

		// 如果目标目录不存在，则创建
		File fileDir = new File(dir);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		// 打开压缩文件
		InputStream inputStream = getAssets().open("sjb.zip");
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);

		// 读取一个进入点
		ZipEntry zipEntry = zipInputStream.getNextEntry();
		// 使用1Mbuffer
		byte[] buffer = new byte[1024 * 1024];
		// 解压时字节计数
		int count = 0;
		// 如果进入点为空说明已经遍历完所有压缩包中文件和目录
		while (zipEntry != null) {
			// 如果是一个目录
			if (zipEntry.isDirectory()) {
				File temp = new File(dir + File.separator + zipEntry.getName());
				temp.mkdir(); // 新建文件夹
			} else { // 如果是文件
				File file = new File(dir + File.separator + zipEntry.getName());
				// 创建该文件
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				// read returns -1 at the end of the current entry, which ends the copy.
				while ((count = zipInputStream.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				// 只解压第一个文件
				return;
			}
			// 定位到下一个文件入口
			zipEntry = zipInputStream.getNextEntry();
		}
		zipInputStream.close();
	}
}
