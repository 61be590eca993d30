/*
 * Loads list and gallery bitmaps through three tiers: a ten-entry access-ordered hard map, a
 * soft-reference map that receives entries evicted from it, and JPEG files under /zmm/ on external
 * storage. A miss in all three starts an ImageLoadTask that fetches ImgServer + subpath + url over
 * HTTP in the background. On the UI thread it then stores the bitmap in the hard cache and on the
 * card and tells the adapter to redraw. Memory keys and file names are both the url plus ".cache",
 * and every load call restarts a 10-second timer whose expiry empties both memory maps.
 */
package com.valvitra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.BaseAdapter;

import com.valvitra.zmm_vgirl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageLoader {
	private final static String TAG = "ImageLoader";
	private String ImgServer="http://images.example:8060";
	private String ImgSubPath="";

	private static final int MAX_CAPACITY = 10; // hard cache capacity
	private static final long DELAY_BEFORE_PURGE = 10 * 1000; // 10 s in
																// milliseconds
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			MAX_CAPACITY / 2);

	/**
	 * Constructed with accessOrder true, so get and put move a key to the newest end and the
	 * eldest entry is always the least recently used one.
	 */
	private HashMap<String, Bitmap> mHardCache = new LinkedHashMap<String, Bitmap>(
			MAX_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {

			boolean removeEldest = false;
			// over capacity: move the least recently used entry to the soft cache
			if (size() > MAX_CAPACITY) {
				mSoftCache.put(eldest.getKey(), new SoftReference<Bitmap>(
						eldest.getValue()));
				removeEldest = true;
			}
			return	removeEldest;
		}
	};


	@SuppressWarnings("rawtypes")
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		BaseAdapter adapter;
		String url;
		@Override
		protected Bitmap doInBackground(Object... params) {
			// Arguments are positional: subpath, url, adapter. The subpath is written into the
			// shared ImgSubPath field before the fetch starts.
			ImgSubPath = (String) params[0];
			url = (String) params[1];
			adapter = (BaseAdapter) params[2];
			return loadImageFromInternet(ImgSubPath, url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; a null result from a failed or non-200 download caches
			// nothing and leaves whatever image the view already shows.
			if (result != null) {
				addImage2Cache(url + ".cache", result);
				SaveImg2SDCard(url, result);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private Runnable mClearCache = new Runnable() {
		public void run() {
			clear();
		}
	};

	/**
	 * Created with the no-argument constructor, so the loader must be built on a thread with a
	 * Looper, and the purge runs on that thread.
	 */
	private Handler mPurgeHandler = new Handler();

	private void resetPurgeTimer() {
		// Cancelling the pending clear first means the caches are emptied 10 s after the latest
		// load call, not after the first one.
		mPurgeHandler.removeCallbacks(mClearCache);
		mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
	}

	public Bitmap getBitmapFromCache(String img_url) {
		Bitmap bitmap = null;
		// The suffix keeps lookups consistent with the keys that onPostExecute adds and with the
		// file names written by SaveImg2SDCard.
		String url=img_url+".cache";
		// look in the hard cache first
		synchronized (mHardCache) {
			bitmap = mHardCache.get(url);
			if (bitmap != null) {
				// move to the front of the access order
				mHardCache.remove(url);
				mHardCache.put(url, bitmap);
				return bitmap;
			}
		}

		// then in the soft cache
		SoftReference<Bitmap> softRef = mSoftCache.get(url);
		if (softRef != null) {
			bitmap = softRef.get();
			if (bitmap != null) {
				return bitmap;
			} else {
				// the bitmap was collected, drop the stale reference
				mSoftCache.remove(url);
			}
		}

		// finally try the file saved on the SD card
		if (bitmap == null) {
			String img_file;
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				File sdDir = Environment.getExternalStorageDirectory();
				// A file found here is returned but not put back into either memory cache, so
				// later calls for the same url read and decode the file again.
				img_file = sdDir + "/zmm/" + url;
				
				try{
					// decodeFile yields null for a missing file; an OutOfMemoryError is logged and
					// also leaves bitmap null, so the caller goes on to download.
					bitmap = BitmapFactory.decodeFile(img_file);
				}
				catch (java.lang.OutOfMemoryError e) {   
					Log.e(TAG,"内存溢出！发生在读取文件：" + img_file);
					System.gc();
					e.printStackTrace();  
				} 

			}
		}
		return bitmap;
	}

	public void loadImage(String subpath,String url, BaseAdapter adapter,
			ViewHolder holder) {
		resetPurgeTimer();
		
		Bitmap bitmap=getBitmapFromCache(url);
		
		// On a miss the holder shows the placeholder until the task finishes and
		// notifyDataSetChanged triggers a redraw.
		if(bitmap==null){
			// show the default picture until the download finishes
			holder.mImageView.setImageResource(R.drawable.as_female_male);
			
			ImageLoadTask task = new ImageLoadTask();
			task.execute(subpath,url,adapter, holder);
			
		}
		else{
			holder.mImageView.setImageBitmap(bitmap);
		}
	}
	
    public void load_VideoIcon(String subpath,String url, BaseAdapter adapter,
    		AgentAdapter.ViewHolder viewHolder) {
    	
		resetPurgeTimer();

		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap == null) {
			// show the default icon until the download finishes
			viewHolder.mImageView.setImageResource(R.drawable.ic_launcher);
			ImageLoadTask task = new ImageLoadTask();
			task.execute(subpath, url, adapter, viewHolder);
		} else {
			viewHolder.mImageView.setImageBitmap(bitmap);
		}
	}

	public void GalleryloadImage(String subpath,String url, BaseAdapter adapter,
			ViewHolder holder) {
		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(url);
		// Unlike loadImage, nothing is drawn here: a hit returns without touching a view, and a
		// miss shows no placeholder and only starts the download.
		if (bitmap == null) {
			ShowLog(TAG, "GalleryloadImage读取： subpath="+subpath+",url="+url);
			ImageLoadTask task = new ImageLoadTask();
			task.execute(subpath,url,adapter, holder);
		}
	}

	public void addImage2Cache(String url, Bitmap value) {
		if (value == null|| url==null)
			return;
		// Locked on the map because getBitmapFromCache also locks it; this put may trigger
		// removeEldestEntry and evict the least recently used entry.
		synchronized (mHardCache) {
			mHardCache.put(url, value);
		}
	}
	
	public Bitmap loadImageFromInternet(String subpath, String url) {
		Bitmap bitmap = null;
		InputStream is = null;
		HttpGet httpGet = null;

		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");

		HttpParams mPars = client.getParams();
		// Connection attempts time out after 3000 ms; the second setting is a 3000-byte socket
		// buffer size, not a read timeout.
		HttpConnectionParams.setConnectionTimeout(mPars, 3000);
		HttpConnectionParams.setSocketBufferSize(mPars, 3000);
		try {
			// Plain concatenation, so subpath must supply its own slashes; for example, subpath
			// "/img/" with url "a.jpg" gives ImgServer followed by "/img/a.jpg".
			String full_url=ImgServer+subpath+url;
			Log.i("ImageLoader","网络读图："+subpath+",full_url = "+full_url);
			httpGet = new HttpGet(full_url);
			HttpResponse response = client.execute(httpGet);
			final int stateCode = response.getStatusLine().getStatusCode();
			// Returns null early; the outer finally still closes the client.
			if (stateCode != HttpStatus.SC_OK) {
				Log.d("ImageLoader", "func [loadImage] stateCode="+stateCode);
				return null;
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				 try {
					 is = entity.getContent();
					 try {
					    bitmap = BitmapFactory.decodeStream(is);
					 }
				     catch (java.lang.OutOfMemoryError e) {   
				    	 Log.e(TAG,"内存溢出！发生在下载服务器图片");
				    	 System.gc();
				    	 e.printStackTrace();  
				     } 
				 }
				 finally {
					if (is != null) {
						is.close();
						is = null;
					}
					// Closing the stream and consuming the entity release the connection before
					// client.close runs in the outer finally.
					entity.consumeContent();
				 }   
			}
		} catch (ClientProtocolException e) {
			// Aborting releases the request's connection; the method then returns whatever bitmap
			// was set, normally null.
			if (httpGet != null) {
				httpGet.abort();
			}
			e.printStackTrace();
		} catch (IOException e) {
			if (httpGet != null) {
				httpGet.abort();
			}
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return bitmap;
	}

	private void clear() {
		mHardCache.clear();
		mSoftCache.clear();
	}
	
	public String SaveImg2SDCard(String pic_name, Bitmap bmp) {
		
		String saved_imgpath = "";

		if (bmp == null)
			return saved_imgpath;

		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File sdDir = Environment.getExternalStorageDirectory();
			String path = sdDir + "/zmm/";

			File dirFile = new File(path);

			// mkdir creates only the zmm directory itself; its result is not checked, and a
			// failure surfaces as an exception from FileOutputStream, which the catch below turns
			// into "".
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}

			try {
				FileOutputStream out = new FileOutputStream(path + pic_name+".cache");
				// JPEG at quality 100, so a PNG download is stored re-encoded and loses
				// transparency.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				File fileTemp = new File(path + pic_name+".cache");
				// Integer division truncates, so a 2560-byte file is logged as 2KB.
				int imgTotalSize = (int) (fileTemp.length() / 1024);
				ShowLog("ImageLoader", "图像保存到内存卡," + imgTotalSize + "KB,"+path + pic_name+".cache");

			} catch (Exception e) {
				ShowLog("ImageLoader","Exception 保存出错" + e.getMessage().toString());
				e.printStackTrace();
				return "";
			}
			// The returned path omits the ".cache" suffix that the file on disk carries.
			saved_imgpath = path + pic_name;
		} else {
			ShowLog("ImageLoader", "没有找到SD卡，请插入SD卡再试");
		}

		// Returns "" when the bitmap is null, the card is not mounted or writing fails.
		return saved_imgpath;

	}
	

	public void ShowLog(String Tag, String Msg) {
	}
}
