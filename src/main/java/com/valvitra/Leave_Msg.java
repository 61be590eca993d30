/*
 * Collects a message and an 11-digit mobile number for the profile passed in the launching intent,
 * lets the user pick a coin gift from a radio group, and submits everything in the background. A
 * gift is accepted only when Main._instance.eMoney covers it; otherwise Charge opens a purchase
 * screen chosen by Main._instance.Operater. Post_LeaveMsg shows a progress dialog through the
 * handler, starts a 10-second watchdog thread and starts PostLeaveMsgThread. The handler, running
 * on the UI thread, turns message codes into dialogs: 0 for progress, -1 for timeout and 1 for
 * showing PostResult.
 */
package com.valvitra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.valvitra.zmm_vgirl.R;

public class Leave_Msg extends Activity {
	private static final String PAYCODE = "Paycode";
	private static final String PRODUCTNUM = "ProductNUM";
	private static final String TAG = "Leave_Msg";
    /**
     * Set to the current activity in onCreate, so other classes can reach the newest instance.
     */
    public static Leave_Msg _instance=null;
    private static AlertDialog m_AlertDlg;
	private static final int PRODUCT_NUM = 1;
	private Context mContext;	
	private String mPaycode;
	private String mProduct;

	//声明控件对象
	String AgentID;
	String Mobile_type;
	/**
	 * Text shown by the handler's case 1 dialog; it starts empty, so that dialog is blank until
	 * something assigns it.
	 */
	String PostResult = "";
	private EditText msgEditText;
	private EditText PhoneNum;
	private ImageView MMImageView;	
	private Button BtnSubmit;
	private RadioGroup GiftsGroup;
	private RadioButton GiftsSelectBtn;
	
	private int Selection = 0;
	private String Pic;
	private String Nick_Name;
	private String NetStatus;
	public ProgressDialog myDialog = null;
	/**
	 * Reset to false at the start of every submit; the watchdog posts a timeout only if it is
	 * still false after 10 seconds.
	 */
	public boolean AgentOK = false;
	private String imsi;
	private String imei;
	private String UUID;
	private String DeviceID;
	/**
	 * Coin value of the accepted gift; 0 means no gift, and the radio listener resets it to 0
	 * whenever the balance is too low.
	 */
	private int Gift_Money = 0;
	private String GiftName = "";
	public String PostGift_Url = "http://www.app-server.example:8060/app_get_data/post_gift_message.php";

	private int mProductNum = 1;
	private ImageLoader mImageLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		mContext = this; 
		_instance=this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		
		setContentView(R.layout.leave_msg);	
		
		Mobile_type = android.os.Build.MODEL.toString();
		
		// Selection, Pic, AgentID and NickName come from the launching intent's extras.
		Bundle bunde = this.getIntent().getExtras();
		Selection = bunde.getInt("Selection");
		Pic = bunde.getString("Pic");
		AgentID = bunde.getString("AgentID");
		Nick_Name = bunde.getString("NickName");				
		Log.i(TAG,Selection + " Pic = " + Pic  + ",AgentID=" + AgentID );
		
		//根据id找表中的控件，即GUI的对象
		msgEditText = (EditText) this.findViewById(R.id.mm_EditMsg);		
		PhoneNum = (EditText) this.findViewById(R.id.mm_PhoneNum);		

		MMImageView = (ImageView) this.findViewById(R.id.Msg_MMImage);

		mImageLoader = new ImageLoader();
		// The cache key is Pic plus "_medium.jpg"; on a cache miss the ImageView keeps whatever
		// the layout gives it.
		Bitmap bitmap = mImageLoader.getBitmapFromCache(Pic + "_medium.jpg");
		if(bitmap != null){
			MMImageView.setImageBitmap(bitmap);
		}
		BtnSubmit = (Button) this.findViewById(R.id.btnSubmitMsg);
		BtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Both inputs are trimmed, so text that is only whitespace counts as empty and the
				// matching prompt is shown.
				String f_msg = msgEditText.getText().toString().trim();//写给妹子
				String myPhoneNum = PhoneNum.getText().toString().trim();
				Log.i(TAG,f_msg + ",手机：" + myPhoneNum);
				
