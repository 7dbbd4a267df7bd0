/*
 * Lets the user read and change a printer's Wi-Fi hotspot settings over TCP port 3000 of the
 * printer IP passed in the launching Intent: SSID, password with open or secured mode, and IP,
 * mask and gateway. Each query or update runs a SocketThread on a worker thread, which connects,
 * sends one request, parses the reply and closes the shared socket. The worker never touches
 * views. It posts strings through ShowMsg to myHandler with a message code, and the handler fills
 * fields, sets the mode spinner, or dismisses the progress dialog and shows the result. The
 * switcherCheck and switcherSetting flags are set before each thread starts and decide whether the
 * worker queries or writes.
 */
package com.alnolor.norvoLor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvoLor.toec_printer.R;
import com.alnolor.help.IpCheck;
import com.alnolor.help.SystemStatusManger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PrinterHotPotSettings extends Activity{
	/**
	 * Returned by setPrinterHotPort and checkPrinterHotPort when SendData returns null (write
	 * failed) or an empty reply. These values lie outside the reply codes 0x00, 0x01, 0x02 and
	 * 0x06, so run() can tell them apart.
	 */
	private static int WRITEERROR = 777;
	private static int READERROR = 776;
	
	
	/**
	 * The query command is sent as UTF-8 text. setwifiap is the prefix of the binary update packet
	 * built in setPrinterHotPort.
	 */
	String checkwifiap = "CheckwifiAP?";
	String setwifiap = "SetwifiAP=";
	
	TextView printerHotPortIP;
	TextView printerMask;
	TextView printerGate;
	TextView printerSSID;
	TextView printerPassWD;
	Spinner encode;
	Button setting;
	Button reflash;
	/**
	 * Each path that starts a SocketThread sets exactly one of these to true beforehand. run()
	 * checks switcherCheck first, then switcherSetting.
	 */
	boolean switcherCheck = true;
	boolean switcherSetting = false;
	Handler myHandler;
	private class myListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setting:
				switcherSetting = true;
				switcherCheck = false;
				ssid = printerSSID.getText().toString();
				passwd =printerPassWD.getText().toString();
				ip = printerHotPortIP.getText().toString();
				mask = printerMask.getText().toString();
				gate = printerGate.getText().toString();
				// 0x34 is the mode byte for any spinner item without "OPEN". Only then must the
				// password have at least 8 characters, so an open network accepts any password,
				// even an empty one.
				if(compress== 0x34){
					if(passwd.length()<8){
						Toast.makeText(PrinterHotPotSettings.this, getString(R.string.passwd_too_short), 10).show();
						break;
					}
				}
				// The hotspot IP and the gateway must be the same address, compared ignoring case,
				// before the format checks run.
				if(!ip.equalsIgnoreCase(gate)){
					Toast.makeText(PrinterHotPotSettings.this, getString(R.string.ip_gate_not_match), 10).show();
					break;
				}
				if(!IpCheck.checkIP(ip)){
					Toast.makeText(PrinterHotPotSettings.this, getString(R.string.format_of_ip_error), 10).show();
					break;
				}
				if(!IpCheck.checkIP(mask)){
					Toast.makeText(PrinterHotPotSettings.this, getString(R.string.format_of_mask_error), 10).show();
					break;
				}
				if(!IpCheck.checkIP(gate)){
					Toast.makeText(PrinterHotPotSettings.this, getString(R.string.format_of_gate_error), 10).show();
					break;
				}
				// Refresh stays disabled while the write runs. Only the 0x4444 error path in the
				// handler enables it again.
				reflash.setEnabled(false);
				new Thread(new SocketThread(printerIP,3000)).start();
				// The dialog is shown after start(), but the handler runs on this main thread, so
				// no result message can be handled before current_info_dialog is assigned here.
				showProgress(getString(R.string.procressing));
				break;
			case R.id.reflash:
				switcherCheck = true;
				switcherSetting = false;
				new Thread(new SocketThread(printerIP,3000)).start();
			    showProgress(getString(R.string.procressing));
				break;
			}
		}
	}
	/**
	 * Both buttons finish the activity, and the positive one first disables the setting button.
	 * Every text the worker posts under 0x4444, and any 0x776 text longer than one character, ends
	 * up here.
	 */
	public void simpleDialog(String errorMsg){
        AlertDialog.Builder builder = new AlertDialog.Builder(PrinterHotPotSettings.this)
                .setTitle(R.string.note)
                .setIcon(R.drawable.printer_off)
                .setMessage(errorMsg);
        setPositiveButton1(builder);
        setNegativeButton(builder)
                .create().show();
    }
	private AlertDialog.Builder setPositiveButton1(AlertDialog.Builder builder) {
		return builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setting.setEnabled(false);
						finish();
					}
				});
	}
	private AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder) {
		return builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 finish();
			}
		});
	}
	private  ProgressDialog current_info_dialog;
	 /**
	  * Replaces current_info_dialog with a new spinner that can't be cancelled. The handler
	  * dismisses whichever dialog is stored when a 0x776 or 0x4444 message arrives.
	  */
	 public void showProgress(String msg) {
		 current_info_dialog = new  ProgressDialog(this);
		 current_info_dialog.setTitle(R.string.note);
		 current_info_dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		 current_info_dialog.setIndeterminate( false );
		 current_info_dialog.setMessage(msg);
		 current_info_dialog.setCancelable( false );
		 current_info_dialog.show();
	 }
	/**
	 * Called from the worker thread. It wraps the text under key "msg" with code mwhat and posts
	 * it to myHandler, so the view updates run on the main thread. Codes the handler does not
	 * list, such as 0x13 and 0x11, are ignored.
	 */
	public void ShowMsg(String mystr, int mwhat) {
		Bundle bundle = new Bundle();
		bundle.clear();
		Message msg = new Message();
		msg.what = mwhat;
		bundle.putString("msg", mystr.toString());
		msg.setData(bundle);
		myHandler.sendMessage(msg);
	}
	String printerName;
	 /**
	  * localIP is the local address taken as an int from the Intent extras, in the byte order
	  * IntToIp expects. printerIP is the host every SocketThread connects to.
	  */
	 int localIP;
	 String printerIP;
	  /**
	   * Shared across SocketThread runs. The constructor creates the socket only when it is null,
	   * and run() closes and nulls it at the end, so the next thread starts with a new Socket.
	   */
	  Socket socket;
	  byte[] ipListChar;
	  SocketThread sendThread;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Above API 19 the status and navigation bars are made translucent and tinted with the
		// title colour through SystemStatusManger.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			 Window window = getWindow();
			 window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			 window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		    	
			        SystemStatusManger mTintManager = new SystemStatusManger(this);
			        mTintManager.setStatusBarTintEnabled(true);
			        mTintManager.setStatusBarTintColor(getResources().getColor(R.color.title_background));
			        ViewConfiguration.get(this).hasPermanentMenuKey();
			        KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                    mTintManager.setNavigationBarTintEnabled(true);
                    mTintManager.setNavigationBarTintColor(getResources().getColor(R.color.title_background));
                    getWindow().getDecorView().setFitsSystemWindows(true);
		}
		setContentView(R.layout.printerhotpotsettings);
		setTitle(R.string.setting_hot_port_printer);
		printerHotPortIP = findViewById(R.id.hotPotIP);
		printerMask = findViewById(R.id.hotPotMsak);
		printerGate = findViewById(R.id.hotPotgate);
		printerSSID = findViewById(R.id.hotPotSSID);
		printerPassWD = findViewById(R.id.hotPotPASS);
		encode = findViewById(R.id.encode);
		setting = findViewById(R.id.setting);
		reflash = findViewById(R.id.reflash);
		setting.setOnClickListener(new myListener());
		reflash.setOnClickListener(new myListener());
		// Maps message codes to UI work. 0x22, 0x44, 0x55, 0x66 and 0x77 fill SSID, password, IP,
		// mask and gateway, and 0x33 sets the mode spinner. 0x776 ends a successful run, 0x4444 a
		// failed one, and 0x14 text goes to standard output.
		myHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0x22) {
					Bundle bundle = msg.getData();  
					printerSSID.setText(bundle.getString("msg"));
				} else if (msg.what == 0x14) {
					Bundle bundle = msg.getData();  
					System.out.println(bundle.getString("msg"));
				}else if (msg.what == 0x33) {
					String encodetype = msg.getData().getString("msg");
					// Text containing "1" keeps the current selection. Any other value selects
					// item 1, such as "2" from a secured reply or from the password focus
					// listener, or "0" from an unknown mode byte.
					if(encodetype.contains("1")){
						
					}else{
						encode.setSelection(1,true);
					}
					//TRUE表示带动画效果
				}else if (msg.what == 0x44) {
					Bundle bundle = msg.getData();  
					printerPassWD.setText(bundle.getString("msg"));
				}else if (msg.what == 0x55) {
					Bundle bundle = msg.getData();  
					printerHotPortIP.setText(bundle.getString("msg"));
				}else if (msg.what == 0x66) {
					Bundle bundle = msg.getData();  
					printerMask.setText(bundle.getString("msg"));
				}else if (msg.what == 0x77) {
					Bundle bundle = msg.getData();  
					printerGate.setText(bundle.getString("msg"));
				}else if(msg.what == 0x776){
					Bundle bundle1 = msg.getData();  
					current_info_dialog.dismiss();
					String message = bundle1.getString("msg");
					
					// An empty text from a successful query only dismisses the dialog. A longer
					// text, such as the setting success text, is also shown in a dialog.
					if(message.length()>1){
						simpleDialog(message);
					}
				}else if(msg.what == 0x4444){
					String errorMsg = msg.getData().getString("msg");
					 current_info_dialog.dismiss();
					 simpleDialog(errorMsg);
					 reflash.setEnabled(true);
				}
			}
		};
		ImageView back = findViewById(R.id.title_left_button);
		ImageView share = findViewById(R.id.title_right_button);
		TextView title = findViewById(R.id.title_text_view);
		back.setBackgroundResource(R.color.title_background);
		back.setImageResource(R.drawable.printer_on);
		Intent intent = getIntent();
		Bundle bl = intent.getExtras();
		// The Intent must carry extras. A localip of 0 skips the byte conversion below.
		localIP = bl.getInt("localip");
		printerIP = bl.getString("printerip");
		printerName = bl.getString("printerName");
		title.setText(printerName);
		if(localIP != 0){
			// Takes the last part, formats it as hex and decodes it to bytes. For example, IntToIp
			// gives "192/168/1/200", so ls[3] is 200, its hex is "c8", and the result is
			// {(byte)0xC8}.
			String[] ls = IntToIp(localIP).split("/");
			int ip = Integer.valueOf(ls[3]);
			String hexip = Integer.toHexString(ip);
			ipListChar = HexStrToByteArray(hexip);
		}
		
		// Keeps the spinner in step with the password field. Leaving the field with more than one
		// character posts "2", which selects item 1. Gaining focus, or leaving with a shorter
		// text, posts "1", which the handler treats as no change.
		printerPassWD.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					ShowMsg(Integer.toString(1), 0x33);
				}else {
					if(printerPassWD.getText().toString().length()>1){
						ShowMsg(Integer.toString(2), 0x33);
					}else {
						ShowMsg(Integer.toString(1), 0x33);
					}
				}
				
			}
		});
		
		// An item whose text contains "OPEN" sets compress to 0, and any other item sets it to
		// 0x34. compress is the mode byte sent in the update packet and checked in onClick.
		encode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(parent.getItemAtPosition(position).toString().contains("OPEN")){
					compress = 0;
				}else {
					compress = 0x34;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		switcherCheck = true;
		switcherSetting = false;
		// The first query starts as soon as the screen is built, so the fields are filled from the
		// printer without a tap.
		new Thread(new SocketThread(printerIP, 3000)).start();
		showProgress(getString(R.string.procressing));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Reads hex digits two at a time into bytes, skipping a space where a pair would begin, and
	 * stops at a trailing odd digit. The array is sized len / 2, so skipped spaces leave zero
	 * bytes at its end. Example: "c0a80101" gives {0xC0, 0xA8, 0x01, 0x01}.
	 */
	static byte[] HexStrToByteArray(String str) {
		int len = str.length();
		byte[] senddata = new byte[len / 2];
		int i = 0;
		int hexdatalen = 0;
		char hstr, lstr;
		int hexdata, lowhexdata;
		for (i = 0; i < len;) {
			hstr = str.charAt(i);
			if (hstr == ' ') {
				i++;
				continue;
			}
			i++;
			if (i >= len) {
				break;
			}
			lstr = str.charAt(i);
			hexdata = ConvertHexChar(hstr);
			lowhexdata = ConvertHexChar(lstr);
			if ((hexdata == 16) || (lowhexdata == 16)){
				break;
			}else{
				hexdata = hexdata * 16 + lowhexdata;
			}
			i++;
			senddata[hexdatalen] = (byte) hexdata;
			hexdatalen++;
		}
		return senddata;
	}

	/**
	 * Returns 0 to 15 for a hex digit in either case, and (char) -1 for any other character.
	 */
	static char ConvertHexChar(char ch) {
		if ((ch >= '0') && (ch <= '9')) {
			return (char) (ch - 0x30);
		} else if ((ch >= 'A') && (ch <= 'F')) {
			return (char) (ch - 'A' + 10);
		} else if ((ch >= 'a') && (ch <= 'f')) {
			return (char) (ch - 'a' + 10);
		} else{
			return (char) (-1);
		}
	}
	  /**
	   * The lowest byte comes first: 0x0A01A8C0 gives "192/168/1/10".
	   */
	  private String IntToIp(int i){ //将获取的int转为真正的ip地址  
	          return (i & 0xFF) + "/" + (i >> 8 & 0xFF) + "/" + (i >> 16 & 0xFF) + "/" + (i >> 24 & 0xFF);  
	  } 
	/**
	 * Copied from the form in onClick and read by setPrinterHotPort on the worker thread. The copy
	 * happens before Thread.start(), so the worker sees these values.
	 */
	String ip;
	String mask;
	String gate;
	 /**
	  * Each instance does one connect, request and close cycle to the host and port fixed at
	  * construction.
	  */
	 class SocketThread implements Runnable {
		 int count = 0;
		 String eIp;
		 int ePort;
		 InputStream inputStream;
		 static final int TIMES_OUT = 10;
		 OutputStream outPutStream;
		 public SocketThread(String ip, int port) {
		 eIp = ip;
		 ePort = port;
		 if(socket == null) {
			 socket = new Socket();
		 }
		 }
		 	@Override
		 	public void run() {
		 	// Connect waits up to 5000 ms. A timeout or other IOException posts the connect-failed
		 	// error and skips both requests, but the cleanup below still runs.
		 	boolean notconnect = false;
		 	if(socket.isClosed())
		 	{
		 		ShowMsg("socket isClosed! socket = new Socket(); ", 0x13);
		 		socket = new Socket();
		 	}
		 	SocketAddress remoteAddr = new InetSocketAddress(eIp, ePort);
			try {
				socket.connect(remoteAddr, 5000);
			} catch (SocketTimeoutException e) {
				ShowMsg("SocketTimeoutException ", 0x13);
				ShowMsg(getString(R.string.printer_connect_failed), 0x4444);
				notconnect = true;
			} catch (IOException e) {
				e.printStackTrace();
				ShowMsg("IOException ", 0x13);
				ShowMsg(getString(R.string.printer_connect_failed), 0x4444);
				notconnect = true;
			}
		 	if(notconnect == false){
		 		try {
		 			outPutStream = socket.getOutputStream();
		 			int rep;
		 			if(switcherCheck){
		 				rep = checkPrinterHotPort();
		 				// 0x06 clears switcherCheck and posts an empty 0x776, which only dismisses
		 				// the progress dialog because the fields were already filled.
		 				if(rep == 0x06) {
			 				switcherCheck = false;
				 			ShowMsg("", 0x776);
		 				}else if(rep==0x0){
			 				ShowMsg(getString(R.string.querary_failed), 0x4444);
			 				Mysleepms(1000);
			 				count++;
			 			}else if(rep==READERROR){
			 				ShowMsg(getString(R.string.read_error_setting_failed), 0x4444);
			 				switcherCheck = false;
			 			}else if(rep==WRITEERROR){
			 				ShowMsg(getString(R.string.write_error_setting_failed), 0x4444);
			 				switcherCheck = false;
			 			}else if(rep==0x01){
			 				ShowMsg(getString(R.string.printer_busy_later), 0x4444);
			 			}
		 			}
		 			if(switcherSetting){
		 				rep = setPrinterHotPort();
		 				// 0x06 posts the success text under 0x776, so the handler shows it in a
		 				// dialog.
		 				if(rep==0x06){
		 					switcherSetting = false;
		 					ShowMsg(getString(R.string.setting_success), 0x776);
		 				}else if(rep==READERROR){
			 				ShowMsg(getString(R.string.read_error_setting_failed), 0x4444);
			 				switcherCheck = false;
			 			}else if(rep==WRITEERROR){
			 				ShowMsg(getString(R.string.write_error_setting_failed), 0x4444);
			 				switcherCheck = false;
			 			}else if(rep==0x01){
		 					ShowMsg(getString(R.string.printer_busy_later), 0x4444);
		 				}else if(rep==0x02){
			 				ShowMsg("error setting", 0x4444);
		 				}else if(rep==0x0){
			 				ShowMsg(getString(R.string.setting_failed), 0x4444);
		 				}
		 			}
				} catch (UnsupportedEncodingException e) {
					ShowMsg("UnsupportedEncodingException! ", 0x13);
					e.printStackTrace();
				} catch (IOException e) {
					ShowMsg("IOException! ", 0x13);
					
				}

			}
		 	// Closes the streams and the socket, then nulls socket so the next SocketThread
		 	// constructor creates a new one. A close failure is posted under 0x13, which the
		 	// handler ignores.
		 	try {
		 		if (inputStream != null)
					inputStream.close();
		 		if (outPutStream != null)
					outPutStream.close();
		 		if (socket != null)
					socket.close();
				socket = null;	
			ShowMsg(" inputStream.close();", 0x14);
		 	ShowMsg("If you want print", 0x14);
		 	ShowMsg("Please reconnect", 0x14);
		 	ShowMsg("======================", 0x14);
			} catch (IOException e) {
				ShowMsg("IOException!socket.close(); ", 0x13);
				e.printStackTrace();
			}
		 	ShowMsg("======================", 0x14);
		 	System.gc();
		}
		 	private byte[] stringToBytes(String ip){
		 		byte[] returnIP = null;
		 	    String[] splits = ip.split("\\.");
		 	    if(splits.length==4){
		 	    	int iptmp ;
		 	    	String ts = "";
		 	    	String tmpStr = "";
			 	    for(int i=0;i<splits.length;i++){
	 		    			iptmp = Integer.valueOf(splits[i]);
	 		    			ts = Integer.toHexString(iptmp);
	 		    			if(ts.length()<2){
	 		    				ts = "0"+ts ;
	 		    			}
	 		    			tmpStr = tmpStr + ts;
			 	    	}
			 	    returnIP = HexStrToByteArray(tmpStr);
		 	    }
		 	    return returnIP;
		 	}	
		 	private int setPrinterHotPort() {
		 		int result = 0;
			    // The capacity is the SSID and password byte lengths plus 29 fixed bytes, so the
			    // buffer is filled exactly. The 29 are 10 for "SetwifiAP=", two CRLF pairs, the
			    // mode byte, 0x53, three 4-byte addresses and 0x3B.
			    ByteBuffer sendSettings = ByteBuffer.allocate(ssid.getBytes().length + passwd.getBytes().length + 28+1);
			    byte[] crlf = new byte[]{0x0d,0x0a};
			    sendSettings.put(setwifiap.getBytes());
			    sendSettings.put(ssid.getBytes());
			    sendSettings.put(crlf);
			    sendSettings.put(compress);
			    sendSettings.put(passwd.getBytes());
			    sendSettings.put(crlf);
			    sendSettings.put((byte) 0x53);
			    sendSettings.put(stringToBytes(ip));
			    sendSettings.put(stringToBytes(mask));
			    sendSettings.put(stringToBytes(gate));
			    sendSettings.put((byte) 0x3B);
			    // Rewinds so the whole buffer is copied into send.
			    sendSettings.position(0);
			    byte[] send = new byte[sendSettings.capacity()];  
			    sendSettings.get(send, 0, send.length);
			    String receive = SendData(send);
			    // null means the write failed and "" means nothing arrived. "ok" maps to 0x06,
			    // "1001" to busy (0x01) and "err" to 0x02. Any other text leaves 0.
			    if(receive == null){
		 				result = WRITEERROR;
			    	}else if(receive.length()==0){
		 				result = READERROR;
			    	}else if(receive.contains("ok")){
			    		result = 0x06;
			    	}else if(receive.contains("1001")){
	 					result = 0x01;
			    	}else if(receive.contains("err")){
				 		result = 0x02;
			    	}else{
			    		
			    	}
		 		return result;
			}
		 	private int checkPrinterHotPort() {
		 		// Expected reply: SSID, CRLF, one mode byte, password, CRLF, one more byte, then
		 		// 12 address bytes for IP, mask and gateway.
		 		List<Integer> ssidlenAndFlagList = new ArrayList<>();
		 		int result=0;
		 		byte[] receive = SendData(checkwifiap);
		 		if(receive == null){
	 				result = WRITEERROR;
		    	}else if(receive.length==0){
	 				result = READERROR;
		    	}else{
		    		ByteBuffer receiveBuffer = ByteBuffer.allocate(receive.length);
		    		receiveBuffer.put(receive);
		    		// Four leading bytes spelling "1001" in ASCII are the busy reply, matching the
		    		// text check in setPrinterHotPort.
		    		if((receive.length>=4)&&(receive[0]==0x31)&&(receive[1]==0x30)&&(receive[2]==0x30)&&(receive[3]==0x31)){
		 				result = 0x01;
		 				return result;
		 			}
		    		receiveBuffer.position(0);
		    		int choppoint = 0;
		    		int splitCount = 1;
		    		
		    		for(int index = 0;index<receive.length;index++){
		    			// The first CRLF ends the SSID. choppoint then moves to the byte after it,
		    			// which is the mode byte.
		    			if((index+1<receive.length)&&(receive[index]==0x0d)&&(receive[index+1]==0x0a)&&(splitCount==1)){//Get SSID
		    				byte[] tmp = new byte[index-choppoint];
		    				receiveBuffer.get(tmp,0,index-choppoint);
		    				String ssid = new String(tmp);
		    				ShowMsg(ssid, 0x22);
		    				index += 2 ;
		    				choppoint = index;
		    				splitCount ++;
		    				receiveBuffer.position(choppoint);
		    			}
		    			// index > choppoint stops this branch from firing in the same pass that
		    			// found the SSID's CRLF. The mode byte's high nibble gives position 1 for
		    			// 0, 2 for 3 and 0 otherwise, matching the compress values 0 and 0x34 that
		    			// setPrinterHotPort sends.
		    			if((index+1<receive.length)&&(index>choppoint)&&(receive[index]==0x0d)&&(receive[index+1]==0x0a)&&(splitCount==2)){
		    				int position = 0;
		    				byte encodereceive = receiveBuffer.get(choppoint);
		    				byte lowNibble = (byte) (encodereceive&0xf);
		    				byte high = (byte) ((encodereceive>>4)&0xf);
		    				if(high == 0x00){
		    					position=1;
		    				}else if(high==0x3){
		    					position=2;
		    				}
		    				ShowMsg(Integer.toString(position), 0x33);
		    				choppoint++;
		    				receiveBuffer.position(choppoint);
		    				byte[] tmp = new byte[index-choppoint];
		    				receiveBuffer.get(tmp,0,index-choppoint);
		    				String passWd = new String(tmp);
		    				ShowMsg(passWd,0x44);
		    				index += 2 ;
		    				choppoint = index;
		    				splitCount ++;
		    				// A reply that ends right after the password's CRLF returns 0, which
		    				// run() reports as a failed query even though SSID and password were
		    				// already posted.
		    				if(choppoint>=receive.length){
		    					return result;
		    				}
		    				receiveBuffer.position(choppoint);
		    				byte arg = receiveBuffer.get(choppoint);
		    				choppoint++;
		    				receiveBuffer.position(choppoint);
		    				tmp = new byte[receive.length-choppoint];
		    				receiveBuffer.get(tmp,0,tmp.length);
		    				String ipInfo = "";
		    				for(int j = 1 ;j<=tmp.length;j++){
		    					int ip = tmp[j-1];
		    					String ipnumber = Integer.toString(ip&0xff);
		    					ipInfo = ipInfo + ipnumber;
		    					if(j%4==0){
		    						ipInfo = ipInfo +"/";
		    					}else{
		    						ipInfo = ipInfo +".";
		    					}
		    				}
		    				String[]printerInfos = ipInfo.split("/");
		    				// Fewer than three groups returns 0, which run() reports as a failed
		    				// query.
		    				if(printerInfos.length<3){
		    					return result;
		    				}
		    				ShowMsg(printerInfos[0], 0x55);
		    				ShowMsg(printerInfos[1], 0x66);
		    				ShowMsg(printerInfos[2], 0x77);
		    				return 0x06;
		    				
		    			}
		    		}
		    	}
				return result;
			}
			/**
			 * Polls available() every 100 ms up to 51 times after a 300 ms wait. The loop ends
			 * after the first read pass. It returns null when the write fails and an empty array
			 * when no bytes arrive.
			 */
			public byte[] SendData(String strContent) {
		 		int count = 0;
				byte[] buffer2 = new byte[0] ;
				for(int i =0;i<3;i++){
				try {
					ShowMsg("start sendData", 0x14);
					byte[] buffer = strContent.getBytes("utf-8");
					outPutStream.write(buffer);
					outPutStream.flush();
					ShowMsg(strContent, 0x14);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					ShowMsg("send error", 0x11);
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				 ShowMsg("start ReadData", 0x14);
				 Mysleepms(300);
				 String line = "";
				 count = 0;
				// On a read IOException, socket is set to null and buffer2 is returned as it
				// stands: empty unless a chunk was already read.
				try {
					try {
						do
						{
						inputStream = socket.getInputStream();
						int iByteRecvCount = inputStream.available();
						if (iByteRecvCount > 0) {
							buffer2 = new byte[iByteRecvCount];
							// Reads only what available() reported at that moment, and this first
							// non-empty chunk is the whole reply the caller parses.
							inputStream.read(buffer2);
							ShowMsg("[dataRecv]" + buffer2 +"  " + iByteRecvCount, 0x14);
							break;
						}
		 					count++;
		 					try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}while(count<=50);
					} catch (InterruptedIOException e) {
						e.printStackTrace();
					}
					if(line==null){
						continue;
					}
				ShowMsg("[dataRecv]" + line, 0x14);

				}  catch (IOException e) {
					ShowMsg("IOException", 0x13);
					socket = null;
					e.printStackTrace();
					return buffer2;
				}
				break;
				}
				return buffer2;
			}
			/**
			 * Writes the packet, waits 500 ms, then polls available() every 100 ms up to 51 times.
			 * It returns the first chunk decoded with the platform charset, "" when nothing
			 * arrived, or null on a write or read IOException. line starts as "" and is never set
			 * to null, so the loop runs only one pass.
			 */
			public String SendData(byte[] strContent) {
		 		int count = 0;
		 		ShowMsg("send data of jbg\n", 0x14);
		 		ShowMsg("size of package = " + strContent.length, 0x14);
				String line = "";
				for (int i = 0; i < 3; i++) {
					try {
						outPutStream.write(strContent);
						outPutStream.flush();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						ShowMsg("send error", 0x14);
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
					Mysleepms(500);
					count = 0;
					try {
						try {
							do {
								inputStream = socket.getInputStream();
								int iByteRecvCount = inputStream.available();
								if (iByteRecvCount > 0) {
									byte[] buffer2 = new byte[iByteRecvCount];
									inputStream.read(buffer2);
									line = new String(buffer2);
									break;
								}
								count++;
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} while (count <= 50);
						} catch (InterruptedIOException e) {
							e.printStackTrace();
						}
						if (line == null) {
							ShowMsg("======================", 0x14);
						} else {
							ShowMsg("[dataRecv]" + line, 0x14);
							break;
						}
					} catch (IOException e) {
						ShowMsg("IOException", 0x13);
						e.printStackTrace();
						return null;
					}
				}
				return line;
			}
			/**
			 * Sleeps the worker thread. An interrupt is printed, and the sleep ends early.
			 */
			public void Mysleepms(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	}
	 /**
	  * Mode byte: 0 for open, 0x34 otherwise, set by the spinner listener. It stays 0 until a
	  * selection event fires.
	  */
	 byte compress;
	String ssid ;
	String passwd ;
}
