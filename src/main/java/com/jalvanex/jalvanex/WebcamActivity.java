/*
 * Shows a site's webcam image and reloads it on a timer while the activity is in the foreground.
 * onResume reads the site from the intent and takes the header, image URL and refresh interval
 * from that site's settings. It then downloads once and schedules a runnable that downloads again
 * and reposts itself each interval. onPause clears the flag and the pending post to stop the loop.
 * Each download runs in a background task that puts the decoded bitmap into the image view on the
 * main thread.
 */
package com.jalvanex.jalvanex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.URL;

public class WebcamActivity extends AppCompatActivity {

	private static String TAG = "WebcamActivity";
	
	private boolean showWebcam = false;
	/**
	 * The refresh period is in milliseconds, 30 seconds until onResume replaces it with the site's
	 * interval.
	 */
	private long webcamRefresh = 30 * 1000;
	/**
	 * The handler is created with the activity on the main thread, so the refresh runnable runs
	 * there.
	 */
	final Handler webcamHandler = new Handler();
	private Runnable webCamRunnable;
	private String webcamUrl;

	private int currentSite;

	public WebcamActivity() {
		super();
		Log.d(TAG, "Activity constructor called");
		MTUtils.updateConfig(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webcam);
		Log.w(TAG, "OnCreate called");

		webCamRunnable = new Runnable() {

			public void run() {
				Log.d(TAG, "Runnable called");

				// The flag ends the chain: once onPause clears it, a run that still fires neither
				// downloads nor reposts.
				if (showWebcam) {
					Log.d(TAG, "Refreshing webcam");
					updateWebcam();
					webcamHandler.postDelayed(this, webcamRefresh);
				}
			}
		};

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		} else {
			Log.d(TAG, "Action Bar is null");
		}

		updateIcon(R.drawable.ic_mt_webcam);

	}

	/**
	 * Puts the given drawable as a custom view at the right edge of the action bar, replacing any
	 * earlier custom view.
	 */
	public void updateIcon(int resource) {
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
		ImageView imageView = new ImageView(actionBar.getThemedContext());
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setImageResource(resource);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		layoutParams.rightMargin = 40;
		imageView.setLayoutParams(layoutParams);
		actionBar.setCustomView(imageView);
	}

	public void updateWebcam() {
		// Each call starts a new background download and does not wait for earlier ones.
		new DownloadImageTask().execute(webcamUrl);

	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			try (InputStream in = new URL(urldisplay).openStream()) {
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e(TAG, "Error while getting image " + e.getMessage());
				e.printStackTrace();
			}
			// The result is null when opening fails or the stream cannot be decoded as an image,
			// and the view is then cleared.
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result) {
			Log.d(TAG, "Webcam Image loaded = " + result);
			ImageView imageWebcam = (ImageView) findViewById(R.id.imageWebcam);
			imageWebcam.setImageBitmap(result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Read the site id from the intent
		currentSite = getIntent().getIntExtra("SiteId", MTUtils.getInstance().getCurrentSite());

		// Without a SiteId extra, the site currently selected in MTUtils is used; an EventId of -1
		// means there is no event to mark as read.
		int contentId = getIntent().getIntExtra("EventId", -1);
		if (contentId != -1) {
			// Mark content as read
			MTUtils.getInstance().markEventAsRead(currentSite, contentId);
		}

		setTitle(MTUtils.getInstance().getSiteById(currentSite).getSettings().getWebcamHeader());

		webcamUrl = MTUtils.getInstance().getSiteById(currentSite).getSettings().getWebcamURL();
		// The interval is in seconds, and the long factor makes the product a long, so 60 gives
		// 60000 ms.
		webcamRefresh = MTUtils.getInstance().getSiteById(currentSite).getSettings().getWebcamInterval() * 1000L;

		showWebcam = true;
		// One download happens now and the first refresh one interval later; the runnable then
		// keeps the cycle going.
		webcamHandler.postDelayed(webCamRunnable, webcamRefresh);
		updateWebcam();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.w(TAG, "OnStart called");
	}

	@Override
	public void onPause() {
		super.onPause();
		showWebcam = false;
		// Drop the pending refresh so a quick resume does not start a second refresh loop
		webcamHandler.removeCallbacks(webCamRunnable);
		Log.w(TAG, "OnPause called");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home: {

			// Up goes back to the activity class MTUtils derives from this intent, finishing this
			// activity first.
			Intent i = new Intent(this, MTUtils.getInstance().getFrom(getIntent()));
			finish();
			startActivity(i);
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
