/*
 * Shows a non-cancelable dialog of seven gift rows from R.layout.gift, each paired with a price
 * text view and a charm text view. Any click first closes the dialog. The close button then
 * reports AfterGift(-1, "CLOSE", 0, 0) to VideoViewActivity._instance. A gift row instead reads
 * its two texts and passes icon, name, price and charm to the same AfterGift through GiftCode. The
 * price text must be a plain integer, and the charm text may carry a "魅力+" prefix that is stripped
 * before parsing. ShowPayDialog builds a separate alert whose two buttons only close it.
 */
package com.valvitra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvitra.zmm_vgirl.R;

/**
 * 弹出框
 *
 */
public class Gift_Dialog extends Dialog implements android.view.View.OnClickListener
{
	protected static final String TAG = "Gift_Dialog";
	private Context mContext;
	/**
	 * Hold the price and charm text of the most recently clicked row.
	 */
	private String VideoName, gift_Money, gift_Loveliness;
	private String IconFile;
    private RelativeLayout RL_Ferrari, RL_BaoBao, RL_Skirt, RL_RoseHeart, RL_OneRose, RL_Beer, RL_Chocolate;
    private Button BtnClose;
    private TextView tv_ferrari_bi, tv_ferrari_meili,
					 tv_lv_bi, tv_lv_meili,
    				 tv_skirt_bi, tv_skirt_meili,
    				 tv_rose_heart_bi, tv_rose_heart_meili,
    				 beer_bi, beer_meili,
    				 one_rose_bi, one_rose_meili,
    				 tv_chocolate_bi, tv_chocolate_meili;
	
	/**
	 * _VideoName is only logged, and IconFile is kept in a field; the view lookups below need
	 * setContentView to run first, or findViewById returns null.
	 */
	public Gift_Dialog(Context context,String _IconFile, String _VideoName) 
	{
		super(context, R.style.gift_dialog);
		mContext = context;
		IconFile = _IconFile;
		setContentView(R.layout.gift);
		
		Log.i(Gift_Dialog.TAG, "弹出送礼物窗口,"+_VideoName+",IconFile："+IconFile+",余额："+String.valueOf(Keys.eMoney)+"嗨币");	
		RL_Ferrari = (RelativeLayout) findViewById(R.id.RL_Ferrari);
		RL_BaoBao = (RelativeLayout) findViewById(R.id.RL_BaoBao);
		RL_Skirt = (RelativeLayout) findViewById(R.id.RL_Skirt);
		RL_RoseHeart = (RelativeLayout) findViewById(R.id.RL_RoseHeart);
		RL_OneRose = (RelativeLayout) findViewById(R.id.RL_OneRose);
		RL_Beer = (RelativeLayout) findViewById(R.id.RL_Beer);
		RL_Chocolate = (RelativeLayout) findViewById(R.id.RL_Chocolate);
		BtnClose = (Button) findViewById(R.id.btn_close);
		
		tv_ferrari_bi = (TextView) findViewById(R.id.tv_ferrari_bi);
		tv_ferrari_meili =(TextView) findViewById(R.id.tv_ferrari_meili);
		tv_lv_bi = (TextView) findViewById(R.id.tv_lv_bi);
		tv_lv_meili =(TextView) findViewById(R.id.tv_lv_meili);
		tv_skirt_bi = (TextView) findViewById(R.id.tv_skirt_bi);
		tv_skirt_meili =(TextView) findViewById(R.id.tv_skirt_meili);
		tv_rose_heart_bi = (TextView) findViewById(R.id.tv_rose_heart_bi);
		tv_rose_heart_meili =(TextView) findViewById(R.id.tv_rose_heart_meili);
		beer_bi = (TextView) findViewById(R.id.beer_bi);
		beer_meili =(TextView) findViewById(R.id.beer_meili);
		one_rose_bi = (TextView) findViewById(R.id.one_rose_bi);
		one_rose_meili =(TextView) findViewById(R.id.one_rose_meili);
		tv_chocolate_bi = (TextView) findViewById(R.id.tv_chocolate_bi);
		tv_chocolate_meili =(TextView) findViewById(R.id.tv_chocolate_meili);
	
		RL_Ferrari.setOnClickListener(this);
		RL_BaoBao.setOnClickListener(this);
		RL_Skirt.setOnClickListener(this);
		RL_RoseHeart.setOnClickListener(this);
		RL_OneRose.setOnClickListener(this);
		RL_Beer.setOnClickListener(this);
		RL_Chocolate.setOnClickListener(this);
		BtnClose.setOnClickListener(this);
		// With the back key blocked, the close button or a gift row is the only way to leave the
		// dialog.
		setCancelable(false);
	}	

