/*
 * Downloads one file over a URL connection on a background thread into a given directory, and
 * reports the outcome to AgentList._instance. A horizontal progress dialog is shown only when a
 * Context is supplied. The constructor fixes the URL, target directory and file name.
 * doInBackground runs download(), which publishes (0, length) once so onProgressUpdate can set the
 * dialog maximum. copy() then pumps bytes through ProgressReportingOutputStream, whose writes
 * publish the running byte count. A result of 0 means failure, and onPostExecute then deletes the
 * file and calls Download_Error.
 */
package com.valvitra;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.valvitra.zmm_vgirl.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownLoaderTask extends AsyncTask<Void, Integer, Long> 
{

	private final String TAG = "DownLoaderTask";
	private URL mUrl;
	private File mFile;
	private int mProgress =0 ;
	/**
	 * mId is set once in the constructor from the low 32 bits of the millisecond clock, so it can
	 * be negative.
	 */
	public int mId = 0,Total_down_load = 0,Total_down_load_MB = 0;
	private ProgressDialog mDialog;
	private Context mContext;
	private String InitPakURL = "http://files.example/quake_data/quake2/pak0.zip",DownLoadPath,VideoFile;
	private float Last_Download_Percent = 0;
	private int VideoIndex;
	
	
	public DownLoaderTask(int _VideoIndex,String url, String out,Context context)
	{
		super();
		VideoIndex = _VideoIndex;
		mId = (int) System.currentTimeMillis();
		Log.e(TAG, "DownLoaderTask mId："+mId );
		// With a null context no dialog is built, and every UI callback checks mDialog for null,
		// so the task then runs without visible progress.
		if (context != null) 
		{
			mDialog = new ProgressDialog(context);
			mContext = context;
		}
		DownLoadPath = out;
		File PathFile = new File(DownLoadPath);
		if(!PathFile.exists())
		{
			Log.e(TAG, "SD卡目录不存在，创建目录："+DownLoadPath);
			// mkdir creates only the last path level, so the parent of out must already exist for
			// the directory to appear.
			PathFile.mkdir();
		}
		if (url == null || url.equals(""))
		{
			Log.e(TAG, "没有传入URL,使用默认下载地址："+InitPakURL);
			url = InitPakURL;
		}
		if (!url.startsWith("http")) 
		{
			url = "http://"+url;
		}
		try 
		{
			mUrl = new URL(url);
			// getFile is the path plus any query, and getName keeps what follows the last '/', so
			// "/v/a.mp4" gives "a.mp4" and "/v/a.mp4?x=1" gives "a.mp4?x=1".
			VideoFile = new File(mUrl.getFile()).getName();
			mFile = new File(out, VideoFile);
			Log.i(TAG, "SD卡保存目录：="+out+", 要下载的文件名："+VideoFile+",mUrl.getFile()="+mUrl.getFile());
		} catch (MalformedURLException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() 
	{
		if (mDialog != null) 
		{
			Log.i(TAG, "onPreExecute,Downloading...");
			mDialog.setIcon(R.drawable.icon_90);
			mDialog.setTitle(mContext.getString(R.string.Buffering));
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Since the back key cannot cancel the dialog, this listener runs only if the dialog
			// is cancelled from code, and then it stops the task with cancel(true), which
			// interrupts the worker thread.
			mDialog.setCancelable(false);
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					cancel(true);
				}
			});
			mDialog.show();
		}
	}

	@Override
	protected Long doInBackground(Void... params) 
	{
		return download();
	}

	@Override
	protected void onProgressUpdate(Integer... values) 
	{
		// Two call shapes arrive here: (0, length) once from download() to set the scale, and a
		// single cumulative byte count from each stream write.
		if (mDialog != null) 
		{
			if (values.length > 1) 
			{
				int contentLength = values[1];
				if (contentLength == -1) 
				{
					mDialog.setIndeterminate(true);
				} else 
				{
					Log.i(TAG, "进度：contentLength = "+contentLength);
					mDialog.setMax(contentLength);
					// Integer division truncates the size, so 5242880 bytes shows as 5 and
					// anything under 1048576 bytes shows as 0.
					mDialog.setTitle(mContext.getString(R.string.Buffering)+" 共"+contentLength/1024/1024+"M");
				}
			} else 
			{
				mDialog.setProgress(values[0]);
			}
		}
	}

	@Override
	protected void onPostExecute(Long result) 
	{
		Log.i(TAG, "下载完成，开始解压......");
		Log.i(TAG, "解压完成，移除通知:"+DownLoadPath+",文件名："+VideoFile+",result = "+result);
		if (mDialog != null && mDialog.isShowing()) 
		{
			mDialog.dismiss();
		}
		// Runs on the UI thread with the value download() returned: a positive byte count is
		// success, and 0 covers both I/O errors and short transfers.
		if(!this.isCancelled() && AgentList._instance!=null)
		{
			if(result > 0)
				AgentList._instance.Download_Finish(VideoIndex, DownLoadPath, VideoFile, result);
			else
			{
				// The partly written file is removed so a failed transfer leaves no truncated copy
				// behind.
				mFile.delete();
				AgentList._instance.Download_Error(VideoIndex, DownLoadPath, VideoFile, result);
			}
		}
	}

	private long download() 
	{
		Log.i(TAG, "执行download()函数，mUrl = "+mUrl);
		long bytesCopied = 0;
		try 
		{
			URLConnection conn = mUrl.openConnection();
			// getContentLength is -1 when the server sends no length, and the completeness check
			// below is then skipped.
			int length = conn.getContentLength();
			mOutputStream = new ProgressReportingOutputStream(mFile);
			Log.i(TAG, "打开文件："+mFile.getName());
			publishProgress(0, length);
			bytesCopied = copy(conn.getInputStream(), mOutputStream);
			if (bytesCopied != length && length != -1) 
			{
				Log.e(TAG, "Download incomplete bytesCopied=" + bytesCopied+ ", length" + length);
				return 0;
			}
			mOutputStream.close();
		} catch (FileNotFoundException ee) 
		{
			Log.e(TAG, "下载出错："+ee.getMessage());
			ee.printStackTrace();
			return 0;
		} catch (IOException e) 
		{
			Log.e(TAG, "打开文件："+mFile.getName()+"出错："+e.getMessage());
			e.printStackTrace();
			return 0;
		}
		return bytesCopied;
	}

	/**
	 * Reads in 8192-byte blocks until end of stream and closes both streams in finally, including
	 * the ones the caller passed in. The total is an int, so it is exact only up to
	 * Integer.MAX_VALUE bytes.
	 */
	private int copy(InputStream input, OutputStream output) throws IOException 
	{
		int count = 0;
		final int buffersize = 8192;
		byte[] buffer = new byte[buffersize];
		BufferedInputStream in = new BufferedInputStream(input, buffersize);
		// Because the file stream is wrapped in a buffer, progress is published per flushed chunk
		// of up to 8192 bytes rather than per read.
		BufferedOutputStream out = new BufferedOutputStream(output, buffersize);
		try 
		{
			int bytesRead;
			while ((bytesRead = in.read(buffer, 0, buffersize)) != -1) 
			{
				out.write(buffer, 0, bytesRead);
				count += bytesRead;
			}
			out.flush();
		} catch (IOException e) 
		{
			e.printStackTrace();
			throw e;
		} finally 
		{
			try 
			{
				out.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			try 
			{
				in.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return count;
	}
	
	private ProgressReportingOutputStream mOutputStream;
	/**
	 * write runs on the worker thread; mProgress is a task-wide running total, and publishProgress
	 * hands it to onProgressUpdate on the UI thread.
	 */
	private final class ProgressReportingOutputStream extends FileOutputStream 
	{
		public ProgressReportingOutputStream(File file)	throws FileNotFoundException 
		{
			super(file);
			Log.i(TAG, "创建的文件名："+file);
		}

		@Override
		public void write(byte[] buffer, int byteOffset, int byteCount)	throws IOException 
		{
			super.write(buffer, byteOffset, byteCount);
			mProgress += byteCount;
			publishProgress(mProgress);
		}
	}
	
}
