/*
 * Runs ToecPreview's printing against the printer described by PrinterHost's net.conf and checks
 * both sides. On the app side it checks the dialogs, toasts, print icon and stored printer; on the
 * printer side, the job record and .jbg pages in PAGES. Tests that print call wifiOn first so the
 * app sees the printer's network, and clearPages before each job so job() finds the one record.
 * The chosen printer lives on the ActivityBmp application object, reached through app(). The later
 * tests check the rules behind these paths: Wi-Fi and network checks, the copies input, faults and
 * search replies.
 */
package com.alnolor.norvoLor;

import static com.alnolor.norvoLor.PrinterHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolor.help.ActivityBmp;
import com.alnolor.web.Jbg;
import com.norvoLor.toec_printer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Finding the printer, printing, cancelling, printer errors and the settings button with the
 * printer stand-in (stubs/printer), then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest {
	private static ActivityBmp app() {
		return (ActivityBmp) RuntimeEnvironment.getApplication();
	}

	@Test
	public void searchFindsThePrinterAndKeepsTheChosenOne() throws Exception {
		// With no printer in the intent, print starts a search, and the list dialog replaces the
		// progress dialog when the search ends.
		wifiOn();
		ToecPreview a = preview(textFile(3), null);
		a.findViewById(R.id.print).performClick();
		until("the printer list", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(net("PRINTER_NAME"), shadowOf(list).getItems()[0].toString());
		// Choosing the first item stores the printer's IP, name and MAC on the application and
		// shows the name on the preview.
		shadowOf(list).clickOnItem(0);
		assertEquals(net("PRINTER_IP"), app().getPrinterIp());
		assertEquals(net("PRINTER_NAME"), app().getPrinterName());
		assertEquals(net("PRINTER_MAC"), app().getBSSID());
		assertEquals(net("PRINTER_NAME"), ((TextView) a.findViewById(R.id.printerName)).getText().toString());
	}

	@Test
	public void printSendsEveryPageWithCopiesAndPaperType() throws Exception {
		wifiOn();
		clearPages();
		ToecPreview a = preview(textFile(80), net("PRINTER_IP"));
		// Two copies on renmin paper; the job record shows renmin as mediatype 2.
		print(a, "2", true);
		// The main looper is not run until the job is done, so the local .jbg pages are still there.
		Properties job = job();
		assertEquals("done", job.getProperty("end"));
		int pages = Integer.parseInt(job.getProperty("pages"));
		assertTrue(pages > 1);
		// received equal to pages means every announced page reached the printer.
		assertEquals(pages, Integer.parseInt(job.getProperty("received")));
		assertEquals("2", job.getProperty("copies"));
		assertEquals("2", job.getProperty("mediatype"));
		for (int n = 1; n <= pages; n++) {
			File page = new File(PAGES, "job" + job.getProperty("job") + "_page" + n + ".jbg");
			// Each page at the printer must match the app's local N.jbg byte for byte, numbered
			// from 1, at the full 1656 x 2291 size.
			assertArrayEquals(Files.readAllBytes(new File(a.outPth + n + ".jbg").toPath()), Files.readAllBytes(page.toPath()));
			Jbg jbg = new Jbg(page.getPath());
			assertEquals(1656, jbg.w);
			assertEquals(2291, jbg.h);
			boolean ink = false;
			// Ink anywhere in the top-left 800 x 300 pixels is taken as the page's text.
			for (int y = 0; y < 300 && !ink; y++)
				for (int x = 0; x < 800 && !ink; x++)
					ink = jbg.black(x, y);
			assertTrue("page " + n + " has its text", ink);
		}
		// The main looper runs only from here, which lets the print_complete dialog and the OK
		// icon appear.
		until("the finished dialog", () -> text(R.string.print_complete).equals(latestMessage()));
		ImageView icon = a.findViewById(R.id.print);
		assertEquals(R.drawable.top_print_ico_white_ok, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// The same preview again: the last job's stop flag does not stop the new converter.
		clearPages();
		print(a, "1", true);
		job = job();
		assertEquals("done", job.getProperty("end"));
		assertEquals(job.getProperty("pages"), job.getProperty("received"));
	}

	@Test
	public void cancelStopsTheJobAtThePrinter() throws Exception {
		wifiOn();
		clearPages();
		// 260 lines give enough pages that a cancel after page 1 arrives leaves some pages unsent.
		ToecPreview a = preview(textFile(260), net("PRINTER_IP"));
		print(a, "1", false);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		until("the first page at the printer", () -> PAGES.list((dir, name) -> name.endsWith("_page1.jbg")).length == 1);
		// The progress dialog's positive button cancels, and the printer records the job as cancel
		// with fewer pages received than announced.
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("the job_cancel dialog", () -> text(R.string.job_cancel).equals(latestMessage()));
		Properties job = job();
		assertEquals("cancel", job.getProperty("end"));
		assertTrue(Integer.parseInt(job.getProperty("received")) < Integer.parseInt(job.getProperty("pages")));
	}

	@Test
	public void busyPrinterGivesAnErrorAndIsForgotten() throws Exception {
		wifiOn();
		clearPages();
		ToecPreview a = preview(textFile(3), net("PRINTER_IP"));
		// The printer IP is also stored on the application so the test can see it cleared after
		// the busy error.
		app().setPrinterIp(net("PRINTER_IP"));
		// Another phone's job holds the printer.
		try (Socket other = new Socket(net("PRINTER_IP"), 3000)) {
			// This socket's job is acknowledged with ok and the socket stays open, so the printer
			// is busy when the app's job arrives.
			other.getOutputStream().write("Printjob=1,1,1,1656,2291;".getBytes());
			assertEquals("ok", reply(other.getInputStream()));
			print(a, "1", false);
			until("the busy dialog", () -> text(R.string.printer_busy).equals(latestMessage()));
		}
		// After the other socket closes, its job is recorded as lost. The app has forgotten the
		// printer and shows the bad print icon.
		assertEquals("lost", job().getProperty("end"));
		assertNull(app().getPrinterIp());
		ImageView icon = a.findViewById(R.id.print);
		assertEquals(R.drawable.top_print_ico_white_bad, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void settingsNeedAPrinter() throws Exception {
		// With no printer given, the settings button only toasts.
		ToecPreview a = preview(textFile(3), null);
		a.findViewById(R.id.btn_mode).performClick();
		assertEquals(text(R.string.printer_settings_disable), ShadowToast.getTextOfLatestToast());
	}

	// Rules

	@Test
	public void printButtonNeedsWifiAndThePrintersNetwork() throws Exception {
		wifiOn();
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		ToecPreview a = preview(textFile(3), null);
		// With Wi-Fi disabled, the print button only toasts wifi_not_open; with Wi-Fi enabled and
		// the BSSID set below, it toasts wifi_not_connected.
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
		a.findViewById(R.id.print).performClick();
		assertEquals(text(R.string.wifi_not_open), ShadowToast.getTextOfLatestToast());
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
		WifiInfo none = ShadowWifiInfo.newInstance();
		shadowOf(none).setBSSID("00:00:00:00:00:00");
		shadowOf(wifi).setConnectionInfo(none);
		a.findViewById(R.id.print).performClick();
		assertEquals(text(R.string.wifi_not_connected), ShadowToast.getTextOfLatestToast());

		// Found on the printer's network, printed on another: forgotten, nothing sent.
		ToecPreview b = preview(textFile(3), net("PRINTER_IP"));
		WifiInfo other = ShadowWifiInfo.newInstance();
		shadowOf(other).setBSSID("02:00:00:00:00:99");
		shadowOf(wifi).setConnectionInfo(other);
		// The BSSID differs from the printer's. Printing therefore toasts net_work_changed, shows
		// iconbad, leaves send null and forgets the printer, which the settings button then
		// confirms.
		print(b, "1", false);
		assertEquals(text(R.string.net_work_changed), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.iconbad, shadowOf(((ImageView) b.findViewById(R.id.print)).getDrawable()).getCreatedFromResId());
		assertNull(b.send);
		b.findViewById(R.id.btn_mode).performClick();
		assertEquals(text(R.string.printer_settings_disable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copiesEmptyOrNotANumberPrintNothing() throws Exception {
		ToecPreview a = preview(textFile(3), net("PRINTER_IP"));
		// An empty copies field toasts default_copies and a non-number toasts
		// default_copies_error. send stays null, so neither starts a job.
		print(a, "", false);
		assertEquals(text(R.string.default_copies), ShadowToast.getTextOfLatestToast());
		print(a, "two", false);
		assertEquals(text(R.string.default_copies_error), ShadowToast.getTextOfLatestToast());
		assertNull(a.send);
	}

	@Test
	public void printerFaultWhilePrintingIsShown() throws Exception {
		wifiOn();
		clearPages();
		// The stand-in reports code 1 (out of paper) on the next job's first page.
		try (FileWriter fault = new FileWriter(new File(PAGES, "fault"))) {
			fault.write("1");
		}
		print(preview(textFile(3), net("PRINTER_IP")), "1", false);
		// The fault code is shown as the out_of_tray message, and the printer records the job as
		// ended by fault.
		until("the fault dialog", () -> text(R.string.out_of_tray).equals(latestMessage()));
		assertEquals("fault", job().getProperty("end"));
	}

	@Test
	public void searchKeepsOnlyRepliesNamingTheirSender() throws Exception {
		// wifiOn returns the phone's IP as an int, which ClientThread takes both in its
		// constructor and in the search.
		int phone = wifiOn();
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		ArrayList<String[]> found = new ArrayList<>();
		WifiManager.MulticastLock lock = wifi.createMulticastLock("t");
		// The search runs on its own thread because it waits for replies; the 300 ms sleep lets it
		// start listening before the replies below are sent.
		Thread search = new Thread(() -> found.addAll(new ClientThread(lock, phone).getPrinterIp(phone, false)));
		search.start();
		Thread.sleep(300);
		InetAddress lo = InetAddress.getLoopbackAddress();
		try (DatagramSocket s = new DatagramSocket(0, lo)) {
			// Both replies come from loopback to port 48899. The first names PRINTER_IP rather
			// than its sender and is dropped. The second names the loopback address and is kept,
			// its escaped name read as Desk, 2?.
			for (String r : new String[] { net("PRINTER_IP") + ",0A0B0C0D0E0F,Spoof", lo.getHostAddress() + ",0A0B0C0D0E0F,Desk\\2C 2\\3F" }) {
				byte[] b = r.getBytes();
				s.send(new DatagramPacket(b, b.length, lo, 48899));
			}
		}
		search.join(30000);
		ArrayList<String> names = new ArrayList<>();
		for (String[] p : found)
			names.add(p[0] + "@" + p[1]);
		// The printer's own reply comes first in the list, as name@ip.
		assertEquals("[" + net("PRINTER_NAME") + "@" + net("PRINTER_IP") + ", Desk, 2?@" + lo.getHostAddress() + "]", names.toString());
		// The thread's own run: one broadcast, ended by the printer's reply, lock and port 6789 let go.
		ClientThread once = new ClientThread(lock, phone);
		once.start();
		once.join(10000);
		assertFalse(once.isAlive());
		assertFalse(lock.isHeld());
		// Binding 6789 here would throw if the thread still held that port.
		new DatagramSocket(6789).close();
	}
}
