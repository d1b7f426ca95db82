/*
 * Downloads a queue of comic chapters one after another, each given as a path appended to
 * MainActivity.main, while a progress dialog shows status. startDownload posts message 0 to open
 * the dialog and starts a worker thread that fetches the chapter page, takes its title and quoted
 * http links, and downloads each link in turn, posting progress messages. The handler updates or
 * closes the dialog and, on message 3, advances nowtask and starts the next chapter, so chapters
 * run strictly in order. The worker and handler share now, imageurl, nowComicTitle, susmsg and
 * iscontinue.
 */
package com.lanvozo.cartoon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownLoadComic {
	private int nowtask;//当前任务序号
	private Context con;
	private ProgressDialog pd;
	private int now;// 当前下载的漫画编号
	/**
	 * Collects a line per finished chapter plus failure and cancel notes; it is never cleared
	 * between chapters and is shown in every closing dialog.
	 */
	private String susmsg = "";
	private String nowComicTitle;
	private String[] url;
	String tag = "万漫阁下载";
	/**
	 * Cleared by the cancel choice; the worker checks it before each image, so the image in
	 * progress still finishes.
	 */
	boolean iscontinue;
	List<String> imageurl;

	DownLoadComic(Context con, String[] a) {
		this.con = con;
		url = a;
		nowtask=0;

	}

	/**
	 * Both constructors leave the same url array; on releases before JELLY_BEAN_MR2 the light
	 * theme is set on the context before any dialog is built from it.
	 */
	DownLoadComic(Context con, List<String> a) {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2){
			con.setTheme(android.R.style.Theme_Light);
		}
		this.con = con;
		url=new String[a.size()];
		for(int i=0;i<a.size();i++){
			url[i]=a.get(i);
		}
		nowtask=0;
	}
	void startDownload(int i) {
		now = 0;
		iscontinue = true;
		download.sendEmptyMessage(0);
		new Thread(new DownloadTask(i)).start();
	}

	/**
	 * Created during construction, so it binds to the constructing thread's Looper; the object
	 * must be built on the UI thread for the dialog calls to run there.
	 */
	Handler download = new DownloadHandler();

	class DownloadHandler extends Handler {
		@Override
		public void handleMessage(Message m) {

			if (m.what == 0) {
				iscontinue = true;
				pd = ProgressDialog.show(con, "请稍后....", "加载链接中...", true,
						true, new CancelDialogListener());
			}
			if (m.what == 1) {
				pd.setMessage("共" + url.length + "章,当前下载第" + nowtask + "章\n"
						+ nowComicTitle + "\n" + now + "/" + imageurl.size());
			}
			if (m.what == 2) {
				pd.dismiss();
				Formatfa.Fdialog(con, "下载失败!", susmsg, "嗯", null, null, null);
			}
			// With three chapters, the third success raises nowtask to 3, equal to url.length, so
			// the summary dialog is shown instead of another startDownload.
			if(m.what == 3){
				pd.dismiss();
				susmsg=susmsg+"下载:"+nowComicTitle+"成功\n";
				nowtask++;
				if(nowtask==url.length){
					Formatfa.Fdialog(con, "下载完成!", susmsg, "Ok", null, null,null);
					return;
				}
				else{
					startDownload(nowtask);
				}
			}
			if(m.what == 4){
				Formatfa.Fdialog(con, "取消下载!", susmsg, "嗯", null, null, null);
			}
			else {
				super.handleMessage(m);
			}
		}
		
		class CancelDialogListener implements DialogInterface.OnCancelListener {

			@Override
			public void onCancel(DialogInterface arg0) {
				AlertDialog.Builder build = new AlertDialog.Builder(con);
				build.setTitle(">_=");
				build.setMessage("是否取消下载?");
				build.setNegativeButton("取消下载", new CancelDownloadListener());
				build.setPositiveButton("后台下载", new BackgroundDownloadListener());
				build.show();

			}

			class CancelDownloadListener implements DialogInterface.OnClickListener {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Log.d(tag, "取消下载");
					iscontinue = false;
				}

			}

			class BackgroundDownloadListener implements DialogInterface.OnClickListener {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// 继续在后台下载,无需处理
				}
			}
		}

	}

	class DownloadTask implements Runnable {
		private final int urlIndex;
		
		DownloadTask(int i){
			urlIndex=i;
		}
		@Override
		public void run() {
			String data = Formatfa.download(MainActivity.main + url[urlIndex], true);
			if (data == null || data.length() == 0) {
				susmsg += "获取数据失败!";
				download.sendEmptyMessage(2);
				return;
			}
			nowComicTitle = getTitle(data);
			imageurl = getComicImageUrl(data);
			now = 0;

			while (now < imageurl.size()) {
				if (!iscontinue) {
					susmsg += "取消下载\n";
					download.sendEmptyMessage(4);
					return;
				}
				if (!Formatfa.downloadimage(imageurl.get(now))) {
					susmsg += nowComicTitle + "\n第" + now + "张漫画失败";
					Log.e(tag, "下载失败url:" + imageurl.get(now));
				}
				download.sendEmptyMessage(1);
				now++;
			}
			download.sendEmptyMessage(3);

		}

	}

	public static List<String> getComicImageUrl(String s) {
		List<String> li = new ArrayList<String>();
		Pattern p = Pattern.compile("'http[^']{1,}");
		Matcher m = p.matcher(s);
		while (m.find()) {
			li.add(m.group().substring(1));
		}
		return li;
	}

	public static String getTitle(String s) {
		Pattern p = Pattern.compile("chapterTitle: '[^']{1,}");
		Matcher m = p.matcher(s);
		if (m.find()) {
			// 15 is the length of the prefix chapterTitle: ' so only the title text remains.
			return m.group().substring(15);
		}
		return "获取失败";
	}

}
