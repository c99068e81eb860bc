/*
 * Static file helpers: copying asset trees out of the app's assets, computing a file's MD5 as hex,
 * and moving files or whole directory trees by rename. Errors are printed and swallowed rather
 * than thrown, so callers learn of failure only through return values or missing output.
 */
package com.dortefen.xxzl.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
	private static String  TAG ="File";
	public static void closeIO(OutputStream output){
		if(output !=null)
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	/**
	 * Copies the stream to the out path in 1 KB chunks; the caller owns and closes the input
	 * stream.
	 */
	private static void copyFile(InputStream in,String out){
		OutputStream fout = null;
		try {
			fout = new FileOutputStream(out);
			byte readBuffer[] = new byte[1024];
			int readCount = -1;
			while ((readCount = in.read(readBuffer)) != -1) {
				fout.write(readBuffer, 0, readCount);
		     }
			}catch (FileNotFoundException e) {
					e.printStackTrace();
			}catch(IOException e){
					e.printStackTrace();
			}finally{
				closeIO(fout);
			}
	}
	public static void exportAssets(Context context, String inPath,String outPath) {
		LogWritter.d(TAG,"exportAssets path-"+inPath+" to-"+outPath);
		try{
				String path[] = context.getAssets().list(inPath);
				// AssetManager.list returns an empty array for a plain file, so that case copies a
				// single file; a directory creates its output folder and recurses into each child.
				if(path==null || path.length==0){
					InputStream is = null;
					try {
						is = context.getAssets().open(inPath);
						copyFile(is,outPath);
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						if(is!=null)
						is.close();
					}
				}else {
					File fDir = new File(outPath);
					fDir.mkdirs();
					for(String cpath:path)
						exportAssets(context, inPath + "/" + cpath,outPath + "/" + cpath);
				}
			} catch (IOException e) {
				LogWritter.d(TAG,"exportAssets IOException-"+e.getMessage());
				LogWritter.d(TAG,"exportAssets IOException-"+e.getLocalizedMessage());
				e.printStackTrace();
		}
	}

	   public static String getMd5(String file) {
			                       FileInputStream inputStream = null;
			                       try {
			                    	   inputStream = new FileInputStream(file);
			                            MessageDigest md5 = MessageDigest.getInstance("MD5");
			                            byte[] bytes = new byte[1024*8];
			                            int len = 0;
			                            while ((len = inputStream.read(bytes)) != -1) {
			                                 md5.update(bytes, 0, len);
			                             }
			                             // BigInteger drops leading zero digits, so the hex string
			                             // is left-padded to 32 characters; a digest starting with
			                             // byte 0x0a gives 31 digits and gets one zero.
			                             StringBuilder sb = new StringBuilder(new BigInteger(1, md5.digest()).toString(16));
			                             while (sb.length() < 32) {
			                                  sb.insert(0, "0");
			                              }
			                             return sb.toString();
			                     } catch (FileNotFoundException e) {
			                            e.printStackTrace();
			                            // Failures return an empty string rather than null.
			                            return "";
			                    } catch (NoSuchAlgorithmException e) {
			                             e.printStackTrace();
			                             return "";
			                     } catch (IOException e) {
			                             e.printStackTrace();      
			                             return "";
			                     }finally{
			                    	 if(inputStream!=null){
			                    		try {
												inputStream.close();
											} catch (IOException e) {
												e.printStackTrace();
											}   
			                     }
			            }
	  }
      public static boolean mv(String src,String dst){
    	  return mvFile(new File(src), new File(dst));
      }
	public static boolean mvFile(File src,File dst) {
		boolean result = false;
		if (src.exists()) {
			if (src.isFile()) {
				// Parent folders of the target are created, and an existing target file is
				// deleted, before the rename.
				dst.getParentFile().mkdirs();
				if (dst.exists())
					dst.delete();
				result = src.renameTo(dst);
			} else {
				// Each child moves to the same-named path under dst; the result is only whether
				// the emptied source folder could be deleted, which fails if any child stayed
				// behind.
				for (File file : src.listFiles())
					mvFile(file, new File(dst,file.getName()));
				result = src.delete();
			}
		}
		return result;
	}
}
