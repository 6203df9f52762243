/*
 * Shows one web page in a WebView under an action bar with a title, an icon and an up button,
 * chosen by the extras of the intent that started the activity or was last re-delivered to it.
 * Each onResume reads the Action, Block, Params, SiteId and EventId extras into fields, then calls
 * updateBlock for "Block" or updateLivestream for "Livestream". Both look the site up through
 * MTUtils, set the title and icon, reset the WebView with prepareWebView and load a page under the
 * site's URL with an extra Referer header. onPause blanks the WebView, and the next onResume loads
 * the page again.
 */
package com.jalvanex.jalvanex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BlockActivity extends AppCompatActivity {

    /**
     * Tag used on every log line from this activity.
     */
    private final String TAG = "BlockActivity";
    /**
     * Set from the Action extra on every onResume; null or empty means nothing is loaded on that
     * resume.
     */
    private String currentAction = "";
    /**
     * Passed as is to the site settings' getBlock; -1 when the intent has no Block extra, and a
     * null block only logs a warning.
     */
    private int currentBlock = -1;
    /**
     * May be null when the intent has no Params extra; only a non-empty value is added to the
     * block URL.
     */
    private String currentParams = "";
    /**
     * Stays 0 until the first onResume with an action, which falls back to MTUtils' current site
     * when the intent has no SiteId.
     */
    private int currentSite;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "New intent" + intent.getAction());
        // onResume reads its extras from getIntent(), so without setIntent a re-delivered intent
        // would be ignored and the previous block would be shown again.
        this.setIntent(intent);
    }

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "OnCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block);

        //Show the back button for this dialog
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // The up button's press is handled in onOptionsItemSelected under android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void updateIcon(BitmapDrawable bmd) {
        //Update the icon on the actionbar
        ActionBar ab = this.getSupportActionBar();
        // OR-ing keeps the existing display options and adds custom-view display; setCustomView
        // below replaces any icon set by an earlier call instead of adding a second one.
        ab.setDisplayOptions(ab.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
        ImageView imageView = new ImageView(ab.getThemedContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageDrawable(bmd);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // LayoutParams margins are in pixels, so this is 40 pixels from the right edge whatever
        // the screen density.
        layoutParams.rightMargin = 40;
        imageView.setLayoutParams(layoutParams);
        ab.setCustomView(imageView);
    }

    /**
     * Drawable-resource variant used by updateLivestream; unlike the bitmap variant it also
     * applies a white multiply colour filter.
     */
    public void updateIcon(int drawableId) {
        //Update the icon on the actionbar
        ActionBar ab = this.getSupportActionBar();
        ab.setDisplayOptions(ab.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
        ImageView imageView = new ImageView(ab.getThemedContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(drawableId);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        layoutParams.rightMargin = 40;
        imageView.setLayoutParams(layoutParams);
        imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        ab.setCustomView(imageView);
        imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    }

    public WebView prepareWebView() {
        //Grab the webview
        WebView webViewBlock = this.findViewById(R.id.webViewBlock);
        //Stop any load in progress and configure the WebView
        webViewBlock.stopLoading();
        webViewBlock.getSettings().setBuiltInZoomControls(true);
        webViewBlock.getSettings().setDisplayZoomControls(false);
        // Replaces the WebView's default user agent with the app name and the version that MTUtils
        // reports.
        webViewBlock.getSettings().setUserAgentString("Jalvanex App " + MTUtils.getInstance().getVersion());
        //Enable Javascript
        webViewBlock.getSettings().setJavaScriptEnabled(true);
        webViewBlock.getSettings().setDomStorageEnabled(true);
        // Together with the wide viewport below, this zooms the page out so its full width fits
        // the screen.
        webViewBlock.getSettings().setLoadWithOverviewMode(true);
        webViewBlock.getSettings().setUseWideViewPort(true);

        try {
            // Reflection lets any failure, such as NoSuchMethodException on a platform without
            // this method, be caught and logged below instead of ending the WebView setup.
            Method method = WebSettings.class.getMethod("setMixedContentMode", int.class);
            if (method != null) {
                // Compatibility mode lets an HTTPS page load some HTTP subresources.
                method.invoke(webViewBlock.getSettings(), WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                Log.d(TAG, "Block : Successfully set MIXED_CONTENT_COMPATIBILITY_MODE");
            } else {
                Log.w(TAG, "Block : Error getting setMixedContentMode method");
            }
        } catch (Exception e) {
            Log.e(TAG, "Block : Error calling setMixedContentMode: " + e.getMessage(), e);
        }

        webViewBlock.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        return webViewBlock;
    }

    /**
     * Loads nothing and only logs a warning when either the site or the block can't be found.
     */
    public void updateBlock() {
        Block b = null;
        Site s = MTUtils.getInstance().getSiteById(currentSite);
        if (s != null) {
            b = s.getSettings().getBlock(currentBlock);
        }
        if (b != null) {
            //Update the title
            this.setTitle(b.getTitle());

            //Create a bitmapdrawable from this bitmap
            Bitmap bitmap = Bitmap.createScaledBitmap(IconManager.getInstance().getIcon(b.getIcon(), currentSite, "FFFFFF"), 60, 60, false);
            BitmapDrawable bmd = new BitmapDrawable(getResources(), bitmap);
            //Update the icon on the actionbar
            this.updateIcon(bmd);

            Log.d(TAG, "Refreshing block" + currentBlock);

            //Grab the last updated webview and prepare it
            WebView webViewBlock = this.prepareWebView();

            //Calculate the proper url to load
            String loadUrl = MTUtils.getInstance().getSiteById(currentSite).getUrl() + "plugins/app/loadBlock.php?";
            loadUrl += "&block=" + b.getName();
            loadUrl += "&design=" + b.getDesign();
            loadUrl += "&design2=" + b.getDesign2();
            loadUrl += "&designFont=" + b.getDesignFont();
            loadUrl += "&designFont2=" + b.getDesignFont2();
            // Only this value is percent-encoded; the block name and design values go into the URL
            // as they are.
            if(currentParams != null && !currentParams.equals("")) {
                loadUrl += "&action=" + Uri.encode(currentParams);
            }

            Log.d(TAG, "Block " + currentBlock + " will load url : " + loadUrl);

            Map<String, String> extraHeaders = new HashMap<>();
            // Each block request carries this fixed Referer header.
            extraHeaders.put("Referer", "http://www.station-app.example/app/");
            webViewBlock.loadUrl(loadUrl, extraHeaders);
        } else {
            Log.w(TAG, "Block activity called on a null block (" + currentBlock + ") for Site " + currentSite);
        }
    }

    public void updateLivestream() {
        //Grab the livestream settings
        // An unknown site, as in updateBlock, counts as no livestream
        Site s = MTUtils.getInstance().getSiteById(currentSite);
        // Both stay null when the site is unknown, and a null livestream URL skips the whole
        // update.
        String livestream = s == null ? null : s.getSettings().getLivestreamURL();
        String title = s == null ? null : s.getSettings().getLivestreamHeader();
        if (livestream != null) {
            //Update the title
            this.setTitle(title);
            this.updateIcon(R.drawable.ic_mt_livestream_white_24dp);

            Log.d(TAG, "Refreshing Livestream dialog ");

            //Grab the last updated webview and prepare it
            WebView webViewBlock = this.prepareWebView();

            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", "http://www.station-app.example/app/");

            //Calculate the proper url to load
            String loadUrl = MTUtils.getInstance().getSiteById(currentSite).getUrl() + "plugins/app/livestream.php";

            Log.d(TAG, "Livestream will load url : " + livestream + " via the url " + loadUrl);
            webViewBlock.loadUrl(loadUrl, extraHeaders);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.w(TAG, "OnStart called");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.w(TAG, "OnResume called");

        //Grab the input intent to know which activity to launch
        currentAction = this.getIntent().getStringExtra("Action");
        // With a null or empty Action, the block, params and site keep the values from the
        // previous resume.
        if (currentAction != null && !currentAction.equals("")) {
            currentBlock = this.getIntent().getIntExtra("Block", -1);
            currentParams = this.getIntent().getStringExtra("Params");
            // When the intent has no SiteId, the site currently selected in MTUtils is used.
            currentSite = this.getIntent().getIntExtra("SiteId", MTUtils.getInstance().getCurrentSite());
            //Mark the event as read if asked by opening an event
            int eventId = this.getIntent().getIntExtra("EventId", -1);
            // -1 means the intent came from no event; otherwise the event is marked read on each
            // resume while this intent stays current.
            if(eventId != -1) {
                MTUtils.getInstance().markEventAsRead(currentSite, eventId);
            }
            Log.d(TAG, "Action = " + currentAction + " BlockId = " + currentBlock + " Params = " + currentParams + " Site = " + currentSite);
        } else {
            //We got an onResume without an intent to launch a Block or Livestream dialog
            Log.w(TAG, "Intent received with no action");
        }

        //Update the block
        if (currentAction != null) {
            // The two checks are separate; any other Action value loads nothing.
            if (currentAction.equals("Block")) {
                this.updateBlock();
            }
            if (currentAction.equals("Livestream")) {
                this.updateLivestream();
            }
        }
    }

    //Define what to do when the app is paused
    @Override
    public void onPause() {
        super.onPause();
        Log.w(TAG, "OnPause called");
        //Grab the webview and blank it out
        WebView wv = this.findViewById(R.id.webViewBlock);
        // Replacing the page with an empty document keeps it from running while the activity is
        // paused.
        wv.loadDataWithBaseURL(null, "", "text/html", "UTF-8", "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                // app icon in action bar clicked; go to the right activity
                Class from = MTUtils.getInstance().getFrom(this.getIntent());
                Intent intent = new Intent(BlockActivity.this, from);
                // Finishing before starting the target takes this activity off the back stack, so
                // Back from the target does not return to it.
                this.finish();
                this.startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
