/*
 * Feeds a list view with one row per video record, each record being a JSON string cut from a
 * '#'-separated text. The constructor refills the shared Keys.mVideosList from that text. On every
 * call, getView parses the record at the row's index and fills a recycled row through a
 * ViewHolder. While the busy flag is set, a row only shows an icon already in the ImageLoader
 * cache; otherwise the icon load is requested and all texts are filled.
 */
package com.valvitra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvitra.zmm_vgirl.R;

import org.json.JSONObject;

public class AgentAdapter extends BaseAdapter {
	private static final String TAG = "AgentAdapter";
	
	private int mCount;
	private ImageLoader mImageLoader;
	/**
	 * When true, getView neither starts icon loads nor updates texts; AgentList sets it during a
	 * fling.
	 */
	private boolean mBusy = false;
	private Context mContext; 
	
	String img_sub_path = "/video/";
 
	
	public void setFlagBusy(boolean busy){
		this.mBusy = busy;
	}
	
	/**
	 * Empty pieces are dropped, so "a##b#" yields two records. The shared list is cleared first,
	 * and mCount is fixed here, so later changes to the list do not change getCount.
	 */
	public AgentAdapter(Context context,String myVideos){
		this.mContext = context;
		Keys.mVideosList.clear();
		String[] MyList = myVideos.split("#");
		for(int i=0;i<MyList.length;i++){
			if(!MyList[i].equals("")){
				Keys.mVideosList.add(MyList[i]);
			}
		}
		this.mCount = Keys.mVideosList.size();
		mImageLoader = new ImageLoader();
	}

    @Override
    public int getCount() {
    	
        return mCount;
    }
    
    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the record; the click handler in AgentList reads
        // Keys.mVideosList by position instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    

    


    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row is inflated only when none is recycled; the holder kept as its tag saves repeated
        // findViewById calls.
        if(convertView==null){
        	convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mTextView = (TextView) convertView.findViewById(R.id.tv_tips);
            viewHolder.mNickName = (TextView) convertView.findViewById( R.id.tv_NickName);
            viewHolder.mDuration = (TextView) convertView.findViewById( R.id.tv_Duration);
            viewHolder.mFee = (TextView) convertView.findViewById( R.id.video_fee);
            viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.iv_image); 

            viewHolder.mLockImageView = (ImageView) convertView.findViewById(R.id.iv_isLock); 

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String IconFile = "";
		String VideoName = "";
		String VideoURL = "";
		String VideoContent = "";
		int Fee = 0;
		int VideoDuration = 0;
//把String转化为JSONobject 然后将值存取

		StringBuilder builder=new StringBuilder();
		builder.append(Keys.mVideosList.get(i));
		try {  
		    // getString and getInt throw when a key is missing, so the discarded reads act as
		    // presence checks. A missing key stops parsing there, and the later values keep their
		    // defaults of empty text and zero.
		    JSONObject jsonObject = new JSONObject(builder.toString());  
		    jsonObject.getString("Sort");  
		    VideoName = jsonObject.getString("VideoName");  
		    IconFile = jsonObject.getString("IconFile"); 
		    VideoURL = jsonObject.getString("VideoURL"); 
		    VideoContent =  jsonObject.getString("VideoContent"); 
		    jsonObject.getInt("Bill1"); 
		    jsonObject.getInt("Bill2"); 
		    jsonObject.getString("isFree"); 
		    Fee = jsonObject.getInt("Fee"); 
		    VideoDuration = jsonObject.getInt("Duration");
		    jsonObject.getInt("Level");
		} catch (Exception e) { 
			Log.v(TAG,"解释 Agent Json数据出错");
		    e.printStackTrace();  
		}  
        
		String IconUrl = IconFile;
        if(!mBusy){
        	mImageLoader.load_VideoIcon(img_sub_path,IconUrl,this, viewHolder);
        	viewHolder.mNickName.setText(VideoName); 
        	viewHolder.mTextView.setText(VideoContent);
        	// A VideoURL starting with "rtsp" is labeled live, while a bare file name is labeled
        	// download-and-play.
        	if(VideoURL.startsWith("http")||VideoURL.startsWith("rtsp")){
        		viewHolder.mDuration.setText("在线直播");  
        	}else{
        		viewHolder.mDuration.setText("下载播放");  
        	}

        	
        	// With a duration of 30, the label becomes the play-mode text followed by "，视频30秒".
        	if( VideoDuration> 0){
        		viewHolder.mDuration.append("，视频"+VideoDuration+"秒");
        	}else{
        		viewHolder.mDuration.append("");
        	}
        	// A fee of 5 shows "5金币" in red; zero, or a failed parse, shows the free label in
        	// green.
        	if(Fee>0){
        		viewHolder.mFee.setText(Fee+"金币");  
        		viewHolder.mFee.setTextColor(Color.RED);
        	}else{
        		viewHolder.mFee.setText("免费");  
        		viewHolder.mFee.setTextColor(Color.GREEN);
        	}
        }else{
        	// Only the cache is consulted here. On a miss the launcher icon is shown, and the
        	// texts keep whatever a recycled row last held.
        	Bitmap bitmap = mImageLoader.getBitmapFromCache(IconUrl);
	        if(bitmap != null){
	            viewHolder.mImageView.setImageBitmap(bitmap);
	            viewHolder.mTextView.setText("Loading......"); 
	        }else{
	            viewHolder.mImageView.setImageResource(R.drawable.ic_launcher);
	        }
        }
        return convertView;
    }
    
    static class ViewHolder{
        TextView mTextView;
        TextView mNickName;
        TextView mDuration;
        TextView mFee;
        ImageView mImageView;  

        ImageView mLockImageView;  
    }
}
