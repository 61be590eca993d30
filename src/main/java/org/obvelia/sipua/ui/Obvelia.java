/*
 * Runs the main agent screen of a SIP chat client: onCreate identifies the device, switches the
 * SIP engine on, starts an agent fetch and wires the call, leave-message and reload buttons.
 * Get_Agent_Data posts device and location fields to GetAgentUrl on a worker thread, while a
 * second thread acts as a 10-second watchdog. Both threads report back only through handler
 * messages, so all view work happens on the main thread. Message 1 builds the 3D gallery, whose
 * selection listener parses each agent's JSON into the shared AgentID, Nick_Name, current_pic and
 * CanTalk fields that the call and leave-message buttons later read.
 */
package org.obvelia.sipua.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitra.Gallery3D;
import com.valvitra.Gallery3DAdapter;
import com.valvitra.ImageLoader;
import com.valvitra.Keys;
import com.valvitra.Leave_Msg;
import com.valvitra.Location;
import com.valvitra.Main;
import com.valvitra.PAY_Dialog_GMCC;
import com.valvitra.PAY_Dialog_Tel;
import com.valvitra.UserReg;
import com.valvitra.zmm_vgirl.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;
import org.obvelia.sipua.UserAgent;

/**
 * Implements OnDismissListener so that closing a dialog reruns onResume, which refreshes the
 * balance and brings an active call screen back to the front.
 */
public class Obvelia extends Activity implements DialogInterface.OnDismissListener{
	
	public static final boolean release = true;
	public static final boolean market = false;
	    
	public static final int FIRST_MENU_ID = Menu.FIRST;
    /**
     * Menu item ids are offsets from Menu.FIRST, so CONFIGURE, ABOUT and EXIT get FIRST+1, FIRST+2
     * and FIRST+3.
     */
    public static final int CONFIGURE_MENU_ITEM = FIRST_MENU_ID + 1;
    public static final int ABOUT_MENU_ITEM = FIRST_MENU_ID + 2;
    public static final int EXIT_MENU_ITEM = FIRST_MENU_ID + 3;
   
    protected static final String TAG = "Obvelia";
    /**
     * Holds the most recent alert shown when the call button cannot start a call; it is static, so
     * it is shared across instances of this activity.
     */
    private static AlertDialog m_AlertDlg;
    
    private static final String[] PROJECTION = new String[] {
  		"_id",		// 0
  		"number",		// 1
  		"name"		// 2 
  		      	};
    

	//当前Activity的指针
	public static Obvelia _instance = null;
	private Context mContext;
	private Button BtnReloadAgent;
	private Button BtnRefreshBalance;
	private Button BtnLeaveMsg;
	private Button BtnCall;
	private Button BtnShare;
	private Button BtnCharge;

