/*
 * run connects and hands the open streams to print, which drives the job page by page; each
 * command is one write and one read, and error maps a bad reply to a string id. title, status,
 * progress and log post messages to the handler with what codes 1909, 1910, 1911 and 17 to 19.
 * Only cancel is shared with another thread.
 */
package com.alnolor.norvoLor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norvoLor.toec_printer.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 向打印机发送打印作业的线程. On the printer's TCP port: "Printjob=copies,pages,mediatype,width,height;",
 * then for each page "Printpage=n,length;" followed by the .jbg bytes, then "Printend;" (or
 * "Printcancel;" after cancelJob). The printer answers each with "ok", "1001" while busy with another
 * job, or "err" and a fault code. Reports go to ToecPreview's handler.
 */
public class SendToToecPrinter extends Thread {
	// 每页文件最长等待时间（100毫秒为单位）
	private static final int PAGE_WAIT = 600;

	// 打印机故障码 err1..err6 对应的提示，其他码为 printer_return_error
	private static final int[] FAULTS = { R.string.printer_return_error, R.string.out_of_tray, R.string.over_heat, R.string.low_battery,
			R.string.heat_error, R.string.out_of_memory, R.string.data_format_error };

	private String printerIP;
	private int port;
	private int copies;
	private int pages;
	private String outPth;
	private int width;
	private int height;
	private Handler handler;
	private int MediaType;

	/**
	 * Set by cancelJob from another thread and read in print's wait loop, hence volatile; nothing
	 * clears it, so an instance runs one job.
	 */
	private volatile boolean cancel = false;

	/**
	 * Set in run after connecting; command uses both streams, so print must run only after that.
	 */
	private OutputStream out;
	private InputStream in;

	public SendToToecPrinter(String printerIP, int localIp, int port, int copies, int pages, String outPth, int width, int height, Handler handler,
			int MediaType) {
		this.printerIP = printerIP;
		this.port = port;
		this.copies = copies;
		this.pages = pages;
		this.outPth = outPth;
		this.width = width;
		this.height = height;
		this.handler = handler;
		this.MediaType = MediaType;
	}

	/**
	 * Called on the main thread: the job is stopped on the printer before the next page.
	 */
	public void cancelJob() {
		cancel = true;
	}

	@Override
	public void run() {
		Socket socket = new Socket();
		int result;
		try {
			// Connect waits at most 5 s, then each read at most 30 s; a read timeout becomes an
			// empty reply in command, which error turns into read_error. A failed connect gives
			// printer_connect_failed.
			socket.connect(new InetSocketAddress(printerIP, port), 5000);
			socket.setSoTimeout(30000);
			out = socket.getOutputStream();
			in = socket.getInputStream();
			result = print();
		} catch (IOException e) {
			log(19, e.toString());
			result = R.string.printer_connect_failed;
		}
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putInt("msg", result);
		Message msg = new Message();
		// The handler gets 17477 only for print_complete; every other outcome, error or cancel,
		// goes as 17476 with its string id.
		msg.what = result == R.string.print_complete ? 17477 : 17476;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private int print() {
		// Example: 2 copies of 3 pages on media 1 at 1656 x 2291 send "Printjob=2,3,1,1656,2291;".
		String reply = command("Printjob=" + copies + "," + pages + "," + MediaType + "," + width + "," + height + ";", null);
		if (!"ok".equals(reply)) {
			return error(reply);
		}
		status(R.string.print_start);
		for (int n = 1; n <= pages; n++) {
			// The converter renames each page to this name only when it is whole.
			File page = new File(outPth + n + ".jbg");
			status(R.string.prepare_data_print);
			// Polls every 100 ms up to PAGE_WAIT times, so a page may take about 60 s to appear
			// before the job ends with image_convert_error; a cancel ends the wait at the next
			// poll.
			for (int wait = 0; !page.exists() && !cancel && wait < PAGE_WAIT; wait++) {
				sleepms(100);
			}
			// Cancel is checked only here, before each page; a page already being sent is finished
			// first.
			if (cancel) {
				command("Printcancel;", null);
				return R.string.job_cancel;
			}
			if (!page.exists()) {
				return R.string.image_convert_error;
			}
			title(n);
			status(R.string.start_send_data);
			// The whole page is held in memory and sent right after its Printpage header, whose
			// length field carries data.length.
			byte[] data = new byte[(int) page.length()];
			try {
				DataInputStream file = new DataInputStream(new FileInputStream(page));
				file.readFully(data);
				file.close();
			} catch (IOException e) {
				log(19, e.toString());
				return R.string.read_error;
			}
			reply = command("Printpage=" + n + "," + data.length + ";", data);
			if (!"ok".equals(reply)) {
				return error(reply);
			}
			// 100 closes the printing dialog.
			progress(n * 100 / pages, n == pages ? R.string.send_complete : R.string.send_one_page_complete);
		}
		reply = command("Printend;", null);
		return "ok".equals(reply) ? R.string.print_complete : error(reply);
	}

	/**
	 * Writes the command (and the page bytes), then reads the reply: null when the write failed, ""
	 * when no reply came.
	 */
	private String command(String text, byte[] data) {
		log(17, text);
		try {
			out.write(text.getBytes());
			if (data != null) {
				out.write(data);
			}
			out.flush();
		} catch (IOException e) {
			log(19, e.toString());
			return null;
		}
		String reply = "";
		try {
			byte[] buffer = new byte[64];
			// One read of at most 64 bytes is taken as the whole reply and trimmed; a closed
			// stream (count -1) or a read error leaves it empty.
			int count = in.read(buffer);
			if (count > 0) {
				reply = new String(buffer, 0, count).trim();
			}
		} catch (IOException e) {
			log(19, e.toString());
		}
		log(18, reply);
		return reply;
	}

	private int error(String reply) {
		if (reply == null) {
			return R.string.write_error;
		}
		if (reply.length() == 0) {
			return R.string.read_error;
		}
		if (reply.equals("1001")) {
			return R.string.printer_busy;
		}
		if (reply.startsWith("err")) {
			try {
				// The digits after "err" index FAULTS: "err3" gives low_battery, while "err0",
				// "err7" or "errx" fall through to printer_return_error.
				int code = Integer.parseInt(reply.substring(3));
				if (code > 0 && code < FAULTS.length) {
					return FAULTS[code];
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return R.string.printer_return_error;
	}

	// 1909: 打印第n页的标题，同 PrintDocument.setDelogTitle
	private void title(int n) {
		// Ordinal texts exist only for pages 1 to 3; later pages use the general pages text.
		int strend = R.string.pages;
		if (n == 1) {
			strend = R.string.page_first;
		} else if (n == 2) {
			strend = R.string.page_second;
		} else if (n == 3) {
			strend = R.string.page_third;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("titleinfo", R.string.printing_pages);
		bundle.putInt("info", n);
		bundle.putInt("strend", strend);
		send(1909, bundle);
	}

	private void status(int info) {
		Bundle bundle = new Bundle();
		bundle.putInt("info", info);
		send(1910, bundle);
	}

	private void progress(int percent, int info) {
		Bundle bundle = new Bundle();
		bundle.putInt("progress", percent);
		bundle.putInt("info", info);
		send(1911, bundle);
	}

	// 17 发送、18 接收、19 错误：写入日志文件
	private void log(int what, String text) {
		Bundle bundle = new Bundle();
		bundle.putString("msg", text);
		send(what, bundle);
	}

	/**
	 * Messages to the one handler are queued in the order sent.
	 */
	private void send(int what, Bundle bundle) {
		Message msg = new Message();
		msg.what = what;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private void sleepms(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
