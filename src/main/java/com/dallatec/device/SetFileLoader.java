/*
 * Reads set.txt from the app's files directory, cuts each line to its last three characters and
 * hands the resulting array both to a static cache and to DeviceInfo.setSnPrefixes. A missing or
 * empty file yields null for both. readSetFile repeats the parse without caching and passes
 * IOException to the caller.
 */
package com.dallatec.device;

import android.content.Context;

import com.velraria.protocol.DeviceInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Loads set.txt lists. 
 *
 */
 public final class SetFileLoader {
	static final String SET_FILE_NAME = "set.txt";
	private static String[] cachedSets = null;
	public static void loadSetFile(Context ctx) {
		try {
			String[] array=null;
			File file = new File(ctx.getFilesDir(),SET_FILE_NAME);
			if(file.exists()){ 
				FileInputStream fis = new FileInputStream(file);   
				DataInputStream dis = new DataInputStream(fis);   
				LinkedList<String> list=new LinkedList<String>();
				try {
				String line=null;
				line=dis.readLine(); 
				while(line!=null){
					line=lastThreeChars(line);
					list.add(line);
					line=dis.readLine();
				}
				} finally { dis.close(); }
				if(!list.isEmpty()){
					int s=0;
					array=new String[list.size()];
					Iterator<String> it= list.iterator(); 
					while(it.hasNext()){
						String so=it.next();
						array[s]=so;
						s++;
					}
				}
			}
			cachedSets = array;
			DeviceInfo.setSnPrefixes(array);
		} catch (IOException e) { e.printStackTrace(); }
	}
	private static String[] getCachedSets(){return cachedSets;}
	private static String getCachedSet(final int i){
		// Indexes outside 0 to 15 give null; inside that range, the cached array is indexed
		// directly.
		return i>=0 && i<=15? cachedSets[i] : null;
	}
	private static String[] readSetFile(Context ctx) throws IOException {
		File file = new File(ctx.getFilesDir(),SET_FILE_NAME);
		if(file.exists()){ 
			FileInputStream fis = new FileInputStream(file);   
			DataInputStream dis = new DataInputStream(fis);   
			LinkedList<String> list=new LinkedList<String>();
			String line=null;
			line=dis.readLine(); 
			while(line!=null){
				line=lastThreeChars(line);
				list.add(line);
				line=dis.readLine();
			}
			if(!list.isEmpty()){
				int s=0;
				String[] array=new String[list.size()];
				Iterator<String> it= list.iterator(); 
				while(it.hasNext()){
					String so=it.next();
					array[s]=so;
					s++;
				}
				return array;
			}
		}
		return null;
	}
	/**
	 * For example, "SN0042" becomes "042"; a null line stays null.
	 */
	private static String lastThreeChars(final String str){
		if(null==str){
			return null;
		}
		final int length=str.length();
		// Lines shorter than three characters are kept whole, e.g. a blank line gives "", so each
		// line keeps its place in the list.
		return str.substring(Math.max(0, length-3), length);
	}
}