	@Override
	public void onClick(View v) 
	{
		// Dismissing before the switch means the dialog closes for every id, including ones that
		// match no case.
		dismiss();
		switch (v.getId()) 
		{
		case R.id.btn_close:
			// An icon of -1 with zero amounts marks a plain close.
			VideoViewActivity._instance.AfterGift(-1,"CLOSE",0,0);	//取消，关闭
			break;
		case R.id.RL_Ferrari:		
			gift_Money = tv_ferrari_bi.getText().toString();
			gift_Loveliness = tv_ferrari_meili.getText().toString();
			// Each gift row reads its own pair of text views and passes its drawable and display
			// name to GiftCode.
			GiftCode(R.drawable.ferrari, "法拉利", gift_Money, gift_Loveliness);			
			break;	
		case R.id.RL_BaoBao:
			Log.i(TAG, "LV 包包");
			gift_Money = tv_lv_bi.getText().toString();
			gift_Loveliness = tv_lv_meili.getText().toString();
			GiftCode(R.drawable.lv_bag, "LV 包包", gift_Money, gift_Loveliness);			
			break;				
		case R.id.RL_Skirt:	
			Log.i(TAG, "裙子");
			gift_Money = tv_skirt_bi.getText().toString();
			gift_Loveliness = tv_skirt_meili.getText().toString();
			GiftCode(R.drawable.skirt, "裙子", gift_Money, gift_Loveliness);
			break;		
		case R.id.RL_RoseHeart:	
			Log.i(TAG, "心形玫瑰");
			gift_Money = tv_rose_heart_bi.getText().toString();
			gift_Loveliness = tv_rose_heart_meili.getText().toString();
			GiftCode(R.drawable.rose_heart, "心形玫瑰", gift_Money, gift_Loveliness);
			break;	
		case R.id.RL_Beer:	
			Log.i(TAG, "啤酒");
			gift_Money = beer_bi.getText().toString();
			gift_Loveliness = beer_meili.getText().toString();
			GiftCode(R.drawable.beer, "啤酒", gift_Money, gift_Loveliness);
			break;	
		case R.id.RL_OneRose:	
			Log.i(TAG, "一束玫瑰");
			gift_Money = one_rose_bi.getText().toString();
			gift_Loveliness = one_rose_meili.getText().toString();
			GiftCode(R.drawable.rose, "一束玫瑰", gift_Money, gift_Loveliness);
			break;	
		case R.id.RL_Chocolate:	
			Log.i(TAG, "巧克力");
			gift_Money = tv_chocolate_bi.getText().toString();
			gift_Loveliness = tv_chocolate_meili.getText().toString();
			GiftCode(R.drawable.chocolate, "巧克力", gift_Money, gift_Loveliness);
			break;
		case R.id.btn_alipay:
			Log.i(TAG, "支付宝购买");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Example: price "100" and charm "魅力+50" give AfterGift(icon, name, 100, 50). A price or charm
	 * with any other characters makes Integer.parseInt throw NumberFormatException, which is not
	 * caught here.
	 */
	public void GiftCode(int GiftIcon,String GiftName, String GiftMoney,String GiftLoveliness)
	{
		Log.i(TAG, "送出礼物："+GiftName+",扣嗨币："+GiftMoney+"，加魅力："+GiftLoveliness.replace("魅力+", ""));
		VideoViewActivity._instance.AfterGift(GiftIcon,GiftName,Integer.parseInt(GiftMoney),Integer.parseInt(GiftLoveliness.replace("魅力+", "")));
	}
	
	/**
	 * Both button listeners are empty, so pressing either one only closes the alert through the
	 * builder's default handling; PayType is not read.
	 */
	public void ShowPayDialog(String PayType)
	{
		AlertDialog.Builder mDialog = new AlertDialog.Builder(mContext);
		mDialog.setIcon(R.drawable.icon);
		mDialog.setTitle("提示");
		mDialog.setMessage("嗨币不足，请充值");
		mDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{

			}
		});
		mDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{

			}
		});
		mDialog.show();
	}
}
