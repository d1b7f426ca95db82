/*
 * Searches for comics by keyword in two ways, on a worker thread, and lists the resulting titles.
 * Mode 1 requests a numbered result page and scrapes links and h3 titles with regexes, appending
 * each further page. Mode 2 posts the keyword and reads a JSON array of link/title objects. Both
 * fill the shared title and link lists and then message searchh, which dismisses the progress
 * dialog and either shows the list or offers a retry. The search text is saved to private
 * preferences on pause and destroy, and restored on create and resume.
 */
package com.lanvozo.cartoon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LogCatBroadcaster;

public class Search extends Activity {

	// UI
	ListView listView;
	Button search1;
	Button search2;
	Button down;
	EditText Esearchtext;
	// thread
	ProgressDialog pd;
	/**
	 * Base address set by search01 and search02 before their worker thread starts.
	 */
	private String url;
	/**
	 * The keyword after gb2312 percent-encoding; only the mode 1 query string uses it.
	 */
	String key;
	SharedPreferences sp;

	/**
	 * Each new search starts it at 1 and only the next-page button raises it. Only mode 1 sends
	 * it to the server as the page number.
	 */
	int nowpage = 1;
	int allpage;
	/**
	 * Stays 0 until a search button is pressed, then holds 1 or 2 so that next-page and retry
	 * repeat the same kind of search.
	 */
	int searchmode;

	/**
	 * Tapping row i opens the entry at index i of link.
	 */
	List<String> title;
	List<String> link;

	/**
	 * The row uplist scrolls to after a refresh.
	 */
	int index;
	int top;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		new ThemeHelper(this).setTheme();
		sp = getSharedPreferences("formatfa", Activity.MODE_PRIVATE);
		setContentView(R.layout.search);
		listView = (ListView) findViewById(R.id.search_result);
		down = (Button) findViewById(R.id.search_down);

		search1 = (Button) findViewById(R.id.search_search1);
		search2 = (Button) findViewById(R.id.search_search2);
		Esearchtext = (EditText) findViewById(R.id.search_text);
		Esearchtext.setText(sp.getString("searchtext", ""));

