package com.alnolor.norvoLor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.norvoLor.toec_printer.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** The printer stand-in's host as the tests see it: stubs/printer/net.conf, brought up by up.sh. */
final class PrinterHost {
	static final Properties NET = load(new File("stubs/printer/net.conf"));
	static final File PAGES = new File(NET.getProperty("PAGES"));

	static Properties load(File file) {
		Properties p = new Properties();
		try (Reader r = new FileReader(file)) {
			p.load(r);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return p;
	}

	static String net(String key) {
		return NET.getProperty(key);
	}

	/** The phone's Wi-Fi, set through the WifiManager shadow: on the veth, the printer's BSSID. */
	static int wifiOn() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(net("PHONE_IP")));
		shadowOf(info).setBSSID(net("PRINTER_MAC"));
		shadowOf(wifi).setConnectionInfo(info);
		return info.getIpAddress();
	}

	/** Runs the main looper (frames included) until done holds, 60 s at most. */
	static void until(String what, BooleanSupplier done) throws Exception {
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i > 1500)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	static String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** A text file of the given lines, in pages of about 33 lines at A4. */
	static File textFile(int lines) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= lines; i++)
			sb.append("Line ").append(i).append(" of the document to print\n");
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc" + lines + ".txt");
		Files.write(f.toPath(), sb.toString().getBytes());
		return f;
	}

	/** ToecPreview for the file as MainActivity opens it (A4), with the printer given; idles until the preview is shown. */
	static ToecPreview preview(File file, String printerIp) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToecPreview.class).setData(Uri.fromFile(file))
				.putExtra("width", 1656).putExtra("height", 2291).putExtra("copies", 1).putExtra("margines", 1)
				.putExtra("printerip", printerIp).putExtra("printerName", printerIp == null ? null : net("PRINTER_NAME"))
				.putExtra("BSSID", printerIp == null ? null : net("PRINTER_MAC")).putExtra("mediatype", 1);
		ToecPreview a = Robolectric.buildActivity(ToecPreview.class, intent).setup().get();
		ListView list = a.findViewById(R.id.preview);
		until("the preview", () -> list.getAdapter() != null);
		return a;
	}

	/** The print button, then the printing_info dialog: copies, paper type (renmin or wenshen), confirm. */
	static Dialog print(ToecPreview a, String copies, boolean renmin) {
		a.findViewById(R.id.print).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.printing_info_copies)).setText(copies);
		d.findViewById(renmin ? R.id.btn_remin : R.id.btn_wenshen).performClick();
		d.findViewById(R.id.confirm_and_print).performClick();
		return d;
	}

	/** Empties the printer's page folder, so the next job's files are the only ones. */
	static void clearPages() {
		for (File f : PAGES.listFiles())
			f.delete();
	}

	/** The printer's record of the one job in its folder (job<N>.txt), once it is no longer running. */
	static Properties job() throws Exception {
		for (int i = 0; i < 600; i++) {
			File[] jobs = PAGES.listFiles((dir, name) -> name.matches("job\\d+\\.txt"));
			if (jobs != null && jobs.length == 1) {
				Properties p = load(jobs[0]);
				if (!"running".equals(p.getProperty("end")))
					return p;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no finished job at the printer");
	}

	static String reply(InputStream in) throws Exception {
		byte[] b = new byte[64];
		return new String(b, 0, in.read(b));
	}
}
