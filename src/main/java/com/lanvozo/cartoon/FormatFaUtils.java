/*
 * Helpers for a file browser: paixu orders and filters a listing, and getAdapter turns it into
 * list rows holding the name, modification date, size text from filesize and an icon chosen
 * through gettype; the rest inflate layouts, empty directories and read asset text.
 */
package com.lanvozo.cartoon;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SimpleAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormatFaUtils
{
	/**
	 * Keys in idx and view ids in to are paired by position, so reordering one array means
	 * reordering the other; the extension test is case sensitive, so a .PNG file gets the unknown
	 * icon.
	 */
	static SimpleAdapter getAdapter(Context con,File[] files)
	{
		List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for(int i=0;i<files.length;i++){
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("name",files[i].getName());
			long date=files[i].lastModified();
			map.put("date", sdf.format(new Date(date)));
			map.put("size", filesize(files[i].length()));
			if(files[i].isDirectory()){
				map.put("icon", R.drawable.folder);
			}
			else{
				String type =gettype(files[i].getName());
				int iconcase;
				if(type.equals(".ffmcm"))iconcase=R.drawable.icon;
				else if(type.equals(".png")||type.equals(".jpg"))iconcase=R.drawable.pic;
				else iconcase=R.drawable.unknow;
				map.put("icon",iconcase);
			}	
			list.add(map);
		}
		String[] idx={"name","date","size","icon"};
		int[] to={R.id.fileitem_name,R.id.fileitem_date,R.id.fileitem_size,R.id.fileitem_icon};
		SimpleAdapter adp=new SimpleAdapter(con,list,R.layout.filelist_item,idx,to);
		return adp;
	}
	public static View getlayout(int layoutid, Context con) {
		return ((LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				layoutid, null);
	}
	/**
	 * A plain file is deleted and its result returned. For a directory all that it holds is
	 * deleted and the directory is kept. The result is true whatever happened to the children.
	 */
	static boolean deletedir(File file){
		//delete file or  empty the directory
		if(file.isFile())return file.delete();
		// Each child is recursed into before its own delete call, so a subdirectory is emptied
		// first and can then be removed.
		if(file.isDirectory()){
			File fi[]=file.listFiles();
			for(int i=0;i<fi.length;i++){
				deletedir(fi[i]);
				fi[i].delete();
			}
		}
		return true;
	}
	/**
	 * Orders names ascending in place, ignoring case, then returns directories first followed by
	 * .ffmcm, .jpg and .png files; any other file is left out of the result.
	 */
	static File[] paixu(File[] a){
		File temp = null;
		List<File> folder=new ArrayList<File>();
		List<File> ffmcm=new ArrayList<File>();
		//sort
		for (int i = 1; i < a.length;i++){
			for (int j =0;j<i;j++){
				if(a[i].getName().compareToIgnoreCase(a[j].getName())<0)
				{temp=a[i];a[i]=a[j];a[j]=temp;}
			}
		}

		for(int i=0;i<a.length;i++){
			if(a[i].isDirectory())folder.add(a[i]);
			else if(a[i].getName().endsWith(".ffmcm")||a[i].getName().endsWith(".jpg")||a[i].getName().endsWith(".png"))ffmcm.add(a[i]);
		}
		File[] filelist=new File[folder.size()+ffmcm.size()];
		System.arraycopy(folder.toArray(), 0, filelist, 0, folder.toArray().length);
		System.arraycopy(ffmcm.toArray(), 0, filelist, folder.toArray().length, ffmcm.toArray().length);
		return filelist;
	}
	static String filesize(long a){
		String s = null;
		// Sizes below 1024 print as is, e.g. 500 gives 500b; larger ones use float division, e.g.
		// 1536 gives 1.5k and 3145728 gives 3.0m.
		if(a<1024)s=a+"b";
		else if (a>=1024 && a<1024*1024)
		    s=a/1024f+"k";
		else if (a>=1024*1024)
			s=a/1024f/1024f+"m";
		return s;
	}
	static String gettype(String a)
	{
		// Uses the last dot, so a.b.png gives .png with the dot kept, and a name without a dot
		// gives an empty string.
		int b=a.lastIndexOf(".");
		if(b==-1){
			return "";
		}
		else return a.substring(b);
	}
	/**
	 * Reads the asset with one read sized by available() and decodes it with the platform default
	 * charset; any IOException returns a failure message instead of throwing, so callers always
	 * receive text.
	 */
	static String getAssetsString(Context con,String path){
		AssetManager asm=con.getAssets();
		InputStream is=null;
		try {
			is=asm.open(path);
		} catch (IOException e) {
			return "获取:"+path+"失败!";
		}
		byte[] data;
		try {
			 data=new byte[is.available()];
		} catch (IOException e1) {
			return "获取:"+path+"失败!";
		}
		try {
			is.read(data);
		} catch (IOException e) {
			return "获取:"+path+"失败!";
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return new String(data);
		
	}
}