		down.setOnClickListener(new SearchDownListener());
		listView.setOnItemClickListener(new SearchItemClickListener());
		search1.setOnClickListener(new Search1ClickListener());
		search2.setOnClickListener(new Search2ClickListener());
	}

	// 搜索1
	void search01(String key) {
		System.out.println("搜索:" + key);
		try {
			// Encoding fails only if gb2312 is unsupported; the search is then dropped with no
			// dialog or message.
			this.key = URLEncoder.encode(key, "gb2312");
			url = "http://m.chuixue.com";
		} catch (UnsupportedEncodingException e1) {
			return;
		}
		// Whichever message the worker sends, searchh dismisses this dialog.
		pd = ProgressDialog.show(this, "加载中", "请稍后...");
		new Thread(new SearchNetworkTask()).start();
	}

	// 搜索2
	void search02(String key) {

		try {
			this.key = URLEncoder.encode(key, "gb2312");
			url = "http://m.chuixue.com";
		} catch (UnsupportedEncodingException e1) {
			return;
		}
		pd = ProgressDialog.show(this, "加载中", "请稍后...");
		new Thread(new SearchPostTask()).start();
	}

	// 搜索1
	Boolean loadsearchresult01(String ssd) {
		Matcher m;
		if (ssd != null) {
			// Rows go into copies that become the lists once the page is read, so the list that the
			// shown adapter holds never changes on this worker thread.
			List<String> link = new ArrayList<String>(this.link), title = new ArrayList<String>(this.title);
			// The match starts with href=" (6 characters), so substring(6) leaves just the
			// address.
			m = Pattern.compile("href=\"[^\"]{1,}").matcher(ssd);
			while (m.find()) {
				link.add(m.group().substring(6));
			}
			// substring(4) removes the leading "<h3>" and keeps the text up to the next tag.
			m = Pattern.compile(MyPattern.H3).matcher(ssd);
			while (m.find()) {
				title.add(m.group().substring(4));
			}
			this.link = link;
			this.title = title;
			return true;
		}
		return false;
	}

	// 搜索2
	Boolean loadsearchresult02(String ssd) {
		if (ssd != null) {
			JSONArray jsonarray;
			try {
				// If the body is not a JSON array, the shown lists are left unchanged.
				jsonarray = new JSONArray(ssd);
			} catch (JSONException e) {
				return false;
			}

			// Every match comes at once, so the rows start empty and become the lists only when all
			// of them parse.
			List<String> link = new ArrayList<String>(), title = new ArrayList<String>();
			JSONObject jm;
			for (int i = 0; i < jsonarray.length(); i++) {
				try {
					jm = jsonarray.getJSONObject(i);
					link.add(jm.getString("link"));
					title.add(jm.getString("title"));
				} catch (JSONException e) {
					// A bad element stops parsing, and the lists stay as they were.
					return false;
				}
			}
			this.link = link;
			this.title = title;
			return true;
		}
		return false;

	}

	// 加载界面
	void loadpage(int mode, String key) {

		// Any mode other than 1, including 0, runs search02.
		if (mode == 1) {
			search01(key);
		} else {
			search02(key);
		}
	}

	// 更新界面
	void uplist() {
		if (title.size() == 0) {
			Toast.makeText(this, "没有搜索到*_©_®®", 2000).show();
		} else {
			listView.setAdapter(new ArrayAdapter(this,
					R.layout.item_simple, R.id.item_simple_text, title));
			// Page 2, for example, gives index 20; with 25 rows the list scrolls to row 20, but
			// with 20 rows it does not scroll.
			index = nowpage * 10;
			if (index < title.size() - 1)
				listView.setSelection(index);
		}
	}

	// 搜索下一页
	class SearchDownListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Before any search there is nothing to page. In mode 1 the next page's results are
			// appended to the ones already shown.
			if (searchmode == 0)
				return;
			// Incremented before loadpage so that SearchNetworkTask reads the new page number.
			nowpage++;
			// Searches with whatever is in the text box now, which may no longer be the keyword of
			// the first page.
			loadpage(searchmode, Esearchtext.getText().toString());
		}
	}

	// 搜索点击
	class SearchItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			intent.setClass(Search.this, ComicInfo.class);
			intent.putExtra("url", link.get(position));
			startActivity(intent);

		}
	}

	class Search1ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Fresh lists, so the copies made in loadsearchresult01 start empty and no earlier
			// results are appended.
			title = new ArrayList<String>();
			link = new ArrayList<String>();
			searchmode = 1;
			nowpage = 1;
			loadpage(1, Esearchtext.getText().toString());

		}
	}

	class Search2ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			title = new ArrayList<String>();
			link = new ArrayList<String>();
			searchmode = 2;
			nowpage = 1;
			loadpage(2, Esearchtext.getText().toString());
		}
	}

	@Override
	protected void onResume() {
		Esearchtext.setText(sp.getString("searchtext", ""));
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// commit writes synchronously, so the text is stored before the activity stops.
		sp.edit()
				.putString("searchtext", Esearchtext.getText().toString())
				.commit();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		sp.edit()
				.putString("searchtext", Esearchtext.getText().toString())
				.commit();
		super.onPause();

	}

	// 搜索进度
	class SearchNetworkTask implements Runnable {

		@Override
		public void run() {

			// A null download is counted as a failure and sends message 0.
			if (loadsearchresult01(Formatfa.download(url + "/getact.asp?page=" + nowpage
					+ "&ajax=1&order=0&key=" + key + "&act=search", true))) {

				searchh.sendEmptyMessage(1);
			} else {
				searchh.sendEmptyMessage(0);
			}
		}

	}

	// 搜索进度
	class SearchPostTask implements Runnable {

		@Override
		public void run() {
			List<BasicNameValuePair> postdata = new ArrayList<BasicNameValuePair>();
			// The single-argument encode uses the platform default charset, not gb2312 as the mode
			// 1 key does.
			postdata.add(new BasicNameValuePair("key", URLEncoder
					.encode(Esearchtext.getText().toString())));
			if (loadsearchresult02(Formatfa.postdownload(url + "/search.asp?", postdata))) {
				searchh.sendEmptyMessage(1);
			} else {
				searchh.sendEmptyMessage(0);
			}
		}

	}

	// 处理搜索结果
	Handler searchh = new SearchResultHandler();

	class SearchResultHandler extends Handler {
		public void handleMessage(Message msg) {
			// 0 means failure and 1 means success; any other value is ignored.
			if (msg.what == 0) {
				pd.dismiss();
				Formatfa.Fdialog(Search.this, "加载失败@_©",
						"请检查你的网络*_*\n可能是服务器出错,请稍后在试@-@", "重新加载", "取消加载",
						new RetrySearchListener(), new CancelSearchListener());
			}
			if (msg.what == 1) {
				pd.dismiss();
				uplist();
				Formatfa.Fdialog(Search.this, "", "加载完了", "知道",
						null, null, null);
			}
			super.handleMessage(msg);
		}

		class RetrySearchListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Repeats the same mode and page number; in mode 1 the rows already loaded are
				// kept, so a retry appends to them.
				loadpage(searchmode, Esearchtext.getText().toString());
			}
		}

		/**
		 * Declining takes no action.
		 */
		class CancelSearchListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}
	}

}
