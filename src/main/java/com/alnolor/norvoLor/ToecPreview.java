/*
 * Turns a document chosen by Uri into preview pages, shows them in a list, and sends the pages to
 * a network printer. onCreate reads the page size, margins, copies and printer from the Intent
 * extras, then starts CInit on a worker thread; CInit picks a converter by file extension, builds
 * sample pages and posts 291 (or 292 after a cancel) to myHandler, which calls showPreview.
 * Pressing print with a known printer opens a settings dialog whose confirm button starts
 * pictureConvert to write .jbg page files under outPth, and a SendToToecPrinter thread that
 * reports its progress and result back to myHandler. With no printer, the same button starts a
 * findprinter search that ends with message 544. Worker threads and the main thread share fields
 * such as filePth, preview, pages, converter and printerIPs, and the FlagStop object is passed to
 * the converters so that setting it to true halts their work.
 */
package com.alnolor.norvoLor;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norvoLor.toec_printer.R;
import com.alnolor.filesconverter.PrintDocument;
import com.alnolor.filesconverter.PrintPDF;
import com.alnolor.filesconverter.PrintTxt;
import com.alnolor.help.ActivityBmp;
import com.alnolor.help.BmpFactory;
import com.alnolor.help.ConvertBmpToJbig;
import com.alnolor.help.DisplayUtil;
import com.alnolor.help.FileDirectory;
import com.alnolor.help.FlagStop;
import com.alnolor.help.PageCreate;
import com.alnolor.help.SystemStatusManger;
import com.alnolor.help.WifiAdmin;
import com.alnolor.help.WifiApManager;
import com.alnolor.pdf.render.PdfToBitmapFactory;
import com.alnolor.utils.UriToPathUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

// 打印机文档预览与打印类
public class ToecPreview extends Activity {
	private static final boolean DEBUG = true;

	// 最大进度值
	static final int MAX_PROGRESS = 100;

	private static final int REQUEST_EX = 4;

	/**
	 * Filled by initRender from FileDirectory.getFonts and passed to PrintDocument; it is read
	 * only for office files.
	 */
	private String[] fonts;// 字体列表

	/**
	 * Path returned by FileDirectory.checkLibFile for libdocsrenderJNI.so, set in initRender and
	 * handed to PrintDocument.
	 */
	private String libPth; // C动态链接库位置

	/**
	 * Held in kB, because initRender divides the byte count by 1024; it ends at 16384 or more
	 * before it is passed to PrintDocument.
	 */
	private int mem;// 当前手机可用内存

	public TextView receiveData;

	/**
	 * File prefix shared by the converters and SendToToecPrinter. The image print path appends the
	 * page number and ".jbg", giving for example the temp dir plus "outjbig1.jbg".
	 */
	public String outPth;// JBIG转换图片输入文件前缀

	/**
	 * onScroll sets the first visible position here and the exclusive end in end_index;
	 * pageImgLoad reads both once scrolling stops.
	 */
	int start_index = 0;

	int end_index = 0;

	/**
	 * Opened on log.txt in the temp dir. ps wraps it, myHandler writes lines to it, and onDestroy
	 * closes it.
	 */
	FileOutputStream logFile;

	PrintStream ps;

	/**
	 * A fresh instance is made for each search attempt in findprinter.
	 */
	ClientThread threadClient;

	public static ArrayList<String> listPort;

	boolean change = false;

	// 文档路径
	private String filePth;

	/**
	 * Set by the cancel button of the preview progress dialog; CInit reads it once conversion has
	 * returned, to choose message 292 over 291.
	 */
	private boolean cancel_preview = false;

	/**
	 * Set when the user cancels a print job. Message 17476 uses it to tell a user cancel apart
	 * from a job stopped for another reason.
	 */
	private boolean app_set_cancel = false;

	/**
	 * Written by myHandler for messages 1641 and 1911; both reuse this one field.
	 */
	public int progress; // 进度值

	BaseAdapter adapter;

	// 当前图片
	Bitmap bm;

	// 返回按钮
	private ImageView btn_back;

	// 边距按键
	private ImageButton btn_margin;
	private Button btn_none_margin;
	private Button btn_small_margin;
	private Button btn_large_margin;

	// 纸张类型按键（A4，B5，C16开）
	private ImageButton btn_papertype;
	private Button btn_a4;
	private Button btn_b5;
	private Button btn_c16k;
	/**
	 * Page sizes in pixels. The three widths all differ, so the papertype dialog finds the current
	 * paper by comparing width alone.
	 */
	private static int A4width = 1656;
	private static int A4height = 2291;

	private static int B5width = 1408;
	private static int B5height = 2016;

	private static int C16width = 1535;
	private static int C16height = 2125;

	// 模式切换按键（HotPort/Client）
	private ImageButton btn_modeselect;
	private Button btn_hotspot;
	private Button btn_client;

	private TextView printername;

	// 打印按键
	private ImageView btn_print;

	// 打印信息对话框控件
	private TextView printing_info_filepath;
	private ImageView printing_info_close;
	private EditText printing_info_copies;
	private RadioGroup printing_info_papertype;
	private RadioButton printing_info_renmin;
	private RadioButton printing_info_wenshen;
	private RadioGroup printing_info_depth;
	private RadioButton printing_info_dark;
	private RadioButton printing_info_light;
	private Button printing_info_confirm;

	/**
	 * Screen size from DisplayMetrics; showPreview uses screenWidth as the row width.
	 */
	private int screenHeight;

	private int screenWidth;

	/**
	 * Row height of each preview item, computed in showPreview from the first page's aspect ratio.
	 */
	private int sampleHeight;

	private int linesPerPage = 56;

	/**
	 * 1 means no margin, 2 small and 3 large, as set by the margin dialog; it is passed to
	 * PageCreate and to every converter.
	 */
	private int Margines;

	/**
	 * Carries both the extras read in onCreate and the document Uri that CInit resolves into
	 * filePth.
	 */
	private Intent intentMain;

	private String printerIP;

	private String printerName;

	// 搜索到的打印机列表，每项为{名称, IP}
	private ArrayList<String[]> printerIPs;

	/**
	 * BSSID of the network on which the printer was found. Confirming a print compares it with the
	 * current BSSID before sending.
	 */
	private String BSSID;

	private WifiAdmin mWifiAdmin;

	// 向打印机发送数据的线程
	public SendToToecPrinter send;

	/**
	 * Page count that the adapter returns. Images give 1; it is set to -1 when an image fails to
	 * decode at print time.
	 */
	private int pages;

	// 之前页的缓存块
	ArrayList<Bitmap> preview;

	// 预览显示图片
	private ListView imagePreView;

	// 预览显示进度条
	private ProgressDialog current_info_dialog;

	// 打印机发送打印信息位图文件生成进度
	private ProgressDialog current_progress_dialog;

	// 打印图像预览缩放倍数
	int shrink = 2;

	// 页面像素宽高
	int width;
	int height;

	// 模板浓度
	public int Depth = 1;

	// 打印届面取消对话框
	Dialog cancelDialog;

	// 打印数据位图图像文件前缀
	private String JBIGFilePth;

	/** 定义一个状态 */
	FlagStop flag;

	/** 屏幕唤醒锁 */
	PowerManager.WakeLock wakelock;

	private WifiApManager wifiApManager;// 热点管理

	private String currentBSSID;// 当前WIFI的BSSID

	/**
	 * Holds the PrintDocument, PrintPDF or PrintTxt made by CInit. The print path casts it back by
	 * file extension and runs it as a thread.
	 */
	private Object converter;// 当前解码对象

	// 打印机发送打印信息位图文件生成线程
	Thread pictureConvert;

	// CInit线程
	Thread previewFiles;

	// 打印纸张类型// 文审纸或者人民币
	private int MediaType;

