/*
 * Shows the stored video catalogue in a list and starts streaming, a cached play, a download or a
 * charge when an item is tapped. setupViews reads the "Videos" preference, builds an AgentAdapter
 * and wires the click and scroll listeners; the scroll listener toggles the adapter's busy flag.
 * The public reload, balance and download callbacks update the shared Keys fields and post
 * messages to the handler. The handler either rebuilds the list or shows a retry dialog. The
 * static _instance gives outside code access to the running activity.
 */
package com.valvitra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.valvitra.zmm_vgirl.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AgentList extends Activity {
	protected static final String TAG = "AgentList";
	AgentAdapter adapter;
	ImageLoader mImageLoader = new ImageLoader();
	List<String> mAgentsList = new ArrayList<String>();
	private Context mContext;
	/**
	 * Assigned in onCreate so code outside the activity can call its public methods.
	 */
	public static AgentList _instance = null;
	private ListView mListview;
	private Button Btn_TipUpdate; 
	private static AlertDialog m_AlertDlg;
	private PAY_Dialog_GMCC GMCC_PAY_Dialog;
	private PAY_Dialog_Tel Tel_PAY_Dialog;
	DeviceManager DeviceInfo;
	
    public String PK_Name = "";
    /**
     * Base for every cache path built in isInSDCard, PreDownLoad and both play methods.
     */
    private String CatchDir = "";
    private String Videos= "";
    
	public ProgressDialog myDialog = null;
	/**
	 * Message 0 shows a blocking progress dialog, 1 rebuilds the list and closes that dialog, and
	 * -1 closes it and offers a retry. The handler is created with the activity, so this work runs
	 * on that thread's looper.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				myDialog = ProgressDialog.show(AgentList.this, null, "连接服务器，请稍后……", true);
				break;
			case 1:
				setupViews();
				if(myDialog!=null){
					myDialog.dismiss();
				}
				break;
			case -1:
				ShowLog("读取数据超时","读取数据超时");
				if(myDialog!=null){
					myDialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(AgentList.this);
				builder.setIcon(R.drawable.icon);
				builder.setTitle("提示");
				builder.setMessage("读取数据超时");
				builder.setPositiveButton("再试一次",
						new DialogInterface.OnClickListener() {
							// Retrying shows the progress dialog again and sends a "Reload"
							// request through DeviceManager, using the channel held by
							// IndexActivity._instance.
							public void onClick(DialogInterface dialog, int whichButton) {
								handler.sendEmptyMessage(0);
								
								DeviceManager DeviceInfo = new DeviceManager();
								DeviceInfo.Post_Info(mContext,"Reload", IndexActivity._instance.Channel);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							// Cancel rebuilds the list from whatever "Videos" preference is
							// already stored.
							public void onClick(DialogInterface dialog, int whichButton) {
								setupViews();
							}
						});
				builder.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_list);
		_instance = this;
		mContext = this;
		
		PK_Name = getPackageName();
		// The cache directory is named after the last part of the package name, e.g.
		// "com.valvitra.zmm_vgirl" gives "<external storage>/zmm_vgirl/". It always ends in "/".
		CatchDir = Environment.getExternalStorageDirectory() + "/" +  PK_Name.substring(PK_Name.lastIndexOf(".")+1) +"/";
		try{
				// mkdir creates only the last directory level, and its boolean result is not
				// checked; if it fails, isInSDCard simply finds no cached files.
				File CatchTemp = new File(CatchDir);
				if(!CatchTemp.exists()) {
					Log.e(TAG,"创建缓存目录，因为缓存目录不存在:"+CatchTemp);
					CatchTemp.mkdir();  
				}
		}catch(Exception e){
			Log.e(TAG,"SD Card 不可用");
		}
		
		// The update button is revealed below only when the update URL ends in "apk" and an update
		// message is present.
		Btn_TipUpdate = (Button) findViewById(R.id.btn_update);
		Btn_TipUpdate.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				Toast.makeText(mContext, "升级",Toast.LENGTH_SHORT).show();
				UpdateDialog myUpdateDialog = new UpdateDialog(mContext,Keys.APK_UpdateURL);
				myUpdateDialog.show();
			}
		});
		
		DeviceInfo = new DeviceManager();
		setupViews();
		
		//提示更新
		if(Keys.APK_UpdateURL.endsWith("apk")){
			if(Keys.APK_UpdateMsg!=null){
				Btn_TipUpdate.setText(Keys.APK_UpdateMsg);
				Btn_TipUpdate.setVisibility(android.view.View.VISIBLE); 
			}
		}
	}

	/**
	 * Called from onCreate and again from the handler. Each call builds a new adapter, which
	 * refills Keys.mVideosList from the stored preference rather than from Keys.Videos.
	 */
	private void setupViews() {
		DeviceInfo = new DeviceManager();
		Videos = DeviceInfo.Get_Preference(mContext,"Videos");
		mListview = (ListView) findViewById(R.id.main_lv_list);
		adapter = new AgentAdapter(this,Videos);
		mListview.setAdapter(adapter);
		mListview.setOnScrollListener(mScrollListener);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				String IconFile = "";
				String VideoName = "";
				String VideoURL = "";
				int Bill1 = 0;
				int Fee = 0;
				//把String转化为JSONobject 然后将值存取
												
				StringBuilder builder=new StringBuilder();
				// The tapped position indexes the same shared list the adapter filled, so rows and
				// records line up only if nothing refills that list in between.
				builder.append(Keys.mVideosList.get(position));
				try {  
				    JSONObject jsonObject = new JSONObject(builder.toString());  
				    jsonObject.getString("Sort");  
				    VideoName = jsonObject.getString("VideoName");  
				    IconFile = jsonObject.getString("IconFile"); 
				    VideoURL = jsonObject.getString("VideoURL"); 
				    jsonObject.getString("VideoContent"); 
				    Bill1 =  jsonObject.getInt("Bill1"); 
				    jsonObject.getInt("Bill2"); 
				    jsonObject.getString("isFree");
				    Fee = jsonObject.getInt("Fee");
				    jsonObject.getInt("Level"); 
				} catch (Exception e) { 
					Log.v(TAG,"解释 Agent Json数据出错");
				    e.printStackTrace();  
				} 
				
				
				// A fee above the balance sends the user to Main._instance.Charge. The balance is
				// only compared here and is not reduced.
				if(Fee>Keys.eMoney){
					Log.i(TAG,"要求付费:"+Fee+"金币，您有"+Keys.eMoney+"金币");
					Main._instance.Charge("充值嗨币解锁");
					
				}else{
					Log.i(TAG,VideoName+":"+VideoURL);
					String VideoFile = "";
					if(VideoURL!=null&&!VideoURL.equals("")){
						// Keeps the text after the last slash, so "videos/b.mp4" becomes "b.mp4";
						// a value with no slash is kept whole.
						VideoFile = VideoURL.substring(VideoURL.lastIndexOf("/")+1);
					}
					Log.i(TAG,"本地文件名："+VideoFile+"\n"+VideoName+":"+VideoURL);
                    
					//后台提交购买礼品记录
					if(Fee>0){
						// The purchase record is posted before playback starts, and only for paid
						// videos.
						Keys.Post_Gift(mContext, "点播"+Fee+"金币", Fee, Fee, IconFile);
					}
					// URLs starting with http or rtsp are streamed directly. Anything else is
					// treated as a file to find in the cache or download into it.
					if(VideoURL.startsWith("http")||VideoURL.startsWith("rtsp")){
						Play_URI_Video(position,VideoURL,Bill1);
					}else{
						if(VideoFile!=null){
							boolean isInSDCard = isInSDCard(VideoFile);
							if (!isInSDCard) {
								// 预下载
								PreDownLoad(position,VideoURL);
							} else {
								PlayVideo(position,VideoFile,Bill1);
							}
					    }else{
					    	AlertDialog.Builder TipBuilder = new AlertDialog.Builder(mContext);
					    	TipBuilder.setIcon(R.drawable.quit_yellow);   //添加图标
					    	TipBuilder.setTitle("提示");
					    	TipBuilder.setMessage("没有检测到视频:"+position);
					    	TipBuilder.setPositiveButton("确定",
					    				new DialogInterface.OnClickListener() {
					    						public void onClick(DialogInterface dialog, int whichButton) {
					    					
					    						}
					    	});
					    	TipBuilder.show();
					    }
					}
				}
			}
        });		
	}
		
