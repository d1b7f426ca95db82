package com.lanvozo.cartoon;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * A dialog that browses folders from a first path. A tap on a folder opens it; a tap on a file
 * keeps its path, closes the dialog and sends what to the handler.
 */
public class FileChoose {
	Context context;
	String title;
	Handler handler;
	int what;
	String nowpath;
	String path;
	File[] files;
	AlertDialog dialog;
	TextView ftitle;
	ListView list;

	FileChoose(Context context, String title, Handler handler, int what) {
		this.context = context;
		this.title = title;
		this.handler = handler;
		this.what = what;
	}

	void setFirstPath(String path) {
		nowpath = path;
	}

	String getPath() {
		return path;
	}

	void show() {
		View v = FormatFaUtils.getlayout(R.layout.filechoose, context);
		ftitle = (TextView) v.findViewById(R.id.fc_title);
		Button up = (Button) v.findViewById(R.id.fc_up);
		list = (ListView) v.findViewById(R.id.fc_list);
		up.setOnClickListener(new UpClickListener());
		list.setOnItemClickListener(new FileClickListener());
		openfolder(new File(nowpath));
		dialog = new AlertDialog.Builder(context).setTitle(title).setView(v).show();
	}

	void openfolder(File folder) {
		File[] all = folder.listFiles();
		if (all == null)
			return;
		nowpath = folder.getPath();
		files = FormatFaUtils.paixu(all);
		ftitle.setText(nowpath);
		list.setAdapter(FormatFaUtils.getAdapter(context, files));
	}

	class UpClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			File parent = new File(nowpath).getParentFile();
			if (parent != null)
				openfolder(parent);
		}
	}

	class FileClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (files[position].isDirectory()) {
				openfolder(files[position]);
				return;
			}
			path = files[position].getPath();
			dialog.dismiss();
			handler.sendEmptyMessage(what);
		}
	}
}