	// 打印复印份数
	private int copies;

	// 屏幕密度
	private float density;

	/**
	 * Multicast lock from WifiManager, handed to each ClientThread used for the printer search.
	 */
	private WifiManager.MulticastLock lock;

	/**
	 * 0 for images or unknown files, 1 for office files, 2 for PDF and 3 for text. It decides
	 * which static cancelPreview or reset call runs.
	 */
	private int filetype = 0;

	/**
	 * Sets up the window, temp folders and log, wires every button, reads the Intent extras, and
	 * finally starts the first preview build.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// API19以上的系统才有
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			// 透明状态栏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// 透明导航栏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			// 创建管理器
			SystemStatusManger tintManger = new SystemStatusManger(this);
			// 激活状态栏设置
			tintManger.setStatusBarTintEnabled(true);
			// 设置状态栏颜色
			tintManger.setStatusBarTintColor(getResources().getColor(R.color.title_background));
			ViewConfiguration.get(this).hasPermanentMenuKey();
			KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			// 激活导航栏设置
			tintManger.setNavigationBarTintEnabled(true);
			// 设置导航栏颜色
			tintManger.setNavigationBarTintColor(getResources().getColor(R.color.title_background));
			// 让DecorView根据系统窗口调整布局
			getWindow().getDecorView().setFitsSystemWindows(true);
		}

		// 保持屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The layout must be set before the findViewById calls below, or they would return null.
		setContentView(R.layout.toecpreviewandprint);
		setTitle(R.string.preview_page);
		// 将状态设置为正常情况，允许线程运行
		flag = new FlagStop(false);

		/*** 删除上次打印留下的JBIG文件 ***/
		// 存放打印时候图片的路径
		JBIGFilePth = FileDirectory.getTempDir(this).getAbsolutePath() + File.separator;
		// Clears only the .jbg files left by an earlier print; other files in the temp dir stay.
		deleteJBIGFile(JBIGFilePth);

		// The prefix sits in the same folder that deleteJBIGFile clears, so stale page files are
		// removed on the next start and after each print.
		outPth = JBIGFilePth + "outjbig";

		// 文档预览存放图片的路径
		samplePageoutPth = FileDirectory.getTempDir(this).getAbsolutePath() + File.separator + "sampleImage" + File.separator;
		// The converters write, and pageImgLoad reads, files named "<index>.bmp" in this folder,
		// so it must exist before CInit runs.
		File fileCheck = new File(samplePageoutPth);
		if (!fileCheck.exists()) {
			fileCheck.mkdirs();
		}

		// 获取屏幕信息
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 显示密度
		density = dm.density;

		// 获取屏高
		screenHeight = dm.heightPixels;

		// 获取屏宽
		screenWidth = dm.widthPixels;

		// The lock is only created here; ClientThread receives it during the search.
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		lock = wifiManager.createMulticastLock("MulticastLock");

		// 获取WIFI连接对象
		mWifiAdmin = new WifiAdmin(this);
		// Taken once here and refreshed when a search starts from the print button.
		currentBSSID = mWifiAdmin.getBSSID();

