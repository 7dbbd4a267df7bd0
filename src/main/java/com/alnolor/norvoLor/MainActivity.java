package com.alnolor.norvoLor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norvoLor.toec_printer.R;
import com.alnolor.help.ActivityBmp;

/**
 * Home screen. A file handed on by WelcomePage opens in ToecPreview with WelcomePage's extras;
 * otherwise the user chooses a file with the system's picker and it opens with the default page
 * settings and the printer kept in ActivityBmp.
 */
public class MainActivity extends Activity {
	private static final int REQUEST_FILE = 1;

	/** A4 as ToecPreview knows it, one copy, no margin, plain paper. */
	private static final int A4width = 1656;
	private static final int A4height = 2291;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent.getData() != null) {
			Intent preview = new Intent(this, ToecPreview.class);
			preview.putExtras(intent);
			preview.setData(intent.getData());
			startActivity(preview);
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent choose = new Intent(Intent.ACTION_GET_CONTENT);
				choose.setType("*/*");
				choose.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(Intent.createChooser(choose, getString(R.string.expleror_button_doc)), REQUEST_FILE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		ActivityBmp ab = (ActivityBmp) getApplicationContext();
		Intent preview = new Intent(this, ToecPreview.class);
		preview.putExtra("printerName", ab.getPrinterName());
		preview.putExtra("width", A4width);
		preview.putExtra("height", A4height);
		preview.putExtra("copies", 1);
		preview.putExtra("margines", 1);
		preview.putExtra("printerip", ab.getPrinterIp());
		preview.putExtra("BSSID", ab.getBSSID());
		preview.putExtra("mediatype", 1);
		preview.setData(data.getData());
		startActivity(preview);
	}
}
