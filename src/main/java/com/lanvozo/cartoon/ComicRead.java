/*
 * Shows a comic chapter one page at a time, either from a web chapter whose page yields a list of
 * image urls or from a local zip archive whose entries are extracted as images into a cache
 * folder. Worker threads do the page download, the extraction and the backup, and report to
 * Handlers by message code, so progressDialog and the views are touched only on the UI thread; the
 * meaning of codes 1 and 2 differs per handler. imageurl and nowimage are shared by every path. In
 * web mode a page's cache file is Formatfa.Comic plus the hashCode of its url, while in local mode
 * the list holds extracted file paths directly. onCreate measures the screen and runs init before
 * either load starts, since later steps use the views.
 */
package com.lanvozo.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import unnamed.LogCatBroadcaster;

public class ComicRead extends Activity {
	TouchView imageView;
	TextView page;
	Button upButton, down, popbutton;
	LayoutInflater inflater;
	/**
	 * Zero-based index of the shown page; the label prints it as is, so the first of 12 pages
	 * reads "0/12".
	 */
	int nowimage = 0;
	Handler loadPageH = new LoadPageHandler();
	Handler localHandler = new LocalLoadHandler();
	/**
	 * Chooses what imageurl holds: remote image urls when false, extracted file paths when true.
	 */
	Boolean local;
	String Comicname, ComicChapter, localname;
	List<String> imageurl;
	int len;
	String url, savepath;
	/**
	 * Reused as a loop counter by backup's cache check and by extraction, where LocalLoadHandler
	 * reads it as the progress count.
	 */
	int extractedCount;
	/**
	 * Shared by all three flows: each shows it before starting its thread, and its handler
	 * dismisses it on the outcome codes.
	 */
	ProgressDialog progressDialog;
	/**
	 * Written by the backup thread and read by BackupHandler on the UI thread for the progress
	 * text.
	 */
	int nowbackupimage = 0;
	Handler backupHandler = new BackupHandler();
	String path;
	ImageDownloader imageDownloader;
	int allii;
	List<String> moredownloadlink;
	List<String> moredownloadtitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		LogCatBroadcaster.start(this);

		super.onCreate(savedInstanceState);

		new ThemeHelper(this).setTheme();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = this.getIntent();
		local = intent.getBooleanExtra("local", false);// 是否是加载本地资源

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Landscape is forced only for web reading, never for a local archive, whatever the
		// setting says.
		Formatfa.isori = settings.getBoolean(Settings.Sscreen, false) && !local;

		// 如果设置横屏

		if (Formatfa.isori)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Must precede init, whose findViewById calls need this layout.
		setContentView(R.layout.comicread);
		
		// 帮助界面
		Boolean showHelp = settings.getBoolean("fread1.6.1", true);

		// Shown on every start until the user confirms once, which stores false under the same key
		// through HelpDismissListener.
		if (showHelp)
			Formatfa
					.Fdialog(
							ComicRead.this,
							"帮助",
							"可先点下载,再按返回键就可以后台下载,这时一边看一边下载更好。\n\n点击页数可跳页\n\n两个手指同时往不同的方向拖动,往里缩小,往外放大\n\n按手机的菜单键可调出菜单\n\n两个左右按扭是上一页或下一页\n\n画面是白色，就是在加载中,请耐心等待",
							"确定", null, new HelpDismissListener(settings),
							null);

		// 获取屏幕大小

		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Stored before init because init sizes the side buttons from it; a 1080-pixel-wide screen
		// gives 154-pixel buttons.
		Formatfa.screenw = dm.widthPixels;
		Formatfa.screenh = dm.heightPixels;
		init();

