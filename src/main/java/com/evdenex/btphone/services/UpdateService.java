package com.evdenex.btphone.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.evdenex.btphone.R;
import com.evdenex.btphone.utils.FileUtil;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {

	//更新应用的名字
	private static String down_name;
	//连接网络的超时时间
	private static final int TIMEOUT = 10 * 1000;
	//下载成功消息
	private static final int DOWN_OK = 1;
	//下载异常消息
	private static final int DOWN_ERROR = 0;
	//下载链接的url
	private static String down_url;
	//状态栏的Notification对象
	private Notification notification;
	//信息的View对象
	private RemoteViews contentView;
	//声明一个NotificationManager对象用来和系统的Notification进行交互
	private NotificationManager manager;
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//获取应用名字
		down_name = intent.getStringExtra("Key_App_Name");
		//获取下载链接
		down_url= intent.getStringExtra("Key_Down_Url");
		//创建和初始化文件
		FileUtil.createFile(down_name);
		//检查是否创建了文件
		if(FileUtil.isCreateFileSucess){
			//创建Notification
			createNotification();
			//创建下载线程
			createThread();
		}else{
			Toast.makeText(this, R.string.update_insert_card, Toast.LENGTH_SHORT).show();
			//将服务停止
			stopSelf();
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressLint("HandlerLeak") 
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWN_OK:
					contentView.setImageViewResource(R.id.notificationImage, R.drawable.ic_launcher);
				    contentView.setTextViewText(R.id.notificationTitle, getString(R.string.update_down_sucess));
				    contentView.setTextViewTextSize(R.id.notificationTitle, TypedValue.COMPLEX_UNIT_SP, 18);
				    contentView.setViewVisibility(R.id.notificationPercent, View.GONE);
				    contentView.setViewVisibility(R.id.notificationProgress, View.GONE);
				    //将通知的性质设置为FLAG_AUTO_CANCEL，表示当通知被点击时将被删除
				    notification.flags |= Notification.FLAG_AUTO_CANCEL;
				    //发送改变后的通知
				    manager.notify(23, notification);
				    //调用安装程序相应的界面
				    installApk();
				    //将服务停止
				    stopSelf();
					break;
				case DOWN_ERROR:
					//设置通知性质为FLAG_AUTO_CANCEL，表示当通知被点击时将被删除
				    notification.flags = Notification.FLAG_AUTO_CANCEL;
				    //通知显示的图标
				    contentView.setImageViewResource(R.id.notificationImage, R.drawable.ic_launcher);
				    //下载失败
				    contentView.setTextViewText(R.id.notificationTitle, getString(R.string.update_down_fail));
				    //设置失败信息的文字大小
				    contentView.setTextViewTextSize(R.id.notificationTitle, TypedValue.COMPLEX_UNIT_SP, 18);
				    //隐藏百分比和进度
				    contentView.setViewVisibility(R.id.notificationPercent, View.GONE);
				    contentView.setViewVisibility(R.id.notificationProgress, View.GONE);
				    //发送改变后的通知
				    manager.notify(23, notification);
				    //将服务停止
				    stopSelf();
					break;
			}
		}
	};
	
	//新建线程
	private void createThread() {
		new DownloadThread().start();
	}
	
	/** 
	* 下载应用新版本文件
	* 
	* @throws Exception 
	*/ 
	public  boolean downloadUpdateFile(String down_url, String file) throws Exception {
		//已经下载的百分比
		int progress=0;
		//是否已完整下载
		boolean downloadComplete = false; 
		//新版本文件总大小
		int fileSize=0;
		//记录文件写入位置
		int writeSize = 0; 
		
		HttpURLConnection con=(HttpURLConnection)new URL(down_url).openConnection(); 
		con.setConnectTimeout(TIMEOUT); 
		con.setReadTimeout(TIMEOUT); 
		fileSize=con.getContentLength();  
		
		// 获取返回码 
		if (con.getResponseCode() == 404) throw new Exception("fail!"); 
		//接收数据
		InputStream is = con.getInputStream(); 
		//输出流 
		OutputStream os = new FileOutputStream(file, false); 
		byte buffer[] = new byte[1024]; 
		int readsize = 0; 
		while((readsize = is.read(buffer)) > 0){ 
			os.write(buffer, 0, readsize);
			writeSize+=readsize;
			if(progress==0 || fileSize > 0 && writeSize*100/fileSize - 5  > progress){
				progress +=5;
				contentView.setTextViewText(R.id.notificationTitle, down_name +  getString(R.string.update_is_downing));
				contentView.setTextViewText(R.id.notificationPercent, progress + "%");
				contentView.setProgressBar(R.id.notificationProgress, 100, progress, false);
				manager.notify(23, notification);
			}
			//服务器没给长度时, 读到流尾就是下载完了
			if(writeSize == fileSize || fileSize < 0){
				downloadComplete = true;
			}
		}

		//关闭HTTP
		con.disconnect(); 
		//关闭输入流
		is.close(); 
		//关闭输出流 
		os.close(); 
		return downloadComplete;
	}
	
	//新建下载应用线程
	private class DownloadThread extends Thread{
		@Override
		public void run() {
			//发送的消息
			Message message = new Message();
			try {
				//根据下载路径，下载文件，若成功，传回信号DOWN_OK
				if(downloadUpdateFile(down_url, FileUtil.updateFile.toString())) {                
					 message.what = DOWN_OK;                 
					 handler.sendMessage(message);             
				} else throw new Exception("incomplete!");
			}catch (Exception e) {
				//通过抛出异常表示下载不成功
				//并将消息内容设置为DOWN_ERROR
				e.printStackTrace();                
				message.what = DOWN_ERROR;                 
				handler.sendMessage(message);
			}
		}
	}
	
	//安装文件并启动
	private void installApk() {
		//产生一个Action，用该Action来启动安装程序
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.N) {
			// 设置安装的路径  
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
			Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.evdenex.btphone.fileprovider", FileUtil.updateFile);  
			intent.setDataAndType(uri, "application/vnd.android.package-archive");  
		} else {
			//将apk文件的路径设置为Action想要处理的数据
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			//设置安装的路径  
			intent.setDataAndType(Uri.fromFile(FileUtil.updateFile), "application/vnd.android.package-archive");
		}  
		startActivity(intent);
	}
	
	//创建Notification
	private void createNotification() {
		//获取Notification的View，让其显示指定的layout
		contentView = new RemoteViews(getPackageName(), R.layout.layout_notification);
		
		//产生一个Action，用该Action来启动安装程序
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.N) {
			// 设置安装的路径  
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
			Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.evdenex.btphone.fileprovider", FileUtil.updateFile);  
			intent.setDataAndType(uri, "application/vnd.android.package-archive");  
		} else {
		   intent.setDataAndType(Uri.fromFile(FileUtil.updateFile), "application/vnd.android.package-archive");
		}
		//将程序的安装程序作为PendingIntent进行参数封装
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification = new Notification.Builder(this)
					 //设置通知的内容View
			           .setContent(contentView)
					 //状态栏图标
			           .setSmallIcon(R.drawable.ic_launcher)
					 //点击安装应用的信息，现在这里将它封装为PendingIntent
			           .setContentIntent(pendingIntent)
			           .build();

		//获得一个NotificationManager的对象用来反馈系统状态信息
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//向系统发出通知
		manager.notify(23, notification);
	}
}