//=====================================================================================================================
	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener(){ 
		// A fling marks the adapter busy so rows show cached icons only; idle and touch scrolling
		// clear the flag. Every state change redraws the visible rows, so icon loads resume once
		// scrolling settles.
		public void onScrollStateChanged(AbsListView view, int scrollState) { 
			/*
	         *   SCROLL_STATE_FLING 滚屏
	         *   SCROLL_STATE_IDLE  空闲状态
	         *   SCROLL_STATE_TOUCH_SCROLL 滚动
			*/
			switch(scrollState){
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					adapter.setFlagBusy(true);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					adapter.setFlagBusy(false);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					adapter.setFlagBusy(false);
					break;
				default:
					break;
			} 
			adapter.notifyDataSetChanged(); 
		}
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) { 

			} 
		};  
		
//=====================================================================================================================
	
	private boolean isInSDCard(
			String VideoFileName) {
		
		// Files under 1024 bytes are deleted and reported as absent, so an empty or truncated file
		// is downloaded again rather than played.
		boolean isFileExits = true;
		// 缓存目录:由包名的最后一个作为目录名
		
		File VideoFile = new File(CatchDir + "/" + VideoFileName);
		if (!VideoFile.exists()) {
			
			isFileExits = false;
			
			
			Log.e(TAG, "没有视频缓存:" + VideoFile);
		} else {
			if(VideoFile.length()<1024){
				Log.e(TAG, "找到视频缓存:" + VideoFile+",大小："+VideoFile.length()+"K");
				isFileExits = false;
				VideoFile.delete();
			}else{
				Log.i(TAG, "找到视频缓存:" + VideoFile+",大小："+VideoFile.length()+"K");
				isFileExits = true;
			}
			
		}
		return isFileExits;
	}

	/**
	 * On WiFi the download starts at once. With no network the user is told, and OK closes the
	 * activity. Any other network type needs the user to confirm the extra data use first.
	 */
	private void PreDownLoad(int VideoIndex,final String VideoURL) {
		// -------------------------------------------------------弹出预下载提示
		// 不是wifi网络，提示流量消耗。
		String NetworkType = DeviceInfo.getNetworkType();
		if (NetworkType.equals("WIFI")) {

			DownLoaderTask task = new DownLoaderTask(VideoIndex, VideoURL,CatchDir, mContext);
			
			task.execute();
		} else {
			if (NetworkType.equals("unAvailable")) {
				Log.i(TAG, "NetworkType：" + NetworkType);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setIcon(R.drawable.quit_yellow);
				builder.setTitle("提示");
				builder.setMessage("联网错误，请检查网络连接是否正常");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						});
				builder.show();
			} else {
				Log.i(TAG, "不是wifi:" + NetworkType);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setIcon(R.drawable.android_mini);
				builder.setTitle("提示");
				builder.setMessage("正在使用" + NetworkType + "联网，下载视频会消耗额外流量");
				builder.setPositiveButton("继续下载",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								DownLoaderTask task = new DownLoaderTask(VideoIndex, VideoURL,CatchDir, mContext);
								task.execute();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				builder.show();
			}
		}

	}
