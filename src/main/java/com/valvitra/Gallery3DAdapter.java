/*
 * Feeds a Gallery with one image view per agent whose JSON entry has OrderType "0". The
 * constructor copies only those entries from Obvelia._instance.mAgentsList into mAgentsList.
 * getView parses Nick and Pic from an entry and builds the key "<Pic>_medium.jpg". It shows the
 * cached bitmap for that key or a placeholder, and on a miss requests the image through
 * ImageLoader.
 */
package com.valvitra;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.valvitra.zmm_vgirl.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.obvelia.sipua.ui.Obvelia;

public class Gallery3DAdapter extends BaseAdapter{
	private Context context;
	private ImageLoader mImageLoader;
	private static final String TAG = "Gallery3DAdapter";
	private int mCount;
	private Integer[] mImageIds;
	public List<String> mAgentsList = new ArrayList<String>();
	Resources res;
	String img_sub_path = "/mm_agent/";
	// 图片控件组的背景样式资源 
	int mGalleryItemBackground;
	Gallery.LayoutParams lp = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.MATCH_PARENT);

	public Gallery3DAdapter(Context c) {
		context = c;
		// mCount is the size of the unfiltered list and is only logged; getCount uses the filtered
		// mAgentsList.
		mCount = Obvelia._instance.mAgentsList.size();
		mAgentsList.clear();
		for(int i=0;i<mCount;i++)
		{
			StringBuilder jsonString = new StringBuilder();
			jsonString.append(Obvelia._instance.mAgentsList.get(i));		
			try
			{
				JSONObject json = new JSONObject(jsonString.toString());			
				// A missing OrderType or bad JSON throws, and the entry is then left out rather
				// than aborting the loop.
				if(json.getString("OrderType").equals("0"))
					mAgentsList.add(Obvelia._instance.mAgentsList.get(i));
			} catch (Exception e)   {
				Log.e("解释AgentList Json 数据出错", "false");
				e.printStackTrace();
			}
		}
		Log.i(TAG, "图片数量："+mCount);
		mImageLoader = new ImageLoader();
		res = c.getResources();
	}

	public int getCount() {
		return mAgentsList.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the JSON entry.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		String Nick_Name = "", Pic = "";
		StringBuilder jsonString = new StringBuilder();
		jsonString.append(mAgentsList.get(position));		
		try{
			JSONObject json = new JSONObject(jsonString.toString());
			Nick_Name = json.getString("Nick");
			Pic = json.getString("Pic");
			// Mood and Dis are read only to be discarded; since Nick and Pic are read first, their
			// values survive if a later key is missing.
			json.getString("Mood");
			json.getInt("Dis");	
		} catch (Exception e)   
		{
			Log.v("url response", "false");
			e.printStackTrace();
		}
		
		String url_medium = Pic+"_medium.jpg";
		// A new ImageView is built on every call and convertView is not reused.
		ImageView i = new ImageView(context);				
		Bitmap mBitmap_medium = mImageLoader.getBitmapFromCache(url_medium); 
		if(mBitmap_medium!=null)	
			i.setImageBitmap(mBitmap_medium);
		else			
		{
			Log.e(TAG, "缓存读取失败："+Nick_Name+","+url_medium);
			i.setImageResource(R.drawable.as_female_male);	
			ViewHolder viewholder = new ViewHolder();					
			// On a cache miss the placeholder stays and the image is requested through
			// mImageLoader with the subdirectory, key and this adapter.
			mImageLoader.GalleryloadImage(img_sub_path, url_medium,this, viewholder);
		}
		i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		i.setLayoutParams(lp);

		i.setBackgroundResource(R.drawable.shape);
		return i;
	}

	/**
	 * focused is ignored; offset 0 gives 1, offset ±1 gives 0.5 and offset ±2 gives 0.25, so the
	 * max with 0 never changes the result.
	 */
	public float getScale(boolean focused, int offset) {
		/* Formula: 1 / (2 ^ |offset|) */
		return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
	}
}
