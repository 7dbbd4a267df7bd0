/*
 * Checks that ToecPreview turns a three-page PDF or office file into a three-row preview list and
 * then prints it, and that an unreadable file ends in the decode-error dialog. preview builds the
 * activity from an intent with paper size, copies, margin, media type and the printer's network
 * values from PrinterHost, then pumps the main looper until the list gets an adapter or the
 * progress dialog gives way. The tests then check the row count and where the dark marks fall,
 * reading rows from the list or from the sample bitmaps ToecPreview wrote to disk. Last, they
 * print and read the job properties that PrinterHost reports.
 */
package com.alnolor.norvoLor;

import static com.alnolor.filesconverter.PrintDocumentTest.frame;
import static com.alnolor.filesconverter.PrintDocumentTest.writeOffice;
import static com.alnolor.pdf.render.PdfToBitmapFactoryTest.bands;
import static com.alnolor.pdf.render.PdfToBitmapFactoryTest.dark;
import static com.alnolor.pdf.render.PdfToBitmapFactoryTest.writePdf;
import static com.alnolor.norvoLor.PrinterHost.clearPages;
import static com.alnolor.norvoLor.PrinterHost.job;
import static com.alnolor.norvoLor.PrinterHost.net;
import static com.alnolor.norvoLor.PrinterHost.print;
import static com.alnolor.norvoLor.PrinterHost.wifiOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.norvoLor.toec_printer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ToecPreviewDocumentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Opens the file as MainActivity does (A4, small margin, the printer stand-in) and idles until CInit is done. */
	private ListView preview(File file) throws Exception {
		wifiOn();
		// The width and height are in printer pixels. The rows checked below are 816 x 1173, which
		// is half of these two numbers rounded down. The extra key "margines" is the spelling the
		// activity reads.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToecPreview.class)
				.setData(Uri.fromFile(file)).putExtra("width", 1632).putExtra("height", 2347)
				.putExtra("copies", 1).putExtra("margines", 2).putExtra("mediatype", 0)
				.putExtra("printerip", net("PRINTER_IP")).putExtra("BSSID", net("PRINTER_MAC"));
		ListView list = Robolectric.buildActivity(ToecPreview.class, intent).setup().get()
				.findViewById(R.id.preview);
		// This waits at most 600 rounds of 100 ms. It stops once the adapter is set or the latest
		// dialog is no longer a ProgressDialog, for example an error dialog or no dialog at all.
		// If setup() shows no progress dialog, the loop never runs.
		for (int i = 0; i < 600 && list.getAdapter() == null
				&& ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			// idle() runs the work already posted to the main looper. The sleep gives work outside
			// that looper real time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		return list;
	}

	/**
	 * The list's context is the ToecPreview built in preview, so the cast holds.
	 */
	private static Bitmap row(ListView list, int i) {
		return AppFlowTest.row((ToecPreview) list.getContext(), i);
	}

	/** Prints the previewed file: every page arrives at the printer stand-in. */
	private static void printsEveryPage(ListView list) throws Exception {
		// The pages are cleared first, so the received count below covers this print only.
		clearPages();
		print((ToecPreview) list.getContext(), "1", false);
		Properties job = job();
		assertEquals("done", job.getProperty("end"));
		// All three pages of the document must reach the printer, and the job must end as done.
		assertEquals("3", job.getProperty("received"));
	}

	private static Bitmap sample(ListView list, int i) {
		// Page i is read from the bitmap file the activity wrote, not from the list.
		return BitmapFactory.decodeFile(((ToecPreview) list.getContext()).samplePageoutPth + i + ".bmp");
	}

	@Test
	public void pdfPreviewShowsEveryPage() throws Exception {
		ListView list = preview(writePdf(tmp.newFile("three.pdf")));
		assertEquals(3, list.getAdapter().getCount());
		// "100" means only the top third of the first page holds the black rectangle.
		assertEquals("100", bands(816, 1173, dark(row(list, 0))));// A4 at half size
		assertEquals("010", bands(816, 1173, dark(row(list, 1))));
		// The third page is checked from its sample file on disk.
		assertEquals("001", bands(816, 1173, dark(sample(list, 2))));
		printsEveryPage(list);
	}

	@Test
	public void officePreviewShowsEveryPage() throws Exception {
		ListView list = preview(writeOffice(tmp.newFile("report.docx")));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("10001", frame(816, 1173, dark(row(list, 0))));
		assertEquals("10001", frame(816, 1173, dark(row(list, 1))));
		assertEquals("10001", frame(816, 1173, dark(sample(list, 2))));
		printsEveryPage(list);
	}

	@Test
	public void unreadableOfficeFileShowsDecodeError() throws Exception {
		// A folder cannot be read as a document. The preview gets no adapter and shows
		// file_decode_error, which also ends the wait loop in preview.
		ListView list = preview(tmp.newFolder("broken.docx"));
		assertNull(list.getAdapter());
		assertEquals(list.getContext().getString(R.string.file_decode_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
