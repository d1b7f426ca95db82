/*
 * Shows the comic site's front page as three lists (hot, end, color) plus the saved comics, all in
 * one ListView whose contents follow the field mode. onCreate fixes the SD path, wires views and
 * preferences, reads the saved comics, then downloads the front page on a worker thread. The
 * worker parses it into nine parallel lists and posts a result code to MainLoadHandler, which
 * fills the list on the UI thread. Tapping an item passes the link at that position and mode to
 * ComicInfo, while the options menu opens local files, refreshes or kills the process.
 */
package com.lanvozo.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.LogCatBroadcaster;

public class MainActivity extends Activity {
	/**
	 * Its hash code names the file that refresh, retry and the update prompt delete, and its
	 * length is the prefix cut from saved links.
	 */
	public static String main = "http://m.chuixue.com";
	ListView listView;
	List<String> hot,end,color;
	List<String> hotname,endname,colorname;
	SharedPreferences sp;
	FileChoose fc;
	Context context;
	Button hotbutton,endbutton,colorbutton,mycomic;
	ThemeHelper theme;
	List<String> hotstate,endstate,colorstate;
	int len;
	/**
	 * Which list is showing: 0 hot, 1 end, 2 color, 3 saved comics; set by uplist and read by the
	 * click, long-click and adapter code to pick the matching list.
	 */
	int mode;
	List<String> mycomicnamelink;
	List<String> mycomicname;
	int pageIndex;
	
	ProgressDialog progressDialog;
	
