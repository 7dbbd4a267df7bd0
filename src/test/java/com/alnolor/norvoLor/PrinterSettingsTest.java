/*
 * Opens the printer's hotspot and client settings screens with the extras ToecPreview's mode
 * dialog passes, sets values, then reads them back in a fresh screen. start passes wifiOn's phone
 * address as localip along with the printer from net.conf. answered waits for the latest dialog,
 * the query's progress, to close. fakePrinter serves scripted replies on a second loopback address
 * for the error paths. The last test checks the encoding byte each choice sends and how the
 * read-back maps it to a spinner position.
 */
package com.alnolor.norvoLor;

import static com.alnolor.norvoLor.PrinterHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norvoLor.toec_printer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The printer's hotspot and client settings, against the printer stand-in; replies it
 * does not give come from a printer on this machine's loopback (fakePrinter).
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {
	/**
	 * The netmask used in every valid address entry.
	 */
	private static final String MASK = "255.255.255.0";

	private static <T extends Activity> T open(Class<T> screen) throws Exception {
		return open(screen, net("PRINTER_IP"));
	}

	/** The screen as ToecPreview's mode dialog opens it; idles until its first query is answered. */
	private static <T extends Activity> T open(Class<T> screen, String printer) throws Exception {
		T a = start(screen, printer);
		answered();
		return a;
	}

	/**
	 * Calling wifiOn sets up the phone's Wi-Fi for each new screen and returns its IP as an int
	 * for localip.
	 */
	private static <T extends Activity> T start(Class<T> screen, String printer) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("localip", wifiOn())
				.putExtra("printerip", printer).putExtra("printerName", net("PRINTER_NAME"));
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits until the printer has answered: the progress dialog is closed. */
	private static void answered() throws Exception {
		// The latest dialog is taken before waiting, so it must be the one the query just opened.
		Dialog progress = ShadowDialog.getLatestDialog();
		until("the printer's answer", () -> !progress.isShowing());
	}

	private static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
	}

	private static String get(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * texts pairs with ids by index, so there must be at least as many texts as ids.
	 */
	private static void fill(Activity a, int[] ids, String... texts) {
		for (int i = 0; i < ids.length; i++)
			((TextView) a.findViewById(ids[i])).setText(texts[i]);
	}

	/**
	 * The field order that setHotspot's fields follow: SSID, password, IP, mask, gateway.
	 */
	private static final int[] HOTSPOT = { R.id.hotPotSSID, R.id.hotPotPASS, R.id.hotPotIP, R.id.hotPotMsak, R.id.hotPotgate };

	private static void setHotspot(PrinterHotPotSettings s, int encode, String... fields) throws Exception {
		// compress follows the spinner selection, so the test waits for 0 at item 0 and 0x34 at
		// the other items used here.
		s.encode.setSelection(encode, true);
		until("the encoding", () -> s.compress == (encode == 0 ? 0 : 0x34));
		fill(s, HOTSPOT, fields);
		click(s, R.id.setting);
	}

	@Test
	public void hotspotQueryThenSetIsReadBack() throws Exception {
		String ip = net("PRINTER_IP");
		PrinterHotPotSettings s = open(PrinterHotPotSettings.class);
		assertEquals(ip, get(s, R.id.hotPotIP));
		assertEquals(MASK, get(s, R.id.hotPotMsak));
		assertEquals(ip, get(s, R.id.hotPotgate));
		// Each row gives password, IP, mask and gateway, and breaks one rule: a short password, a
		// gateway not matching the IP, a non-numeric IP and gateway, or a non-numeric mask. The
		// toast at the same index must follow.
		String[][] checks = { { "short", ip, MASK, ip }, { "hall2024", ip, MASK, net("PHONE_IP") }, { "hall2024", "printer", MASK, "printer" },
				{ "hall2024", ip, "mask", ip } };
		int[] toasts = { R.string.passwd_too_short, R.string.ip_gate_not_match, R.string.format_of_ip_error, R.string.format_of_mask_error };
		for (int i = 0; i < checks.length; i++) {
			setHotspot(s, 1, "Hall-Net", checks[i][0], checks[i][1], checks[i][2], checks[i][3]);
			assertEquals(text(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		// A valid set is sent; the new screen opened afterwards reads the SSID, password and
		// encoding back from the printer.
		setHotspot(s, 1, "Hall-Net", "hall2024", ip, MASK, ip);
		answered();
		assertEquals(text(R.string.setting_success), latestMessage());
		PrinterHotPotSettings back = open(PrinterHotPotSettings.class);
		assertEquals("Hall-Net", get(back, R.id.hotPotSSID));
		assertEquals("hall2024", get(back, R.id.hotPotPASS));
		assertEquals(1, back.encode.getSelectedItemPosition());
	}

	@Test
	public void clientScanSimpleSetAdvancedReadBackAndStaticSet() throws Exception {
		PrinterclientSettings c = open(PrinterclientSettings.class);
		SimpleAdapter list = (SimpleAdapter) c.WifiList.getAdapter();
		// The scan returns five networks in this order, with signal icons stepping down from 100
		// to 0.
		String[] names = { "Office", "Cafe, 2F", "Guest", "Lab", "Old-AP" };
		int[] icons = { R.drawable.stat_wifi_100, R.drawable.stat_wifi_75, R.drawable.stat_wifi_50, R.drawable.stat_wifi_25, R.drawable.stat_wifi_0 };
		assertEquals(names.length, list.getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((Map<?, ?>) list.getItem(i)).get("wifiName"));
			assertEquals(icons[i], ((Map<?, ?>) list.getItem(i)).get("header"));
		}
		// Office's encoding byte is 0x34, which advanced reads back as spinner item 3.
		simpleSet(c, 0, 0x34, "office-key");
		c = advanced();
		assertEquals("Office", get(c, R.id.clientSSID));
		assertEquals("office-key", get(c, R.id.clientPASS));
		assertEquals(3, c.Wifiencode.getSelectedItemPosition());
		// The static button shows the IP, mask and gateway fields.
		click(c, R.id.static_button);
		assertEquals(View.VISIBLE, c.findViewById(R.id.clientIP).getVisibility());
		int[] addresses = { R.id.clientIP, R.id.clientMsak, R.id.clientgate };
		// A non-numeric IP is refused with a toast before anything is sent.
		fill(c, addresses, "printer", MASK, net("PHONE_IP"));
		click(c, R.id.settingclient);
		assertEquals(text(R.string.format_of_ip_error), ShadowToast.getTextOfLatestToast());
		fill(c, addresses, net("PRINTER_IP"), MASK, net("PHONE_IP"));
		click(c, R.id.settingclient);
		answered();
		assertEquals(text(R.string.setting_success), latestMessage());
		// A bad address after a set that went through is still refused.
		fill(c, addresses, "printer", MASK, net("PHONE_IP"));
		click(c, R.id.settingclient);
		// No progress dialog means the bad address was refused locally again.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		c = advanced();
		// The fields read back are those of the set that went through.
		assertEquals(net("PRINTER_IP"), get(c, R.id.clientIP));
		assertEquals(MASK, get(c, R.id.clientMsak));
		assertEquals(net("PHONE_IP"), get(c, R.id.clientgate));
	}

	/** The simple set: the network chosen from the scan list (its encoding byte checked) and its password. */
	private static void simpleSet(PrinterclientSettings c, int network, int compress, String password) throws Exception {
		// Selecting a scan row fills SimpleSSID and SimpleCompress; the wait lasts until the
		// chosen network's name is in place.
		c.WifiList.setSelection(network, true);
		until("the network", () -> c.servers.get(network).wifiName.equals(c.SimpleSSID));
		assertEquals(compress, c.SimpleCompress);
		fill(c, new int[] { R.id.passwdsimple }, password);
		click(c, R.id.settingclient);
		answered();
		assertEquals(text(R.string.setting_success), latestMessage());
	}

	/** A new client screen switched to advanced: the printer's client settings read back. */
	private static PrinterclientSettings advanced() throws Exception {
		// Switching to advanced queries the printer, so its progress dialog must close before the
		// fields are read.
		PrinterclientSettings c = open(PrinterclientSettings.class);
		click(c, R.id.superSettings);
		answered();
		return c;
	}

	/** A printer on 127.0.0.2 that answers each command starting with commandsAndReplies[i] with [i + 1]. */
	private static ServerSocket fakePrinter(String... commandsAndReplies) throws Exception {
		// Port 3000 on a second loopback address, with a backlog of 8.
		ServerSocket server = new ServerSocket(3000, 8, InetAddress.getByName("127.0.0.2"));
		new Thread(() -> {
			try {
				// Connections are served one at a time. Each read chunk of up to 4096 bytes is
				// tested against every command prefix, and each match writes its reply, so one
				// chunk can get several replies.
				while (true)
					try (Socket s = server.accept()) {
						byte[] b = new byte[4096];
						for (int n; (n = s.getInputStream().read(b)) > 0;)
							for (int i = 0; i < commandsAndReplies.length; i += 2)
								if (new String(b, 0, n, StandardCharsets.ISO_8859_1).startsWith(commandsAndReplies[i]))
									s.getOutputStream().write(commandsAndReplies[i + 1].getBytes(StandardCharsets.ISO_8859_1));
					}
			} catch (IOException closed) {
			}
		}).start();
		return server;
	}

	@Test
	public void hotspotUnreadableQueryAndRefusedSetCloseTheProgress() throws Exception {
		// The screen cannot read this query reply, so it shows querary_failed; the set is answered
		// err and shown as error setting.
		try (ServerSocket printer = fakePrinter("CheckwifiAP?", "Hall-Net\r\n4hall2024", "SetwifiAP=", "err")) {
			PrinterHotPotSettings s = start(PrinterHotPotSettings.class, "127.0.0.2");
			until("the failed query", () -> text(R.string.querary_failed).equals(latestMessage()));
			// The set waits until the query's socket is released.
			until("the query's connection closed", () -> s.socket == null);
			setHotspot(s, 1, "Hall-Net", "hall2024", "192.168.4.1", MASK, "192.168.4.1");
			until("the refused set", () -> "error setting".equals(latestMessage()));
		}
	}

	@Test
	public void clientScanFailedOrEmptyLeavesTheScreenWorking() throws Exception {
		// No printer for the first scan; the advanced query then reads the printer.
		PrinterclientSettings c = start(PrinterclientSettings.class, "127.0.0.2");
		// No server listens yet, so the first scan fails with printer_connect_failed and the
		// screen stays usable.
		until("the failed scan", () -> text(R.string.printer_connect_failed).equals(latestMessage()));
		// The STA reply gives SSID Lab to the advanced query, and the scan reply noap counts as no
		// networks found.
		try (ServerSocket printer = fakePrinter("CheckwifiSTA?", "Lab\r\n\0\r\nD\0\0\0\0\0\0\0\0\0\0\0\0", "Checkwifiserver?", "noap")) {
			click(c, R.id.superSettings);
			answered();
			assertEquals("Lab", get(c, R.id.clientSSID));
			// A scan that finds no network: the simple set has no network to send.
			c = start(PrinterclientSettings.class, "127.0.0.2");
			until("the empty scan", () -> text(R.string.wifi_not_found).equals(latestMessage()));
			// With no scanned network, the simple set only toasts wifi_not_found.
			click(c, R.id.settingclient);
			assertEquals(text(R.string.wifi_not_found), ShadowToast.getTextOfLatestToast());
		}
	}

	// Rules: the settings byte layouts both ways

	@Test
	public void encodingsGoToThePrinterAndComeBackAsTheirBytes() throws Exception {
		// The scan list's encoding char less one is the byte the simple set sends; the read-back maps
		// its high nibble to the spinner position: Cafe WPAPSK, Guest OPEN, Old-AP SHARED.
		int[] networks = { 1, 2, 4 };
		int[] bytes = { 0x24, 0x00, 0x11 };
		int[] positions = { 2, 0, 1 };
		// Each round uses fresh screens: a set from the scan list, then a read-back in advanced
		// that checks both the spinner item and the stored byte.
		for (int i = 0; i < networks.length; i++) {
			PrinterclientSettings c = open(PrinterclientSettings.class);
			simpleSet(c, networks[i], bytes[i], "12345678");
			c = advanced();
			assertEquals(positions[i], c.Wifiencode.getSelectedItemPosition());
			assertEquals(bytes[i], c.compress);
		}
		// The hotspot's open mode: byte 0 and no password, read back as item 0.
		PrinterHotPotSettings s = open(PrinterHotPotSettings.class);
		// Item 0 with an empty password is the open hotspot.
		setHotspot(s, 0, "Open-Net", "", net("PRINTER_IP"), MASK, net("PRINTER_IP"));
		answered();
		PrinterHotPotSettings back = open(PrinterHotPotSettings.class);
		assertEquals("Open-Net", get(back, R.id.hotPotSSID));
		assertEquals("", get(back, R.id.hotPotPASS));
		assertEquals(0, back.encode.getSelectedItemPosition());
	}
}
