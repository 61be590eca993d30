/*
 * Plays a video full screen with the screen kept on, reading an index, a URL and a cache file path
 * from the launching intent's extras. Only URLs that begin with "http" or "rtsp" are set on the
 * VideoView and started. A self-reposting runnable then checks the position every 500 ms and shows
 * the spinner while playback is stalled. Once the player is prepared, buffering updates drive the
 * seek bar and the time text. Completion finishes the activity, an error deletes the cache file,
 * and onDestroy stops the polling.
 */
package com.valvitra;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.valvitra.zmm_vgirl.R;

import java.io.File;

public class VideoViewBuffActivity extends Activity implements OnPreparedListener {	
	private VideoView videoView;
	private SeekBar seekBar;
	private final String TAG = "VideoViewBuff";
	private Context mContext;
	private int VideoIndex;
	private TextView videoback;
	private String VideoURL;
	private String VideoName;
	private String IconFile;
	private String CatchFile;
	private TextView ProgressText;
	public static VideoViewBuffActivity _instance = null;
	private ProgressBar mBuff_Progress;
	/**
	 * Last position seen by the runnable, starting at 0, so a player that is playing but still at
	 * 0 on the first tick counts as buffering.
	 */
	private int old_position = 0;
	final Handler handler = new Handler();
	/**
	 * A position equal to the last tick while isPlaying is treated as a stall; for example 12000
	 * ms on two ticks in a row keeps the spinner visible. The runnable reposts itself, so it runs
	 * until removed.
	 */
	Runnable runnable = new Runnable() {  
        @Override  
        public void run() {  
        	int position = videoView.getCurrentPosition();
            if (old_position==position && videoView.isPlaying()) {  
            	Log.i(TAG,"正在缓冲:" + videoView.getBufferPercentage());
            	mBuff_Progress.setVisibility(View.VISIBLE);
            }
            else mBuff_Progress.setVisibility(View.GONE);
            old_position = position;
            handler.postDelayed(runnable, 500); 
        }
    };		

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		setContentView(R.layout.activity_videoview_buff);
		
		//屏幕不息屏
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
		// The intent must carry extras, since getExtras returns null when there are none.
		Bundle bunde = getIntent().getExtras();
		VideoIndex = bunde.getInt("VideoIndex");
		VideoURL = bunde.getString("VideoURL");
		CatchFile = bunde.getString("CatchFile");
		Log.e(TAG, "播放：VideoIndex = " + VideoIndex + ",VideoURL = " + VideoURL);

	    seekBar = (SeekBar) findViewById(R.id.seekBar);
	    videoView = (VideoView) findViewById(R.id.vv_videoview);     
        videoView.setOnPreparedListener(this);
        ProgressText = (TextView) findViewById(R.id.Progress_Text);
        mBuff_Progress = (ProgressBar) findViewById(R.id.Buff_ProgressBar);

        videoView.setOnCompletionListener(new OnCompletionListener() {    
            @Override    
            public void onCompletion(MediaPlayer mp) {    
                Log.i(TAG, "播放完毕：" + VideoURL);
                finish();
            }    
        });    
    
        videoView.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
            	//播放错误，删除文件
            	Log.e(TAG, "播放视频出错：" + CatchFile + ",错误代码：" + extra);
            	try {
            		// A null CatchFile makes the File constructor throw, which the catch below
            		// absorbs.
            		File VideoFile = new File(CatchFile);  
            		VideoFile.delete();
            	}catch (Exception ex){
            		//SD Card 不可用
            		Log.e(TAG, "SD Card 不可用");
            	}
                // Returning false leaves the error unhandled, so VideoView applies its own default
                // error handling.
                return false;
            }
        });
        
        //播放

       	if (VideoURL !=null ) {
       		// Any other source, such as a local path, is never set, and the view stays idle.
       		if (VideoURL.startsWith("http") || VideoURL.startsWith("rtsp")) {
       			// The spinner shows from the start, and the runnable hides it once the position
       			// moves.
       			mBuff_Progress.setVisibility(View.VISIBLE);
           	    Log.i(TAG,"直接播放网络视频：" + VideoURL);
           	    videoView.setVideoPath(VideoURL);
       	        videoView.start();
       	        //缓冲
       	        handler.postDelayed(runnable, 0);
       		}
       	}
	}

	@Override
	protected void onDestroy() {
		// Without this, the reposting runnable would keep touching the view after the activity is
		// gone.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The listener is registered only after prepare, when getDuration has a value.
		mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			int currentPosition;
	    	int duration;
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
	    		currentPosition = videoView.getCurrentPosition();	
	    		duration = videoView.getDuration();
	            // The position becomes a percentage, for example 30000 ms of 120000 ms gives 25.
	            int progress = currentPosition * 100/duration;		                             
	            seekBar.setProgress(progress);
	            // percent is the buffered share reported by MediaPlayer, on the same 0–100 scale
	            // as progress.
	            seekBar.setSecondaryProgress( percent );
	            // Milliseconds are shown as whole seconds, so 30000 and 120000 display as "30 /
	            // 120".
	            ProgressText.setText(String.valueOf(currentPosition/1000)+" / " + duration/1000);  
		}	
	});	
	}
}
