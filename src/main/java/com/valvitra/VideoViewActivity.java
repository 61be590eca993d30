/*
 * A full-screen player for a cached file whose path and list index come in the intent extras. A
 * Runnable on handler polls the player every 500 ms to move the seek bar and a seconds counter. On
 * completion the polling stops and Gift_Dialog opens with the icon and name from that video's JSON
 * entry in Keys.mVideosList; Gift_Dialog then calls AfterGift. A playback error deletes the cached
 * file and closes the screen.
 */
package com.valvitra;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.valvitra.zmm_vgirl.R;

import java.io.File;

import org.json.JSONObject;

/**
 * Plays a downloaded video from the cache; when it ends, offers a gift for it.
 */
public class VideoViewActivity extends Activity {
	private final String TAG = "VideoView";
	/**
	 * Set in onCreate; null until the first player opens.
	 */
	public static VideoViewActivity _instance = null;
	private VideoView videoView;
	private SeekBar seekBar;
	private TextView ProgressText;
	private int VideoIndex;
	private String CatchFile;
	/**
	 * Filled on completion and sent with the gift, so it stays empty when the entry cannot be
	 * read.
	 */
	private String IconFile = "";
	final Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			int position = videoView.getCurrentPosition();
			int duration = videoView.getDuration();
			// Duration is unknown before the player is prepared, hence the guard; e.g. 30000 of
			// 120000 ms gives 25 and the text 30 / 120.
			if (duration > 0) {
				seekBar.setProgress(position * 100 / duration);
				ProgressText.setText(position / 1000 + " / " + duration / 1000);
			}
			// Reposts itself until removeCallbacks runs in onCompletion or onDestroy.
			handler.postDelayed(runnable, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_videoview);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Bundle bunde = getIntent().getExtras();
		// Extras must be present; VideoIndex reads as 0 when absent.
		VideoIndex = bunde.getInt("VideoIndex");
		CatchFile = bunde.getString("CatchFile");
		Log.i(TAG, "播放：VideoIndex = " + VideoIndex + ",CatchFile = " + CatchFile);

		seekBar = (SeekBar) findViewById(R.id.seekBar);
		ProgressText = (TextView) findViewById(R.id.Progress_Text);
		videoView = (VideoView) findViewById(R.id.vv_videoview);
		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				handler.removeCallbacks(runnable);
				String VideoName = "";
				try {
					// A bad index or bad JSON leaves VideoName empty and IconFile at its last
					// value, and the dialog still opens.
					JSONObject json = new JSONObject(Keys.mVideosList.get(VideoIndex));
					IconFile = json.getString("IconFile");
					VideoName = json.getString("VideoName");
				} catch (Exception e) {
					Log.e(TAG, "解释视频Json数据出错：" + e);
				}
				new Gift_Dialog(VideoViewActivity.this, IconFile, VideoName).show();
			}
		});
		videoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "播放视频出错：" + CatchFile + ",错误代码：" + extra);
				new File(CatchFile).delete();
				finish();
				// Returning true marks the error handled, so VideoView shows no error dialog of
				// its own and the completion listener does not run.
				return true;
			}
		});
		videoView.setVideoPath(CatchFile);
		videoView.start();
		// The first tick runs at once, then every 500 ms.
		handler.postDelayed(runnable, 0);
	}

	@Override
	protected void onDestroy() {
		// Stops polling before the views go away.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	/**
	 * Gift_Dialog's choice: "CLOSE", or a gift that is paid for and thanked when the balance holds
	 * it. The player closes either way.
	 */
	public void AfterGift(int GiftIcon, String GiftName, int GiftMoney, int GiftLoveliness) {
		if (!GiftName.equals("CLOSE")) {
			// The balance in Keys must cover the gift; e.g. a 50-coin gift against 30 coins opens
			// Charge and sends nothing.
			if (GiftMoney > Keys.eMoney) {
				Main._instance.Charge("金币不足，请购买");
			} else {
				// The server takes the coins and the balance is reread later, while the toast
				// shows at once.
				Keys.Post_Gift(this, GiftName, GiftMoney, GiftLoveliness, IconFile);
				ImageView icon = new ImageView(getApplicationContext());
				icon.setImageResource(GiftIcon);
				Toast toast = Toast.makeText(getApplicationContext(),
						"送出" + GiftName + "，魅力+" + GiftLoveliness, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				((LinearLayout) toast.getView()).addView(icon, 0);
				toast.show();
			}
		}
		// The player closes whatever was chosen.
		finish();
	}
}