		if (local) {
			loadlocal(intent.getStringExtra("path"));
		} else {

			this.url = "http://m.chuixue.com" + intent.getStringExtra("comicurl");
			ComicChapter = intent.getStringExtra("cchapter");
			Comicname = intent.getStringExtra("cname");
			this.loadpage();
		}
	}

	private void init() {
		imageView = (TouchView) this.findViewById(R.id.read_image);
		page = (TextView) this.findViewById(R.id.read_page);
		upButton = (Button) findViewById(R.id.read_up);
		down = (Button) findViewById(R.id.read_down);
		popbutton = (Button) findViewById(R.id.read_pop);
		imageDownloader = new ImageDownloader(this);

		int b = Formatfa.screenw / 7;
		upButton.setWidth(b);
		down.setWidth(b);
		popbutton.setOnClickListener(new PopMenuListener());

		upButton.setOnClickListener(new PreviousPageListener());
		page.setOnClickListener(new PageNumberClickListener());
		down.setOnClickListener(new NextPageListener());
	}

	class HelpDismissListener implements DialogInterface.OnClickListener {
		private final SharedPreferences sp;

		public void onClick(DialogInterface dialog, int which) {

			sp.edit().putBoolean("fread1.6.1", false).commit();
		}

		HelpDismissListener(SharedPreferences sp) {

			this.sp = sp;

		}
	}

	class PageNumberClickListener implements View.OnClickListener {
		public void onClick(View v) {

			dumpPage();
		}
	}

	class PreviousPageListener implements View.OnClickListener {
		public void onClick(View v) {

			// Stops at page 0; a cached page is decoded from disk, otherwise it is handed to the
			// downloader.
			if (nowimage > 0) {
				nowimage--;

				if (!local) {
					String path = Formatfa.Comic
							+ imageurl.get(nowimage).hashCode();
					File f = new File(path);

					if (f.exists())
						loadedimage(nowimage, false);
					else
						loadimage(nowimage);
				} else
					loadedimage(nowimage, true);
			}
		}
	}

	class NextPageListener implements View.OnClickListener {
		public void onClick(View v) {

			// The upper bound is size minus one, so with 12 pages the last reachable index is 11.
			if (nowimage < imageurl.size() - 1) {
				nowimage++;

				if (!local) {

					String path = Formatfa.Comic
							+ imageurl.get(nowimage).hashCode();
					File f = new File(path);

					if (f.exists())
						loadedimage(nowimage, false);
					else
						loadimage(nowimage);
				} else
					loadedimage(nowimage, true);
			}
		}
	}

	class PopMenuListener implements View.OnClickListener {
		public void onClick(View v) {
			AlertDialog.Builder menu = new AlertDialog.Builder(ComicRead.this);
			// Item positions map directly onto the switch cases below.
			menu.setItems(new String[] { "跳页", "保存图片", "转屏", "下载全部", "备份" },
					new MenuItemListener());
			menu.show();
		}

		class MenuItemListener implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {

				case 0:
					dumpPage();
					break;
				case 1:
					saveimg();
					break;
				case 2:
					// The flag is flipped after each request, so the next press restores the other
					// orientation.
					if (!Formatfa.isori)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					Formatfa.isori = !Formatfa.isori;
					break;
				case 3:
					// An archive has no chapter address to download.
					if (local)
						break;
					// Strips as many leading characters from url as MainActivity.main has and
					// passes the rest to DownLoadComic.
					DownLoadComic d = new DownLoadComic(ComicRead.this,
							new String[] { url.substring(MainActivity.main
									.length()) });
					d.startDownload(0);
					break;
				case 4:
					// Backup reads the web cache files named by url hash, so it does nothing for
					// an archive.
					if (!local)
						backup();
					break;
				}

			}
		}
	}

	class LoadPageTask implements Runnable {
		public void run() {
			// Code 0 is sent first so the progress dialog is up before the blocking download
			// begins.
			loadPageH.sendEmptyMessage(0);

			// Fails when the download returns null or the page yields no image urls.
			Boolean b = loadcomicinfo(Formatfa.download(url, true));

			if (b == false)
				loadPageH.sendEmptyMessage(2);

			else
				loadPageH.sendEmptyMessage(1);
		}
	}

	class LoadPageHandler extends Handler {
		public void handleMessage(Message msg) {

			// Codes: 0 shows the dialog, 1 shows the first page, 2 offers retry or leaving the
			// activity.
			if (msg.what == 0)
				progressDialog = ProgressDialog.show(ComicRead.this, "加载中....",
						"加载连接..");

			if (msg.what == 1) {
				progressDialog.dismiss();
				uplist();
			}

			if (msg.what == 2) {
				progressDialog.dismiss();
				Formatfa.Fdialog(ComicRead.this, "加载失败@_©", "请检查你的网络*_*",
						"重新加载", "取消加载", new RetryLoadListener(),
						new CancelLoadListener());
			}

			super.handleMessage(msg);
		}

		class RetryLoadListener implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				// Retrying restarts the whole load on a new thread.
				loadpage();
			}
		}

		class CancelLoadListener implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}
	}

	private void loadpage() {
		if (url != null) {
			new Thread(new LoadPageTask()).start();
		}
	}

	/**
	 * Runs on the worker thread and sets imageurl and len as side effects; false for a null page
	 * or an empty url list.
	 */
	Boolean loadcomicinfo(String a) {

		if (a == null)
			return false;

		imageurl = DownLoadComic.getComicImageUrl(a);
		len = imageurl.size();
		return len > 0;
	}

	private void uplist() {
		// After a fresh load nowimage is 0, so this opens the first page from cache or starts its
		// download.
		String path = Formatfa.Comic
				+ imageurl.get(nowimage).hashCode();
		File file = new File(path);

		if (!file.exists())
			this.loadimage(nowimage);
		else
			loadedimage(nowimage, false);
	}

	/**
	 * The label and nowimage are updated before the url and view are handed to imageDownloader.
	 */
	void loadimage(int a) {
		page.setText(a + "/" + imageurl.size());
		this.nowimage = a;

		imageDownloader.download(imageurl.get(a), imageView);
	}

	void dumpPage() {

		// Labels run "0" to "n-1", so the chosen item index is the page index itself.
		String[] m = new String[imageurl.size()];
		for (int i = 0; i < imageurl.size(); i++) {
			m[i] = i + "";
		}

		AlertDialog.Builder menu = new AlertDialog.Builder(ComicRead.this);

		menu.setTitle("跳页");

		menu.setItems(m, new JumpPageListener());
		menu.setPositiveButton("取消", null);
		menu.show();
	}

	class JumpPageListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {

			// 如果不是本地加载
			if (!local) {
				String path = Formatfa.Comic
						+ imageurl.get(which).hashCode();
				File f = new File(path);
				if (f.exists())
					loadedimage(which, false);
				else
					loadimage(which);
			} else
				loadedimage(which, true);
		}
	}

	void saveimg() {

		LinearLayout m = new LinearLayout(this);
		EditText t = new EditText(this);
		// Default name has no separator between chapter and page, e.g. name "A", chapter "B", page
		// 3 gives "A_B3".
		t.setText(Comicname + "_" + ComicChapter + nowimage);
		m.addView(t);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		ad.setView(m);

		ad.setTitle("保存图片");
		ad.setMessage("输入保存文件名");

		ad.setNegativeButton("保存", new SaveImageListener(t));

		ad.setNeutralButton("取消", null);

		ad.show();

	}

	class SaveImageListener implements DialogInterface.OnClickListener {
		private final EditText nameInput;

		public void onClick(DialogInterface dialog, int which) {

			// Decodes the current page from its file rather than from the view, so a page not yet
			// on disk yields null.
			Bitmap settbm;
			if (!local) {

				String url = imageurl.get(nowimage);
				settbm = BitmapFactory.decodeFile(Formatfa.Comic
						+ url.hashCode());
			} else
				settbm = BitmapFactory.decodeFile(imageurl.get(nowimage));

			// The name typed by the user is placed under Formatfa.imgpath with ".png" appended.
			String s = Formatfa.imgpath + nameInput.getText().toString()
					+ ".png";

			if (settbm == null)

				Toast.makeText(ComicRead.this, "保存失败！！图片可能还没加载完€_€",
						Toast.LENGTH_LONG).show();

			else if (Formatfa.bitmaptosd(settbm, s))

				Toast.makeText(ComicRead.this, "保存   " + s + "  成功!",
						Toast.LENGTH_LONG).show();

			else
				Toast.makeText(ComicRead.this, "保存失败!", Toast.LENGTH_LONG)
						.show();
		}

		SaveImageListener(EditText t) {
			nameInput = t;

		}
	}

	/**
	 * The parameter shadows the field; it picks between a direct path and a web cache name.
	 * nowimage and the label change before decoding, so a null decode leaves the previous bitmap
	 * shown under the new page number.
	 */
	void loadedimage(int a, boolean local) {
		String path;
		if (local)
			path = imageurl.get(a);
		else
			path = Formatfa.Comic + imageurl.get(a).hashCode();

		nowimage = a;
		page.setText(a + "/" + imageurl.size());

		Bitmap settbm;
		try {
			settbm = BitmapFactory.decodeFile(path);

			if (settbm == null)
				return;
		} catch (OutOfMemoryError e) {
			Toast.makeText(ComicRead.this, "内存不足>_<", 200).show();

			// On running out of memory the placeholder drawable replaces the page.
			imageView.setImageResource(R.drawable.loading);
			return;
		}

		imageView.setImageBitmap(settbm);
	}

	/**
	 * A plain file with the folder's name is removed, then the folder is created. Every page must
	 * already be cached before any writing starts; the first missing one ends with a toast and
	 * false. A started backup returns null, its result arriving through BackupHandler.
	 */
	Boolean backup() {
		String file = Formatfa.backup + Comicname;
		File f = new File(file);

		if (f.isFile())
			f.delete();

		if (!f.isDirectory())
			f.mkdirs();

		extractedCount = 0;
		while (extractedCount < imageurl.size()) {

			String path = Formatfa.Comic
					+ imageurl.get(extractedCount).hashCode();
			File cached = new File(path);
			if (!cached.isFile()) {
				Toast.makeText(ComicRead.this, "没有下载完", 200).show();

				return false;
			}
			extractedCount++;

		}
		progressDialog = ProgressDialog.show(this, "备份中..", ",请稍后...");

		nowbackupimage = 0;

		new Thread(new BackupTask()).start();

		return null;
	}

	/**
	 * Writes one zip entry per page named by its index, "0.png", "1.png" and so on, into
	 * Formatfa.backup plus name plus "/" plus chapter plus ".ffmcm"; any IOException sends code 2
	 * and stops the thread.
	 */
	class BackupTask implements Runnable {
		public void run() {
			ZipOutputStream zipOutputStream;

			OutputStream os;
			try {

				String zipFileName = Formatfa.backup + Comicname + "/"
						+ ComicChapter + ".ffmcm";

				os = new FileOutputStream(zipFileName);

				zipOutputStream = new ZipOutputStream(os);

			} catch (FileNotFoundException e1) {
				backupHandler.sendEmptyMessage(2);
				return;

			}

			for (int i = 0; i < imageurl.size(); i++) {
				// The handler reads nowbackupimage when it runs, so the count shown is whatever
				// entry had finished by then.
				backupHandler.sendEmptyMessage(0);

				// 利用zipOutputStream对象的putnextEntry()方法新建Zip文件项
				try {
					// 生成压缩文件项对象ZipEntry，参数表示 入口名

					ZipEntry zipEntry = new ZipEntry(i + ".png");

					// 创建新的Zip文件项并定位到该文件项

					zipOutputStream.putNextEntry(zipEntry);
				} catch (IOException io) {
					backupHandler.sendEmptyMessage(2);
					return;
				}

				try {
					zipOutputStream.write(Formatfa.Filetobyte(Formatfa.Comic
							+ imageurl.get(i).hashCode()));
				} catch (IOException io) {
					backupHandler.sendEmptyMessage(2);
					return;
				}

				nowbackupimage = i;
			}
			try {
				// Finish, flush and both closes run in order, each with its own failure report
				// before success is sent.
				zipOutputStream.finish();
			} catch (IOException e) {
				backupHandler.sendEmptyMessage(2);
				return;
			}
			try {
				zipOutputStream.flush();
			} catch (IOException e) {
				backupHandler.sendEmptyMessage(2);
				return;
			}
			try {
				zipOutputStream.close();
			} catch (IOException e) {
				backupHandler.sendEmptyMessage(2);
				return;
			}
			try {
				os.close();
			} catch (IOException e) {
				backupHandler.sendEmptyMessage(2);
				return;
			}

			backupHandler.sendEmptyMessage(1);
		}
	}

	class BackupHandler extends Handler {
		public void handleMessage(Message msg) {
			// Codes: 0 updates progress, 2 reports an error, 1 reports completion.
			if (msg.what == 0)
				progressDialog.setMessage(nowbackupimage + "/"
						+ imageurl.size());

			if (msg.what == 2) {
				progressDialog.dismiss();

				Formatfa.Fdialog(ComicRead.this, "备份错误@_©", "*_*", "确定", null,
						null, null);

			}
			if (msg.what == 1) {
				progressDialog.dismiss();
				Formatfa.Fdialog(ComicRead.this, ">_<", "备份完了!", "嗯嗯", null,
						null, null);
			}
			super.handleMessage(msg);
		}

	}

	private Boolean loadlocal(String url) {
		// The dialog is shown first so that every early failure below can dismiss it through code
		// 1.
		progressDialog = ProgressDialog.show(this, "加载中", "请稍后...");

		if (url == null || TextUtils.isEmpty(url)) {
			localHandler.sendEmptyMessage(1);
			return false;
		}

		Enumeration<? extends ZipEntry> zipEntries;
		ZipFile zipFile;
		try {
			File file = new File(url);
			zipFile = new ZipFile(file);

			zipEntries = zipFile.entries();
		} catch (IOException e) {
			localHandler.sendEmptyMessage(1);
			return false;
		}
		// The cache folder depends only on the archive path, e.g. the same path always maps to the
		// same folder.
		savepath = Formatfa.LocalCache + url.hashCode();

		// Entry count, used as the progress denominator in "extractedCount/len".
		len = zipFile.size();
		if (len <= 0) {
			localHandler.sendEmptyMessage(1);
			return false;
		}

		extractedCount = 0;

		// Filled by the extraction thread in entry order, which becomes page order.
		imageurl = new ArrayList<String>();
		File f = new File(savepath);
		if (!f.exists())
			f.mkdirs();

		new Thread(new ExtractZipTask(zipEntries, zipFile)).start();
		return true;
	}

	class ExtractZipTask implements Runnable {
		private final Enumeration<? extends ZipEntry> entries;
		private final ZipFile zipFile;

		public void run() {
			while (entries.hasMoreElements()) {
				// Incremented before the entry is handled, so the first entry already shows
				// "1/len".
				extractedCount++;
				ZipEntry zipEntry = entries.nextElement();

				String filePath = savepath + "/" + zipEntry.getName();
				// An entry whose name leads out of the cache folder, such as "../x.png", aborts
				// the whole load.
				if (!isInsideFolder(savepath, filePath)) {
					localHandler.sendEmptyMessage(1);
					return;
				}
				// Added before the existence check so that pages already extracted are still
				// listed.
				imageurl.add(filePath);
				// The cache folder is named by the hash of the archive's path. Reopening the same
				// archive reuses the extracted files.
				if (new File(filePath).exists())
					continue;

				// 读取压缩文件项对象中的文件数据
				InputStream inputStream;
				// 加载该文件项的文件数据

				Bitmap settbm;

				try {
					inputStream = zipFile.getInputStream(zipEntry);

					settbm = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
				} catch (IOException io) {
					localHandler.sendEmptyMessage(1);
					io.printStackTrace();
					return;
				}

				// An entry that does not decode as an image fails the load instead of being
				// skipped.
				if (settbm == null) {
					localHandler.sendEmptyMessage(1);
					return;
				}

				// A page that can't be written aborts the load with the failure message too.
				if (!Formatfa.bitmaptosd(settbm, filePath)) {
					localHandler.sendEmptyMessage(1);
					return;
				}
				localHandler.sendEmptyMessage(0);
			}
			// Reached only when every entry was listed and on disk.
			localHandler.sendEmptyMessage(2);
		}

		ExtractZipTask(Enumeration<? extends ZipEntry> entries, ZipFile zipFile) {
			this.entries = entries;

			this.zipFile = zipFile;

		}
	}

	private boolean isInsideFolder(String base, String filePath) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(filePath).getCanonicalPath();
			// The added separator rejects the base itself and siblings that share its prefix: base
			// "/c/12" refuses "/c/123/a.png". Paths that cannot be resolved count as outside.
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	class LocalLoadHandler extends Handler {
		public void handleMessage(Message msg) {
			// Codes: 0 updates progress, 1 reports a damaged archive and offers leaving, 2
			// announces completion.
			if (msg.what == 0)
				progressDialog.setMessage(extractedCount + "/" + len);
			if (msg.what == 1) {
				progressDialog.dismiss();
				Formatfa.Fdialog(ComicRead.this, "加载失败@_©", "可能文件受损*_*",
						"知道了", null, new FinishActivityListener(),
						new NoOpListener());

			}

			if (msg.what == 2) {
				progressDialog.dismiss();
				Formatfa.Fdialog(ComicRead.this, "加载完成!", "请点击确定", "确定",
						null, new ShowFirstPageListener(), null);
			}

		}

		class FinishActivityListener implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}
		
		class NoOpListener implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}

		class ShowFirstPageListener implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				// The first page is shown only after the user confirms the completion dialog.
				loadedimage(0, true);
			}
		}

	}
}