				if(f_msg.equals("")){
					
					MsgDialog("提示","亲，还没给我留下片言只字~",0);//提示信息
					
				}else if(myPhoneNum.equals("")){
					
					MsgDialog("提示","亲，请留下手机号码以便联系",0);//提示信息
					
				}else if(myPhoneNum.length()!=11 || !(myPhoneNum.startsWith("13") || myPhoneNum.startsWith("14")
	            || myPhoneNum.startsWith("15") || myPhoneNum.startsWith("17") || myPhoneNum.startsWith("18"))){
					
					// Reached when the number is not exactly 11 characters or lacks an allowed
					// prefix (13, 14, 15, 17 or 18), e.g. "12345678901" fails on its prefix "12".
					MsgDialog("提示",myPhoneNum + "请输入正确的手机号码",0);//提示信息
					
				}else{
					// With no gift accepted, the user is asked first; only the negative button
					// submits, sending an empty or previous GiftName with 0 coins.
					if(Gift_Money == 0){					
						
						//弹出选择礼物对话框
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Leave_Msg.this);
						builder.setIcon(R.drawable.gift_img);
						builder.setTitle("要向妹子送礼吗？");
						//填充按钮
						builder.setPositiveButton("好，选礼物", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
							}
						});
						builder.setNegativeButton("就是不送礼", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Post_LeaveMsg(myPhoneNum,f_msg,GiftName,Gift_Money);//myPhoneNum,f_msg,GiftName,Gift_Money

							}
						});
						builder.show();
						
					}else{
						// A gift already passed the balance check, so the message goes out
						// directly with its name and value.
						Post_LeaveMsg(myPhoneNum,f_msg,GiftName,Gift_Money);//myPhoneNum,f_msg,GiftName,Gift_Money

					}					
				}
			}
		});
		
		GiftsGroup=(RadioGroup)findViewById(R.id.mm_Gifts);//单选框，选择礼物
		GiftsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				int radioButtonId = group.getCheckedRadioButtonId();
				//根据ID获取RadioButton的实例
				GiftsSelectBtn = (RadioButton)findViewById(radioButtonId);
				
				//将金币转换成整数以便比较
				String sStr = GiftsSelectBtn.getText().toString();
				// The label is expected to be digits plus the coin suffix, e.g. "100金币" becomes
				// 100.
				int val = Integer.parseInt(sStr.replace("金币", ""));
				Gift_Money = val;
				
				ShowLog("","您选择的是：" + val  + ",     " + GiftsSelectBtn.getText() + " id=" + radioButtonId);				

				// Any balance under 50 blocks every gift; after that the gift price is compared,
				// e.g. a balance of 120 with a 200 gift resets Gift_Money to 0 and opens Charge.
				if(Main._instance.eMoney < 50){
					Gift_Money = 0;
					Charge("亲~您还没有购买过，请选购吧");
				}else if(Main._instance.eMoney < Gift_Money){
					
					Gift_Money = 0;
					Charge("金币不足，请购买");
					
				}else{//对礼物进行判断显示
					
					ImageView giftIcon = new ImageView(getApplicationContext());
					
					//首先显示一份默认值：
					giftIcon.setImageResource(R.drawable.red_heart);
					
					// Known values set the gift name and icon; any other value clears GiftName and
					// keeps the red heart icon set just above.
					switch(val){
					case 1:
						GiftName = "钻石";
						giftIcon.setImageResource(R.drawable.diamond);	
						break;
					case 100:
						GiftName = "玫瑰";
						giftIcon.setImageResource(R.drawable.rose);	
						break;
					case 200:
						GiftName = "鲜花";
						giftIcon.setImageResource(R.drawable.flower_2);	
						break;		
					case 300:
						GiftName = "冰淇淋";
						giftIcon.setImageResource(R.drawable.ice_cream);
						break;		
					case 500:
						GiftName = "爱心";
						giftIcon.setImageResource(R.drawable.heart);
						break;
					default:
						GiftName = "";
					}
						
					Toast toast = Toast.makeText(getApplicationContext(),//一些简单致谢信息显示 Toast（定义、创建、信息填充、显示）
									"价值"+sStr+"的："+GiftName+"\n\n亲~ 谢谢您的礼物！", Toast.LENGTH_LONG);//一个礼物种类可以配一个左侧小图，没有就放个红心		
												
					toast.setGravity(Gravity.CENTER, 0, 0);
					// The toast's default view is cast to LinearLayout so the gift icon can be
					// inserted at index 0, before the text.
					LinearLayout toastView = (LinearLayout) toast.getView();						
					toastView.addView(giftIcon, 0);
					toast.show();
					
				}
			}
		});
	}
	/**
	 * Shows progress, arms a timeout watchdog and starts the network submit, all without blocking
	 * the UI thread.
	 */
	public void  Post_LeaveMsg(String userPhoneNum,String postMsg,String myGift_Name,int myGift_Money){//myPhoneNum,f_msg,GiftName,Gift_Money

		//超时监控
		AgentOK = false;
		// Message code 0 makes the handler open the progress dialog on the UI thread.
		Message m = new Message();
		m.what=0;//显示那条信息
		handler.sendMessage(m);
		
		new Thread(){
			public void run(){
				try{
					ShowLog("HttpPost：线程ID = " + Thread.currentThread().getId(),"监控是否超时");
					// The watchdog only sleeps and then checks AgentOK; it does not stop
					// PostLeaveMsgThread, so a late result can still arrive after the timeout
					// dialog.
					Thread.sleep(10*1000);
					
					if(AgentOK){
						
					}else{
						
						Message m = new Message();
						m.what=-1;//显示那条信息
						handler.sendMessage(m);

					}
				}catch(Exception e){
					Log.i("Thread.sleep","false");
					e.printStackTrace();
				}				
			}
		}.start();	
		//在后台线程中向服务端提交留言
		PostLeaveMsgThread myPostLeaveMsgThread = new PostLeaveMsgThread(Leave_Msg.this,userPhoneNum,postMsg,myGift_Name,myGift_Money);//myPhoneNum,f_msg,GiftName,Gift_Money
		// The submit thread gets this activity plus the four values, giving it a way to report
		// back through this activity's members.
		myPostLeaveMsgThread.start();
	}	
		
	/**
	 * Created with the no-argument constructor while the activity is built, so it binds to the
	 * main looper and can safely touch dialogs from background posts.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case -1://超时，十秒内无返回值
				{
					ShowLog("读取数据超时","读取数据超时");
					//进度条关闭
					if(myDialog != null){
						myDialog.dismiss();
					}
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Leave_Msg.this);
					builder.setIcon(R.drawable.icon32);
					builder.setTitle("提示");
					builder.setMessage("读取数据超时");
					//填充按钮
					builder.setPositiveButton("再试一次", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
						}
					});
					builder.show();// 显示对话框

					break;
				}
	           
	        	case 0:
				{
					
					// Stored so the timeout and result cases can dismiss it; the null checks cover
					// a result arriving before any progress dialog exists.
					myDialog = ProgressDialog.show(Leave_Msg.this, "提交到服务器", "请稍后……", true);
					break;
				}
				case 1:
				{
					if(myDialog != null){
						myDialog.dismiss();
					}
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Leave_Msg.this);
					builder.setIcon(R.drawable.icon32);
					builder.setTitle("提示");

					// Shows PostResult as currently set; confirming this dialog closes the
					// activity.
					builder.setMessage(PostResult);

					builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							finish();

						}
					});
					builder.show();// 显示对话框

					break;
				}
			}
			super.handleMessage(msg);
		}
	};

/**
 * 提示对话框，OP_Flag为1时点击确定后关闭界面
 */
	public void MsgDialog(String sTitle,String sMessage,final int OP_Flag){
	
		// Every dialog is built with Leave_Msg.this as its context, because a dialog needs an
		// activity window.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Leave_Msg.this);
		builder.setIcon(R.drawable.fund_home_page_warn);
		builder.setTitle(sTitle);
		builder.setMessage(sMessage);
		//填充按钮
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Only flag 1 closes the screen; the validation prompts pass 0, so the user stays
				// and can correct the input.
				if(OP_Flag == 1){
					Leave_Msg.this.finish();
				}
			}
		});
		builder.show();// 显示对话框
	}
	
	public void Charge(String Tips){
		
		Log.i(TAG,"购买，根据运营商进行判断：" + Main._instance.Operater);
		
		// Picks the purchase flow by the operator string: one value opens PAY_Dialog_Tel, another
		// opens PAY_Dialog_GMCC with the given tip, and any other value starts the Alipay
		// activity.
		if(Main._instance.Operater.equals("中国电信")){ 
			
			PAY_Dialog_Tel Tel_PAY_Dialog = new PAY_Dialog_Tel(Leave_Msg.this,"购买金币","AccountInfo");//购买金币
			Tel_PAY_Dialog.show();
			
		}else if(Main._instance.Operater.equals("中国移动")){	
			
			PAY_Dialog_GMCC GMCC_PAY_Dialog = new PAY_Dialog_GMCC(Leave_Msg.this,Tips,"AgentList");
			GMCC_PAY_Dialog.show();	

		}else{
			Log.i(TAG,"使用支付宝、银行卡购买购买流量");
			Intent alipay_intent = new Intent();			
			alipay_intent.setClass(Leave_Msg.this, Alipay.class);//购买金币
			startActivity(alipay_intent);
		}
	}
	
	/**
	 * Thin wrapper over Log.i whose first argument is used as the tag; callers sometimes pass an
	 * empty tag.
	 */
	final void ShowLog(String Tag,String Msg){
		Log.i(Tag,Msg);
	}
}
