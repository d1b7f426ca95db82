/*
 * Keeps the saved comics as two parallel text files, one title or link per line, where line k of
 * one pairs with line k of the other. The constructor reads both, skipping blank lines, and add
 * and remove change both lists before save rewrites both files.
 */
package com.lanvozo.cartoon;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MyBook {
	String path = Formatfa.sdpath+"wanmange/Title.txt"; 
	String path2 = Formatfa.sdpath+"wanmange/Link.txt";
	List<String> title = new ArrayList<String>();
	List<String> link = new ArrayList<String>();
	/**
	 * Read when the object is built, using whatever Formatfa.sdpath holds then; a null read leaves
	 * that list empty.
	 */
	String data = Formatfa.sdtoString(path);
	String data2 = Formatfa.sdtoString(path2);
	String item[];
	String item2[];
	MyBook() {
		
		if (data!=null) {
			item = data.split("\n");
			for (int i=0;i<item.length;i++) {
				if (!TextUtils.isEmpty(item[i]))
				title.add(item[i]);
			}
		}
		if (data2!=null) {
			item2 = data2.split("\n");
			for (int i=0;i<item2.length;i++) {
				if (!TextUtils.isEmpty(item2[i]))
				link.add(item2[i]);
			}
		}
	}
	List<String> getTitle()
	{
		return title;
	}
	List<String> getLink()
	{
		return link;
	}
	void add(String t,String l)
	{
		title.add(t);
		link.add(l);
		save();
	}
	void remove(int i)
	{
		title.remove(i);
		link.remove(i);
		save();
	}
	
	void save() {
		data="";
		for (int i=0;i<title.size();i++) {
			data+=title.get(i).toString()+"\n";
		}
		Formatfa.stringtosd(data, path);
		data="";
		for (int i=0;i<link.size();i++) {
			data+=link.get(i).toString()+"\n";
		}
		Formatfa.stringtosd(data,path2);
	}
}
