/*
 * Lets the user point a network printer at a Wi-Fi access point over a TCP connection to the
 * printer's port 3000. Each button press sets one of four switcher flags and starts a fresh
 * SocketThread. Its run() connects, performs the action whose flag is true first, and posts
 * results as what-coded Messages through ShowMsg to myHandler, which updates views on the UI
 * thread. Simple mode picks a scanned network from a spinner, while advanced mode, unlocked once,
 * edits SSID, password, encoding byte and optional static addresses read back from the printer.
 * Every worker start is paired with showProgress, and the handler's completion or error message
 * dismisses that dialog.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrinterclientSettings extends Activity
{
	/**
	 * Rebuilt by checkWifiServer before each scan; spinner positions index into it, so fillSpinner
	 * and the WifiList listener must see the same list.
	 */
	ArrayList<WifiServer> servers;
	/**
	 * Shared by every SocketThread: the constructor creates it only when null, and run() replaces
	 * it once a previous run has closed it, so each press gets a fresh connection.
	 */
	Socket socket;
	SocketThread sendThread;
	/**
	 * Sentinel returned by the request methods when a SendData call yields null after a failed
	 * write; the String-returning SendData(byte[]) also gives null after a read IOException, so
	 * that case is reported as this code too.
	 */
	private static int WRITEERROR=0X309;
	/**
	 * Sentinel result for an empty reply. Both SendData forms return an empty reply when nothing
	 * arrives, and that maps to this code.
	 */
	private static int READERROR=0X308;
	Spinner WifiList;
	TextView WifiPassSimplewd;
	Button superSetting;
	//client
	RadioGroup radioGroup;
	RadioButton static_button;
	RadioButton dynamic_button;
	TextView WifiSSID;
	TextView WifiPassWD;
	Spinner Wifiencode;
	
	TextView textviewclientssid;
	TextView textviewclientpass;
	TextView textviewclientencode;
	
	TextView infoclient1; 
	
	TextView textviewclientip;
	TextView textviewclientmask;
	TextView textviewclientgate;
	
	TextView printerClientIP;
	TextView printerClientMask;
	TextView printerClientGate;
	
	String Wifissid;
	String Wifipasswd;
	String Clientip;
	String Clientmask;
	String Clientgate;
	/**
	 * Encoding byte sent by setPrinter, set to 0, 17, 36 or 52 by the encoding spinner and by
	 * handler message 51; these four values have high nibbles 0 to 3, the same nibble
	 * checkClientStat reads back.
	 */
	byte compress;
	
	Button setting;
	Button reflash;
	String checkwifiSTA = "CheckwifiSTA?"; 
	String setwifiSTA = "SetwifiSTA=";
	String Checkwifiserver = "Checkwifiserver?";
	
	String SimpleSSID;
	String SimplePassWord;
	/**
	 * Taken from the selected scan entry's certific, the first byte of its encoding field minus
	 * one; a nonzero value makes the listener demand an eight-character password.
	 */
	byte SimpleCompress;
	
	/**
	 * The listeners set exactly one of these four before each worker start, and run() tests them
	 * in this order and acts on the first true one; starting with the server check true makes the
	 * thread launched in onCreate scan for networks.
	 */
	boolean switcherCheckServer = true;
	boolean switcherCheckClient = false;
	boolean switcherSetServer = false;
	boolean switcherSetClient = false;
	
	int localIP;
	String printerIP;
	String printerName;
	byte[] ipListChar; 
	
	Handler myHandler;
	private ProgressDialog current_info_dialog;
	
	/**
	 * Becomes true once the advanced button is pressed and never resets, switching both the set
	 * and refresh buttons to the client-side requests.
	 */
	boolean superSettingChecked = false;
	/**
	 * Mirrors the static radio button; setPrinter sends 'S' with the typed addresses when true and
	 * 'D' otherwise.
	 */
	boolean superStaticChecked = false;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Above KitKat the bars are made translucent and tinted with the title colour, and
		// setFitsSystemWindows keeps the layout from drawing under them.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

			SystemStatusManger tintManger = new SystemStatusManger(this);

			tintManger.setStatusBarTintEnabled(true);
			tintManger.setStatusBarTintColor(getResources().getColor(R.color.title_background));
			
			ViewConfiguration.get(this).hasPermanentMenuKey();
			KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

			tintManger.setNavigationBarTintEnabled(true);
			tintManger.setNavigationBarTintColor(getResources().getColor(R.color.title_background));
			getWindow().getDecorView().setFitsSystemWindows(true);
		}
		setContentView(R.layout.printerclientsettings);
		this.setTitle(R.string.client_setting);
		WifiList =this.findViewById(R.id.wifilist);
		WifiPassSimplewd=this.findViewById(R.id.passwdsimple);
		superSetting = this.findViewById(R.id.superSettings);
		radioGroup = this.findViewById(R.id.RaidoGroup);
		dynamic_button = this.findViewById(R.id.dynamic_button);
		static_button = this.findViewById(R.id.static_button);
		
		WifiSSID = this.findViewById(R.id.clientSSID);
		WifiPassWD = this.findViewById(R.id.clientPASS);
		Wifiencode = this.findViewById(R.id.clientencode);
		
		textviewclientssid = this.findViewById(R.id.textviewclientSSID);
		textviewclientpass = this.findViewById(R.id.textviewclientPASS);
		textviewclientencode = this.findViewById(R.id.textviewclientencode);
		
		infoclient1 = this.findViewById(R.id.infoclient1); 
		
		textviewclientip = this.findViewById(R.id.textviewclientip);
		textviewclientmask = this.findViewById(R.id.textviewclientmask);
		textviewclientgate= this.findViewById(R.id.textviewclientgate);
		
		printerClientIP = this.findViewById(R.id.clientIP);
		printerClientMask= this.findViewById(R.id.clientMsak);
		printerClientGate= this.findViewById(R.id.clientgate);
		ImageView back = this.findViewById(R.id.title_left_button);
		ImageView share = this.findViewById(R.id.title_right_button);
		TextView title = this.findViewById(R.id.title_text_view);
		back.setBackgroundResource(R.color.title_background);
		back.setImageResource(R.drawable.printer_on);
		
		setting =this.findViewById(R.id.settingclient);
		reflash =this.findViewById(R.id.reflashclient);
		
		setting.setOnClickListener(new myListener());
		reflash.setOnClickListener(new myListener());
		superSetting.setOnClickListener(new myListener());
		
		// Created on the UI thread, so handleMessage runs there and may touch views; worker
		// threads reach it only through ShowMsg. Codes 34, 68, 85, 102 and 119 fill the SSID,
		// password, IP, mask and gateway fields, and any what not tested here, such as the 17 to
		// 20 log messages, is dropped.
		myHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if(msg.what==34)
				{
					Bundle bundle= msg.getData();
					WifiSSID.setText(bundle.getString("msg"));
				}
				else if(msg.what ==51)
				{
					String id =msg.getData().getString("msg");
					// The payload is a position from 1 to 4 that selects spinner index 0 to 3 and
					// the matching encoding byte; for example "3" selects index 2 and compress 36.
					if(id.contains("1"))
					{
						Wifiencode.setSelection(0, true);
						compress = 0;
					}
					else if(id.contains("2"))
					{
						Wifiencode.setSelection(1, true);
						compress = 17;
					}
					else if(id.contains("3"))
					{
						Wifiencode.setSelection(2, true);
						compress = 36;
					}
					else if(id.contains("4"))
					{
						Wifiencode.setSelection(3, true);
						compress = 52;
					}
				}
				else if(msg.what==68)
				{
					Bundle bundle= msg.getData();
					WifiPassWD.setText(bundle.getString("msg"));
				}
				else if(msg.what ==85)
				{
					Bundle bundle= msg.getData();
					printerClientIP.setText(bundle.getString("msg"));
				}
				else if(msg.what == 102)
				{
					Bundle bundle= msg.getData();
					printerClientMask.setText(bundle.getString("msg"));
				}
				else if(msg.what == 119)
				{
					Bundle bundle= msg.getData();
					printerClientGate.setText(bundle.getString("msg"));
				}
				else if(msg.what == 1910)
				{
					Bundle bundle= msg.getData();
					// Dismisses the dialog opened alongside the worker; showProgress runs on the
					// UI thread right after the thread starts, so the field is assigned before
					// this message can be handled.
					current_info_dialog.dismiss();
					String message = bundle.getString("msg");
					// servers stays null if no run has reached checkWifiServer, for instance when
					// the first connect failed; after a set success the spinner is rebuilt from
					// the last scan.
					if(servers!=null)
					{
						fillSpinner(servers);
					}
					// An empty message, from a plain successful scan or client read, only
					// refreshes the view; any longer text opens simpleDialog, whose buttons both
					// finish the activity.
					if(message.length()>1)
					{
						simpleDialog(message);
					}
				}
				else if(msg.what ==0X4444)
				{
					String errorMessage = msg.getData().getString("msg");
					current_info_dialog.dismiss();
					simpleDialog(errorMessage);
					// Re-enabled here because the set button disables refresh before starting its
					// worker.
					reflash.setEnabled(true);
				}
				
			}
		};
		// The launching Intent must carry localip, printerip and printerName; printerip is the
		// address every SocketThread connects to.
		Intent intentMain=this.getIntent();
		Bundle extras=intentMain.getExtras();
		localIP = extras.getInt("localip");
		printerIP=extras.getString("printerip");
		printerName = extras.getString("printerName");
		title.setText(printerName);
		if(localIP!=0)
		{
			// IntToIp puts the low byte first, so index 3 is the top byte of localIP. For
			// 0x6401A8C0 the string is 192/168/1/100, giving 100, hex "64" and the one-byte array
			// {0x64}; a value below 16 gives one hex digit and an empty array.
			String ipString= IntToIp(localIP);
			int ip = Integer.valueOf(ipString.split("/")[3]);
			ipListChar=HexStrToByteArray(Integer.toHexString(ip));
		}
		// Checked before the listener is attached, so this initial selection does not trigger
		// onCheckedChanged.
		dynamic_button.setChecked(true);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==dynamic_button.getId())
				{
					superStaticChecked = false;
					setViewOfClient(View.INVISIBLE);
				}
				else if(checkedId == static_button.getId())
				{
					superStaticChecked = true;
					setViewOfClient(View.VISIBLE);
				}				
			}
		});
		// Gaining focus posts position 1 (compress 0); losing it with more than one character
		// posts position 2 (compress 17), so entering a password pre-selects the second encoding.
		WifiPassWD.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if(arg1)
				{
					ShowMsg(Integer.toString(1), 51);
				}
				else
				{
					if(WifiPassWD.getText().toString().length()>1)
					{
						ShowMsg(Integer.toString(2), 51);
					}
				}
			}
		});
		WifiList.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
					// The position indexes servers directly because fillSpinner builds the adapter
					// rows from the same list in the same order.
					SimpleSSID = servers.get(arg2).wifiName;
					SimpleCompress = (byte) servers.get(arg2).certific;
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {		
			}
		});
		
		Wifiencode.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
					// Matches the row text rather than its position; each of the four tokens maps
					// to the same byte handler message 51 assigns, and text matching none leaves
					// compress unchanged.
					String str_spin = arg0.getItemAtPosition(arg2).toString();
					if(str_spin.contains("OPEN"))
					{
						compress = 0;
					}
					else if(str_spin.contains("SHARED"))
					{
						compress = 17;
					}
					else if(str_spin.contains("WPAPSK"))
					{
						compress = 36;
					}
					else if(str_spin.contains("WPA2PSK"))
					{
						compress = 52;
					}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {		
			}
		});
		// Both field groups start hidden; the Wi-Fi group appears only in advanced mode and the
		// address group only when static is checked.
		setViewOfClient(View.INVISIBLE);
		setViewOfWifi(View.INVISIBLE);
		// This first worker runs the network scan because switcherCheckServer starts true.
		new Thread( new SocketThread(printerIP,3000)).start(); 
		showProgress(this.getString(R.string.procressing));	
	}
	
	/**
	 * Builds one row per server with its name and a signal icon at index strength/25 clamped to
	 * 0..4: strength 60 gives index 2, 130 gives 4, and a negative value gives 0.
	 */
	private void fillSpinner(ArrayList<WifiServer> listServer) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		int[] imageIds = {
				R.drawable.stat_wifi_0,R.drawable.stat_wifi_25,R.drawable.stat_wifi_50,R.drawable.stat_wifi_75,R.drawable.stat_wifi_100
		};
		for(int i =0;i<listServer.size();i++)
		{
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("wifiName", listServer.get(i).wifiName);
			int position =listServer.get(i).strength/25;
			if(position<0)
			{
				position = 0;
			}
			else if(position>=imageIds.length)
			{
				position = imageIds.length-1;
			}
			listItem.put("header", imageIds[position]);
			listItems.add(listItem);
		}
		SimpleAdapter simpleAdapters = new SimpleAdapter(this, listItems, R.layout.simple_item, new String[]{"wifiName", "header"}, new int[] {R.id.pagenumber,R.id.simplePage});
		WifiList.setAdapter(simpleAdapters);	
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * visiableState takes View constants: VISIBLE or INVISIBLE.
	 */
	private void setViewOfWifi(int visiableState)
	{
		static_button.setVisibility(visiableState);
		dynamic_button.setVisibility(visiableState);
		textviewclientssid.setVisibility(visiableState);
		WifiSSID.setVisibility(visiableState);
		textviewclientpass.setVisibility(visiableState);
		WifiPassWD.setVisibility(visiableState);
		textviewclientencode.setVisibility(visiableState);
		Wifiencode.setVisibility(visiableState);
	}
	/**
	 * Shows or hides the static address inputs and their labels; driven by the radio group.
	 */
	private void setViewOfClient(int visiableState)
	{
		infoclient1.setVisibility(visiableState);
		textviewclientip.setVisibility(visiableState);
		textviewclientmask.setVisibility(visiableState);
		textviewclientgate.setVisibility(visiableState);		
		printerClientIP.setVisibility(visiableState);
		printerClientMask.setVisibility(visiableState);
		printerClientGate.setVisibility(visiableState);
	}
	/** 
	 * 16进制字符串转换为字节数组
	 */
	static byte[] HexStrToByteArray(String str) {
		// Parses pairs of hex digits, high then low, so "c0a8010a" yields {0xC0,0xA8,0x01,0x0A}.
		// The array is always len/2 long, so a skipped space or an early stop leaves trailing zero
		// bytes, and an unpaired last digit is dropped.
		byte[]  senddata	;
		int len = str.length();
		int i, hexdata, lowhexdata, hexdatalen =0;
		senddata = new byte[len / 2];
		for (i = 0; i < len;) {
			char hstr,lstr;
			hstr = str.charAt(i++);
			if (hstr == ' ') {
				continue;
			}
			if(i >= len){
				break;
			}
			lstr = str.charAt(i++);
			hexdata = ConvertHexChar(hstr);
			lowhexdata = ConvertHexChar(lstr);
			if ((hexdata == 16) || (lowhexdata == 16)){
				break;
			}
			else
				hexdata = hexdata * 16 + lowhexdata;
			senddata[hexdatalen] = (byte) hexdata;
			hexdatalen++;
		}
		return senddata;
	}

	/**
	 * Returns the digit value 0 to 15 for 0-9, A-F or a-f; any other character returns (char)-1,
	 * which as a char is 65535.
	 */
	static char ConvertHexChar(char ch) {
		if (ch >= '0' && ch <= '9') {
			return (char) (ch - '0');
		} else if ((ch >= 'A') && (ch <= 'F')) {
			return (char) (ch - 'A' + 10);
		} else if ((ch >= 'a') && (ch <= 'f')) {
			return (char) (ch - 'a' + 10);
		} else {
			return (char) (-1);
		}
	}
	
	/**
	 * Writes the low byte first with '/' between octets, so 0x0101A8C0 gives 192/168/1/1.
	 */
	private String IntToIp(int nIP)
	 {
		return  new StringBuilder()
		.append(nIP&0xFF).append("/")
		.append((nIP>>8)&0xFF).append("/")
		.append((nIP>>16)&0xFF).append("/")
		.append((nIP>>24)&0xFF).toString();	
	 }
	
	/**
	 * Both buttons call finish(), so every completion or error dialog closes this screen; the
	 * positive one also disables the set button first.
	 */
	public void simpleDialog(String errorMsg)
	{
		AlertDialog.Builder mydialog = new AlertDialog.Builder(this).setTitle(R.string.note).setIcon(R.drawable.printer_off).setMessage(errorMsg);		
		setPositiveButton1(mydialog);
		setNegativeButton(mydialog).create().show();
	}
	private AlertDialog.Builder setPositiveButton1(AlertDialog.Builder builder)
	{
		return builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {	
            	setting.setEnabled(false);
            	finish();
            }
        });
	}
	private AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder)
	{
		return builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {	
            	finish();
            }
        });
	}
	/**
	 * Each call creates a new non-cancelable dialog and overwrites current_info_dialog, so only
	 * the latest one is reachable for the handler to dismiss.
	 */
	public void showProgress(String msg)
	{
		current_info_dialog = new ProgressDialog(this);
		current_info_dialog.setTitle(R.string.note);
		current_info_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		current_info_dialog.setIndeterminate(false);
		current_info_dialog.setMessage(msg);
		current_info_dialog.setCancelable(false);

		current_info_dialog.show();
	}
	/**
	 * Callable from any thread: it posts a Message carrying mystr under key "msg" to myHandler;
	 * mystr must be non-null.
	 */
	public void ShowMsg(String mystr,int mwhat)
	{
		Bundle bundle;
		bundle =new Bundle();
		bundle.clear();
		Message msg = new Message();
		
		msg.what = mwhat;
		bundle.putString("msg", mystr.toString());
		msg.setData(bundle);
		myHandler.sendMessage(msg);
	}
	/**
	 * One scan result; certific stores the passed code minus one, so a field byte of 53 becomes
	 * 52, which is later sent as SimpleCompress.
	 */
	class WifiServer
	{
		String wifiName;
		int certific;
		int strength;
		public WifiServer(String wifiName, int certific,int strength) {
			this.wifiName = wifiName;
			this.certific = certific-1;
			this.strength = strength;
		}		
	}
	/**
	 * Performs one request per start: connect, act on the first true switcher flag, post the
	 * outcome, then close the streams and socket.
	 */
	class SocketThread implements Runnable
	{
		InputStream inputStream;
		OutputStream outPutStream;
		int ePort;
		String eIp;
		/**
		 * Per-instance retry counter, starting at 0 for each new thread.
		 */
		int count =0;
		final static int TIMES_OUT = 10;
		/**
		 * Reuses the outer socket when one exists; run() replaces it if it has been closed.
		 */
		public SocketThread(String eIp,int ePort) {
			this.eIp=eIp;
			this.ePort=ePort;
			if(socket==null){
				socket=new Socket();
			}
		}
 
		public void run() {
			boolean notconnect = false;
			
			// A socket that a previous run closed cannot connect again, so a new one is made.
			if(socket.isClosed()){
				ShowMsg("socket isClosed! socket = new Socket(); ",19);
				socket = new Socket() ;
			}
			SocketAddress remoteAddr = new InetSocketAddress(eIp, ePort);		
			try {
				// Waits up to 5000 ms; any failure posts 0x4444 so the UI dismisses the progress
				// dialog and shows the connect error.
				socket.connect(remoteAddr,5000);
			} catch (SocketTimeoutException e1) {
				ShowMsg("SocketTimeoutException ",19);
				notconnect=true;
				ShowMsg(getString(R.string.printer_connect_failed),0X4444);
			} catch (IOException e) {
				e.printStackTrace();
				ShowMsg("IOException ",19);
				notconnect=true;
				ShowMsg(getString(R.string.printer_connect_failed),0X4444);
			}
			if(!notconnect)
			{
				try {
					outPutStream = socket.getOutputStream();	
					// Only the first true flag is serviced per run; a flag left true, as on the
					// busy reply 1, is tried again on the next button press.
					if(switcherCheckServer)
					{
						int rep = checkWifiServer();
						// 6 is success and posts an empty 1910 message that refreshes the spinner
						// without a dialog, while 0 means no networks and shows the not-found
						// text.
						if(rep == 6)
						{
							switcherCheckServer = false;
							ShowMsg("", 1910);
						}
						else if(rep ==0)
						{
							switcherCheckServer = false;
							ShowMsg(getString(R.string.wifi_not_found), 1910);
						}
						else if(rep == READERROR)
						{
							ShowMsg(getString(R.string.read_error_setting_failed),0X4444);
							switcherCheckServer = false;
							if(count>TIMES_OUT)
							{
								ShowMsg(getString(R.string.querary_failed), 0X4444);	
							}
							Mysleepms(1000);
							count++;
						}
						else if(rep == WRITEERROR)
						{
							ShowMsg(getString(R.string.write_error_setting_failed),0X4444);
							switcherCheckServer = false;
							if(count>TIMES_OUT)
							{
								ShowMsg(getString(R.string.querary_failed), 0X4444);	
							}
							Mysleepms(1000);
							count++;
						}
						else if(rep == 1)
						{
							ShowMsg(getString(R.string.printer_busy_later),0X4444);
						}
					}
					else if(switcherCheckClient)
					{
						// checkClientStat fills the advanced fields through handler messages while
						// it parses; success posts an empty 1910 message.
						int rep = checkClientStat();						
						if(rep == 6)
						{
							switcherCheckClient = false;
							ShowMsg("", 1910);
						}
						else if(rep ==0)
						{
							// nothing to report
						}
						else if(rep == READERROR)
						{
							ShowMsg(getString(R.string.read_error_setting_failed),0X4444);
							switcherCheckClient = false;
							if(count>TIMES_OUT)
							{
								ShowMsg(getString(R.string.querary_failed), 0X4444);	
							}
							Mysleepms(1000);
							count++;
						}
						else if(rep == WRITEERROR)
						{
							ShowMsg(getString(R.string.write_error_setting_failed),0X4444);
							switcherCheckClient = false;
							if(count>TIMES_OUT)
							{
								ShowMsg(getString(R.string.querary_failed), 0X4444);	
							}
							Mysleepms(1000);
							count++;
						}
						else if(rep == 1)
						{
							ShowMsg(getString(R.string.printer_busy_later),0X4444);
						}
					}
					else if(switcherSetServer)
					{
						// Sends the simple-mode SSID, password and encoding; on success the
						// dialog's buttons leave the screen.
						int rep = setPrinterServer();
						if(rep == 6)
						{
							switcherSetServer = false;
							ShowMsg(getString(R.string.setting_success), 1910);
						}
						else if(rep == 0)
						{
							ShowMsg(getString(R.string.setting_failed), 0X4444);
						}
						else if(rep == READERROR)
						{
							ShowMsg(getString(R.string.read_error_setting_failed),0X4444);
							switcherSetServer = false;
						}
						else if(rep == WRITEERROR)
						{
							ShowMsg(getString(R.string.write_error_setting_failed),0X4444);
							switcherSetServer = false;
						}
						else if(rep == 1)
						{
							ShowMsg(getString(R.string.printer_busy_later),0X4444);
						}
						else if(rep == 2)
						{
							ShowMsg("error setting",0X4444);
						}
					}
					else if(switcherSetClient)
					{
						// Sends the advanced-mode settings; the same reply codes as the simple set
						// are mapped, except that 0 posts nothing.
						int rep = setPrinter();
						if(rep == 6)
						{
							switcherSetClient = false;
							ShowMsg(getString(R.string.setting_success), 1910);
						}
						else if(rep == READERROR)
						{
							ShowMsg(getString(R.string.read_error_setting_failed),0X4444);
							switcherSetClient = false;
						}
						else if(rep == WRITEERROR)
						{
							ShowMsg(getString(R.string.write_error_setting_failed),0X4444);
							switcherSetClient = false;
						}
						else if(rep == 1)
						{
							ShowMsg(getString(R.string.printer_busy_later),0X4444);
						}
						else if(rep == 2)
						{
							ShowMsg("error setting",0X4444);
						}
					}
				
				} catch (UnsupportedEncodingException e1) {
					ShowMsg("UnsupportedEncodingException! ",19);
					e1.printStackTrace();
				} catch (IOException e) {
					ShowMsg("IOException! ",19);
				}
 
			}
			// Runs after every attempt, connected or not, so the next SocketThread finds a closed
			// socket and replaces it.
			try {
				if(inputStream!=null)
					inputStream.close();
				if(outPutStream!=null)
					outPutStream.close();
				if(socket!=null)
					socket.close();
				ShowMsg(" inputStream.close();",20);
				ShowMsg("If you want print",20);
				ShowMsg("Please reconnect",20);
				ShowMsg("======================",20);
			} catch (IOException e) {
				ShowMsg("IOException!"+"socket.close(); ",19);
				e.printStackTrace();
			}
			ShowMsg("======================",20);
			System.gc();
		}

		private byte[] stringToBytes(String ip)
		{
			String[] splits =	ip.split("\\.");
			if(splits.length ==4)
			{
				String tmpStr = "";
				for(int i =0;i<splits.length;i++)
				{
					int iptmp =Integer.valueOf(splits[i]);
					String ts = Integer.toHexString(iptmp);
					if(ts.length()<2) ts="0"+ts;
					tmpStr +=ts;
				}
				return HexStrToByteArray(tmpStr);
			}
			else
			{
				return null;
			}
		}
		/**
		 * Packet layout: "SetwifiSTA=" SSID CRLF, encoding byte then password CRLF, mode byte,
		 * three four-byte addresses, ';'. The buffer is sized exactly, so with SSID "Home" and an
		 * eight-character password it holds 11+4+2+1+8+2+1+12+1 = 42 bytes.
		 */
		private int setPrinterServer()
		{
			byte[] crlf ={0X0D,0X0A};
			// The sizes use getBytes() in the platform default charset, the same call the puts
			// below use, so size and content agree.
			ByteBuffer sendSettings =ByteBuffer.allocate(setwifiSTA.getBytes().length+SimpleSSID.getBytes().length+crlf.length
					+1+SimplePassWord.getBytes().length+crlf.length+1
					+4+4+4
					+1);
			sendSettings.put(setwifiSTA.getBytes());
			sendSettings.put(SimpleSSID.getBytes());
			sendSettings.put(crlf);
			sendSettings.put(SimpleCompress);
			sendSettings.put(SimplePassWord.getBytes());
			sendSettings.put(crlf);
			// Simple mode always sends 'D' followed by zeroed addresses.
			sendSettings.put((byte)('D'));
			sendSettings.put(stringToBytes("0.0.0.0"));
			sendSettings.put(stringToBytes("0.0.0.0"));
			sendSettings.put(stringToBytes("0.0.0.0"));
			sendSettings.put((byte)(';'));
			// Rewinds so the whole filled buffer is copied into send.
			sendSettings.position(0);
			byte[] send = new byte[sendSettings.capacity()];
			sendSettings.get(send,0,send.length);
			// Reply mapping: null gives WRITEERROR, empty gives READERROR, text with "ok" gives 6,
			// with "1001" gives 1, with "err" gives 2, otherwise 0; "ok" is tested first, so a
			// reply holding both "ok" and "err" counts as success.
			String receive =SendData(send);
			if(receive==null)
			{
				return WRITEERROR;
			}
			else if(receive.length()==0)
			{
				return READERROR;
			}
			else
			{
				if(receive.contains("ok"))
				{
					return 6;
				}
				else
				{
					if(receive.contains("1001"))
					{
						return 1;
					}
					if(receive.contains("err"))
					{
						return 2;
					}else
						return 0;
				}
			}
		}
		/**
		 * Same packet layout as setPrinterServer, built from the advanced fields; Clientip,
		 * Clientmask and Clientgate must each have four dot-separated numbers, which the listener
		 * supplies from checked fields or as 0.0.0.0.
		 */
		private int setPrinter()
		{
			byte[] crlf ={0X0D,0X0A};
			ByteBuffer sendSettings =ByteBuffer.allocate(setwifiSTA.getBytes().length+Wifissid.getBytes().length+crlf.length
					+1+Wifipasswd.getBytes().length+crlf.length+1
					+4+4+4
					+1);
			sendSettings.put(setwifiSTA.getBytes());
			sendSettings.put(Wifissid.getBytes());
			sendSettings.put(crlf);
			sendSettings.put(compress);
			sendSettings.put(Wifipasswd.getBytes());
			sendSettings.put(crlf);
			if(superStaticChecked)
			{
				sendSettings.put((byte)('S'));
			}
			else
			{
				sendSettings.put((byte)('D'));
			}

			sendSettings.put(stringToBytes(Clientip));
			sendSettings.put(stringToBytes(Clientmask));
			sendSettings.put(stringToBytes(Clientgate));
			sendSettings.put((byte)(';'));
			sendSettings.position(0);
			byte[] send = new byte[sendSettings.capacity()];
			sendSettings.get(send,0,send.length);
			String receive =SendData(send);
			if(receive==null)
			{
				return WRITEERROR;
			}
			else if(receive.length()==0)
			{
				return READERROR;
			}
			else
			{
				if(receive.contains("ok"))
				{
					return 6;
				}
				else
				{
					if(receive.contains("1001"))
					{
						return 1;
					}
					if(receive.contains("err"))
					{
						return 2;
					}else
						return 0;
				}
			}
		}
		/**
		 * Parses the client status reply: SSID up to the first CRLF, then an encoding byte and
		 * password up to the next CRLF, then a flag byte and addresses in groups of four bytes.
		 */
		private int checkClientStat()
		{
			byte[] receive =SendData(checkwifiSTA);
			if(receive==null)
			{
				return WRITEERROR;
			}
			else if(receive.length==0)
			{
				return READERROR;
			}
			else
			{
				ByteBuffer receiveBuffer = ByteBuffer.allocate(receive.length);
				receiveBuffer.put(receive);
				// A reply containing "1001" is reported as busy before any parsing.
				if(new String(receive).contains("1001"))
				{
					return 1;
				}
				receiveBuffer.position(0);		
				int choppoint = 0;
				int splitCount =1;
				// reply layout: SSID \r\n encoding byte + password \r\n DHCP flag + ip, mask, gateway
				for(int index=0;index+1<receive.length;index++)
				{
					// After this block index equals choppoint, so the next test, which needs
					// index>choppoint, is skipped in this iteration, and the loop increment
					// resumes the search one byte past the encoding byte.
					if(receive[index] == 0x0D&&receive[index+1]==0x0A&&splitCount==1)
					{			
						byte[] tmp = new byte[index - choppoint];
						receiveBuffer.get(tmp, 0, index - choppoint);
						String ssid = new String(tmp);
						ShowMsg(ssid,34);
						splitCount++;
						index += 2;
						choppoint = index;
						receiveBuffer.position(choppoint);
					}
					if(index+1<receive.length&&index>choppoint&&receive[index] == 0x0D&&receive[index+1]==0x0A&&splitCount==2)
					{
						// The encoding byte's high nibble 0 to 3 becomes position 1 to 4 for
						// message 51: 0x24 has high nibble 2, giving position 3, spinner index 2
						// and compress 36. Any other nibble leaves position 0, which matches no
						// handler branch.
						byte encodereceive = receiveBuffer.get(choppoint);
						byte low = (byte) (encodereceive&0xf);
						byte high =(byte) ((encodereceive>>4)&0xf);
						int position =0;
						if(high == 0)
						{
							position = 1;
						}
						else if(high ==1)
						{
							position = 2;
						}
						else if(high ==2)
						{
							position = 3;
						}
						else if(high==3)
						{
							position = 4;
						}
						ShowMsg(Integer.toString(position), 51);
						choppoint +=1;
						receiveBuffer.position(choppoint);
						
						byte[] tmp = new byte[index - choppoint];
						receiveBuffer.get(tmp, 0, index - choppoint);
						ShowMsg(new String(tmp),68);
						splitCount++;
						index += 2;
						choppoint = index;
						// Stops when the reply ends right after the password CRLF, leaving the
						// address fields untouched.
						if(choppoint>=receive.length)
						{
							break;
						}
						receiveBuffer.position(choppoint);
						byte DHCPENABLE = receiveBuffer.get(choppoint);
						choppoint +=1;
						receiveBuffer.position(choppoint);
						tmp = new byte[receive.length - choppoint];
						receiveBuffer.get(tmp, 0, tmp.length);
						String ipInfo="";
						for(int j = 1; j<=tmp.length; j++)
						{
							int ip = tmp[j-1];
							ipInfo += Integer.toString(ip&0xff);
							if((j)%4 ==0)
							{
								ipInfo +="/";
							}
							else
							{
								ipInfo +=".";
							}
						}
						String[] printerInfos = ipInfo.split("/");
						if(printerInfos.length>0)
						{
							ShowMsg(printerInfos[0],85);
						}
						if(printerInfos.length>1)
						{
							ShowMsg(printerInfos[1],102);
						}
						if(printerInfos.length>2)
						{
							ShowMsg(printerInfos[2],119);
						}
						break;
					}
				}
			}			
			// Any non-empty reply without "1001" reaches here, even when no CRLF was found and no
			// field was filled.
			return 6;
		}
		/**
		 * Splits "name,cert,strength" while keeping commas inside the name, so "My,Net,5,80" gives
		 * {"My,Net","5","80"}. Fewer than two parts returns null, and with exactly two the name is
		 * empty.
		 */
		private String[] splitWlanInfo(String wifiInfo)
		{
			String[] wlanInfoBefore = wifiInfo.split(",");
			if(wlanInfoBefore.length<2)
			{
				return null;
			}
			String[] wlanInfoAfter = new String[]{"","",""};
			wlanInfoAfter[2] =wlanInfoBefore[wlanInfoBefore.length-1];
			wlanInfoAfter[1] =wlanInfoBefore[wlanInfoBefore.length-2];
			StringBuilder sb = new StringBuilder();
			for(int i=0;i< wlanInfoBefore.length-2;i++)
			{
				sb.append(wlanInfoBefore[i]);
				if(i!=wlanInfoBefore.length-3)
				{
					sb.append(",");
				}
			}
			wlanInfoAfter[0] = sb.toString(); 
			
			return wlanInfoAfter;
		}
		/**
		 * Skips entries with an empty encoding field; a non-numeric strength is logged and the
		 * entry dropped.
		 */
		private void addServer(String wifiName, String certificInfo, String strengthInfo)
		{
			if(certificInfo.length()==0)
			{
				return;
			}
			try {
				servers.add(new WifiServer(wifiName, certificInfo.getBytes()[0], Integer.parseInt(strengthInfo)));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Scan reply: entries separated by LF CR, the last ended by CR LF; each parsed entry
		 * becomes a WifiServer in the freshly created servers list.
		 */
		private int checkWifiServer()
		{
			ArrayList<String>list = new ArrayList<String>();
			servers = new ArrayList<WifiServer>();
			byte[] receive  = SendData(Checkwifiserver);
			if(receive==null)
			{
				return WRITEERROR;
			}
			else if(receive.length==0)
			{
				return READERROR;
			}
			else
			{
				// A four-byte reply is treated as no networks found.
				if(receive.length==4)
					return 0;
				ByteBuffer receiveBuffer = ByteBuffer.allocate(receive.length);
				receiveBuffer.put(receive);
				// Fixed four-byte prefixes are compared on the raw bytes: this one maps to busy
				// (1), the next to none found (0).
				if(receive.length>=4&&receive[0] == 0x31&&receive[1] == 0x30&&receive[2] == 0x30&&receive[3] == 0x31)
				{
					return 1;
				}
				receiveBuffer.position(0);		
				int choppoint = 0;			
				if(receive.length>=4&&receive[0] == 0x6E&&receive[1] ==0x6F&&receive[2] ==0x61&&receive[3] ==0x70)
				{
					return 0;
				}
				for(int index=0;index+1<receive.length;index++)
				{
					// Entry separator; the text since choppoint goes through splitWlanInfo, so
					// names may contain commas.
					if(receive[index] == 0x0A&&receive[index+1]==0x0D)
					{			
						byte[] tmp = new byte[index - choppoint];
						receiveBuffer.get(tmp, 0, index - choppoint);
						String wifiInfo = new String(tmp);
						String tmpList[] =splitWlanInfo(wifiInfo);
						if(tmpList!=null)
						{
							addServer(tmpList[0], tmpList[1], tmpList[2]);
						}
						index += 2;
						choppoint = index;
						receiveBuffer.position(choppoint);
					}
					// Final terminator: an empty last segment ends parsing; otherwise the segment
					// is split on every comma and needs at least three parts, of which the first
					// three are used.
					if(index+1<receive.length&&receive[index] == 0x0D&&receive[index+1]==0x0A)
					{
						if(index==choppoint)
						{
							break;
						}
						else
						{
							byte[] tmp = new byte[index - choppoint];
							receiveBuffer.get(tmp, 0, index - choppoint);
							String tmpList[] =new String(tmp).split(",");
							if(tmpList.length>=3)
							{
								addServer(tmpList[0], tmpList[1], tmpList[2]);
							}
						}
						break;
					}
				}
			}
			// Any non-empty reply not matched above returns 6, even if no entry was parsed.
			return 6;
		}
		/**
		 * Writes UTF-8, waits 200 ms, then polls available() every 100 ms for up to 101 polls
		 * (about 10 s). It returns null after a write exception. If no bytes arrive, rebuffer
		 * stays empty, so callers see READERROR.
		 */
		public byte[] SendData(String strContent)
		{
			int count = 0;
			byte[] rebuffer = new byte[0];
			while (count < 3) {				
				try {
					ShowMsg("start sendData", 20);
					// Encoded as UTF-8 here, whereas the byte packets use the default charset.
					byte[] buffer = strContent
							.getBytes("utf-8");
					outPutStream.write(buffer);
					outPutStream.flush();
					ShowMsg(strContent,17);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					ShowMsg("send error",17);
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				ShowMsg("start ReadData",20);
				// Gives the printer time to answer before polling starts.
				Mysleepms(200);
				String line = "";
				int timescount =0;
				try {
					try {
						do
						{
							inputStream = socket.getInputStream();
							socket.setSoTimeout(5000);
							// available() does not block, so the 100 ms sleeps and the timescount
							// bound of 100 limit the wait; setSoTimeout only affects blocking
							// reads.
							int iByteRecvCount =inputStream.available();
							if( iByteRecvCount >0 )
							{
								// Takes only the bytes available at the first nonzero poll;
								// anything arriving later stays in the stream for the next read.
								rebuffer= new byte[iByteRecvCount]; 
								inputStream.read(rebuffer);     //读取流中的数据存入buffer
								line = new String(rebuffer);    //将存入缓存数组的读取到流中的数据的进行解码
								break;
							}else
							{
								timescount++;
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}  //延迟0.1秒
							}  
						}while(timescount<=100);
					} catch (InterruptedIOException e) {
						e.printStackTrace();
					}
					if (line == null) {
						ShowMsg("======================",20);
						count++;
						continue;
					}
					ShowMsg("[dataRecv]"+line,18);
				} catch (IOException e) {
					ShowMsg("IOException",19);
					e.printStackTrace();
				}
				break;
			}
			return rebuffer;
		}
		/**
		 * Sends a prebuilt packet and returns the reply text: empty if nothing arrived within the
		 * 500 ms wait plus up to 101 polls, and null after a write or read IOException.
		 */
		public String SendData(byte[] strContent)
		{
			int count = 0;
			String line = "";
			String recvString = null;
			while (count < 3) {
				ShowMsg("send data of jbg\n", 20);
				ShowMsg("size of package = "+strContent.length,20);
				try {				
					outPutStream.write(strContent);
					outPutStream.flush();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					ShowMsg("send error",20);
					return recvString;
				} catch (IOException e) {
					e.printStackTrace();
					return recvString;
				}
				// A longer initial wait than the 200 ms of the String form before polling.
				Mysleepms(500);
				int timescount =0;
				try {					
					try {
						do
						{
							inputStream = socket.getInputStream();
							socket.setSoTimeout(5000);
							int iByteRecvCount =inputStream.available();
							if( iByteRecvCount >0 )
							{
								byte[] buffer= new byte[iByteRecvCount]; 
								inputStream.read(buffer);     //读取流中的数据存入buffer
								// Decoded with the default charset; callers then test the text
								// with contains.
								line = new String(buffer);    //将存入缓存数组的读取到流中的数据的进行解码
								break;
							}else
							{
								timescount++;
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}  //延迟0.1秒
							}  
						}while(timescount<=100);
					} catch (InterruptedIOException e) {
						e.printStackTrace();
					}
					if (line == null) {
						ShowMsg("======================",20);
						count++;
						continue;
					}
					else
						ShowMsg("[dataRecv]"+line,18);
				} catch (IOException e) {
					ShowMsg("IOException",19);
					e.printStackTrace();
					return recvString;
				}	
				recvString = line;
				break;
			}
			return recvString;
		}
		/**
		 * Sleeps the calling worker; an interruption is only logged, so the delay may end early.
		 */
		public void Mysleepms(long time)
		{
			try {				
				Thread.sleep(time);				
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Handles the set, refresh and advanced buttons; each path that starts a worker first sets
	 * exactly one switcher flag and pairs the thread with showProgress.
	 */
	private class myListener implements View.OnClickListener{
		/**
		 * Reset at the start of each set press and set true only when the checks pass.
		 */
		boolean checkOK = false;
		@Override
		public void onClick(View v)
		{
			switch(v.getId()){
			case R.id.settingclient:
				checkOK = false;
				// Advanced mode reads the typed SSID and password, and static mode also checks the
				// three addresses.
				if(superSettingChecked)
				{
					switcherCheckServer = false;
					switcherCheckClient = false;
					switcherSetServer = false;
					switcherSetClient = true;
					Wifissid =WifiSSID.getText().toString();
					Wifipasswd = WifiPassWD.getText().toString(); 
					if(superStaticChecked)
					{
						Clientip = printerClientIP.getText().toString();
						Clientmask = printerClientMask.getText().toString();
						Clientgate = printerClientGate.getText().toString();
						// A nonzero encoding byte requires a password of at least eight characters
						// before the addresses are checked; with compress 0 only the addresses are
						// checked.
						if(compress!=0)
						{
							if(Wifipasswd.length()<8)
							{
								Toast.makeText(PrinterclientSettings.this,getString(R.string.passwd_too_short), 10).show();
							}
							else
							{
								if(!(IpCheck.checkIP(Clientip)))
								{
									Toast.makeText(PrinterclientSettings.this, getString(R.string.format_of_ip_error), 10).show();
								}
								else if(!(IpCheck.checkIP(Clientmask)))
								{
									Toast.makeText(PrinterclientSettings.this, getString(R.string.format_of_mask_error), 10).show();
								}
								else if(!(IpCheck.checkIP(Clientgate)))
								{
									Toast.makeText(PrinterclientSettings.this, getString(R.string.format_of_gate_error), 10).show();
								}
								else
									checkOK =true;
							}
						}
						else
						{
							if(!(IpCheck.checkIP(Clientip)))
							{
								Toast.makeText(PrinterclientSettings.this, getString(R.string.format_of_ip_error), 10).show();
							}
							else if(!(IpCheck.checkIP(Clientmask)))
							{
								Toast.makeText(PrinterclientSettings.this, getString(R.string.format_of_mask_error), 10).show();
							}
							else if(!(IpCheck.checkIP(Clientgate)))
							{
								Toast.makeText(PrinterclientSettings.this, getString(R.string.format_of_gate_error), 10).show();
							}
							else
								checkOK =true;
						}
						
					}
					else
					{
						// Dynamic mode still sends three address fields, so they are zeroed to
						// give stringToBytes four parts each.
						Clientip = "0.0.0.0";
						Clientmask =  "0.0.0.0";
						Clientgate = "0.0.0.0";
						checkOK = true;
					}
				}
				else
				{
					switcherCheckServer = false;
					switcherCheckClient = false;
					switcherSetServer = true;
					switcherSetClient = false;
					// Simple mode needs a scanned network to be selected; SimpleSSID stays null
					// until the spinner reports one.
					SimplePassWord = WifiPassSimplewd.getText().toString();
					if(SimpleSSID==null)
					{
						Toast.makeText(PrinterclientSettings.this,getString(R.string.wifi_not_found), 10).show();
					}
					else if(SimpleCompress!=0)
					{
						if(SimplePassWord.length()<8)
						{
							Toast.makeText(PrinterclientSettings.this,getString(R.string.passwd_too_short), 10).show();
						}
						else
							checkOK =true;
					}
					else
						checkOK =true;
				}
				if(checkOK)
				{
					// Refresh stays disabled until an error message re-enables it; a success
					// dialog closes the screen instead.
					reflash.setEnabled(false);
					setting.setEnabled(true);
					new Thread( new SocketThread(printerIP,3000)).start();
					showProgress(getString(R.string.procressing));	
				}
				break;
			case R.id.reflashclient:
				// Refresh reads the printer's current client settings in advanced mode and rescans
				// networks otherwise.
				if(superSettingChecked)
				{
					switcherCheckServer = false;
					switcherCheckClient = true;
					switcherSetServer = false;
					switcherSetClient = false;
				}
				else
				{
					switcherCheckServer = true;
					switcherCheckClient = false;
					switcherSetServer = false;
					switcherSetClient = false;
				}				
				new Thread( new SocketThread(printerIP,3000)).start();
				showProgress(getString(R.string.procressing));	
				setting.setEnabled(true);
				break;
			case R.id.superSettings:
				// One-way switch: the button and simple-mode inputs are disabled, the Wi-Fi fields
				// are shown, and the printer's current client settings are loaded into them.
				superSetting.setEnabled(false);
				WifiList.setEnabled(false);
				WifiPassSimplewd.setEnabled(false);
				setViewOfWifi(View.VISIBLE);
				superSettingChecked = true;
				switcherCheckServer = false;
				switcherCheckClient = true;
				switcherSetServer = false;
				switcherSetClient = false;
				new Thread( new SocketThread(printerIP,3000)).start();
				showProgress(getString(R.string.procressing));	
				setting.setEnabled(true);
				break;
			}
		}

	}
}
