package com.lanvozo.cartoon;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows a picture from the cache folder Comic, fetching it there first on a worker thread when it
 * is missing. The file stays in the cache for the next page, saving and backup.
 */
public class ImageDownloader {
	Context context;
	Handler handler = new Handler();

	ImageDownloader(Context context) {
		this.context = context;
	}

	void download(String url, ImageView view) {
		String path = Formatfa.Comic + url.hashCode();
		if (new File(path).isFile())
			new ShowTask(path, view).run();
		else
			new Thread(new DownloadTask(url, path, view)).start();
	}

	class DownloadTask implements Runnable {
		private final String url;
		private final String path;
		private final ImageView view;

		DownloadTask(String url, String path, ImageView view) {
			this.url = url;
			this.path = path;
			this.view = view;
		}

		@Override
		public void run() {
			if (Formatfa.downloadimage(url))
				handler.post(new ShowTask(path, view));
		}
	}

	class ShowTask implements Runnable {
		private final String path;
		private final ImageView view;

		ShowTask(String path, ImageView view) {
			this.path = path;
			this.view = view;
		}

		@Override
		public void run() {
			view.setImageBitmap(BitmapFactory.decodeFile(path));
		}
	}
}