	/**
	 * These handlers are built with the activity on the UI thread, so messages posted from the
	 * loader thread are handled there, where dialogs and the list may be touched.
	 */
	Handler loadMainH =  new MainLoadHandler();
	Handler loadResultHandler = new LoadResultHandler();
	Handler chooseMcm = new FileChooseHandler();
	Handler emptyHandler = new EmptyHandler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		theme = new ThemeHelper(this);
		theme.setTheme(); 
		setContentView(R.layout.main);
		context = this;
		//检查sd卡
		checkSD();
		init();
		// MyBook builds its file paths from Formatfa.sdpath when constructed, so this must follow
		// checkSD, which may replace that path.
		loadmycomic();
		loadpage();
	}
	private void checkSD() {
		// Keeps sdpath if it exists, else switches to /sd/ when that exists; if neither exists
		// only a dialog is shown and startup goes on.
		if (new File(Formatfa.sdpath).exists());
		else if (new File("/sd/").exists())
			Formatfa.sdpath = "/sd/";
		else
			Formatfa.Fdialog(context, "错误", "检查到你的SD卡不可用*_*", "额", null, null, null);
	}
	private void loadpage() {
		// The dialog stays up until a handler dismisses it after the worker reports back.
		progressDialog = ProgressDialog.show(context, "请稍后...","加载首页数据...");
		new Thread(new MainPageLoader()).start();
			
	}
	class MainPageLoader implements Runnable {
		public void run() {
			// Runs off the UI thread because it downloads; parsing also happens here, and only
			// code 1 (parsed) or 2 (no data) is posted back.
			String s = Formatfa.download("http://m.chuixue.com", true);
			if (!loadmainpage(s)) {
				loadMainH.sendEmptyMessage(2);
				return;
			}
			loadMainH.sendEmptyMessage(1);
		}
	}
	class MainLoadHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				progressDialog.dismiss();
				uplist(0);
			}
			if (msg.what == 2) {
				progressDialog.dismiss();
				String message = "加载首页数据失败,请检查你的网络,开数据了吗*_*";
				Formatfa.Fdialog(context, "*_*,)", message, "知道", null, null,  null);
			}
			super.handleMessage(msg);
		}
	}
	class LoadResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				progressDialog.dismiss();
				String name = Formatfa.NetPage+main.hashCode();
				new File(name).delete();
				String message = "请检查你的网络*_*\n如果网络确定没问题,可能是服务器出错,请过几个小时后重试";
				// Retry calls loadpage again; the cancel listener does nothing.
				Formatfa.Fdialog(MainActivity.this, "加载失败@_©", message, "重新加载", "取消加载", new RetryClickListener(), new CancelClickListener());
			}
			if (msg.what == 1) {
				progressDialog.dismiss();
				uplist(0);
			}
			super.handleMessage(msg);
		}
		class CancelClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		}
		class RetryClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadpage();
			}
		}
	}
	
	/**
	 * Returns false only for null or empty data, leaving the previous lists in place; otherwise it
	 * replaces all nine lists and returns true even when no pattern matches.
	 */
	private Boolean loadmainpage(String data) {
		
		if (data == null || data.length() ==0)
			return false;
		
		hot = new ArrayList<String>();
		end = new ArrayList<String>();
		color = new ArrayList<String>();
		hotname = new ArrayList<String>();
		endname = new ArrayList<String>();
		colorname = new ArrayList<String>();
		hotstate = new ArrayList<String>();
		endstate = new ArrayList<String>();
		colorstate = new ArrayList<String>();
		
		Pattern pattern = Pattern.compile(MyPattern.MainComicLink);
		Matcher matcher = pattern.matcher(data);
		int i = 0;
		// Matches are split by order of appearance: indexes 0-10 go to hot, 12-22 to end and 24
		// onward to color, while matches 11 and 23 go nowhere. The two loops below use the same
		// split, so item k of a link list lines up with item k of its name and state lists as long
		// as the three patterns match in the same order.
		while (matcher.find()) {
			if (i<11)
				hot.add(matcher.group());
			if (i>11 && i<23)
				end.add(matcher.group());
			if (i>23)
				color.add(matcher.group());
			i++;
		}
		pattern = Pattern.compile(MyPattern.H3);
		matcher = pattern.matcher(data);
		i=0;
		while (matcher.find()) {
			if (i<11)
				hotname.add(matcher.group());
			if (i>11 && i<23)
				endname.add(matcher.group());
			if (i>23)
				colorname.add(matcher.group());
			i++;
		}
		pattern = Pattern.compile(MyPattern.P);
		matcher = pattern.matcher(data);
		i=0;
		while (matcher.find()) {
			if (i<11)
				hotstate.add(matcher.group());
			if (i>11 && i<23)
				endstate.add(matcher.group());
			if (i>23)
				colorstate.add(matcher.group());
			i++;
		}
		
		return true;
	}
	void loadmycomic() {
		MyBook book = new MyBook();
		mycomicnamelink = book.getLink();
		mycomicname = book.getTitle();
	}
	private void init() {
		endbutton = (Button) findViewById(R.id.end);
		hotbutton = (Button) findViewById(R.id.hot);
		colorbutton = (Button) findViewById(R.id.color);
		mycomic = (Button) findViewById(R.id.mycomic);
		hotbutton.setOnClickListener(new HotClickListener());
		colorbutton.setOnClickListener(new ColorClickListener());
		endbutton.setOnClickListener(new EndClickListener());
		mycomic.setOnClickListener(new MyComicClickListener());
			
		listView = (ListView) findViewById(R.id.main_list);
		listView.setOnItemClickListener(new ComicItemClickListener());
		listView.setOnItemLongClickListener(new MyComicLongClickListener());
		// Holds the last-start stamp, the first-run flag and setting_ori.
		sp = getSharedPreferences("LanvoZoGe1.6.1", Activity.MODE_PRIVATE);
		Date date = new Date();
		// Year, month, day and hour make one number, YYYYMMDDHH. Stamps of one day differ by 23 at
		// most, so a difference of 24 or more against the stored value means a later day and
		// triggers the update prompt.
		long thisday = (((date.getYear()+1900)*100L+date.getMonth()+1)*100+date.getDate())*100+date.getHours();
		long lastday = sp.getLong("lasttime", 0);
		// The new stamp is stored before the comparison, so the prompt measures the gap since the
		// previous start; a lastday of 0 means no earlier start and gives no prompt.
		sp.edit().putLong("lasttime", thisday).commit();
		if((thisday-lastday)>=24 && lastday!=0) {
			System.out.println("大过24小时更新!");
			String message = "首页数据过了一天,是否更新首页数据?(更新后才能看到漫画的最新)";
			Formatfa.Fdialog(this, "更新提示", message, "立即更新", "取消", new UpdateClickListener(), null);
		}
		// Both first-run dialogs appear on every start until KnowClickListener, attached to the
		// first one, stores true under this key.
		if (!sp.getBoolean("LanvoZoGe1.6.1", false)) {
			Formatfa.Fdialog(this, "⁽˙³˙⁾◟(๑•́ ₃ •̀๑)◞⁽˙³˙⁾", "万漫阁1.6.1\n\n漫画资源来源于网络", "我知道了", null, new KnowClickListener(), null);
			Formatfa.Fdialog(this, "关于", FormatFaUtils.getAssetsString(this, "guanyu.txt"), "确定", "更新", null, new GuanyuClickListener());
		}
		Formatfa.isori = sp.getBoolean("setting_ori", false);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Formatfa.screenw = metrics.widthPixels;
		Formatfa.screenh = metrics.heightPixels;
		// Creates the page, backup, image and comic folders when absent; mkdirs also creates
		// missing parent folders.
		File f = new File(Formatfa.NetPage);
		if(!f.exists())
			f.mkdirs();
		f = new File(Formatfa.backup);
		if(!f.exists())
			f.mkdirs();
		f = new File(Formatfa.imgpath);
		if(!f.exists())
			f.mkdirs();
		f = new File(Formatfa.Comic);
		if(!f.exists())
			f.mkdirs();
	}
	
	/**
	 * Swaps in a new adapter for the chosen list. Mode 3 passes the saved titles as both names and
	 * states, so each title fills both text views. A value outside 0-3 changes mode but keeps the
	 * old adapter.
	 */
	void uplist(int m) {
		mode=m;
		if(m==0){
			FormatFaAdapter a = new FormatFaAdapter(hotname,hotstate);
			listView.setAdapter(a);
		}
		if(m==1){
			FormatFaAdapter a = new FormatFaAdapter(endname,endstate);
			listView.setAdapter(a);
		}
		if(m==2){
			FormatFaAdapter a = new FormatFaAdapter(colorname,colorstate);
			listView.setAdapter(a);
		}
		if(m==3){
			FormatFaAdapter a = new FormatFaAdapter(mycomicname,mycomicname);
			listView.setAdapter(a);
		}
		Formatfa.setListViewHeightBasedOnChildren(listView);
	}
	
	class MyComicClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Rereads both files first so the list reflects their current contents.
			loadmycomic();
			uplist(3);
		}
	}
	class MyComicLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Deleting is offered only in the saved-comics view, where the long press is consumed so
			// that no item click follows it.
			if (mode == 3) {
				AlertDialog.Builder adi = new AlertDialog.Builder(MainActivity.this);
				adi.setTitle(mycomicname.get(position));
				adi.setItems(new String[]{"删除"}, new DeleteClickListener(position));
				adi.show();
			}
			return mode == 3;
		}
		class DeleteClickListener implements DialogInterface.OnClickListener {
			// list position of the comic to delete
			int position;
			DeleteClickListener(int position) {
				this.position = position;
			}
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A fresh MyBook rereads both files; position indexes its title list, the same
				// list the adapter shows, so remove drops that entry from both files and save
				// rewrites them before the view is rebuilt.
				MyBook book = new MyBook();
				book.remove(position);
				loadmycomic();
				uplist(3);
			}
		}
	}
	class ComicItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent=new Intent();    
			intent.setClass(MainActivity.this, ComicInfo.class);


			String link = null;
			// Position maps into the link list for the list on screen; for modes 0-2 this holds
			// because names and links were split with the same indexes in loadmainpage.
			if(mode==0) {
				link = hot.get(position);
			}
			if(mode==1) {
				link = end.get(position);
			}
			if(mode==2) {
				link = color.get(position);
			}
			if(mode==3) {
				link = mycomicnamelink.get(position);
				// Cuts the first main.length() characters (20), so a saved link of main followed
				// by "/abc" is passed as "/abc"; the link must start with main, and one shorter
				// than 20 characters throws.
				link = link.substring(main.length());
			}
			intent.putExtra("url", link);
			startActivity(intent);
		}
	}
	

	class FormatFaAdapter extends BaseAdapter {
		LayoutInflater inflater;
		ImageDownloader image;
		List<String> Lname;
		List<String> Lstate;
		FormatFaAdapter(List<String> l,List<String> s) {
			Lname = l;
			Lstate = s;
			inflater = (LayoutInflater) MainActivity.this.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			image = new ImageDownloader(MainActivity.this);
		}
		@Override
		public int getCount() {
			return Lname == null ? 0 : Lname.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			LinearLayout v = (LinearLayout) inflater.inflate(R.layout.comic_item,null);
			TextView name = (TextView) v.findViewById(R.id.comic_name);
			TextView now = (TextView) v.findViewById(R.id.comic_now);
			String h1 = null;
			if(Lname!=null) {
				h1 = Lname.get(position);
				// For scraped entries the first 4 characters of a name and 3 of a state are
				// dropped, e.g. a 10-character name shows its last 6; strings at or under that
				// length and every saved entry (mode 3) are shown whole.
				if (h1.length()>4 && mode!=3)
					h1 = h1.substring(4);
				name.setText(h1);
			}
			if (Lstate!=null) {
				h1 = Lstate.get(position);
				if (h1.length()>3 && mode!=3)
					h1 = h1.substring(3);
				now.setText(h1);
			}
			return v;
		}
		
	}
	class HotClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			uplist(0);
		}
	}
	class ColorClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			uplist(2);
		}
	}
	class EndClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			uplist(1);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(1,1,1,"本地阅读");
		menu.add(2,2,2,"保存的图片");
		menu.add(3,3,3,"刷新数据");
		menu.add(7,7,7,"完全退出");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 7 ends the process at once, skipping the normal activity shutdown.
		if (item.getItemId()==7)
			android.os.Process.killProcess(android.os.Process.myPid());
		if (item.getItemId()==1) {
			// Both choosers report through chooseMcm; fc is kept in a field because
			// FileChooseHandler reads the picked path from the most recent one.
			fc = new FileChoose(this, "本地阅读",chooseMcm,2);
			fc.setFirstPath(Formatfa.backup);
			fc.show();
		}
		if (item.getItemId()==2) {
			fc = new FileChoose(this, "本地保存图片",chooseMcm,2);
			fc.setFirstPath(Formatfa.imgpath);
			fc.show();
		}
		if (item.getItemId()==3) {
			// Deleting this file before loadpage is shared with the update prompt and the failure
			// path in LoadResultHandler, so all three must use the same name.
			String name = Formatfa.NetPage+main.hashCode();
			new File(name).delete();
			loadpage();
		}
		return super.onOptionsItemSelected(item);
	}
	
	class EmptyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==1) {
				progressDialog.dismiss();
				Toast.makeText(MainActivity.this, "没有了(ಥ_ಥ)", 2000).show();
			}
			super.handleMessage(msg);
		}
	}
	class FileChooseHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==2) {
				Intent intent = new Intent();
				// Files ending in .ffmcm open in ComicRead as local, with the parent folder's name
				// as cname and the file name as cchapter; any other file opens in ImageWatch.
				if (fc.getPath().endsWith(".ffmcm")) {
					intent.setClass(MainActivity.this, ComicRead.class);
					intent.putExtra("path", fc.getPath());
					intent.putExtra("local", true);
					intent.putExtra("cname", new File(fc.getPath()).getParentFile().getName());
					intent.putExtra("cchapter", new File(fc.getPath()).getName());
				}
				else {
					intent.setClass(MainActivity.this, ImageWatch.class);
					intent.putExtra("path", fc.getPath());
				}
				startActivity(intent);
			}
			super.handleMessage(msg);
		}
	}
	
	class UpdateClickListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			String name = Formatfa.NetPage+main.hashCode();
			new File(name).delete();
			loadpage();
		}
	}
	class KnowClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			// Once stored, the first-run dialogs in init stop appearing.
			sp.edit().putBoolean("LanvoZoGe1.6.1", true).commit();
		}
	}
	class GuanyuClickListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			Uri uri = Uri.parse("http://www.pgyer.com/wanmange");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