	/**
	 * Receives every result from the worker threads: -1 means timeout, 0 shows progress, 1 means
	 * agents loaded and 2 updates the balance. It is created on the activity's thread, so these
	 * cases may touch views and dialogs that the worker threads must not touch.
	 */
	public Handler handler = new Handler() {

	    @Override
	    public void handleMessage(Message msg) {
	      
	    	switch (msg.what) {
	    	
	    	   // -1 comes from the watchdog thread in Get_Agent_Data when AgentOK is still false
	    	   // after 10 seconds. Choosing retry starts a fresh fetch with a new progress dialog
	    	   // and a new watchdog.
	    	   case -1:
	    		   	ShowLog("读取数据超时");
	    		   	if(myDialog != null) 
	    			   myDialog.dismiss();

					// 弹出是否要重试的对话框
					new AlertDialog.Builder(mContext)
					.setIcon(R.drawable.icon32)
					.setTitle("提示")
					.setMessage("读取数据超时")
					.setPositiveButton("再试一次", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							Get_Agent_Data("agent");
						}})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							 //无动作，关闭对话框
						}
					})
					.show(); 
	    		   
	    		   break;
	    		
	    	   // The dialog is kept in myDialog so that cases -1 and 1 can dismiss it.
	    	   case 0:
	    		   //显示等待界面,服务器连接中
	    	       myDialog = ProgressDialog.show(Obvelia.this.mContext,"连接服务器", "请稍后……", true);
	    		
		    		break;
	    		
	    	   // Sent by the fetch thread only after mAgentsList was refilled and AgentOK was set.
	    	   case 1:
	    		   //显示聊友列表
	    		   SetupGallery3D();
		    	   if(myDialog != null) 
	    			   myDialog.dismiss();
		    	   	break; 		
	    	   	
	    	   // Expects a Bundle with eMoney, Diamond, TradeID and PushMessage. Missing ints read
	    	   // as 0 and missing strings read as null, which the checks below treat as absent;
	    	   // Diamond is only logged.
	    	   case 2:
	    		    // 更新余额
	    			Bundle msgBundle = msg.getData();
		    			    			
	    			int eMoney = msgBundle.getInt("eMoney");
	    			int Diamond = msgBundle.getInt("Diamond");
		    		
	    			Log.i(TAG,"更新主界面余额:" +eMoney +" 金币"+Diamond +"钻");
	    			
	    			// The balance label and Keys.eMoney are updated together, and only when Main's
	    			// label exists.
	    			if (Main._instance.User_Balance != null){
	    				Main._instance.User_Balance.setText( String.valueOf(eMoney) );
	    				Keys.eMoney = eMoney;
	    			}
	    			
		    		String TradeID   = msgBundle.getString("TradeID");
		    		String PushMessage = msgBundle.getString("PushMessage");
		    		
					
		    		if (PushMessage != null && !PushMessage.equals("")){
		    			
		    			Toast.makeText(mContext, PushMessage, Toast.LENGTH_SHORT).show();
		    		
		    		}
					
					// 如果TradeID不为空，说明已产生购买，那就弹出通知框
					if (TradeID != null && !TradeID.equals("")){
						//自定义消息提示框
						ImageView logo = new ImageView(getApplicationContext());
						logo.setImageResource(R.drawable.money_2);
						
						Toast myToast=  Toast.makeText(getApplicationContext(), "购买已产生，稍后刷新余额", Toast.LENGTH_LONG);
						myToast.setGravity(Gravity.CENTER, 0, 0);
						
						// The toast's default view is cast to LinearLayout so that the coin icon
						// can be inserted at index 0, before the text.
						LinearLayout toastView = (LinearLayout) myToast.getView();
						toastView.addView(logo,0);
						
						myToast.show();
						
					}
						
						
					break; 		
	    		
	    		
	    	} 
			super.handleMessage(msg);

	    }
	  };
	
	/**
	 * Shared by handler cases 0, 1 and -1; it stays null until the first fetch shows it.
	 */
	public ProgressDialog myDialog = null;
	/**
	 * Written by the fetch thread and read by the watchdog thread. It is set false at the start of
	 * each fetch and set true only after a 200 response has been parsed.
	 */
	public boolean AgentOK = false;
	public String PK_Name; //包名
	public String PK_Version; //版本
	Thread thread;
	private RelativeLayout mm_balance_RelativeLayout;
	
	private TextView mm_Distance;
	private TextView mm_nick_name;
	private TextView mm_mood;
	private TextView LocationView;
	private TextView  mm_tips;
	private Button BtnAgentVoice;
	Gallery3DAdapter adapter;
	Gallery3D galleryFlow;
	public List<String> mAgentsList = new ArrayList<String>();
	/**
	 * Endpoint posted to by Get_Agent_Data; the reply is read as a '#'-separated list of agent
	 * JSON strings.
	 */
	public String GetAgentUrl = "http://service.example:8060/app_pay/get_agent_pub.php";
	public int eMoney = 0;
	public int eDiamond = 0;
	private int Selection = 0;
	public String DeviceID;
	public String FeeMSISDN;
	/**
	 * Index of the gallery item last selected; it is passed to Leave_Msg as Selection.
	 */
	private int current_position = 0;
	public String Nick_Name = ""; //当前的昵称
	public String current_pic = ""; //当前的头像
	/**
	 * AgentID, Nick_Name, current_pic, AgentVoice and CanTalk are overwritten on each gallery
	 * selection and read by the call and leave-message buttons, so they always describe the agent
	 * selected last.
	 */
	public String AgentID = ""; //当前的话务员ID
	public String AgentVoice = ""; //当前的语音
	public String CanTalk = ""; //是否可语音聊天
	public String imei; //IMEI.
	public String imsi; //IMSI.
	public String myMAC; //MAC.
	public String Operater;
	private PAY_Dialog_Tel Tel_PAY_Dialog;//电话支付界面
	private PAY_Dialog_GMCC GMCC_PAY_Dialog;
	/**
	 * Set by GetDiviceID from the ID's prefix; it is true only for the first three prefixes that
	 * method checks.
	 */
	public boolean isGMCC = false;//是否为移动，默认为非移动
	
	private ImageLoader   mImageLoader;	
   
    /**
     * Calls registerMore on the engine every time the activity starts, not only when it is first
     * created.
     */
    @Override
    public void onStart() {
		super.onStart();
		
		Receiver.engine(this).registerMore();
    }
    
	@Override
	 public void onCreate(Bundle icicle) {
	    
	super.onCreate(icicle);
	// Orientation and the no-title feature are set before setContentView, because Android requires
	// requestWindowFeature to be called before content is added.
	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   //强制竖屏，禁止屏幕旋转
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.agent); 
	
	ShowLog("开始运行Sipdroid");
	// _instance and mContext are set before the fetch below is started, because the handler's
	// dialogs are built with mContext.
	_instance = this;
	mContext = this;
	PK_Name = mContext.getPackageName();
	DeviceID = GetDiviceID();
	
	// 打开开关，并检查注册状态
	on(this,true);
	
	// 开始获取代理列表：
	Get_Agent_Data("agent"); 

	mImageLoader = new ImageLoader();
	
	// These labels are filled later by the gallery selection listener, which only runs once
	// message 1 has built the gallery after onCreate returns.
	mm_tips = (TextView) findViewById(R.id.tv_mm_tips); 
	mm_mood = (TextView) findViewById(R.id.tv_mm_Mood);
	mm_nick_name = (TextView) findViewById(R.id.tv_mm_NickName);
	mm_Distance = (TextView) findViewById(R.id.tv_mm_Distance);
	
	//设置语音通话按钮的动作
	BtnCall = (Button)findViewById(R.id.btn_voice_talk);
	// Calling requires Main's balance to be at least 100; below that, Main's Charge dialog opens
	// instead of dialling.
	BtnCall.setOnClickListener(new OnClickListener() 
	{

			public void onClick(View v) 
			{
				//判断余额是否足够
				if (Main._instance.eMoney < 100){
					// 如果余额不足，那就弹出缴费对话框
					Main._instance.Charge("余额不足，请充值");
					Log.i(TAG,"余额不足，请充值。\n在线聊天50金币/分钟。");
					
				}else{
					//聊天。。。
					Log.i(TAG,"呼叫 AgentID = " + AgentID);
					
					// The dial string is '800' followed by the agent id, e.g. AgentID '25' dials
					// '80025'; an empty AgentID dials just '800'.
					String DialNum = "800" + AgentID;
					
			        // call returns false when the engine cannot place the call, and the user then
			        // gets the notfast alert instead.
			        if (!Receiver.engine(mContext).call(DialNum, true)) { // 提示：SIP Engine 没有Running
                		m_AlertDlg = new AlertDialog.Builder(mContext)
                				.setMessage(R.string.notfast)
                				.setTitle(R.string.sip_name)
                				.setIcon(R.drawable.icon22)
                				.setCancelable(true).show();
                	}
			        
				 }
				
				 
			  } 
	
	});
			
	BtnLeaveMsg = (Button)findViewById(R.id.btn_leave_a_message);
	// Opens Leave_Msg for the selected agent, passing its index, id, picture name and nickname. An
	// empty AgentID is only logged, and the activity still starts with it.
	BtnLeaveMsg.setOnClickListener(new OnClickListener() 
	{
			public void onClick(View v) 
			{
				//选中头像，并传入此AgentID给LeaveMsg
				Intent intent = new Intent();
				
				intent.setClass(getApplicationContext(), Leave_Msg.class);
				
				// 设置给LeaveMsg传的参数 Bundle 
				Bundle bundle = new Bundle();  
				bundle.putInt("Selection", current_position);
				bundle.putString("AgentID", AgentID);
				Log.i(TAG,"传入：AgentID ="+AgentID);
				if (AgentID == null || AgentID.equals("")) Log.e(TAG,"没有选中，AgentID ="+AgentID);
				
				bundle.putString("Pic", current_pic); // 传入图片名，方便获得图片路径
				bundle.putString("NickName", Nick_Name); // 传入 字符串昵称 
				
				intent.putExtras(bundle); 
				startActivity(intent);
			  } 
	
	});
	
	BtnReloadAgent = (Button)findViewById(R.id.btn_reload_agent);
	// Shows a single-choice list with no preselected row (-1), so any tap is a fresh choice.
	BtnReloadAgent.setOnClickListener(new OnClickListener() 
	{
			public void onClick(View v) 
			{
		 
				// 这里选择的是动态实现的一种方案
	            Builder builder = new Builder(mContext);                
	            builder.setIcon(android.R.drawable.ic_dialog_dialer);
	            builder.setTitle(mContext.getString(R.string.Select));
	            
	            String[] items = new String[] { "刷新聊友", "用户注册" };
	            
	            // 跳出List选择框，第2个参数为-1，没默认选中项。
	            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which ) {
	                  Log.i(TAG ,"选择:" +which);
	                  // which is the tapped row index: 0 refreshes the agent list and 1 opens
	                  // registration. Either way, the dialog is dismissed afterwards.
	                  switch (which) {
	                  case 0:
	                	  //刷新聊友
	                	  Get_Agent_Data("agent");
	                	  break;
	                
	                  case 1:
	                	  //用户注册
	                	  ShowUserReg(); 
	                	  break;
		                  
	                  }
	                  
	                  dialog.dismiss();// 隐藏对话框，更改状态
	                }
	                
	              });
	            
	            builder.show();
			  } 
	
	});
	
	//检查用户帐户设置	

	String Mobile_type = Build.MODEL.toString();
	// indexOf returns -1 when the text is absent, so the sum is -2 when neither 'SDK' nor 'sdk'
	// occurs in the model name; the value is only logged.
	int SDK_Point = Mobile_type.indexOf("SDK") + Mobile_type.indexOf("sdk");
	
	Log.i(TAG, "SDK Point = " + SDK_Point +",手机型号："+Mobile_type);
	
	// The defaults are '' for the user name and 'password' for the password, so when nothing is
	// stored the check below fails and Settings opens.
	String SipPhoneNum = PreferenceManager.getDefaultSharedPreferences(this).getString(Settings.PREF_USERNAME,"");
	String SipPhonePwd   = PreferenceManager.getDefaultSharedPreferences(this).getString(Settings.PREF_PASSWORD,"password");
	String SipServer    = PreferenceManager.getDefaultSharedPreferences(this).getString(Settings.PREF_SERVER,"sip.example");
	
	Log.i(TAG,"读取帐号密码：SipPhoneNum："+SipPhoneNum +",SipServer : "+SipServer);
	
	// The account counts as configured only when the stored password equals the literal '10086'.
	// Any other value, including the default, launches Settings in AutoSet mode.
	if (SipPhoneNum == null || !SipPhonePwd.equals("10086")  ){ // 判断用户名是否完整，通过判断SipPhonePwd是否是10086
		// 启动Settings,添加号码，密码
		Log.i(TAG,"用户名或者密码为空，启动配置界面");
					
	    Intent intent = new Intent( this ,Settings.class);
	    Bundle bundle = new Bundle();  
	    bundle.putString("StartFtom", "AutoSet"); //标志Settings如何定位
	    
	    intent.putExtras(bundle); 
	    
		startActivity(intent);
		
	}
	
    }
	
	/**
	 * Reads the persisted 'on' switch, which is false when it has never been written.
	 */
	public static boolean on(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("on", false);
	}

	/**
	 * commit writes synchronously, so the flag is stored before the engine is queried. Turning the
	 * switch off only writes the flag.
	 */
	public static void on(Context context, boolean on) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putBoolean("on", on);
		edit.commit();
		if (on)
			Receiver.engine(context).isRegistered();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A call in any state other than idle brings the call screen to the front instead of
		// leaving the user here.
		if (Receiver.call_state != UserAgent.UA_STATE_IDLE) Receiver.moveTop();

		// 刷新余额数据
	    Main._instance.Get_Balance("",0);
			
	}

	

	
	/**
	 * Uses Receiver.mContext, so it returns 'Unknown' while that context is null.
	 */
	public static String getVersion() {
		
		return getVersion(Receiver.mContext);
	}

	/**
	 * Strips a ' + ' suffix and appends 'b', e.g. '2.1 + test' becomes '2.1b'. A null context or a
	 * package that cannot be found yields 'Unknown'.
	 */
	public static String getVersion(Context context) {
		
		if (context == null)
			return "Unknown";
		
		try {
			 
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (version.contains(" + ")) 
				return version.substring(0,version.indexOf(" + "))+"b";
			else
				return version;
				
			 
		} catch (PackageManager.NameNotFoundException e) {
		 
		}
		
		return "Unknown";
	}

	/**
	 * Calling onResume directly reruns the call-screen check and the balance refresh after any
	 * dialog this activity listens to is closed.
	 */
	public void onDismiss(DialogInterface dialog) {
		onResume();
		 
	}
	
	/**
	 * Picks an ID in fixed order: the IMSI, then 'IMEI' plus the device id, then the MAC address.
	 * It also derives isGMCC and Operater from that ID.
	 */
	public String GetDiviceID(){

		String myID  =""; 
		
		myMAC  = getLocalMacAddress().toUpperCase();
		
		try{
			
			TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
			// The IMSI is used only when the SIM is ready and reports one.
			if( mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_READY&&mTelephonyMgr.getSubscriberId()!=null){
		   
			    imsi = mTelephonyMgr.getSubscriberId().toUpperCase();
			    
			    myID = imsi;
			    
		    }else if(mTelephonyMgr.getDeviceId()!=null){

			    // The 'IMEI' prefix keeps device-id results distinct from IMSIs, so they never
			    // match the operator prefixes below.
			    imei= "IMEI" + mTelephonyMgr.getDeviceId().toUpperCase();
			    
			    myID = imei;
		    }else{
		    	//没有IMEI,用MAC顶替
		    	myID = myMAC ;
		    }
		    
	    } catch (Exception e) {
	    	// Any exception replaces the ID with 'Error:' plus the exception message.
	    	myID = "Error:"+ e.getMessage().toString();
	    	
			Log.e(" GetDiviceID()出错:" , e.getMessage().toString());
			e.printStackTrace();
		}
		
	    Log.i(TAG ,"GetDiviceID()：imei="+imei +",imsi="+ imsi +",MAC="+ myMAC +",DID="+myID );

	    // The operator is inferred from the leading digits. For example, an ID starting '46001'
	    // sets the second label and leaves isGMCC false, and anything unmatched gets the unknown
	    // label.
	    if ( myID.startsWith("46000") ||  myID.startsWith("46002") || myID.startsWith("46007") ){
	    	
	    	isGMCC = true;
	    	Operater ="中国移动";
	    	Log.i(TAG ,"中国移动");
    	 
	    }else if ( myID.startsWith("46001")){
	    	
	    	isGMCC = false;
	    	Operater ="中国联通";
	    	Log.i(TAG,"中国联通");
	    	 
	    }else if ( myID.startsWith("46003")){
	    	isGMCC = false;
	    	Operater ="中国电信";
	    	Log.i(TAG,"中国电信");
	    } else {
	    
	    	isGMCC = false; //未知运营商
	    	Operater ="未知运营商";
	    	Log.i(TAG,"未知运营商");
	    }
	    
	    return myID;
	}

	/**
	 * 获取移动设备wifi Mac地址
	 */
	
	public String getLocalMacAddress() {
		
		// An empty string, not null, is returned when there is no MAC, which lets GetDiviceID call
		// toUpperCase on the result directly.
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		
		if (info.getMacAddress() == null){ // MAC为null ,可能是不支持wifi
			Log.i(TAG,"郁闷，竟然不支持wifi,取不到MAC,返回空字符串");
			return "";
		}else{
			// MAC有值
			Log.i(TAG,"取到info,返回MAC地址");
			return  info.getMacAddress();
		}	
	}

	
	/**
	 * Starts UserReg with an empty extras bundle.
	 */
	public void ShowUserReg(){
		// 显示用户注册界面
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), UserReg.class);
		Bundle bundle = new Bundle();  

		intent.putExtras(bundle); 
		startActivity(intent);
		
	}
	
	
	public void Get_Agent_Data(String JsonKey) {

		AgentOK = false;
		Message m = new Message();
		// Message 0 is queued before either thread starts, so the progress dialog is handled
		// before any timeout or result message.
		m.what = 0 ; //显示 请稍候
		handler.sendMessage(m); 
		
		// 监控是否超时代码
		
		new Thread() 
		{
            @Override
            public void run
            () 
			{
            	try {    
               		ShowLog("HttpPost：线程ID = "+Thread.currentThread().getId()+"监控是否超时");
               		// The watchdog does not stop the request. It only posts -1 if AgentOK is still
               		// false after 10 seconds, and a late success can still post message 1
               		// afterwards.
               		Thread.sleep(10000);		 
               		if (!AgentOK){
               			//不成功.
               			Message m = new Message();
        				m.what = -1 ; //超时
        				handler.sendMessage(m);
               		}
               		
            	}catch(Exception e) {
            		Log.i("Thread.sleep", "false");
            		e.printStackTrace();
            }
            	  
            }   
        }.start();
		        
        new Thread() 
		{
            @Override
            public void run
            () 
        {

		// Builds the form, posts it, refills mAgentsList from the reply, and finally refreshes the
		// balance.
		String url =GetAgentUrl;
	
		Log.i(TAG , "HttpPost：线程ID = "+Thread.currentThread().getId()+","+ url);
		
		

        String result = "";

		HttpPost httpPost;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        
		params.add(new BasicNameValuePair("op", JsonKey));
		 
		// The same Main._instance.UserAccount value is sent as Imei, Imsi and DeviceID.
		params.add(new BasicNameValuePair("Imei", Main._instance.UserAccount));
		params.add(new BasicNameValuePair("Imsi", Main._instance.UserAccount));
		params.add(new BasicNameValuePair("DeviceID", Main._instance.UserAccount));
		 
		//包名
		params.add(new BasicNameValuePair("PK_Name", PK_Name));
		
		//程序版本号
		params.add(new BasicNameValuePair("PK_Version", getVersion(getBaseContext()) ));
		
		//定位各项参数。
		params.add(new BasicNameValuePair("Province",((Location) getApplication()).Get_Preference("Province") ));
		// The location fields come from the application's stored preferences, so getApplication
		// must return a Location.
		params.add(new BasicNameValuePair("City",((Location) getApplication()).Get_Preference("City") ));
		params.add(new BasicNameValuePair("District", ((Location) getApplication()).Get_Preference("District") ));
		params.add(new BasicNameValuePair("Addr",((Location) getApplication()).Get_Preference("GeoAddr")  ));
		params.add(new BasicNameValuePair("Lng",((Location) getApplication()).Get_Preference("Lng") ));
		params.add(new BasicNameValuePair("Lat", ((Location) getApplication()).Get_Preference("Lat")  ));
		 
		//显示参数块里的所有参数
		for(int i=0; i<params.size();i++)
		{
			Log.i(TAG,"读话务员，Post参数：" + params.get(i));
		}

		try {

	    	UrlEncodedFormEntity mUrlEncodedFormEntity = new UrlEncodedFormEntity(params,"UTF-8");	

			httpPost = new HttpPost(url);
			httpPost.setEntity(mUrlEncodedFormEntity);
			
			// Connect and socket timeouts are 6 seconds each, so a slow server can outlast the
			// 10-second watchdog and trigger a timeout message while the request is still pending.
			HttpClient httpClient = new DefaultHttpClient();
			//设置 连接超时 和 SO_TIMEOUT
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 6000);
			
			HttpResponse response = httpClient.execute(httpPost);
			// Only a 200 response is parsed. Any other status skips the list update and leaves
			// AgentOK false for the watchdog to report.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity(); 

				InputStream inputStream = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
				String line = "";
				// Lines are concatenated without separators, so line breaks inside the body are
				// dropped before splitting.
				while ((line = br.readLine()) != null) {
					result += line;
				}
				 
				inputStream.close();
				br.close(); 

				//解析 返回的Agent
		    
			    mAgentsList.clear(); ///清空当前的 代理列表 
			
			    //返回的各个代理以#分隔
			    String[] MyList = result.split("#"); 
				
			    //添加到 agent的的 arraylist
				for (int i = 0;i<MyList.length;i++){
					
					// Empty pieces are skipped, e.g. 'A##B' yields 'A' and 'B', and an empty body
					// yields no agents.
					if (!MyList[i].equals("")){
						mAgentsList.add(MyList[i]); 
					}
				}
			    
		    
			    // AgentOK is set before message 1 is sent, so the watchdog sees success as soon as
			    // the list is ready.
			    AgentOK = true;
			    
			    //显示聊友列表
			    
			    Message m = new Message();
				m.what = 1 ; 
				handler.sendMessage(m);
	
			}

			
		} catch (IOException e) {
		 
			// Network errors are only logged; the progress dialog stays open until the watchdog's
			// -1 message dismisses it.
			ShowLog("IOException 出错 :" + e.getMessage().toString());
			e.printStackTrace(); 
		} 
        //更新余额
        try {
        	// The balance refresh runs after every attempt, whether it succeeded or failed, one
        	// second after the request ends.
        	Thread.sleep(1000);
        	
        	Main._instance.Get_Balance("",0);
         
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        }
            
		}.start();
		
	}

	//自定义3D图
	public void SetupGallery3D(){
		
		ShowLog( "运行函数：SetupGallery3D()");
		// A new adapter is built on each load, replacing the gallery's previous contents.
		adapter = new Gallery3DAdapter(mContext);
		galleryFlow = (Gallery3D) findViewById(R.id.Gallery01);
		
		// Set fading edge present for images at left and right side in the gallery
		galleryFlow.setFadingEdgeLength(0);
	    // Set gallery spacing
		galleryFlow.setSpacing(-100);
		
		// The negative spacing set above makes neighbouring images overlap by 100 pixels.
		galleryFlow.setAdapter(adapter);
		galleryFlow.setSelection(0); // 第一次启动时,选中第一个
	    // Now register an OnItemClickListener to listens to the image click event
	    galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			// Tapping an item only shows a swipe hint; the detail labels are driven by selection,
			// not by clicks.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				//自定义一个图标:
				ImageView logo = new ImageView(getApplicationContext());
				logo.setImageResource(R.drawable.logo_100);
				
				
				Toast myToast2=  Toast.makeText(getApplicationContext(), "左右滑动屏幕，看另一位聊友", Toast.LENGTH_LONG);
				//修改位置
				myToast2.setGravity(Gravity.CENTER, 0, 0);
				
				// 添加图标
				LinearLayout toastView2 = (LinearLayout) myToast2.getView();
				toastView2.addView(logo, 0);
				myToast2.show();
				
			}});
	    
	    // Register an OnItemSelectedListener to listen item selection event
	    
	    galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			// Each entry is parsed as JSON with the keys AgentID, Nick, Pic, Mood, Voice, CanTalk
			// and Dis. If parsing fails part way, fields read before the failure keep their new
			// values and the rest keep the previous agent's values, while Mood and Distance fall
			// back to '' and 1000.
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				
				// 解释当前的代理人列表
				String Mood = "";
				int Distance = 1000;
			    StringBuilder ret = new StringBuilder();
				
				ret.append(adapter.mAgentsList.get(position));	
			    //解释话务员 Json数据
			    try{
			    	
			    	JSONObject jsonObject = new JSONObject(ret.toString());	
					
			    	AgentID = jsonObject.getString("AgentID");
			    	Nick_Name = jsonObject.getString("Nick");
					current_pic = jsonObject.getString("Pic");
					Mood = jsonObject.getString("Mood");
					AgentVoice = jsonObject.getString("Voice");
					CanTalk = jsonObject.getString("CanTalk");
					Distance = jsonObject.getInt("Dis");
				}catch(Exception e){
				  Log.i(TAG,"解释话务员Json数据 失败" );	
			      e.printStackTrace(); 
			    }
			    
				//更新当前头像标签内容：
			    current_position = position;
			    
				mm_nick_name.setText(Nick_Name);
				mm_mood.setText(Mood);
				// Distance is in metres: 0 shows nothing, 350 shows '350米内', and 2500 shows '2千米内'
				// because integer division drops the remainder.
				if (Distance == 0){ //未知
					mm_Distance.setText("");
				}else{
					if (Distance < 1000 ){
						mm_Distance.setText(String.valueOf(Distance) + "米内");	
					}else{
						mm_Distance.setText(String.valueOf(Distance/1000)  + "千米内");
					}
				}
				
				// Position is zero-based, so the first of five agents shows '1 / 5'.
				mm_tips.setText(String.valueOf(position+1) +" / "+adapter.mAgentsList.size());
				// 隐藏和显示 语音按钮
				if (CanTalk.length()>0){
					BtnCall.setVisibility(View.VISIBLE);
				}else{
					BtnCall.setVisibility(View.GONE);
				}
					
				
			} 

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	    
	    
	}
	
	// 处理 IAP 初始化完成
		public void IAPInitFinish(int code){
			
			// Repeats onCreate's account check once IAP setup reports back, and reopens Settings
			// in AutoSet mode unless the stored password matches.
			Log.i(TAG,"IAP初始化完成,返回代码："+code);
			
			String SipPhoneNum = PreferenceManager.getDefaultSharedPreferences(this).getString(Settings.PREF_USERNAME,"");
			String SipPhonePwd   = PreferenceManager.getDefaultSharedPreferences(this).getString(Settings.PREF_PASSWORD,"password");
			String SipServer    = PreferenceManager.getDefaultSharedPreferences(this).getString(Settings.PREF_SERVER,"sip.example");
			
			ShowLog("IAP初始化完成,读取帐号密码：SipPhoneNum："+SipPhoneNum +",SipServer : "+SipServer);
			
			if (SipPhoneNum == null || !SipPhonePwd.equals("10086")  ){ // 判断用户名是否完整，通过判断SipPhonePwd是否是10086
				// 启动Settings,添加号码，密码
				Log.i(TAG,"用户名或者密码为空，启动配置界面");
							
			    Intent intent = new Intent( this ,Settings.class);
			    Bundle bundle = new Bundle();  
			    bundle.putString("StartFtom", "AutoSet"); //标志Settings如何定位
			    
			    intent.putExtras(bundle); 
			    
				startActivity(intent);
				
			}
			
		}

		/**
		 * Logs at info level under TAG; it is used for progress and error traces throughout this
		 * activity.
		 */
		public void ShowLog(String Msg) {
			Log.i(TAG,Msg);
		}
	 

}
