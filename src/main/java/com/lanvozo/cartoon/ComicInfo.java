/*
 * Shows one comic's detail page and lets the user read, back up, bookmark or download its
 * chapters. onCreate starts a worker thread that downloads the page and fills the name, cover
 * link, description, metadata and the index-parallel chapterName/chapterLink lists with regexes.
 * The worker then posts to a main-thread Handler, which closes the progress dialog and pushes
 * those fields into the views through uplist. Click listeners read the same fields later, so they
 * only have meaningful data after a load has finished. moredown opens a multi-select dialog whose
 * listeners all share one boolean array of selection flags.
 */
package com.lanvozo.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.LogCatBroadcaster;

/**
 * Fields written by loadcomicinfo on the worker thread are read on the main thread by uplist and
 * the listeners once loadPageH delivers its message.
 */
public class ComicInfo extends Activity {
	String info;
	String lastread;
	String htmldate;
	String iconlink;
	String name;
	String msg = "";
	List<String> chapterName;
	List<String> chapterLink;
	TextView tname;
	ImageView icon;
	TextView tmsg;
	TextView tinfo;
	Button add;
	Button ref;
	Button moredownload;
	ListView lall;
	SharedPreferences prefs;
	Boolean first = false;
	Context context;
	Intent intent;
	ProgressDialog progressDialog;
	/**
	 * Created during construction on the main thread, so both handlers run their messages on the
	 * main looper.
	 */
	Handler loadPageH = new LoadPageHandler();
	Handler errorHandler = new ErrorHandler();
	String relativeUrl;
	String url;
	int lastclick = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		new ThemeHelper(this).setTheme();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.comicinfo);
		this.context = this;
		this.intent = getIntent();
		// The extra is a site-relative path; url is that path behind a fixed host prefix and also
		// names the page cache file used by the refresh button.
		relativeUrl = intent.getStringExtra("url");
		url = relativeUrl;
		url = "http://m.chuixue.com" + this.url;
		// Starting the load before init is allowed because the handler's message can only run on
		// the main looper after onCreate returns, by which time init has bound the views uplist
		// needs.
		this.loadpage();
		this.init();
	}

	/**
	 * Each call shows a new progress dialog and starts a new thread, which is how the refresh and
	 * retry buttons reload.
	 */
	private void loadpage() {
		if (this.url != null) {
			progressDialog = ProgressDialog.show(this.context,
					"请稍后...", "加载章节数据...");
			new Thread(new ComicLoadTask()).start();
		}
	}

	/**
	 * Runs on the worker thread and returns true for any non-null page, even one where no pattern
	 * matched; only a null download counts as failure.
	 */
	Boolean loadcomicinfo(String data) {
		if (data != null) {
			Matcher nameMatcher = Pattern.compile(MyPattern.H1)
					.matcher(data);
			if (nameMatcher.find()) {
				// Drops the first four characters of the H1 match, keeping the text after them.
				name = nameMatcher.group().substring(4);
			}
			Matcher iconlinkMatcher = Pattern.compile(
					"<img src=\"http[^\"]{1,}").matcher(data);
			if (iconlinkMatcher.find()) {
				// Ten characters is the length of the img tag opening plus src=", so only the
				// address after the opening quote is kept.
				iconlink = iconlinkMatcher.group().substring(10);
			}
			Matcher infoMatcher = Pattern.compile(MyPattern.P).matcher(data);
			if (infoMatcher.find()) {
				info = infoMatcher.group();
			}
			Matcher msgMatcher = Pattern.compile(MyPattern.dl).matcher(
					data);
			msg = "";
			// Every dl match is appended with "l>" and a newline, building one HTML string for the
			// metadata view.
			while (msgMatcher.find()) {
				msg = msg
						+ msgMatcher.group()
								+ "l>" + '\n';
			}
			chapterName = new ArrayList<String>();
			chapterLink = new ArrayList<String>();
			Matcher chapterMatcher = Pattern.compile(
					"<li><a href=\"/manhua/[^\n]{1,}").matcher(data);
			// Only the first line that starts with a /manhua/ chapter link is parsed; its entries
			// are split on <li>.
			if (chapterMatcher.find()) {
				String[] chapterTemp = chapterMatcher.group().split("<li>");
				for (int i = 0; i < chapterTemp.length; i++) {
					Matcher temp = Pattern.compile("<a href[^>]{1,}").matcher(
							chapterTemp[i]);
					if (temp.find()) {
						String strtemp = temp.group();
						// Example: for <a href="/manhua/1/2.html">Ch1</a>, end() points at the
						// closing >, so skipping one character and cutting at the next < gives the
						// name Ch1.
						String linktemp = chapterTemp[i].substring(temp.end() + 1);
						// Nine characters is the length of <a href=" and the last character is the
						// closing quote, giving /manhua/1/2.html for the example above.
						strtemp = strtemp.substring(9, strtemp.length() - 1);
						linktemp = linktemp.substring(0, linktemp.indexOf("<"));
						// Name and link are added together so one list position addresses the same
						// chapter in both lists.
						chapterName.add(linktemp);
						chapterLink.add(strtemp);
					}
				}
				loadPageH.sendEmptyMessage(1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Binds views and listeners and shows the help dialog until the user confirms it once.
	 */
	private void init() {
		prefs = getSharedPreferences("LanvoZoGe1.6.1",
				Activity.MODE_PRIVATE);
		tname = (TextView) findViewById(R.id.info_name);
		icon = (ImageView) findViewById(R.id.info_icon);
		tmsg = (TextView) findViewById(R.id.info_msg);
		tinfo = (TextView) findViewById(R.id.info_info);
		lall = (ListView) findViewById(R.id.info_all);
		lall.setCacheColorHint(Color.TRANSPARENT);
		add = (Button) findViewById(R.id.info_addtomycomic);
		ref = (Button) findViewById(R.id.info_ref);
		moredownload = (Button) findViewById(R.id.moredownload);
		moredownload.setOnClickListener(new MoreDownloadClickListener());
		icon.setOnClickListener(new IconClickListener());
		ref.setOnClickListener(new RefreshClickListener());
		add.setOnClickListener(new AddToShelfClickListener());
		lall.setOnItemClickListener(new ChapterClickListener());
		lall.setOnItemLongClickListener(new ChapterLongClickListener());
		// Defaults to true, so the help dialog appears on first run and on every later run until
		// HelpDialogClickListener stores false.
		first = prefs.getBoolean("finfo1.6.1", true);
		if (first) {
			Formatfa.Fdialog(this, "帮助",
					"长按章节可快速下载,建议下载再看,消耗的流量一样,但下载再看效果更佳", "确定", null, new HelpDialogClickListener(), null);
		}
	}
	class MoreDownloadClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			moredown();
		}
	}

	class IconClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			Intent fullImage = new Intent(ComicInfo.this,
					ImageWatch.class);
			// The image path is Formatfa.Comic plus the hash of iconlink. It needs iconlink set by
			// a finished load, so a page without a cover opens nothing.
			if (iconlink == null)
				return;
			fullImage.putExtra("path", Formatfa.Comic
					+ iconlink.hashCode());
			startActivity(fullImage);
		}
	}

	class RefreshClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Deletes the file named by url's hash in the page cache folder under Formatfa.sdpath,
			// then loads again.
			File delcache = new File(Formatfa.sdpath + "网页缓存/"
					+ url.hashCode());
			delcache.delete();
			loadpage();
		}
	}

	class AddToShelfClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			MyBook book = new MyBook();
			book.add(name, url);
			Toast.makeText(ComicInfo.this, "加入书架成功!", Toast.LENGTH_LONG).show();
		}
	}
	class ChapterClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> av, View view, int position,
								long id) {
			Intent intent = new Intent();
			// A backup is looked up as <backup dir>/<comic name>/<chapter name>.ffmcm; when
			// present the user chooses between it and the online chapter.
			File backup = new File(Formatfa.backup
					+ name + "/"
					+ chapterName.get(position) + ".ffmcm");
			if (backup.isFile()) {
				Formatfa.Fdialog(ComicInfo.this, "发现备份",
								"在SD卡中发现备份，是否看备份的？", "看备份", "不了",
						new ViewBackupClickListener(intent, position, backup),
						new ReadOnlineClickListener(intent, position));
			} else {
				intent.setClass(ComicInfo.this,
						ComicRead.class);
				intent.putExtra("cname", name);
				intent.putExtra("cchapter", chapterName.get(position));
				intent.putExtra("comicurl", chapterLink.get(position));
				startActivity(intent);
			}
		}
		class ViewBackupClickListener implements DialogInterface.OnClickListener {
			private final Intent intent;
			private final int position;
			private final File backup;

			ViewBackupClickListener(Intent intent, int position, File backup) {
				this.intent = intent;
				this.position = position;
				this.backup = backup;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The local flag and file path replace comicurl, so the reader opens the backup
				// rather than the web link.
				intent.setClass(ComicInfo.this,
						ComicRead.class);
				intent.putExtra("cname", name);
				intent.putExtra("local", true);
				intent.putExtra("cchapter", chapterName.get(position));
				intent.putExtra("path", backup.getAbsolutePath());
				startActivity(intent);
			}
		}
		class ReadOnlineClickListener implements DialogInterface.OnClickListener {
			private final Intent intent;
			private final int position;

			ReadOnlineClickListener(Intent intent, int position) {
				this.intent = intent;
				this.position = position;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				intent.setClass(ComicInfo.this,
						ComicRead.class);
				intent.putExtra("cname", name);
				intent.putExtra("cchapter", chapterName.get(position));
				intent.putExtra("comicurl", chapterLink.get(position));
				startActivity(intent);
			}
		}
	}
	class ChapterLongClickListener implements OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> av, View view, int position, long id) {
			// Downloads just the pressed chapter; returning true consumes the long press so the
			// normal click does not also open the reader.
			new DownLoadComic(context, new String[]{chapterLink.get(position)}).startDownload(0);
			return true;
		}
	}

	class HelpDialogClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			prefs.edit().putBoolean("finfo1.6.1", false).commit();
		}
	}

	/**
	 * Null fields are shown as a placeholder so Html.fromHtml never gets null, then the chapter
	 * list is rebuilt from chapterName.
	 */
	void uplist() {
		if (name == null) {
			name = "暂无";
		}
		if (msg == null) {
			msg = "暂无";
		}
		if (info == null) {
			info = "暂无";
		}
		tname.setText(Html.fromHtml(name));
		tmsg.setText(Html.fromHtml(msg));
		tinfo.setText(Html.fromHtml(info));
		if (iconlink != null)
			new ImageDownloader(this).download(iconlink, icon);
		lall.setAdapter(new ArrayAdapter(this, R.layout.item_simple,
				R.id.item_simple_text, chapterName));
		Formatfa.setListViewHeightBasedOnChildren(lall);
	}

	/**
	 * The selection array is sized to chapterName when the dialog opens and is shared by the
	 * select-all button, the adapter, the row toggles and the download button.
	 */
	void moredown() {
		lastclick = 0;
		final List<String> downlinks = new ArrayList<String>();
		final boolean[] s = new boolean[chapterName.size()];
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		Button b = new Button(context);
		ListView lv = new ListView(context);
		b.setText("全选");
		b.setOnClickListener(new SelectAllClickListener(lv, s));
		ll.addView(b);
		ll.addView(lv);
		lv.setAdapter(new MoreDownLoadAdapter(context, chapterName, s));
		lv.setOnItemClickListener(new ChapterToggleListener(lv, s));
		builder.setView(ll);
		builder.setPositiveButton("下载", new DownloadSelectedClickListener(s, downlinks));
		builder.setNegativeButton("取消", new CancelClickListener());
		builder.show();
	}
	class SelectAllClickListener implements OnClickListener {
		private final ListView lv;
		private final boolean[] s;

		SelectAllClickListener(ListView lv, boolean[] s) {
			this.lv = lv;
			this.s = s;
		}

		/**
		 * Despite its label, each press inverts every flag rather than setting them all: [true,
		 * false] becomes [false, true].
		 */
		@Override
		public void onClick(View v) {
			// Scroll position is saved before setAdapter and restored after it, since replacing
			// the adapter would otherwise jump the list back to the top.
			int firstItemIndex = lv.getFirstVisiblePosition();
			View v2 = lv.getChildAt(0);
			int topOffset = v2 == null ? 0 : v2.getTop();
			for (int i = 0; i < s.length; i++) {
				s[i] = !s[i];
			}
			lv.setAdapter(new MoreDownLoadAdapter(context, chapterName,
					s));
			lv.setSelectionFromTop(firstItemIndex, topOffset);
		}
	}
	class MoreDownLoadAdapter extends BaseAdapter {
		List<String> list;
		boolean[] s;

		MoreDownLoadAdapter(Context context, List<String> list, boolean[] s) {
			this.notifyDataSetChanged();
			this.list = list;
			this.s = s;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView txt = new TextView(context);
			txt.setText(this.list.get(position));
			if (s[position]) {
				txt.setTextColor(Color.RED);
			} else {
				txt.setTextColor(Color.BLACK);
			}
			return txt;
		}
	}
	class ChapterToggleListener implements OnItemClickListener {
		private final ListView lv;
		private final boolean[] s;

		ChapterToggleListener(ListView lv, boolean[] s) {
			this.lv = lv;
			this.s = s;
		}

		@Override
		public void onItemClick(AdapterView<?> av, View view,
								int position, long id) {
			int firstItemIndex = lv.getFirstVisiblePosition();
			View v2 = lv.getChildAt(0);
			int topOffset = v2 == null ? 0 : v2.getTop();
			// Flips only the tapped chapter's flag, then redraws with the saved scroll position,
			// as the select-all button does.
			s[position] = !s[position];
			lv.setAdapter(new MoreDownLoadAdapter(context, chapterName,
					s));
			lv.setSelectionFromTop(firstItemIndex, topOffset);
		}
	}
	class DownloadSelectedClickListener implements DialogInterface.OnClickListener {
		private final boolean[] s;
		private final List<String> downlinks;

		DownloadSelectedClickListener(boolean[] s, List<String> downlinks) {
			this.s = s;
			this.downlinks = downlinks;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			for (int i = 0; i < chapterName.size(); i++) {
				if (s[i]) {
					downlinks.add(chapterLink.get(i));
				}
			}
			new DownLoadComic(context, downlinks).startDownload(0);
		}
	}
	class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	class ComicLoadTask implements Runnable {
		@Override
		public void run() {
			if (!loadcomicinfo(Formatfa.download(url, true))) {
				loadPageH.sendEmptyMessage(2);
			} else {
				loadPageH.sendEmptyMessage(1);
			}
		}
	}

	class LoadPageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				progressDialog.dismiss();
				uplist();
			}
			if (msg.what == 2) {
				progressDialog.dismiss();
				Formatfa.Fdialog(ComicInfo.this, "加载失败@_©",
						"请检查你的网络*_*", "重新加载", "取消加载", new LoadRetryListener(), new LoadCancelListener());
			}
			super.handleMessage(msg);
		}
		class LoadRetryListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retrying calls loadpage again, which opens a fresh progress dialog and worker
				// thread.
				loadpage();
			}
		}
		class LoadCancelListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}
	}
	class ErrorHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Uses code 0 for failure and 1 for success, unlike loadPageH, which uses 2 for
			// failure.
			if (msg.what == 0) {
				progressDialog.dismiss();
				Formatfa.Fdialog(ComicInfo.this, "加载失败@_©",
						"请检查你的网络*_*", "重新加载", "取消加载", new ErrorRetryListener(), new ErrorCancelListener());
			}
			if (msg.what == 1) {
				progressDialog.dismiss();
				uplist();
			}
			super.handleMessage(msg);
		}
		class ErrorRetryListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadpage();
			}
		}
		class ErrorCancelListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}
	}
}
