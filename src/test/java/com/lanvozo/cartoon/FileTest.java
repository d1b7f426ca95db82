package com.lanvozo.cartoon;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class FileTest extends AppTest {
	static byte[] png(int width) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A two-page backup of the comic's 第1话, its pages as wide as given. */
	static void archive(String comic, int width) throws IOException {
		new File(Formatfa.backup + comic).mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Formatfa.backup + comic + "/第1话.ffmcm"))) {
			for (int i = 0; i < 2; i++) {
				zip.putNextEntry(new ZipEntry(i + ".png"));
				zip.write(png(width));
			}
		}
	}

	/** Picks a file in the chooser of a home menu item, a row a folder level. */
	static Activity pick(MainActivity m, int item, int... rows) {
		shadowOf(m).clickMenuItem(item);
		for (int row : rows)
			clickRow(m.fc.list, row);
		return next(m);
	}

	static int width(ComicRead r) {
		press("请点击确定", BUTTON_POSITIVE);
		assertEquals("0/2", r.page.getText().toString());
		return ((BitmapDrawable) r.imageView.getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Job 9: 本地阅读 opens a backup from its archive, two comics' same-named chapters each with
	 * their own pages; a file that is no archive says 加载失败.
	 */
	@Test
	public void readsBackups() throws IOException {
		MainActivity m = home();
		archive("甲", 30);
		archive("乙", 50);
		Formatfa.stringtosd("不是压缩包", Formatfa.backup + "坏.ffmcm");
		assertEquals(30, width((ComicRead) pick(m, 1, 1, 0)));
		assertEquals(50, width((ComicRead) pick(m, 1, 0, 0)));
		pick(m, 1, 2);
		waitFor(() -> dialog("可能文件受损") != null);
	}

	/** Job 10: 保存的图片 opens a saved picture in ImageWatch. */
	@Test
	public void opensSavedImage() throws IOException {
		MainActivity m = home();
		Files.write(Paths.get(Formatfa.imgpath + "图.png"), png(20));
		assertEquals(Formatfa.imgpath + "图.png", shown(((ImageWatch) pick(m, 2, 0)).image));
	}
}
