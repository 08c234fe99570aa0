/*
 * Caches a list of AppInfoDto objects by Java serialization in a file in the app's internal files
 * directory, through getCatche and delCatche on a shared instance and static
 * writeObject/readObject pairs. getInstance stores the context and file name in static fields that
 * the instance methods and the no-argument writeObject and readObject use, so it must be called
 * first, and each call redirects all of them to the latest file. Slashes in the download and icon
 * URLs are swapped for α on write and restored on read.
 */
package net.welrelix.youhuiquan.toolbox;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.List;

/**
 * 缓存帮助类
 */
public class CatcheHelper {

	private static String fileName;
	private static Context context;
	private static CatcheHelper catcheHelper;

	/**
	 * 获取实例
	 * 
	 * @param _context
	 * @param _fileName
	 * @return
	 */
	public static CatcheHelper getInstance(Context _context, String _fileName) {
		// These overwrite the shared values on every call, even when the instance already exists.
		context = _context;
		fileName = _fileName;

		if (catcheHelper == null) {
			catcheHelper = new CatcheHelper();
		}
		return catcheHelper;
	}

	/**
	 * 删除缓存
	 * 
	 * @return
	 */
	public Boolean delCatche() {
		// The app's internal files directory: the same file that openFileInput(fileName) opens in
		// readObject.
		String filePath = context.getFilesDir() + "/" + fileName;
		
		File catcheFile = new File(filePath);
		if (!catcheFile.exists()) {
			return false;
		} else {
			// true is returned once the file existed, whatever delete() reports.
			catcheFile.delete();
			return true;
		}
	}

	/**
	 * 获取缓存，没有则返回null
	 * 
	 * @return
	 */
	public List<AppInfoDto> getCatche() {
		String filePath = context.getFilesDir() + "/" + fileName;
		
		File catcheFile = new File(filePath);
		if (!catcheFile.exists()) {
			return null;
		} else {
			// A file that exists but can't be read back also yields null.
			return readObject();
		}
	}

	/**
	 * 写入缓存
	 * 
	 * @param object
	 * @param fileName
	 * @param context
	 * @return
	 */
	public static Boolean writeObject(List<AppInfoDto> object, String fileName, Context context) {

		try {

			// 将URL地址所带的/替换为α
			for (final AppInfoDto appInfo : object) {
				// This edits the caller's objects in place, so after writing, their URLs hold α
				// until read back; for example, a/b.png becomes aαb.png. A null URL throws a
				// NullPointerException, which isn't caught.
				appInfo.setDownloadStringUrl(appInfo.getDownloadStringUrl().replace('/', '\u03b1'));
				appInfo.setIconUrl(appInfo.getIconUrl().replace('/', '\u03b1'));
			}

			// MODE_PRIVATE replaces any earlier content of the file; the list and its elements
			// must be Serializable, or false is returned.
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.flush();

			fos.close();

			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 写入缓存
	 * 
	 * @param object
	 * @return
	 */
	public static Boolean writeObject(List<AppInfoDto> object) {

		try {

			// 将URL地址所带的/替换为α
			for (final AppInfoDto appInfo : object) {
				appInfo.setDownloadStringUrl(appInfo.getDownloadStringUrl().replace('/', '\u03b1'));
				appInfo.setIconUrl(appInfo.getIconUrl().replace('/', '\u03b1'));
			}

			// Uses the static fileName and context set by the last getInstance call.
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.flush();

			fos.close();

			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 读取缓存
	 * 
	 * @param fileName
	 * @param context
	 * @return
	 */
	public static List<AppInfoDto> readObject(String fileName, Context context) {
		try {
			FileInputStream fis = context.openFileInput(fileName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object readObj = ois.readObject();

			@SuppressWarnings("unchecked")
			List<AppInfoDto> appList = (List<AppInfoDto>) readObj;

			// 将URL地址中的α还原为/
			for (final AppInfoDto appInfo : appList) {
				// Every α becomes /, including one that was in the URL before writing.
				appInfo.setDownloadStringUrl(appInfo.getDownloadStringUrl().replace('\u03b1', '/'));
				appInfo.setIconUrl(appInfo.getIconUrl().replace('\u03b1', '/'));
			}

			return appList;
		} catch (FileNotFoundException e) {
			// A missing file returns null without a stack trace; other read failures print one and
			// also return null.
			return null;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读取缓存
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static List<AppInfoDto> readObject() {

		try {
			FileInputStream fis = context.openFileInput(fileName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object readObj = ois.readObject();

			List<AppInfoDto> appList = (List<AppInfoDto>) readObj;

			// 将URL地址中的α还原为/
			for (final AppInfoDto appInfo : appList) {
				appInfo.setDownloadStringUrl(appInfo.getDownloadStringUrl().replace('\u03b1', '/'));
				appInfo.setIconUrl(appInfo.getIconUrl().replace('\u03b1', '/'));
			}

			return appList;
		} catch (FileNotFoundException e) {
			return null;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
