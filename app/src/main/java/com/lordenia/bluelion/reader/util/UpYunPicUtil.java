/*
 * Uploads a local image file to UpYun storage through one client created when the class loads. The
 * remote path is FOLDER followed by the given name, and an MD5 of the file is set on the client
 * before the write.
 */
package com.lordenia.bluelion.reader.util;

import java.io.File;
import java.io.IOException;

public class UpYunPicUtil {

	public final static String FOLDER = "tweet/image/";//保存图片的文件夹
	public final static String WHOLE_URL = "http://images.example/tweet/image/";
	private final static String DIR_ROOT = "/";//upyun 图片库的根目录
	
	private static UpYun upyun = null;
	
	static{
		upyun = new UpYun("YOUR_BUCKET", "YOUR_OPERATOR", "YOUR_PASSWORD");
	}
	
	public static boolean WriteFile(String filePath, String fileName)throws IOException{
		boolean success = false;
		
		// For example, the name a.jpg is written to tweet/image/a.jpg.
		String remoteFilePath = FOLDER + fileName;
		File file = new File(filePath);
		// The MD5 is computed from the local file and set on the shared client before each write.
		upyun.setContentMD5(UpYun.md5(file));
		success = upyun.writeFile(remoteFilePath, file, true);
		
		return success;
	}

	private static String isSuccess(boolean isSuccess) {
		return isSuccess ? " 成功" : " 失败";
	}
	
}
