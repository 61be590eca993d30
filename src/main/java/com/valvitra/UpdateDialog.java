/*
 * A dialog that downloads a file from a URL and offers it to the package installer. onStart runs
 * an AsyncTask that copies the URL into external storage, moving a bar from 0 to 100. On success
 * it starts ACTION_VIEW for the APK as a new task and closes. On failure it shows a message and
 * stays open until Cancel is pressed.
 */
package com.valvitra;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvitra.zmm_vgirl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the update APK into external storage with its progress, then hands it to the package
 * installer.
 */
public class UpdateDialog extends Dialog {
	private static final String TAG = "UpdateDialog";
	private String mUrl;
	private ProgressBar mProgress;
	private TextView mTips;
	/**
	 * An AsyncTask can execute only once, so each dialog can be started only once.
	 */
	private ApkDownloadTask mTask = new ApkDownloadTask();

	public UpdateDialog(Context context, String url) {
		super(context);
		mUrl = url;
		setTitle("升级");
		setContentView(R.layout.update_dialog);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mTips = (TextView) findViewById(R.id.download_tips);
		findViewById(R.id.CancleDownloadBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel(true) interrupts the download thread, and the loop also checks
				// isCancelled between reads.
				mTask.cancel(true);
				dismiss();
			}
		});
		// Back does not close it; only Cancel or a finished download does.
		setCancelable(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mTask.execute(mUrl);
	}

	class ApkDownloadTask extends AsyncTask<String, Integer, File> {
		@Override
		protected File doInBackground(String... urls) {
			try {
				URL url = new URL(urls[0]);
				URLConnection conn = url.openConnection();
				// -1 when the server sends no length; then no progress is published.
				int length = conn.getContentLength();
				// The last segment of the URL path names the file, e.g. /apk/app.apk becomes
				// app.apk in the storage root, overwriting any file of that name.
				File file = new File(Environment.getExternalStorageDirectory(), new File(url.getPath()).getName());
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int count, done = 0;
				while ((count = in.read(buffer)) != -1 && !isCancelled()) {
					out.write(buffer, 0, count);
					done += count;
					// Percent done, e.g. 4096 of 8192 bytes gives 50.
					if (length > 0) publishProgress(done * 100 / length);
				}
				out.close();
				in.close();
				// A cancelled task returns its partial file here, but AsyncTask then calls
				// onCancelled instead of onPostExecute, so no install starts.
				return file;
			} catch (Exception e) {
				Log.e(TAG, "下载升级包出错：" + e);
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgress.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(File file) {
			if (file == null) {
				mTips.setText("下载失败，请稍后再试");
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// NEW_TASK lets the install start even when the dialog's context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			dismiss();
		}
	}
}