		// 日志文件
		try {
			// A new FileOutputStream truncates log.txt, so each visit starts a fresh log.
			String fPath = FileDirectory.getTempDir(this).getAbsolutePath() + "/log.txt";

			File file = new File(fPath);
			logFile = new FileOutputStream(file);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Every log line from myHandler goes through this stream.
		ps = new PrintStream(logFile);

		// 预览图片显示区域
		imagePreView = findViewById(R.id.preview);

		// 打印按键
		btn_print = findViewById(R.id.print);

		// 返回图片区域
		btn_back = findViewById(R.id.back);

		// 边距按键
		btn_margin = findViewById(R.id.btn_margin);

		// 纸张类型按键
		btn_papertype = findViewById(R.id.btn_paper_type);

		// 模式切换按键
		btn_modeselect = findViewById(R.id.btn_mode);

		// 打印机名称
		printername = findViewById(R.id.printerName);

		// Runs on the main thread and receives messages from CInit, the converters, findprinter
		// and SendToToecPrinter. 291/292 end preview building, 289/1641 update the preview dialog,
		// 544 ends the search, 17 to 20 only write the log, 1908 to 1911 and 273 drive the print
		// dialog, and 17476/17477 end a print job.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 预览生成完成
				if (msg.what == 291) {
					// The adapter is bound before the dialog closes, so the list is ready as soon
					// as the dialog goes away.
					showPreview();
					current_info_dialog.dismiss();
				}
				// 预览已取消
				if (msg.what == 292) {
					// Resets the converter's static state so the next preview starts clean, then
					// closes the screen.
					switch (filetype) {
						case 1:
							PrintDocument.reset();
							break;
						case 2:
							PdfToBitmapFactory.reset();
							break;
						case 3:
							PrintTxt.reset();
							break;
						default:
							break;
					}
					filetype = 0;
					current_info_dialog.dismiss();
					cancelDialog.dismiss();
					finish();
				}
				if (msg.what == 289) {
					// The title is put together from resource ids sent in the bundle, with the
					// page number placed between titleinfo and strend.
					Bundle bundle = msg.getData();
					// 获取bundle 中的 key为 info 的值并对进度条处理之
					String title = getString(bundle.getInt("titleinfo")) + " " + bundle.getInt("info") + getString(bundle.getInt("strend")) + " "
								   + getString(R.string.pages_end);
					current_info_dialog.setTitle(title);
				}

				if (msg.what == 1641) {

					Bundle bundle = msg.getData();

					// 获取key为 progress 的值
					// 获取bundle 中的 key为 info 的值并对进度条处理之
					progress = bundle.getInt("progress") + 1;
					int total = bundle.getInt("info");
					int percent = progress * 100 / total;

					current_info_dialog.setProgress(percent);
					current_info_dialog.setMessage(getString(R.string.preview_generate));

					// Example: index 9 of 10 gives progress 10, which equals total, so the message
					// switches to preview_complete.
					if (progress == total) {
						current_info_dialog.setMessage(getString(R.string.preview_complete));
					}
				}
				// 打印机搜索结束
				if (msg.what == 544) {
					// findprinter posts this after its last attempt; "timeover" is present only
					// when every attempt returned null.
					Bundle bundle = msg.getData();
					current_info_dialog.dismiss();// 关闭ProgressDialog
					String tmover = bundle.getString("timeover");

					// When all attempts return null, printerIPs is also null, so the list branches
					// below are skipped.
					if (tmover != null) {
						Toast.makeText(ToecPreview.this, getString(R.string.searching_printer_failed), 10).show();// 连接失败
						printerIP = null;
						btn_print.setImageResource(R.drawable.top_print_ico_white_bad);
					}
					// 超时后列表为空，已在上面提示
					if (printerIPs != null) {
						// Two or more printers need a choice in a non-cancelable list;
						// ListPrinters fills printerName and printerIP from the pick.
						if (printerIPs.size() >= 2) {
							ListPrinters();
						} else if (printerIPs.size() == 1) {
							ListPrinters();
							// With one printer the list is still shown, but the fields are filled
							// from that single entry before any choice is made.
							printerName = printerIPs.get(0)[0];
							printerIP = printerIPs.get(0)[1];
						} else if (printerIPs.size() == 0) {
							Toast.makeText(ToecPreview.this, getString(R.string.searching_printer_failed), 10).show();// 连接失败
							printerIP = null;
							btn_print.setImageResource(R.drawable.top_print_ico_white_bad);
						}
					}
				}
				// Codes 17 to 20 only write a tagged line to log.txt and leave the screen
				// unchanged.
				if (msg.what == 17) {
					Bundle bundle = msg.getData();
					ps.println("send msg:" + bundle.getString("msg") + "\n");
				}
				else if (msg.what == 18) {
					Bundle bundle = msg.getData();
					ps.println("receive msg:" + bundle.getString("msg") + "\n");
				}
				else if (msg.what == 19) {
					Bundle bundle = msg.getData();
					ps.println("error:" + bundle.getString("msg") + "\n");
				}
				else if (msg.what == 20) {
					Bundle bundle = msg.getData();
					ps.println("ok:" + bundle.getString("msg") + "\n");
				}
				else if (msg.what == 21) {

					// Pressing OK in this alert finishes the activity through setPositiveButton.
					AlertDialog.Builder builder = new AlertDialog.Builder(ToecPreview.this)
							.setTitle(R.string.error_title)
							.setIcon(R.drawable.printer_off)
							.setMessage(getString(R.string.format_not_support));

					setPositiveButton(builder).create().show();

					// Disables printing for a format that is not supported.
					btn_print.setEnabled(false);
				}
				else if (msg.what == 1911) {
					Bundle bundle = msg.getData();
					// 获取bundle中的key为progress的值
					progress = bundle.getInt("progress");
					// The value is used as a percentage directly, since the dialog's max is
					// MAX_PROGRESS.
					current_progress_dialog.setProgress(progress);
					current_progress_dialog.setMessage(getString(bundle.getInt("info")));
					// The dialog closes itself when reported progress reaches MAX_PROGRESS.
					if (progress == MAX_PROGRESS) {
						current_progress_dialog.dismiss();
					}
				} else if (msg.what == 1910) {
					Bundle bundle = msg.getData();
					// info holds a string resource id, not text.
					current_progress_dialog.setMessage(getString(bundle.getInt("info")));
					ps.println(getString(bundle.getInt("info")) + "\n");
				} else if (msg.what == 1909) {
					Bundle bundle = msg.getData();
					// 获取bundle中的key为info的值并对进度处理之
					String title = getString(bundle.getInt("titleinfo")) + bundle.getInt("info") + " " + getString(bundle.getInt("strend")) + " "
								   + getString(R.string.pages_end);
					current_progress_dialog.setTitle(title);
					ps.println(title + "\n");
				} else if (msg.what == 1908) {
					Bundle bundle = msg.getData();
					// showProgressPrinting replaces current_progress_dialog with a new dialog, so
					// later 1909 to 1911 messages update that new one.
					showProgressPrinting(bundle.getString("info"));
					ps.println(bundle.getString("info") + "\n");
				}
				else if (msg.what == 273) {
					Bundle bundle = msg.getData();
					// Same effect as 1908, but the bundle key is "msg".
					showProgressPrinting(bundle.getString("msg"));
					ps.println("\u63A5\u6536\u5230\u7EBF\u7A0Blinereturn=" + bundle.getString("msg") + "\n");
				} else if (msg.what == 17476) {
					Bundle bundle = msg.getData();
					// msg holds a string resource id; it is turned into text for both the log and
					// the dialog.
					String errorMessage = getString(bundle.getInt("msg"));
					ps.println("\u6253\u5370\u6d41\u7a0b\u4e2d\u51fa\u73b0\u9519\ufffd???: " + errorMessage + "\n");
					// 接收到取消的消息，关闭进度条，释放WifiLock，并且这是取消等待打印的标志
					// 同时不是因为文件问题导致打印停止则执行此类判断
					if (bundle.getInt("msg") == R.string.job_cancel && app_set_cancel) {
						// Only a cancel the user requested closes the canceling spinner, and the
						// flag is cleared for the next job.
						cancelDialog.dismiss();
						app_set_cancel = false;
					}
					simpleDialog(errorMessage);
					// The Wi-Fi lock taken when the job started is released on every error.
					mWifiAdmin.releaseWifiLock();
					current_progress_dialog.dismiss();// 关闭ProgressDialog
					// Setting the flag true stops the converter thread. The printer is then
					// forgotten both here and in the ActivityBmp application object, so the next
					// print press starts a new search.
					if (pictureConvert != null) {

						flag.setFlag(true);
						deleteJBIGFile(JBIGFilePth);
						btn_print.setImageResource(R.drawable.top_print_ico_white_bad);
						printerIP = null;
						printerName = null;

						ActivityBmp ab = (ActivityBmp) getApplicationContext();
						ab.setPrinterIp(printerIP);// 更新ActivityBmp类的打印机IP址
						ab.setPrinterName(printerName);// 更新ActivityBmp类的打印机名称

						printername.setText("");
						btn_print.setEnabled(true);

					}

				} else if (msg.what == 17477) {// 向打印机发送文件完成

					Bundle bundle = msg.getData();
					String finishMessage = getString(bundle.getInt("msg"));

					// simpleDialog's OK keeps the screen open, while its cancel closes it.
					simpleDialog(finishMessage);
					mWifiAdmin.releaseWifiLock();
					current_progress_dialog.dismiss();// 关闭ProgressDialog
					// After a good print the chosen printer is kept and the button shows the ready
					// icon again.
					if (pictureConvert != null) {
						flag.setFlag(true);
						deleteJBIGFile(JBIGFilePth);
						btn_print.setImageResource(R.drawable.top_print_ico_white_ok);
						btn_print.setEnabled(true);
					}

				}
			}

		};

		// Lazy loading: getView fills only positions 0 and 1, and the rest are decoded from sample
		// files once scrolling stops.
		imagePreView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					// Loading runs only when the top visible row is past position 0.
					if (start_index > 0 && end_index > 0) {
						pageImgLoad(start_index, end_index);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				start_index = firstVisibleItem;
				end_index = firstVisibleItem + visibleItemCount;
				// Keeps the exclusive end from going past the last item.
				if (end_index >= totalItemCount) {
					end_index = totalItemCount;
				}
			}

		});

		// 从文档预览画面跳转后来，保存页面画面分辨率则文档路径信息
		intentMain = getIntent();
		// The calling screen must supply these extras; missing int keys read as 0 and missing
		// string keys as null.
		Bundle bl = intentMain.getExtras();
		width = bl.getInt("width");
		height = bl.getInt("height");

		// 获取复印份数信息
		copies = bl.getInt("copies");
		Margines = bl.getInt("margines");
		printerIP = bl.getString("printerip"); // 打印机IP地址
		printerName = bl.getString("printerName"); // 打印机名称
		BSSID = bl.getString("BSSID");
		MediaType = bl.getInt("mediatype");

		printername.setText(printerName);

		// The print button stays enabled in both cases, because pressing it without a printer
		// starts a search.
		if (printerIP != null && !printerIP.equals("0.0.0.0")) {
			btn_print.setImageResource(R.drawable.top_print_ico_white_ok);
			btn_print.setEnabled(true);
		} else {
			Toast.makeText(this, getString(R.string.printer_not_connect), 10).show();
			printerIP = null;
			btn_print.setImageResource(R.drawable.top_print_ico_white_bad);
			btn_print.setEnabled(true);
		}

		// 返回图标点击后关闭预览画面
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 边距按钮点击后选择边距
		btn_margin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// A full-width dialog placed at the bottom of the screen; the same setup is
				// repeated for the paper and mode dialogs.
				final Dialog margin_dialog = new Dialog(ToecPreview.this, R.style.Theme_Light_Dialog);
				View margin_dialog_view = LayoutInflater.from(ToecPreview.this).inflate(R.layout.dialog_margin, null);
				Window margin_window = margin_dialog.getWindow();
				margin_window.setGravity(Gravity.BOTTOM);
				margin_window.setWindowAnimations(R.style.dialogStyle);
				margin_window.getDecorView().setPadding(10, 0, 10, 0);
				WindowManager.LayoutParams lp = margin_window.getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				margin_window.setAttributes(lp);

				margin_dialog.setContentView(margin_dialog_view);

				btn_none_margin = margin_dialog_view.findViewById(R.id.btn_none_margin);
				btn_small_margin = margin_dialog_view.findViewById(R.id.btn_small_margin);
				btn_large_margin = margin_dialog_view.findViewById(R.id.btn_large_margin);

				margin_dialog.show();

				// Highlights the margin now in use.
				if (Margines == 1) {
					btn_none_margin.setBackgroundResource(R.drawable.preview_button_down);
				} else if (Margines == 2) {
					btn_small_margin.setBackgroundResource(R.drawable.preview_button_down);
				} else if (Margines == 3) {
					btn_large_margin.setBackgroundResource(R.drawable.preview_button_down);
				}

				btn_none_margin.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// A new margin needs fresh sample pages, so CInit runs again and rebuilds
						// filePth, converter, preview and pages.
						if (Margines != 1) {
							Margines = 1;

							// A fresh list, so that pages from the old margin are not kept.
							preview = new ArrayList<Bitmap>();

							margin_dialog.dismiss();

							// The dialog is shown before the thread starts, because CInit's
							// messages update current_info_dialog.
							showProgress(getString(R.string.preview_generate));

							// 初期化线程启动
							new Thread(new CInit()).start();
						} else {
							Toast.makeText(ToecPreview.this, getString(R.string.is_current_margin), Toast.LENGTH_SHORT).show();
							margin_dialog.dismiss();
						}
					}
				});

				// 设置小边距
				btn_small_margin.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (Margines != 2) {
							Margines = 2;

							preview = new ArrayList<Bitmap>();

							margin_dialog.dismiss();

							showProgress(getString(R.string.preview_generate));

							// 初期化线程启动
							new Thread(new CInit()).start();
						} else {
							Toast.makeText(ToecPreview.this, getString(R.string.is_current_margin), Toast.LENGTH_SHORT).show();
							margin_dialog.dismiss();
						}

					}
				});

				// 设置大边距
				btn_large_margin.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (Margines != 3) {
							Margines = 3;

							preview = new ArrayList<Bitmap>();

							margin_dialog.dismiss();

							showProgress(getString(R.string.preview_generate));

							// 初期化线程启动
							new Thread(new CInit()).start();
						} else {
							Toast.makeText(ToecPreview.this, getString(R.string.is_current_margin), Toast.LENGTH_SHORT).show();
							margin_dialog.dismiss();
						}
					}
				});

			}
		});

		// 纸张类型选择
		btn_papertype.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				final Dialog papertype_dialog = new Dialog(ToecPreview.this, R.style.Theme_Light_Dialog);
				View papertype_dialog_view = LayoutInflater.from(ToecPreview.this).inflate(R.layout.dialog_papertype, null);

				Window papertype_window = papertype_dialog.getWindow();
				papertype_window.setGravity(Gravity.BOTTOM);
				papertype_window.setWindowAnimations(R.style.dialogStyle);
				papertype_window.getDecorView().setPadding(10, 0, 10, 0);
				WindowManager.LayoutParams lp = papertype_window.getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				papertype_window.setAttributes(lp);

				papertype_dialog.setContentView(papertype_dialog_view);

				btn_a4 = papertype_dialog_view.findViewById(R.id.btn_A4);
				btn_b5 = papertype_dialog_view.findViewById(R.id.btn_B5);
				btn_c16k = papertype_dialog_view.findViewById(R.id.btn_C16K);

				papertype_dialog.show();

				// Width alone identifies the paper, since the three widths differ.
				if (width == A4width) {
					btn_a4.setBackgroundResource(R.drawable.preview_button_down);
				} else if (width == B5width) {
					btn_b5.setBackgroundResource(R.drawable.preview_button_down);
				} else if (width == C16width) {
					btn_c16k.setBackgroundResource(R.drawable.preview_button_down);
				}

				btn_a4.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// height is changed together with width before CInit rebuilds the preview
						// at the new size.
						if (width != A4width) {
							width = A4width;
							height = A4height;

							preview = new ArrayList<Bitmap>();
							papertype_dialog.dismiss();
							showProgress(getString(R.string.preview_generate));

							// 初期化线程启动
							new Thread(new CInit()).start();

						} else {
							Toast.makeText(ToecPreview.this, getString(R.string.is_A4), Toast.LENGTH_SHORT).show();
							papertype_dialog.dismiss();
						}
					}
				});

				btn_b5.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						if (width != B5width) {
							width = B5width;
							height = B5height;
							preview = new ArrayList<Bitmap>();
							papertype_dialog.dismiss();
							showProgress(getString(R.string.preview_generate));

							// 初期化线程启动
							new Thread(new CInit()).start();
						} else {
							Toast.makeText(ToecPreview.this, getString(R.string.is_B5), Toast.LENGTH_SHORT).show();
							papertype_dialog.dismiss();
						}

					}
				});

				btn_c16k.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						if (width != C16width) {
							width = C16width;
							height = C16height;
							preview = new ArrayList<Bitmap>();
							papertype_dialog.dismiss();
							showProgress(getString(R.string.preview_generate));

							// 初期化线程启动
							new Thread(new CInit()).start();
						} else {
							Toast.makeText(ToecPreview.this, getString(R.string.is_C16K), Toast.LENGTH_SHORT).show();
							papertype_dialog.dismiss();
						}

					}
				});

			}
		});

		// 模式切换
		btn_modeselect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The printer settings screens need a known printer IP.
				if (printerIP != null) {
					final Dialog modeselect_dialog = new Dialog(ToecPreview.this, R.style.Theme_Light_Dialog);
					View modeselect_dialog_view = LayoutInflater.from(ToecPreview.this).inflate(R.layout.dialog_modeselect, null);

					Window modeselect_window = modeselect_dialog.getWindow();
					modeselect_window.setGravity(Gravity.BOTTOM);
					modeselect_window.setWindowAnimations(R.style.dialogStyle);
					modeselect_window.getDecorView().setPadding(10, 0, 10, 0);
					WindowManager.LayoutParams lp = modeselect_window.getAttributes();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					modeselect_window.setAttributes(lp);

					modeselect_dialog.setContentView(modeselect_dialog_view);

					btn_hotspot = modeselect_dialog_view.findViewById(R.id.btn_hotspot);
					btn_client = modeselect_dialog_view.findViewById(R.id.btn_client);

					modeselect_dialog.show();

					btn_hotspot.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Passes the local IP as the int from WifiAdmin, together with the
							// current printer IP and name.
							Intent settings = new Intent();
							settings.putExtra("localip", mWifiAdmin.getIpAddress());
							settings.putExtra("printerip", printerIP);
							settings.putExtra("printerName", printerName);
							settings.setClass(ToecPreview.this, PrinterHotPotSettings.class);
							startActivity(settings);
						}
					});

					btn_client.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent settings = new Intent();
							settings.putExtra("localip", mWifiAdmin.getIpAddress());
							settings.putExtra("printerip", printerIP);
							settings.putExtra("printerName", printerName);
							settings.setClass(ToecPreview.this, PrinterclientSettings.class);
							startActivity(settings);
						}
					});

				} else {
					Toast.makeText(ToecPreview.this, getString(R.string.printer_settings_disable), 10).show();
				}

			}
		});

		// 打印按钮点击后进行打印操作
		btn_print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if (printerIP != null && !printerIP.equals("0.0.0.0")) {

					final Dialog printing_info_dialog = new Dialog(ToecPreview.this, R.style.Theme_Light_Dialog);
					View printing_info_dialog_view = LayoutInflater.from(ToecPreview.this).inflate(R.layout.printing_info, null);

					printing_info_dialog.setContentView(printing_info_dialog_view);

					printing_info_dialog.show();
					// Only the close icon or a successful send dismisses this dialog.
					printing_info_dialog.setCancelable(false);

					printing_info_filepath = printing_info_dialog_view.findViewById(R.id.printing_info_filepath);
					printing_info_close = printing_info_dialog_view.findViewById(R.id.printing_info_icon_title_close);
					printing_info_copies = printing_info_dialog_view.findViewById(R.id.printing_info_copies);

					printing_info_papertype = printing_info_dialog_view.findViewById(R.id.printing_info_papertype);
					printing_info_renmin = printing_info_dialog_view.findViewById(R.id.btn_remin);
					printing_info_wenshen = printing_info_dialog_view.findViewById(R.id.btn_wenshen);

					printing_info_depth = printing_info_dialog_view.findViewById(R.id.printing_info_depth);

					printing_info_dark = printing_info_dialog_view.findViewById(R.id.btn_dark);
					printing_info_light = printing_info_dialog_view.findViewById(R.id.btn_light);

					printing_info_confirm = printing_info_dialog_view.findViewById(R.id.confirm_and_print);

					printing_info_filepath.setText(filePth);

					// A value of 1 leaves the copies field at its layout default.
					if (copies != 1) {
						printing_info_copies.setText(Integer.toString(copies));
					}

					printing_info_close.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							printing_info_dialog.dismiss();
						}
					});

					// 初始化纸张类型信息
					SharedPreferences prefsPaperType = getSharedPreferences("papertype", MODE_PRIVATE);
					// Stored type 1, the default, selects wenshen; any other value selects renmin
					// with MediaType 2.
					int lastSet = prefsPaperType.getInt("type", 1);

					if (1 == lastSet) {
						printing_info_wenshen.setChecked(true);
						MediaType = 1;
					}
					else {
						printing_info_renmin.setChecked(true);
						MediaType = 2;
					}

					printing_info_papertype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup printing_info_papertype, int arg1) {

							SharedPreferences prefsPapertype = getSharedPreferences("papertype", MODE_PRIVATE);
							SharedPreferences.Editor editor = prefsPapertype.edit();
							// Each change is saved at once, so the next print dialog starts with
							// the same choice.
							switch (arg1) {
								case R.id.btn_wenshen:
									editor.putInt("type", 1);
									editor.commit();
									MediaType = 1;
									break;
								case R.id.btn_remin:
									editor.putInt("type", 2);
									editor.commit();
									MediaType = 2;
									break;
								default:
									break;
							}
						}
					});

					// 初始化模板数据
					SharedPreferences prefsBrightness = getSharedPreferences("brightness", MODE_PRIVATE);
					// Example: a stored 2 fails the test, so the light button is checked and Depth
					// becomes 0.
					int lastbSet = prefsBrightness.getInt("depth", 1);

					if (1 == lastbSet) {
						printing_info_dark.setChecked(true);
						Depth = 1;
					}
					else {
						printing_info_light.setChecked(true);
						Depth = 0;
					}

					printing_info_depth.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						// 轻重模式判断是否保存
						SharedPreferences prefsBrightness = getSharedPreferences("brightness", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefsBrightness.edit();

						@Override
						public void onCheckedChanged(RadioGroup arg0, int arg1) {
							switch (arg1) {
								case R.id.btn_dark:
									editor.putInt("depth", 1);
									editor.commit();
									Depth = 1;
									break;
								case R.id.btn_light:
									editor.putInt("depth", 2);
									editor.commit();
									Depth = 0;
									break;
								default:
									break;
							}
						}
					});

					printing_info_confirm.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							// 读取份数，为空或无效时提示并不打印

							String cp = printing_info_copies.getText().toString();
							Boolean is_copies_ok = false;// 得到份数是否有效的标志

							if (cp.length() == 0) {
								Toast.makeText(ToecPreview.this, getString(R.string.default_copies), 10).show();
							} else {
								try {
									// Reads the field again rather than using cp; a parse failure
									// resets copies to 1 and stops the print.
									copies = Integer.parseInt(printing_info_copies.getText().toString());
									is_copies_ok = true;
								} catch (NumberFormatException e) {
									e.printStackTrace();
									copies = 1;
									Toast.makeText(ToecPreview.this, getString(R.string.default_copies_error), 10).show();
								}
							}

							if (is_copies_ok) {
								// Clears any stop left by an earlier job, so the converter threads
								// can run.
								flag.setFlag(false);

								// Images are rebuilt from the file at full scale with
								// generatePage, rather than reusing the sample page, and written
								// as a single page file.
								if (filePth.endsWith(".bmp") || filePth.endsWith(".BMP") || filePth.endsWith(".jpg") || filePth.endsWith(".JPG")
									|| filePth.endsWith(".jpeg")
									|| filePth.endsWith(".JPEG") || filePth.endsWith(".png") || filePth.endsWith(".PNG")
									|| filePth.endsWith(".gif")
									|| filePth.endsWith(".GIF")) {
									BmpFactory b = new BmpFactory(filePth);
									bm = b.getBitMap();

									// Returns with the dialog still open, and nothing is sent.
									if (bm == null) {// 如果图片为空，重置为-1

										pages = -1;

										return;
									}

									// Scale 1 gives a page of width by height pixels, unlike the
									// shrink factor used for the preview.
									PageCreate page = new PageCreate(bm, 1, width, height);
									bm = page.generatePage(2, Margines);
									pages = 1;

									ConvertBmpToJbig c = new ConvertBmpToJbig(bm);
									c.setDarknessFlg(Depth);
									// Example: outPth plus 1 plus ".jbg" gives the "outjbig1.jbg"
									// file for the single image page.
									c.setOutPth(outPth + 1 + ".jbg");

									// 图片处理线程启动
									pictureConvert = new Thread(c);
									pictureConvert.start();
								} else if (filePth.endsWith(".doc") || filePth.endsWith(".docx") || filePth.endsWith(".ppt") || filePth.endsWith(".pptx")
										   || filePth.endsWith(".xls") || filePth.endsWith(".xlsx")) {
									// Reuses the converter CInit built for the preview; run as a
									// thread, it writes the print page files.
									PrintDocument doc = (PrintDocument) converter;
									pictureConvert = new Thread(doc);
									pictureConvert.start();
								} else if (filePth.endsWith(".pdf")) {

									PrintPDF pdf = (PrintPDF) converter;
									pictureConvert = new Thread(pdf);
									pictureConvert.start();
								} else if (filePth.endsWith(".txt")) {
									PrintTxt txt = (PrintTxt) converter;
									pictureConvert = new Thread(txt);
									pictureConvert.start();
								}

								// 需要判断打印机是否存在，ＷＩＦＩ是否连接

								// 判断是否连接上了可以打印的WIFI主机，同时检查打印机是否连接上
								int localIp = mWifiAdmin.getIpAddress();
								String tmpBSSID = mWifiAdmin.getBSSID();
								wifiApManager = new WifiApManager((WifiManager) getSystemService(Context.WIFI_SERVICE));

								if (wifiApManager.isWifiApEnabled()) {
									// Port passed to SendToToecPrinter for the connection to the
									// printer.
									int port = 3000;
									// Releasing first and acquiring again leaves one hold on the
									// lock, whatever its state before.
									if (mWifiAdmin.isHeld()) {
										mWifiAdmin.releaseWifiLock();
										mWifiAdmin.acquireWifiLock();
									} else {
										mWifiAdmin.acquireWifiLock();// 申请wifi锁，防止系统进入休眠状模式
									}
									// Starts alongside pictureConvert and reports through
									// myHandler, reading pages from the same outPth prefix.
									send = new SendToToecPrinter(printerIP, localIp, port, copies, pages, outPth, width, height, myHandler, MediaType);
									// The progress dialog is created before the thread starts,
									// because its messages update current_progress_dialog.
									showProgressPrinting("");
									send.start();

									printing_info_dialog.dismiss();
								} else if (BSSID.equalsIgnoreCase(tmpBSSID)) {
									int port = 3000;
									if (mWifiAdmin.isHeld()) {
										mWifiAdmin.releaseWifiLock();
										mWifiAdmin.acquireWifiLock();
									} else {
										mWifiAdmin.acquireWifiLock();// 申请wifi锁，防止系统进入休眠状模式
									}
									send = new SendToToecPrinter(printerIP, localIp, port, copies, pages, outPth, width, height, myHandler, MediaType);
									showProgressPrinting("");
									send.start();

									printing_info_dialog.dismiss();

								} else {
									// A changed network drops the printer, so the next press
									// starts a search.
									btn_print.setImageResource(R.drawable.iconbad);
									printerIP = null;
									printerName = null;
									Toast.makeText(ToecPreview.this, getString(R.string.net_work_changed), 10).show();
								}
							}
						}
					});

				} else {
					// Search path: refreshes the Wi-Fi state and BSSID before deciding whether a
					// search can run.
					printerIP = null;
					mWifiAdmin = new WifiAdmin(ToecPreview.this);
					int nWifiState = mWifiAdmin.checkState();
					currentBSSID = mWifiAdmin.getBSSID();

					wifiApManager = new WifiApManager((WifiManager) getSystemService(Context.WIFI_SERVICE));

					// A search runs only when Wi-Fi is enabled or its state unknown, or the hotspot is
					// on. With Wi-Fi up, the BSSID must also be a real one, not all zeros.
					if (nWifiState != WifiManager.WIFI_STATE_ENABLED && nWifiState != WifiManager.WIFI_STATE_UNKNOWN && !wifiApManager.isWifiApEnabled()) {
						Toast.makeText(ToecPreview.this, getString(R.string.wifi_not_open), 10).show();
						printerIP = null;
					} else if (currentBSSID != null && !currentBSSID.equals("00:00:00:00:00:00") || wifiApManager.isWifiApEnabled()) {
						// Records the network of this search; ListPrinters stores it again once a
						// printer is picked.
						BSSID = mWifiAdmin.getBSSID();
						// 打开进度对话框
						showSearching(getString(R.string.searching_printer));
						// showSearching's spinner stays until message 544 arrives.
						new Thread(new findprinter()).start();
					} else {
						Toast.makeText(ToecPreview.this, getString(R.string.wifi_not_connected), 10).show();
						printerIP = null;
					}
				}

			}
		});

		// The first preview build uses the width, height and margins read from the extras.
		preview = new ArrayList<Bitmap>();

		// 显示文档获取中的进度动画效果
		showProgress(getString(R.string.preview_generate));

		// 初期化线程启动
		new Thread(new CInit()).start();
	}

	// 滚动停止后加载可见页的预览图
	private void pageImgLoad(int start_index, int end_index) {
		// Example: start 3 and end 6 load 3.bmp, 4.bmp and 5.bmp from samplePageoutPth, as the end
		// is exclusive.
		int index = start_index;
		while (index < end_index) {
			ImageView curr_item = imagePreView.findViewWithTag(index);
			// A view with no drawing cache is treated as not yet loaded.
			if (curr_item.getDrawingCache() == null) {
				String imgPth = samplePageoutPth + index + ".bmp";

				Bitmap bm = BitmapFactory.decodeFile(imgPth);
				curr_item.setImageBitmap(bm);
			}
			index++;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent arg2) {
		super.onActivityResult(requestCode, resultCode, arg2);
		// Handles only request code 7 with result code 6, and reads the key "resault".
		if (resultCode == 6 && requestCode == 7) {
			Bundle data = arg2.getExtras();
			int re = data.getInt("resault");
			if (re == 4444) {
				// Stops the conversion thread outright before its files are deleted.
				pictureConvert.stop();

				// Deletes every file directly inside the temp dir, including the log and .jbg
				// pages.
				String pth = FileDirectory.getTempDir(this).getAbsolutePath() + File.separator;
				File file = new File(pth);
				File[] fs = file.listFiles();
				for (int i = 0; i < fs.length; i++) {
					fs[i].delete();
				}
			}
		}
	}

	/**
	 * Checks that a first page exists, works out the row height and binds an adapter that loads
	 * the first two pages at once.
	 */
	@SuppressLint("NewApi")
	protected void showPreview() {
		// Only .bmp is checked through bm. Every other type is checked by whether a preview page
		// exists; another image that fails to decode leaves a null page.
		if (filePth.endsWith(".bmp")) {
			if (bm == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.error_title)
						.setIcon(R.drawable.printer_off).setMessage(getString(R.string.pic_too_large));

				setPositiveButton(builder).show();

				btn_print.setEnabled(false);

				return;
			}
		} else {
			if (preview.size() == 0 || preview.get(0) == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.error_title).setIcon(R.drawable.printer_off).setMessage(getString(R.string.file_decode_error));
				setPositiveButton(builder).create().show();
				btn_print.setEnabled(false);

				return;
			}
		}

		// Example: a first page 800 wide and 1100 high on a 1080-pixel screen gives 1100 / 800 *
		// 864 = 1188 pixels.
		double h = preview.get(0).getHeight();
		double w = preview.get(0).getWidth();
		sampleHeight = (int) ((h / w) * (screenWidth * 0.8));

		// Row count is pages; each call builds new views and ignores convertView.
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return pages;
			}

			@Override
			public Object getItem(int arg0) {
				return null;
			}

			@Override
			public long getItemId(int arg0) {
				return arg0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				LinearLayout line = new LinearLayout(ToecPreview.this);
				line.setOrientation(LinearLayout.HORIZONTAL);

				ImageView image = new ImageView(ToecPreview.this);

				// Rows span the full screen width, while the height comes from 80 percent of that
				// width.
				android.view.ViewGroup.LayoutParams para = new ActionBar.LayoutParams(screenWidth, sampleHeight);

				image.setLayoutParams(para);

				// 只直接加载前两页，其余页在滚动停止后加载
				if (position <= 1) {

					// Uses the in-memory pages when CInit returned any; otherwise decodes the
					// sample file for that position.
					if (preview.size() != 0) {
						image.setImageBitmap(preview.get(position));
					} else {
						Bitmap bm = BitmapFactory.decodeFile(samplePageoutPth + position + ".bmp");
						image.setImageBitmap(bm);

					}
				}
				// pageImgLoad finds each row's image by this position tag.
				image.setTag(position);
				line.addView(image);

				return line;
			}

		};
		imagePreView.setAdapter(adapter);
	}

	/**
	 * Its OK button finishes the activity, so it is used for errors that end the preview.
	 */
	private AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder) {
		return builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}

		});
	}

	/**
	 * 简洁的AlertDialog，提供确定与取消两个按键
	 */
	public void simpleDialog(String errorMsg) {

		// 创建AlertDialog.Builder对象
		AlertDialog.Builder builder = new AlertDialog.Builder(ToecPreview.this)
				// 设置Dialog标题
				.setTitle(R.string.note)
						// 设置Dialog图标
				.setIcon(R.drawable.printer_off)
						// 设置Dialog显示内容
				.setMessage(errorMsg);
		// 设置Dialog确定按键
		setPositiveButton1(builder);
		// OK only sets the result and keeps the screen; cancel closes it.
		setNegativeButton(builder).create().show();
	}

	// 返回消息设置
	private AlertDialog.Builder setPositiveButton1(AlertDialog.Builder builder) {
		// Sets result code 6 with "result" 4444 for the calling screen, without finishing.
		return builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Bundle conData = new Bundle();
				conData.putInt("result", 4444);
				Intent intent = new Intent();
				intent.putExtras(conData);
				setResult(6, intent);
			}
		});
	}

	// 取消设置
	private AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder) {
		// The cancel button closes the activity.
		return builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}

		});
	}

	/**
	 * A new horizontal 0 to 100 dialog, not cancelable with back; its button asks the sender to
	 * cancel and shows a spinner until message 17476 arrives.
	 */
	public void showProgressPrinting(String message) {
		current_progress_dialog = new ProgressDialog(this);
		current_progress_dialog.setTitle(R.string.note);
		// 得到总的款度
		current_progress_dialog.setMax(MAX_PROGRESS);
		// 设置ProgressDialog 的进度条是否不明确
		current_progress_dialog.setIndeterminate(false);
		// 设置ProgressDialog 的进度条风格,设为水平的
		current_progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		current_progress_dialog.setMessage(getString(R.string.printer_connecting));
		current_progress_dialog.setCancelable(false);

		current_progress_dialog.setButton(getString(R.string.cancel_job),

		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// send is always set before this dialog is shown in the print path, since the
				// dialog is created just before send.start.
				send.cancelJob();

				app_set_cancel = true;

				// Stored in the field so that message 292 or 17476 can dismiss it later.
				cancelDialog = cancelDialog(ToecPreview.this);

				cancelDialog.show();
			}

		});

		current_progress_dialog.show();
	}

	/**
	 * Builds, but does not show, a non-cancelable dialog with a running animation and the
	 * canceling text.
	 */
	public static Dialog cancelDialog(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.cancel_dialog, null);
		LinearLayout layout = v.findViewById(R.id.dialog_view);
		ImageView cancelImage = v.findViewById(R.id.img);
		TextView tipTextView = v.findViewById(R.id.tipTextView);
		// 加载动画
		Animation cancelAnimation = AnimationUtils.loadAnimation(context, R.anim.cancel_animation);

		// 使用ImageView显示动画
		cancelImage.startAnimation(cancelAnimation);
		tipTextView.setText(R.string.canceling);

		// The caller shows the dialog and keeps the reference to dismiss it.
		Dialog loadingDialog = new Dialog(context, R.style.cancel_dialog);// 创建自定义样式的Dialog
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
		return loadingDialog;

	}

	/**
	 * Prepares what PrintDocument needs: free memory in kB, the native library path and the font
	 * list.
	 */
	private boolean initRender() throws Exception {

		int k;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			// availMem is in bytes, so dividing by 1024 gives kB.
			mem = (int) (memoryInfo.availMem / 1024L);
		}
		// Reads the kernel's memory table line by line.
		File memInfoFile = new File("/proc/meminfo");
		DataInputStream memInfoStream = new DataInputStream(new FileInputStream(memInfoFile));
		String str;
		// Stops at the first line starting with MemTotal:, or at end of file, where str becomes
		// null.
		do {
			str = memInfoStream.readLine();
		} while ((str != null) && (!(str.startsWith("MemTotal:"))));

		memInfoStream.close();
		int memTotal = 0;
		if (str != null) {
			k = str.indexOf(":");

			int j = str.indexOf("kB");

			// Example: "MemTotal:  3882000 kB" gives k 9 and j past the digits, so the trimmed
			// text between them parses to 3882000.
			if ((k > 0) && (j > k)) {
				memTotal = Integer.parseInt(str.substring(k + 1, j).trim());
			}
		}

		if (memTotal != -1) {
			// If MemTotal less 65536 kB exceeds the free memory, it is used instead. Example:
			// 3882000 - 65536 = 3816464 kB replaces 900000. When MemTotal is not found, memTotal
			// stays 0, k is negative and mem is kept.
			k = memTotal - 65536;
			if (k > mem) {
				mem = k;
			}
		}

		// Sets a floor of 16384 kB.
		if (mem < 16384)
			mem = 16384;

		// A path from FileDirectory for the native render library and its "docs_ttf" resources.
		libPth = FileDirectory.checkLibFile(this, "docs_ttf", "libdocsrenderJNI.so");

		fonts = FileDirectory.getFonts(this);

		return true;

	}

	/**
	 * Deletes each entry directly in the folder; onDestroy uses it on the sample page folder.
	 */
	private void deleteTmpFiles(String pth) {
		File deleteFile = new File(pth);
		File[] files = deleteFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * Deletes each entry whose path contains ".jbg" anywhere, in the given folder only.
	 */
	private void deleteJBIGFile(String pth) {
		File deleteFile = new File(pth);
		File[] files = deleteFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			// Checks the whole path, not just the file name.
			if (files[i].getPath().contains(".jbg")) {
				files[i].delete();
			}
		}
	}

	/**
	 * Folder for sample pages named "<index>.bmp"; set in onCreate before CInit runs.
	 */
	public String samplePageoutPth;

	/**
	 * The preview cache is cleared, the sample page images are deleted and the log is closed; .jbg
	 * files are left for deleteJBIGFile.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// 回收缓存空间
		preview.clear();
		// Asks the VM to collect, right after the bitmaps are dropped from the list.
		System.gc();

		deleteTmpFiles(samplePageoutPth);
		ps.close();

	}

	/**
	 * A spinner with no cancel button; message 544 closes it.
	 */
	public void showSearching(String msg) {
		current_info_dialog = new ProgressDialog(this);

		current_info_dialog.setTitle(R.string.note);

		current_info_dialog.setMax(MAX_PROGRESS);
		// 设置ProgressDialog 的进度条是否不明确
		current_info_dialog.setIndeterminate(false);
		// 设置ProgressDialog 的进度条风格,设为圆形的
		current_info_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		current_info_dialog.setMessage(msg);
		// Back cannot close it, so it stays until the search ends.
		current_info_dialog.setCancelable(false);
		current_info_dialog.show();
	}

	/**
	 * Horizontal dialog for building the preview; message 291 or 292 closes it.
	 */
	public void showProgress(String msg) {
		current_info_dialog = new ProgressDialog(this);

		current_info_dialog.setTitle(R.string.note);

		current_info_dialog.setMax(MAX_PROGRESS);
		// 设置ProgressDialog 的进度条是否不明确
		current_info_dialog.setIndeterminate(false);
		// 设置ProgressDialog 的进度条风格,设为水平的
		current_info_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		current_info_dialog.setMessage(msg);
		current_info_dialog.setCancelable(false);
		current_info_dialog.setButton(getString(R.string.cancel_job),

		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// CInit reads this once conversion returns, to choose message 292.
				cancel_preview = true;

				// Only converters with a filetype get a stop call; for images (filetype 0) the
				// cancel only takes effect once CInit finishes.
				switch (filetype) {
					case 1:
						PrintDocument.cancelPreview();
						break;
					case 2:
						PdfToBitmapFactory.cancelPreview();
						break;
					case 3:
						PrintTxt.cancelPreview();
						break;
					default:
						break;
				}

				// Message 292 dismisses this spinner.
				cancelDialog = cancelDialog(ToecPreview.this);

				cancelDialog.show();

			}

		});
		current_info_dialog.show();
	}

	/**
	 * Searches for printers up to six times, 500 ms apart, and always ends by posting message 544
	 * to myHandler.
	 */
	public class findprinter implements Runnable {

		@Override
		public void run() {
			// 获取本机IP
			int localIp = mWifiAdmin.getIpAddress();

			Bundle bundle = new Bundle();// 用于映射key――values
			bundle.clear();// 清空bundle的数据

			// Six tries with a 500 ms pause after each failure wait about three seconds in total.
			int count = 6;
			// 模式打印机搜索流稿，假定发现打印机的时间在三秒以内

			while (count > 0) {

				// Each attempt uses a new ClientThread with the multicast lock and the local IP.
				threadClient = new ClientThread(lock, localIp);

				// 存储从打印设备返回来的printerIp和printername
				printerIPs = threadClient.getPrinterIp(localIp, wifiApManager.isWifiApEnabled());

				// A non-null result ends the loop, even if the list is empty; message 544 handles
				// size 0.
				if (printerIPs != null) {
					break;
				}

				// Only the last failed attempt adds "timeover", which tells message 544 to report
				// a failure.
				if (count == 1) {
					bundle.putString("timeover", "\u8fde\u63a5\u6253\u5370\u673a\u8d85\u65f6\uff0c\u8bf7\u91cd\u65b0\u8fde\ufffd???");
				}

				// The pause also follows the last failed attempt, before the message is sent.
				Mysleepms(500);

				count--;
			}

			// Posted after every search, whether or not a printer was found.
			Message msg = new Message();
			msg.what = 544;
			msg.setData(bundle);
			myHandler.sendMessage(msg);

		}

		public void Mysleepms(long time) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Shows a non-cancelable list of printer names; the chosen entry's name and IP replace the
	 * current printer.
	 */
	public void ListPrinters() {
		CharSequence[] printerChoice = new CharSequence[printerIPs.size()];

		// Each entry is {name, IP}, so index 0 is the label shown.
		for (int i = 0; i < printerChoice.length; i++) {
			printerChoice[i] = printerIPs.get(i)[0];
		}
		// 创建弹出对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				// 设置标题和图标
				.setTitle(R.string.printer_name_list).setIcon(R.drawable.printer_on)
				// 设置列表显示，注册监听
				.setCancelable(false).setItems(printerChoice, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the list index, matching printerIPs order.
						printerName = printerIPs.get(which)[0];
						printerIP = printerIPs.get(which)[1];

						// The application object keeps the printer, so other screens see the
						// choice.
						ActivityBmp ab = (ActivityBmp) getApplicationContext();
						ab.setPrinterIp(printerIP);// 更新ActivityBmp类的打印机IP址
						ab.setPrinterName(printerName);// 更新ActivityBmp类的打印机名称
						if (printerIP != null && !printerIP.equals("0.0.0.0")) {
							btn_print.setImageResource(R.drawable.top_print_ico_white_ok);
							btn_print.setEnabled(true);
							printername.setText(printerName);

							// Stores the current network's BSSID, which the print path checks
							// later.
							BSSID = mWifiAdmin.getBSSID();
							ab.setBSSID(BSSID);
						} else {
							Toast.makeText(ToecPreview.this, getString(R.string.searching_printer_failed), 10).show();// 连接失败
							printerIP = null;
							btn_print.setImageResource(R.drawable.top_print_ico_white_bad);
							btn_print.setEnabled(false);// 未选择打印机时打印按键设为不可用
						}

					}
				});
		builder.show();
	}

	// 唤醒锁
	private void takeWakeLock() {

		// Created once and not reference counted, so one release frees it however many times it
		// was acquired.
		if (wakelock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
					getClass().getCanonicalName());
			// Must be set before the first acquire.
			wakelock.setReferenceCounted(false);
		}
		if (wakelock != null) {
			wakelock.acquire();
		}
	}

	/**
	 * Releases only a held lock, and clears the field so the next take creates a new one.
	 */
	private void releaseWakeLock() {
		if (wakelock != null && wakelock.isHeld()) {

			wakelock.release();
			// Clearing the field makes takeWakeLock build a new lock next time.
			wakelock = null;
		}
	}

	/**
	 * Created in onCreate before any thread that posts to it is started.
	 */
	public Handler myHandler;

	/**
	 * Resolves the document path, builds sample pages with the converter chosen by extension, and
	 * reports to myHandler with 291 or 292. Images match in lower or upper case only; the other
	 * types match lower case only, so a ".PDF" file matches no branch, preview stays empty and
	 * showPreview reports a decode error.
	 */
	public class CInit implements Runnable {

		@Override
		public void run() {
			// This runs off the main thread. filePth, preview, pages, converter and filetype are
			// written here and read by the main thread only after message 291 or 292 arrives.
			Uri uri = intentMain.getData();

			// 得到文档绝对路径
			filePth = UriToPathUtil.getRealFilePath(ToecPreview.this.getApplicationContext(), uri);

			// Images need no converter, so filetype keeps its current value.
			if (filePth.endsWith(".bmp") || filePth.endsWith(".BMP") || filePth.endsWith(".jpg") || filePth.endsWith(".JPG") || filePth.endsWith(".jpeg")
				|| filePth.endsWith(".JPEG") || filePth.endsWith(".png")
				|| filePth.endsWith(".PNG") || filePth.endsWith(".gif") || filePth.endsWith(".GIF")) {

				// 图片文件直接生成示例页
				BmpFactory b = new BmpFactory(filePth);
				bm = b.getBitMap();
				// A null bitmap is still added; showPreview catches it through bm for .bmp
				// files and as a null first page for the others.
				if (bm != null) {

					PageCreate page = new PageCreate(bm, shrink, width, height);
					bm = page.generateExamplePage(2, Margines);

				}
				preview.add(bm);
				// An image always counts as one page, even when decoding failed.
				pages = 1;

			} else if (filePth.endsWith(".doc") || filePth.endsWith(".docx") || filePth.endsWith(".ppt") || filePth.endsWith(".pptx") || filePth.endsWith(".xls")
					   || filePth.endsWith(".xlsx")) {

				try {
					// A failure here is only logged, and the converter gets whatever fonts,
					// libPth and mem hold.
					initRender();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Set before the long conversion, so the cancel button can reach the right
				// converter.
				filetype = 1;

				// The converter receives flag and myHandler, so it can be stopped and can post
				// progress while it runs.
				converter = new PrintDocument(
						filePth,
						fonts,
						libPth,
						outPth,
						mem,
						shrink,
						myHandler,
						width,
						height,
						Margines,
						flag,
						Depth);

				PrintDocument docs = (PrintDocument) converter;

				// Writes sample files to samplePageoutPth and replaces preview with the list it
				// returns.
				preview = docs.getExamplePreview(samplePageoutPth);

				pages = docs.getPages();

			} else if (filePth.endsWith(".pdf")) {
				// Set before the PDF converter is built, so a cancel can reach PdfToBitmapFactory.
				filetype = 2;

				converter = new PrintPDF(
						myHandler,
						getContentResolver(),
						filePth,
						outPth,
						width,
						height,
						shrink,
						Margines,
						flag,
						Depth);
				PrintPDF pdf = (PrintPDF) converter;
				preview = pdf.getExampleBitmap(samplePageoutPth);
				pages = pdf.getPages();

			} else if (filePth.endsWith(".txt")) {

				filetype = 3;

				// Converts 55 and 14 pixels to sp, for the print font size and the sample font
				// size.
				int wordSize = DisplayUtil.px2sp(getApplicationContext(), 55f);
				int exampleWordSize = DisplayUtil.px2sp(getApplicationContext(), 14f);

				converter = new PrintTxt(
						myHandler,
						filePth,
						outPth,
						ToecPreview.this.getApplicationContext(),
						width,
						height,
						density,
						wordSize,
						exampleWordSize,
						shrink,
						Margines,
						flag,
						Depth);
				PrintTxt txt = (PrintTxt) converter;
				preview = txt.getExamplePage(samplePageoutPth);
				pages = txt.getPages();
			}

			// A cancel from the dialog turns the normal 291 into 292, which resets the converter
			// and closes the screen.
			if (!cancel_preview) {
				Bundle bundle = new Bundle();
				bundle.clear();

				// 通知预览生成完成
				Message msg = new Message();
				msg.what = 291;

				msg.setData(bundle);

				myHandler.sendMessage(msg);
			} else {
				// 回收当前资源，告诉类取消完毕
				myHandler.sendEmptyMessage(292);
			}
		}

	}

}
