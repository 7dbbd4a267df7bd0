/*
 * Drives WelcomePage, MainActivity and ToecPreview under Robolectric, from launcher and share
 * intents through to rendered pages, margins, paper types and cancel. The helpers build the
 * inputs: file writes a PNG or text into the app's files folder, and previewIntent wraps it with a
 * page size and defaults. preview starts the activity and pumps the main looper through waitFor
 * until the page list has an adapter or an error dialog is up. row, which needs that adapter,
 * reads a page's bitmap back. Dialogs are found as the latest one Robolectric recorded, so each
 * check reads them right after the click that shows them.
 */
package com.alnolor.norvoLor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.alnolor.help.ActivityBmp;
import com.norvoLor.toec_printer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Launch, opening and choosing files, previews, margins, paper types and cancel: the app's screens
 * as the launcher and the user drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

	/**
	 * Alternates idling the main looper with 20 ms sleeps, so results posted by background
	 * rendering get delivered, and fails once 120 s pass without done holding.
	 */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 120000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt is rethrown unchecked so callers need not declare
				// InterruptedException.
				throw new RuntimeException(e);
			}
		}
	}

	/** A file in the app's files folder: a black bar on white as .png, or text. */
	static File file(String name, String text) throws IOException {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		// A non-null text makes a UTF-8 text file; null makes the PNG instead.
		if (text != null) {
			Files.write(f.toPath(), text.getBytes("UTF-8"));
			return f;
		}
		// eraseColor fills the whole 200 x 100 bitmap black; the white around it in the tests is
		// the page, not the image.
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLACK);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/**
	 * Extras for the given size, one copy, margines 1 and mediatype 1, with a file: URI of f as
	 * data.
	 */
	static Intent previewIntent(File f, int width, int height) {
		return new Intent(RuntimeEnvironment.getApplication(), ToecPreview.class)
				.putExtra("width", width).putExtra("height", height).putExtra("copies", 1)
				.putExtra("margines", 1).putExtra("mediatype", 1).setData(Uri.fromFile(f));
	}

	/** Starts the preview and waits until its list shows the pages. */
	static ToecPreview preview(Intent intent) {
		ToecPreview activity = Robolectric.buildActivity(ToecPreview.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.preview);
		// && binds tighter than ||. The wait ends when the adapter is set, or when the latest
		// alert dialog exists and is not the progress dialog, which is how a decode error ends it.
		waitFor(() -> list.getAdapter() != null || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		return activity;
	}

	/**
	 * getView with a null convertView builds a fresh row whose first child is the page's
	 * ImageView, so preview must have set the adapter and that row's image must be loaded.
	 */
	static Bitmap row(ToecPreview activity, int position) {
		ListView list = activity.findViewById(R.id.preview);
		ViewGroup line = (ViewGroup) list.getAdapter().getView(position, null, list);
		return ((BitmapDrawable) ((ImageView) line.getChildAt(0)).getDrawable()).getBitmap();
	}

	/**
	 * Clicks a button that opens a dialog, then a choice inside the latest dialog, and idles so
	 * the choice's handler runs before the caller checks toasts or dialogs.
	 */
	static Dialog click(Activity activity, int button, int choice) {
		activity.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(choice).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void launcherShowsWelcomeThenHome() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		WelcomePage welcome = Robolectric.buildActivity(WelcomePage.class, launch).setup().get();
		// Nothing has started by 1900 ms and MainActivity has started by 2100 ms, so the welcome
		// delay falls between the two; the welcome screen then finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(welcome).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void fileFromAnotherAppOpensInPreview() throws IOException {
		Uri uri = Uri.fromFile(file("shared.png", null));
		// A SEND with EXTRA_STREAM and a VIEW with data both hand the same URI on as the data of
		// the next intent.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
		WelcomePage welcome = Robolectric.buildActivity(WelcomePage.class, send).setup().get();
		Intent home = shadowOf(welcome).getNextStartedActivity();
		assertEquals(uri, home.getData());
		WelcomePage viewer = Robolectric.buildActivity(WelcomePage.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		assertEquals(uri, shadowOf(viewer).getNextStartedActivity().getData());

		// MainActivity given data opens ToecPreview at once without the chooser, here at width
		// 1632 against 1656 when the file is picked at home.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ToecPreview.class.getName(), open.getComponent().getClassName());
		assertEquals(1632, open.getIntExtra("width", 0));
		ToecPreview activity = preview(open);
		assertEquals(1, ((ListView) activity.findViewById(R.id.preview)).getAdapter().getCount());
	}

	@Test
	public void fileChosenAtHomeOpensWithDefaultsAndKeptPrinter() throws IOException {
		ActivityBmp app = (ActivityBmp) RuntimeEnvironment.getApplication();
		// The printer IP and name set on the application are carried into the preview intent's
		// printerip and printerName extras.
		app.setPrinterIp("10.0.0.7");
		app.setPrinterName("Desk");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.start).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent picked = new Intent().setData(Uri.fromFile(file("picked.txt", "hello")));
		// receiveResult answers the chooser as if the user picked the text file; the preview
		// intent follows as the next started activity.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, picked);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(picked.getData(), open.getData());
		assertEquals(1656, open.getIntExtra("width", 0));
		assertEquals("10.0.0.7", open.getStringExtra("printerip"));
		assertEquals("Desk", open.getStringExtra("printerName"));
		ToecPreview activity = preview(open);
		assertEquals("Desk", ((TextView) activity.findViewById(R.id.printerName)).getText().toString());
	}

	@Test
	public void imageIsLaidOnThePageAndBadBmpIsTooLarge() throws IOException {
		ToecPreview activity = preview(previewIntent(file("bar.PNG", null), 1656, 2291));
		Bitmap page = row(activity, 0);
		// A 1656 x 2291 page previews at half size: 828 x 1145, with 2291 / 2 rounding down.
		assertEquals(828, page.getWidth());
		assertEquals(1145, page.getHeight());
		// 200 x 100 fills the width: 828 x 414, centred.
		assertEquals(Color.BLACK, page.getPixel(414, 572));
		// Centred vertically, the 414-pixel bar spans about rows 365 to 779 of 1145, so (2, 370)
		// falls just inside and (414, 360) just above.
		assertEquals(Color.BLACK, page.getPixel(2, 370));
		assertEquals(Color.WHITE, page.getPixel(414, 360));

		// A .bmp whose bytes are not a bitmap reports pic_too_large, not a decode error, and
		// leaves the print button disabled.
		ToecPreview bad = preview(previewIntent(file("broken.bmp", "not a bitmap"), 1656, 2291));
		assertEquals(bad.getString(R.string.pic_too_large), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!bad.findViewById(R.id.print).isEnabled());
		// Another image that won't decode: file_decode_error, and OK closes the screen.
		ToecPreview badJpg = preview(previewIntent(file("broken.jpg", "not a picture"), 1656, 2291));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(badJpg.getString(R.string.file_decode_error), shadowOf(error).getMessage().toString());
		// The decode error's positive button finishes the preview.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(badJpg.isFinishing());
	}

	@Test
	public void textIsLaidOutInPagesAndLaterRowsLoadWhenScrollingStops() throws Exception {
		StringBuilder text = new StringBuilder();
		// 160 short lines are expected to need at least four pages.
		for (int i = 1; i <= 160; i++) {
			text.append("Line ").append(i).append('\n');
		}
		ToecPreview activity = preview(previewIntent(file("notes.txt", text.toString()), 1656, 2291));
		ListView list = activity.findViewById(R.id.preview);
		int pages = list.getAdapter().getCount();
		assertTrue("pages: " + pages, pages >= 4);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress title reads previewing_pages, the page count, pages and pages_end, joined
		// exactly as built here.
		assertEquals(activity.getString(R.string.previewing_pages) + " " + pages + activity.getString(R.string.pages) + " "
				+ activity.getString(R.string.pages_end), shadowOf(progress).getTitle().toString());
		assertTrue(dark(row(activity, 0)) > 0);
		assertTrue(dark(row(activity, 1)) > 0);
		// Every page is also kept as a .bmp, read back pixel for pixel.
		assertArrayEquals(pixels(row(activity, 0)), pixels(BitmapFactory.decodeFile(activity.samplePageoutPth + "0.bmp")));

		// Selecting position 3 lays its row out, but its image stays empty until the list reports
		// the scroll as idle.
		list.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		// Rows are tagged with their position, so findViewWithTag(3) returns the fourth page's
		// ImageView.
		ImageView third = list.findViewWithTag(3);
		assertNull(third.getDrawable());
		// The scroll listener is read from AbsListView's private field by reflection and called
		// directly with SCROLL_STATE_IDLE, since no real scroll takes place here.
		Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
		listener.setAccessible(true);
		((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The test expects the drawable to be set as soon as the call returns.
		Bitmap loaded = ((BitmapDrawable) third.getDrawable()).getBitmap();
		assertEquals(828, loaded.getWidth());
		assertTrue(dark(loaded) > 0);
	}

	/**
	 * Row-major ARGB ints, with the stride equal to the width, for comparing whole images.
	 */
	static int[] pixels(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	/**
	 * Samples every second pixel in each direction, a quarter of the image, and counts those whose
	 * red is below 128. Any count above zero means some ink.
	 */
	static int dark(Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y += 2)
			for (int x = 0; x < b.getWidth(); x += 2)
				if (Color.red(b.getPixel(x, y)) < 128) n++;
		return n;
	}

	@Test
	public void marginAndPaperRenderAgainOrToastTheCurrentOne() throws IOException {
		ToecPreview activity = preview(previewIntent(file("margin.png", null), 1656, 2291));
		ListView list = activity.findViewById(R.id.preview);
		// The intent's margines 1 is already the none margin here, so choosing none only toasts
		// and renders nothing.
		click(activity, R.id.btn_margin, R.id.btn_none_margin);
		assertEquals(activity.getString(R.string.is_current_margin), ShadowToast.getTextOfLatestToast());

		click(activity, R.id.btn_margin, R.id.btn_large_margin);
		// The large margin re-renders behind a dialog; once that dialog closes, the new page is in
		// the list.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A large margin is 200 px at full size, 100 in the preview: the bar now starts there.
		Bitmap page = row(activity, 0);
		assertEquals(Color.WHITE, page.getPixel(50, 572));
		assertEquals(Color.BLACK, page.getPixel(110, 572));

		click(activity, R.id.btn_paper_type, R.id.btn_B5);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// B5 previews at 704 x 1008 instead of 828 x 1145.
		assertEquals(704, row(activity, 0).getWidth());
		assertEquals(1008, row(activity, 0).getHeight());
		// Choosing B5 again only toasts is_B5, and the single image still makes one page.
		click(activity, R.id.btn_paper_type, R.id.btn_B5);
		assertEquals(activity.getString(R.string.is_B5), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void cancelWhileRenderingClosesThePreview() throws IOException {
		StringBuilder text = new StringBuilder();
		// 3000 lines make a long render, so the cancel lands while pages are still being made.
		for (int i = 0; i < 3000; i++) {
			text.append("Page after page of text to render\n");
		}
		Intent intent = previewIntent(file("long.txt", text.toString()), 1656, 2291);
		ToecPreview activity = Robolectric.buildActivity(ToecPreview.class, intent).setup().get();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Waits for the progress title to change from note to the page count, which shows
		// rendering is under way.
		waitFor(() -> shadowOf(progress).getTitle() != null && shadowOf(progress).getTitle().length() > 0
				&& !shadowOf(progress).getTitle().toString().equals(activity.getString(R.string.note)));
		// The progress dialog's positive button cancels. It brings up a canceling dialog, which is
		// closed by the time the activity finishes, and no adapter is set.
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog canceling = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.canceling), ((TextView) canceling.findViewById(R.id.tipTextView)).getText().toString());
		waitFor(activity::isFinishing);
		assertTrue(!canceling.isShowing());
		assertNull(((ListView) activity.findViewById(R.id.preview)).getAdapter());

		// The converter was reset: the next text preview renders again.
		ToecPreview next = preview(previewIntent(file("short.txt", "one"), 1656, 2291));
		assertEquals(1, ((ListView) next.findViewById(R.id.preview)).getAdapter().getCount());
	}
}