//========================================================================================================================
	public void PlayVideo(int VideoIndex,String VideoFile,int Bill1) {
		Log.i(TAG, "启动视频播放：" + VideoFile+",A计费点："+Bill1);
		Intent VideoPlayer_Intent = new Intent();
		VideoPlayer_Intent.setClass(mContext, VideoViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("VideoIndex", VideoIndex);
		// An empty VideoURL extra, together with a CatchFile path in the cache, selects local
		// playback; Bill1 is only logged.
		bundle.putString("CatchFile",CatchDir+"/"+VideoFile);
		bundle.putString("VideoURL","");
		
		VideoPlayer_Intent.putExtras(bundle);
		mContext.startActivity(VideoPlayer_Intent);
	}

	public void Play_URI_Video(int VideoIndex,String VideoFile,int Bill1) {
	Log.i(TAG, "启动视频播放：" + VideoFile+",A计费点："+Bill1);
	Intent VideoPlayer_Intent = new Intent();
	// Streams through VideoViewBuffActivity. The full URL goes in VideoURL, and CatchFile is the
	// cache directory joined with that same URL string.
	VideoPlayer_Intent.setClass(mContext, VideoViewBuffActivity.class);
	Bundle bundle = new Bundle();
	bundle.putInt("VideoIndex", VideoIndex);
	bundle.putString("CatchFile",CatchDir+"/"+VideoFile);
	bundle.putString("VideoURL",VideoFile);
    	VideoPlayer_Intent.putExtras(bundle);
    	mContext.startActivity(VideoPlayer_Intent);
	}
//=========================================================预下载结果
	public void Download_Error(int VideoIndex,
			final String DownLoadPath, String VideoFile, Long result) {
		// result and DownLoadPath are unused, and the user is only told to choose another video.
		Log.e(TAG, "视频索引号：" + VideoIndex + ",下载数据包出错:"
				+ VideoFile);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.quit_yellow);
		builder.setTitle("提示");
		builder.setMessage("下载视频出错，请点播其它视频");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});
		builder.show();
	}

	/**
	 * The downloaded file plays with Bill1 set to 0. DownLoadPath is only logged.
	 */
	public void Download_Finish(int VideoIndex,
			String DownLoadPath, String VideoFile, Long result) {
		Log.i(TAG, "视频索引号：" + VideoIndex + ",下载数据包完成:"
				+ VideoFile + ",解压到：" + DownLoadPath);
		// PlayVideo adds the CatchDir prefix, so VideoFile has to be the bare name the download
		// was saved under.
		PlayVideo(VideoIndex,VideoFile,0);
		
	}

	public void Reload_Finish(String JsonResult) {
		
		// If any key is missing, the catch posts -1, but execution continues. Fields assigned
		// before the failure keep their new values, and the preference is not saved. Both -1 and 1
		// get queued, so the retry dialog appears and message 1 then rebuilds the list and closes
		// the progress dialog.
		try {  
		    JSONObject jsonObject = new JSONObject(JsonResult);  
		    jsonObject.getString("DeviceID");  
		    jsonObject.getString("Addr");  
		    jsonObject.getString("Videos"); 
		    Keys.APK_UpdateURL = jsonObject.getString("Update");
		    Keys.APK_UpdateMsg = jsonObject.getString("UpdateMsg");
		    Keys.eMoney = jsonObject.getInt("eMoney");						    
		    Keys.User_Level = jsonObject.getString("User_Level");
		    Keys.Videos = jsonObject.getString("Videos");
		    
		    DeviceManager DeviceInfo = new DeviceManager();
		    DeviceInfo.Save_Preference(mContext,"Videos", jsonObject.getString("Videos"));		    
		} catch (Exception e) { 
			Log.e(TAG,"Reload Error"+e.toString());
			handler.sendEmptyMessage(-1);
		    e.printStackTrace();  
		}
		// This fills the list from Keys.Videos, but message 1 runs setupViews, which refills it
		// again from the saved preference.
		Keys.mVideosList.clear();
		String[] MyList = Keys.Videos.split("#");
		for(int i=0;i<MyList.length;i++){
			if(!MyList[i].equals("")){
				Keys.mVideosList.add(MyList[i]);
			}
		}
		handler.sendEmptyMessage(1);//刷新列表
	}
	
	public void Reload_Error(String sResult){
		Log.i(TAG,sResult);
		DeviceManager DeviceInfo = new DeviceManager();
        // Falls back to the stored catalogue, then posts -1 so the user can retry or cancel.
        Keys.Videos =DeviceInfo.Get_Preference(mContext, "Videos");
        Log.i(TAG,"网络出错，从存储中读取："+ Keys.Videos);
        handler.sendEmptyMessage(-1);
	}
	
	//重新加载余额
	public void Load_Balance_Finish(String JsonResult) {
		// As in Reload_Finish, a parse failure posts -1, and the refresh message 1 is still sent
		// afterwards.
		try {  
		    JSONObject jsonObject = new JSONObject(JsonResult);  
		    jsonObject.getString("DeviceID");  
		      
		    Keys.eMoney = jsonObject.getInt("eMoney");						    
		    Keys.User_Level = jsonObject.getString("User_Level");
		} catch (Exception e) { 
			Log.e(TAG,"Load_Balance_Finish Error"+e.toString());
			handler.sendEmptyMessage(-1);
		    e.printStackTrace();  
		}
		
		handler.sendEmptyMessage(1);//刷新列表
	}
	public void ShowLog(String Tag, String Message) {
	}
	
	public void AliPay(String BuyWhat,int Price){
		// Starts the Alipay activity with the price, the item text and a fixed PayFrom value;
		// Price is logged as yuan.
		Log.i(TAG,"你点了充值"+Price+"元,"+BuyWhat);
		
		Intent alipay_intent = new Intent();  
		alipay_intent.setClass(mContext , Alipay.class); //设置要启动的Activity对应的类
		Bundle bundle = new Bundle();
		bundle.putInt("Price",Price);
		bundle.putString("BuyWhat",BuyWhat);
		bundle.putString("PayFrom", "VideoViewActivity");
		alipay_intent.putExtras(bundle);
		mContext.startActivity(alipay_intent);
	}
}
