/*
 * Hosts the main screen, built from a web view that shows the current site's page, a left drawer
 * with entries for site info, conditions, webcam, livestream, per-site blocks, notifications and
 * the about and bug-report screens, and a toolbar with favorite and notification-badge icons.
 * Startup runs prepareApp only when a network is up; after an offline start, goOnline runs it
 * later. Each onResume blocks touches and prefetches the current site on a background thread, and
 * the "Site Prefetched" broadcast then calls resume(). resume() rebuilds the drawer and dialogs
 * through changeSite when the current site differs from the old one, runs any action carried by a
 * notification intent and re-enables touches. The drawer index fields, the dialog builders and the
 * pending action strings are the state these steps share.
 */
package com.jalvanex.jalvanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Site data is read through MTUtils.getInstance().getSiteById(getCurrentSite()) each time it is
 * needed rather than kept in a field, so every method sees whichever site is current at the moment
 * it runs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Null until prepareWebView runs from prepareApp, so after an offline start it stays null
     * until goOnline.
     */
    private WebView webview;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Registered for connectivity changes in onCreate and unregistered in onDestroy, so it lives
     * for the whole activity, not just the visible part.
     */
    private NetworkStateReceiver mReceiver;
    /**
     * Created once and reused; it is registered in every onResume and unregistered in every
     * onPause, so broadcasts sent while paused are not delivered here.
     */
    private NotificationUpdateReceiver notiUpdateReceiver;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * Kept in a field so that onStop removes the same instance that onStart added.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    private String TAG = "MainActivity";
    /**
     * Each builder and dialog pair follows one pattern: the prepare method rebuilds the builder
     * for the current site and sets the dialog to null. The first show() then creates the dialog
     * from that builder, and later selections reuse it.
     */
    private AlertDialog.Builder webcamDialogBuilder;
    private AlertDialog webcamDialog;
    private AlertDialog.Builder siteInfoDialogBuilder;
    private AlertDialog siteInfoDialog;
    private AlertDialog.Builder aboutDialogBuilder;
    private AlertDialog aboutDialog;
    private AlertDialog.Builder noInternetDialogBuilder;
    private AlertDialog noInternetDialog;
    private AlertDialog newVersionDialog;
    private AlertDialog.Builder newVersionDialogBuilder;
    private AlertDialog bugReportDialog;
    private AlertDialog.Builder bugReportDialogBuilder;
    private AlertDialog conditionsDialog;
    private AlertDialog.Builder conditionsDialogBuilder;
    private AlertDialog.Builder notificationsDialogBuilder;
    private AlertDialog notificationsDialog;
    private Runnable webCamRunnable;
    /**
     * Both handlers are created with the activity, on the main thread, so the refresh runnables
     * posted to them run on the main thread and may update the dialogs.
     */
    final Handler webcamHandler = new Handler();
    final Handler conditionsHandler = new Handler();
    private Runnable conditionsRunnable;
    /**
     * Request code matched in onRequestPermissionsResult; no other code is handled there.
     */
    private static final int PERMISSION_ACCESS_COARSE_LOCATION = 0;
    /**
     * Built in prepareAbout and passed to refreshAbout, so a control inside the about dialog can
     * open the bug-report dialog.
     */
    View.OnClickListener buttonBugReportListener;
    /**
     * Drawer positions of the fixed entries, filled by prepareLeftMenu. A value of -1 means the
     * entry is not in the list, and since ListView positions start at 0, selectItem never matches
     * it.
     */
    private int indexSiteInfo = -1;
    private int indexLivestream = -1;
    private int indexWebcam = -1;
    private int indexConditions = -1;
    private int indexContact = -1;
    private int indexReview = -1;
    private int indexAbout = -1;
    private int indexNotifications = -1;
    private int indexBugReport = -1;
    private int indexChangeSite = -1;
    /**
     * Set true at the end of prepareApp; it stays false after an offline start so that goOnline
     * knows it must build the screen.
     */
    private boolean isInitialized = false;
    /**
     * Null until onCreateOptionsMenu runs, so updateFavorite and updateNotificationsCount do
     * nothing before the toolbar menu exists.
     */
    private Menu mMenu;
    /**
     * Set by checkAction from a notification event and consumed and reset to empty by takeAction;
     * an empty string means no action is pending.
     */
    private String currentAction = "";
    private String currentParams = "";


    /**
     * Runs before onCreate, so MTUtils.updateConfig receives the activity before any view or
     * preference has been set up.
     */
    public MainActivity() {
        // Constructor
        Log.d(TAG, "Activity constructor called");
        MTUtils.updateConfig(this);
    }

    /**
     * The scroll listener is attached only when the swipe layout already exists, which is not the
     * case on the first start after an offline onCreate. The progress indicator shown here is
     * dismissed at the end of resume() or in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.w(TAG, "OnStart called");

        // Change refresh icon when scrolling down
        if (mySwipeRefreshLayout != null) {
            mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // Pull-to-refresh is allowed only at the very top of the page. At scrollY 0 it
                    // is enabled; at scrollY 350 it is disabled, so a downward drag scrolls the
                    // page up instead of reloading it.
                    if (webview.getScrollY() == 0) {
                        mySwipeRefreshLayout.setEnabled(true);
                    } else {
                        mySwipeRefreshLayout.setEnabled(false);
                    }
                }
            };
            mySwipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
        }
        MTUtils.getInstance().showProgress();
        MTUtils.getInstance().updateProgress("Loading");
    }


    @Override
    public void onStop() {
        Log.w(TAG, "OnStop Called");
        MTUtils.getInstance().dismissProgress();
        if (mySwipeRefreshLayout != null) {
            // Removing the listener here matters because onStart creates a fresh one each time;
            // without removal, listeners would pile up across start and stop cycles.
            mySwipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        }
        super.onStop();
    }


    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing BlockActivity in the task is brought forward and
     * receives the new extras through onNewIntent instead of a second instance being stacked.
     * blockId -1 is what the livestream entry passes, and "From" tells the block screen to return
     * here.
     */
    public void openBlock(int siteId, String blockName, int blockId, String params) {
        Intent i = new Intent(this, BlockActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("Action", blockName); // Which block to display
        i.putExtra("Block", blockId);
        i.putExtra("Params", params);
        i.putExtra("SiteId", siteId); // Which site it is for
        i.putExtra("From", "Main"); // Should come back to main
        startActivity(i);
    }


    private void selectItem(int position) {
        // Drawer taps carry no parameters; only takeAction passes notification parameters.
        selectItem(position, "");
    }


    /**
     * Each branch compares position with one index independently rather than through else-if, so
     * whichever branch's index equals the position runs. Branches whose content is missing (units
     * not loaded, empty webcam or livestream URL, no notifications) only log and leave the drawer
     * open.
     */
    private void selectItem(int position, String params) {
        Log.d(TAG, "Left Menu position" + position);


        // Highlights the tapped row even when the branch below decides not to open anything.
        mDrawerList.setItemChecked(position, true);

        // Launch Select Site activity
        if (position == indexChangeSite) {
            // The new choice takes effect on a later resume(): when the current site no longer
            // equals the old site, changeSite rebuilds the drawer, dialogs and page.
            Log.d(TAG, "Launching changing site Activity");
            mDrawerLayout.closeDrawer(mDrawerList);
            Intent i = new Intent(this, SelectSiteActivity.class);
            i.putExtra("From", "Main"); // To know where to go after the activity is closed
            startActivity(i);
        }

        if (position == indexSiteInfo) {
            Log.d(TAG, "Displaying site Info");
            mDrawerLayout.closeDrawer(mDrawerList);
            Intent i = new Intent(this, SiteInfoActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("SiteId", MTUtils.getInstance().getCurrentSite());
            i.putExtra("From", "Main");
            startActivity(i);
            MTUtils.getInstance().sendGAEvent("SiteInfo", "View");
        }

        if (position == indexConditions) {
            // Same loaded-units check that prepareConditions uses before it creates
            // conditionsDialogBuilder, so the builder exists whenever this branch reaches show().
            if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getCurrentUnits().isLoaded()) {
                Log.d(TAG, "Displaying Conditions");
                mDrawerLayout.closeDrawer(mDrawerList);
                if (conditionsDialog != null) {
                    conditionsDialog.show();
                } else {
                    conditionsDialog = conditionsDialogBuilder.show();
                }
                // The first timed refresh comes one interval after opening; an interval of 30
                // gives 30 * 1000L = 30000 ms, and the long literal keeps the product in long
                // arithmetic. The runnable then reposts itself while the dialog is showing.
                conditionsHandler.postDelayed(conditionsRunnable, MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getConditionsInterval() * 1000L);
                // Fills the dialog at once, so the user does not wait a full interval for the
                // first data.
                MTUtils.getInstance().refreshConditions(conditionsDialog);
                MTUtils.getInstance().sendGAEvent("Conditions", "View");
            } else {
                Log.w(TAG, "This site does not have data units set. Cannot display Current Conditions");
            }
        }


        // webcam
        if (position == indexWebcam) {

            // Opens the webcam screen only for a non-null, non-empty URL; an empty string counts
            // as no webcam.
            if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getWebcamURL() != null && !MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getWebcamURL().equals("")) {
                Log.d(TAG, "Displaying Webcam");
                mDrawerLayout.closeDrawer(mDrawerList);

                Intent intent = new Intent(this, WebcamActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("SiteId", MTUtils.getInstance().getCurrentSite());
                intent.putExtra("From", "Main");
                startActivity(intent);

                MTUtils.getInstance().sendGAEvent("Webcam", "View");
            } else {
                Log.w(TAG, "This site has no webcam");
            }
        }

        // Livestream
        if (position == indexLivestream) {

            if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getLivestreamURL() != null && !MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getLivestreamURL().equals("")) {
                Log.d(TAG, "Displaying Livestream");
                mDrawerLayout.closeDrawer(mDrawerList);
                // The livestream reuses the block screen with the action name "Livestream", block
                // id -1 and no parameters.
                openBlock(MTUtils.getInstance().getCurrentSite(), "Livestream", -1, "");
                MTUtils.getInstance().sendGAEvent("Livestream", "View");
            } else {
                Log.w(TAG, "This site has no Livestream");
            }
        }

        // Blocks
        if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().isShowBlocks()) {
            // Blocks are fetched by 1-based number i + 1 while the loop counts over the list size.
            // A block matches when the drawer position that prepareLeftMenu stored on it equals
            // the tapped position, and this is the one branch that forwards params.
            for (int i = 0; i < MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getBlocks().size(); i++) {

                Block block = MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getBlock(i + 1);
                if (block != null) {
                    if (position == block.getIndex()) {

                        Log.d(TAG, "Displaying Block " + (i + 1) + " Dialog");
                        mDrawerLayout.closeDrawer(mDrawerList);
                        openBlock(MTUtils.getInstance().getCurrentSite(), "Block", block.getId(), params);

                        // The event name joins the block number and title; for example, block 2
                        // titled Radar gives "Block2 Radar".
                        MTUtils.getInstance().sendGAEvent("Block" + (i + 1) + " " + block.getTitle(), "View");
                    }
                }
            }
        }

        // About
        if (position == indexAbout) {
            Log.d(TAG, "Displaying About Dialog");
            mDrawerLayout.closeDrawer(mDrawerList);

            if (aboutDialog != null) {
                aboutDialog.show();
            } else {
                aboutDialog = aboutDialogBuilder.show();
            }

            // Refreshed after show() so that the dialog's views exist when they are filled in.
            MTUtils.getInstance().refreshAbout(aboutDialog, buttonBugReportListener);
            MTUtils.getInstance().sendGAEvent("About", "View");
        }

        // Report bug
        if (position == indexBugReport) {
            Log.d(TAG, "Displaying Bug Report Dialog");
            mDrawerLayout.closeDrawer(mDrawerList);
            // Shares showBugReportDialog with the about dialog's listener, so both paths reuse one
            // dialog instance.
            showBugReportDialog();
            MTUtils.getInstance().sendGAEvent("Bug Report", "View");

        }

        // Notifications
        if (position == indexNotifications) {

            // The notifications drawer entry is always present, but the dialog opens only when the
            // site's notification list is non-null and has at least one entry.
            if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getNotifications() != null && MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getNotifications().size() > 0) {
                //---show the notification Dialog---
                Log.d(TAG, "Displaying Notifications Dialog");
                mDrawerLayout.closeDrawer(mDrawerList);
                if (notificationsDialog != null) {
                    notificationsDialog.show();
                } else {
                    notificationsDialog = notificationsDialogBuilder.show();
                }
                MTUtils.getInstance().refreshNotificationsDialog(notificationsDialog);
                MTUtils.getInstance().sendGAEvent("Notifications", "View");
            } else {
                Log.w(TAG, "This site has no Notifications");
            }

        }
    }


    /**
     * Needs prepareBugReportDialog to have run, since a null dialog is built from
     * bugReportDialogBuilder. refreshBugReport runs after every show so that each opening is
     * filled again.
     */
    public void showBugReportDialog() {
        //---show the Bug Report Dialog---
        if (bugReportDialog != null) {
            bugReportDialog.show();
        } else {
            bugReportDialog = bugReportDialogBuilder.show();
        }
        MTUtils.getInstance().refreshBugReport(bugReportDialog);
    }


    /**
     * The dialog is reset to null first so that the next show builds it from this site's builder.
     * When the site has no webcam URL, builder and runnable stay as they were, and the selectItem
     * check on the same URL keeps them unused.
     */
    public void prepareWebcam() {
        webcamDialog = null;
        if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getWebcamURL() != null && !MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getWebcamURL().equals("")) {
            //Prepare builder
            Log.d(TAG, "Preparing webcam dialog");
            webcamDialogBuilder = new AlertDialog.Builder(this);
            webcamDialogBuilder.setTitle(MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getWebcamHeader());
            ImageView iv = new ImageView(this);
            webcamDialogBuilder.setView(iv);
            webcamDialogBuilder.setIcon(R.drawable.ic_mt_webcam);
            Log.d(TAG, "Webcam imageview = " + iv);
            // The image view is handed to MTUtils here, at build time, before the dialog that
            // contains it exists.
            MTUtils.getInstance().setWebcamImage(iv);

            webCamRunnable = new Runnable() {
                public void run() {
                    Log.d(TAG, "Runnable called");
                    // The chain ends by itself: once the dialog is dismissed, isShowing() is false
                    // and the runnable does not repost.
                    if (webcamDialog != null && webcamDialog.isShowing()) {
                        Log.d(TAG, "Refreshing webcam");
                        MTUtils.getInstance().refreshWebcam(webcamDialog);
                        // The delay is re-read from the current site on every run, so an interval
                        // of 10 reposts after 10000 ms.
                        webcamHandler.postDelayed(this, MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getWebcamInterval() * 1000L);
                    }
                }
            };


            webcamDialogBuilder.setNegativeButton("close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.d(TAG, "Button close called");
                            // Guarded because the button's listener is fixed at build time, while
                            // the dialog field is replaced on each prepare.
                            if (webcamDialog != null) {
                                webcamDialog.dismiss();
                            }
                        }
                    });
        } else {
            Log.d(TAG, "This site does not have a webcam, no dialog to prepare");
        }
    }

    /**
     * Builds the dialog only when the site's units are loaded, the same condition selectItem
     * checks. Otherwise only the dialog field is cleared and the builder from the previous call
     * remains.
     */
    public void prepareConditions() {
        conditionsDialog = null;
        if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getCurrentUnits().isLoaded()) {
            //Prepare builder
            Log.d(TAG, "Preparing conditions dialog");
            conditionsDialogBuilder = new AlertDialog.Builder(this);
            conditionsDialogBuilder.setTitle(MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getConditionsHeader());
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.conditions_dialog, null);

            conditionsDialogBuilder.setView(layout);
            conditionsDialogBuilder.setIcon(R.drawable.ic_mt_units);

            conditionsRunnable = new Runnable() {
                public void run() {
                    Log.d(TAG, "Conditions Runnable called");
                    // Stops rescheduling once the dialog is closed, so each opening starts at most
                    // the chain posted by selectItem.
                    if (conditionsDialog != null && conditionsDialog.isShowing()) {
                        Log.d(TAG, "Refreshing conditions (runnable)");
                        MTUtils.getInstance().refreshConditions(conditionsDialog);
                        // Reposts with the current site's conditions interval; 15 seconds becomes
                        // 15000 ms.
                        conditionsHandler.postDelayed(this, MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getConditionsInterval() * 1000L);
                    }
                }
            };


            conditionsDialogBuilder.setNegativeButton("close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.d(TAG, "Conditions Button close called");
                            if (conditionsDialog != null) {
                                conditionsDialog.dismiss();
                            }
                        }
                    });
        } else {
            Log.d(TAG, "This site does not have data units set. No Current Conditions Dialog to prepare");
        }
    }


    /**
     * Builds a dialog titled with the current site's page name and the site_info_dialog layout,
     * and resets siteInfoDialog so that the next show uses this builder.
     */
    public void prepareSiteInfo() {
        siteInfoDialog = null;
        //Prepare builder
        Log.d(TAG, "Preparing siteInfo dialog");
        siteInfoDialogBuilder = new AlertDialog.Builder(this);
        siteInfoDialogBuilder.setTitle(MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getPageName());
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.site_info_dialog, null);

        siteInfoDialogBuilder.setView(layout);
        siteInfoDialogBuilder.setIcon(R.drawable.ic_mt_logo);

        siteInfoDialogBuilder.setNegativeButton("close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "SiteInfo Button close called");
                        if (siteInfoDialog != null) {
                            siteInfoDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Also creates buttonBugReportListener, which selectItem passes with the dialog to
     * refreshAbout so that the about content can open the bug-report dialog.
     */
    public void prepareAbout() {
        aboutDialog = null;
        //Prepare builder
        Log.d(TAG, "Preparing About dialog");
        aboutDialogBuilder = new AlertDialog.Builder(this);
        aboutDialogBuilder.setTitle(getString(R.string.app_title));
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.about_dialog, null);

        aboutDialogBuilder.setView(layout);
        aboutDialogBuilder.setIcon(R.drawable.ic_mt_logo);

        buttonBugReportListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBugReportDialog();
            }
        };


        aboutDialogBuilder.setNegativeButton("close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "About Button close called");
                        if (aboutDialog != null) {
                            aboutDialog.dismiss();
                        }
                    }
                });
    }


    /**
     * Titled with a fixed string rather than a site field; the per-site content is filled by
     * refreshNotificationsDialog each time the dialog is shown.
     */
    public void prepareNotificationsDialog() {
        notificationsDialog = null;
        //Prepare builder
        Log.d(TAG, "Preparing Notifications dialog");
        notificationsDialogBuilder = new AlertDialog.Builder(this);
        notificationsDialogBuilder.setTitle(getString(R.string.notificationsDefaultHeader));
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.notifications_dialog, null);

        notificationsDialogBuilder.setView(layout);
        notificationsDialogBuilder.setIcon(R.drawable.ic_notifications_black_24dp);

        notificationsDialogBuilder.setNegativeButton("close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "Notifications Button close called");
                        if (notificationsDialog != null) {
                            notificationsDialog.dismiss();
                        }
                    }
                });
    }


    /**
     * Called by checkVersion right before displayNewVersionDialog, so the version dialog is always
     * built fresh when it is offered.
     */
    public void prepareNewVersionDialog() {
        newVersionDialog = null;
        //Prepare builder
        Log.d(TAG, "Preparing New Version dialog");
        newVersionDialogBuilder = new AlertDialog.Builder(this);
        newVersionDialogBuilder.setTitle(getString(R.string.new_version_title));
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.new_version, null);

        newVersionDialogBuilder.setView(layout);
        newVersionDialogBuilder.setIcon(R.drawable.ic_mt_logo);

        newVersionDialogBuilder.setNegativeButton("close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "NewVersion Button close called");
                        if (newVersionDialog != null) {
                            newVersionDialog.dismiss();
                        }
                    }
                });
    }


    /**
     * The old dialog is dismissed first because the field is about to be dropped; a dialog still
     * showing would otherwise stay on screen with nothing left to close it.
     */
    public void prepareBugReportDialog() {
        if (bugReportDialog != null) {
            bugReportDialog.dismiss();
        }

        bugReportDialog = null;
        //Prepare builder
        Log.d(TAG, "Preparing Bug Report dialog");
        bugReportDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.bug_report_dialog, null);

        bugReportDialogBuilder.setView(layout);
        bugReportDialogBuilder.setIcon(R.drawable.ic_bug_report_black_24px);
        bugReportDialogBuilder.setTitle(R.string.leftNavBugReport);

        bugReportDialogBuilder.setNegativeButton("close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "BugReport Button close called");
                        if (bugReportDialog != null) {
                            bugReportDialog.dismiss();
                        }
                    }
                });

        // Send Report reads the description typed into the dialog, adds the log text from MTUtils
        // and passes both with this activity to sendBugReport. As with any AlertDialog button, the
        // dialog closes after the click.
        bugReportDialogBuilder.setNeutralButton("Send Report",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "BugReport Send Button called");
                        // Looked up on the dialog rather than the activity, because the field
                        // belongs to the dialog's inflated layout, which exists once the dialog
                        // has been shown.
                        EditText et = bugReportDialog.findViewById(R.id.bug_report_description);
                        String description = et.getText().toString();
                        String log = MTUtils.getInstance().getLog();
                        MTUtils.getInstance().sendBugReport(description, log, MainActivity.this);
                    }
                });
    }


    /**
     * Builds and shows a new full-screen dialog on every call and replaces the reference, so
     * goOnline and the retry button only dismiss the latest one.
     */
    public void showNoInternet(Context context) {
        noInternetDialog = null;
        //Prepare builder
        Log.d(TAG, "Preparing No Internet dialog");
        noInternetDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        noInternetDialogBuilder.setTitle(getString(R.string.app_name) + " " + getString(R.string.offlineStatus));
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.no_internet_dialog, null);

        noInternetDialogBuilder.setView(layout);
        // Not cancelable, so Back and outside taps cannot close it; only the retry button with a
        // working network, or goOnline, dismisses it.
        noInternetDialogBuilder.setCancelable(false);
        noInternetDialogBuilder.setIcon(R.drawable.ic_mt_logo);
        noInternetDialog = noInternetDialogBuilder.show();

        // Change size of logo
        ImageView iv = (ImageView) noInternetDialog.findViewById(R.id.no_internet_image);
        // LayoutParams sizes are in pixels, so the logo is 120 by 120 pixels whatever the screen
        // density.
        iv.getLayoutParams().width = 120;
        iv.getLayoutParams().height = 120;


        final Button button = (Button) noInternetDialog.findViewById(R.id.no_internet_try_again_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Code here executes on main thread after user presses button
                if (isNetworkAvailable()) {
                    if (noInternetDialog != null && noInternetDialog.isShowing()) {
                        noInternetDialog.dismiss();
                    }
                }
            }
        });
    }


    /**
     * Reuses an existing dialog or builds one from newVersionDialogBuilder, which
     * prepareNewVersionDialog must have set; refreshNewVersion then fills the shown dialog.
     */
    public void displayNewVersionDialog() {
        Log.d(TAG, "Displaying new Version Dialog");
        if (newVersionDialog != null) {
            newVersionDialog.show();
        } else {
            newVersionDialog = newVersionDialogBuilder.show();
        }
        MTUtils.getInstance().refreshNewVersion(newVersionDialog);
        MTUtils.getInstance().sendGAEvent("NewVersion", "View");
    }


    /**
     * Creates a new toggle each time it runs, from prepareApp and again from prepareLeftMenu on
     * every site change, and installs it as the drawer's listener, which replaces the previous
     * toggle.
     */
    private void prepareLeftDrawerMenu() {
        Log.d(TAG, "Preparing Left Menu");
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.leftNavOpen, R.string.leftNavClose) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                Log.d(TAG, "Drawer Closed");

            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Forcing the slide offset to 0 after opening keeps the indicator in its closed,
                // three-line shape.
                super.onDrawerSlide(drawerView, 0);
                Log.d(TAG, "Drawer Open");
            }

            /** Called while the drawer slides; the offset is ignored. */
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Every slide offset is replaced by 0, so the indicator never animates toward an
                // arrow while the drawer moves.
                super.onDrawerSlide(drawerView, 0);
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // getSupportActionBar() is non-null only after setSupportActionBar; prepareApp sets the
        // toolbar before calling this.
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }


    /**
     * Positions are handed out in list order by nbLeftEntry. For a site showing site info and
     * conditions, with webcam and livestream hidden and two shown blocks: change site 0, site info
     * 1, conditions 2, blocks 3 and 4, notifications 5, contact 6, about 7, bug report 8.
     */
    private void prepareLeftMenu() {
        int nbLeftEntry = 0;
        // Entries the site does not show keep no position from the previous site
        indexSiteInfo = indexConditions = indexWebcam = indexLivestream = -1;

        // Rebuilds the toggle as well, so the drawer listener matches the freshly built list.
        prepareLeftDrawerMenu();

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        ArrayList<DrawerItem> items = new ArrayList<>();
        items.add(new DrawerItem(getResources().getString(R.string.leftNavChangeSite), R.drawable.ic_mt_logo, true));
        // Change site is always the first entry, at position 0.
        indexChangeSite = nbLeftEntry;
        nbLeftEntry++;
        // Site info
        if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().isShowSiteInfo()) {
            // The icon name is built from the site's image name, lowercased and trimmed; " WH1080
            // " becomes "ic_mt_station_wh1080". getIdentifier returns 0 when no such drawable
            // exists, which selects the fallback below.
            int resID = getResources().getIdentifier("ic_mt_station_" + MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getImg().toLowerCase().trim(), "drawable", getPackageName());
            if (resID == 0) {
                resID = R.drawable.ic_mt_station_wh1080;
            }

            items.add(new DrawerItem(getResources().getString(R.string.leftNavSite), resID, true));
            indexSiteInfo = nbLeftEntry;
            nbLeftEntry++;
        }

        // Current conditions
        if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().isShowConditions()) {
            if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getCurrentUnits().isLoaded()) {
                items.add(new DrawerItem(getResources().getString(R.string.leftNavConditions), R.drawable.ic_mt_units, true));
            } else {
                // An entry whose content is missing is still added with its flag false and still
                // takes a position, so later indices stay aligned with the list rows.
                items.add(new DrawerItem(getResources().getString(R.string.leftNavConditions), R.drawable.ic_mt_units, false));
            }

            indexConditions = nbLeftEntry;
            nbLeftEntry++;
        }

        if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().isShowWebcam()) {
            if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getWebcamURL() != null && !MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getWebcamURL().equals("")) {
                items.add(new DrawerItem(getResources().getString(R.string.leftNavWebcam), R.drawable.ic_mt_webcam, true));
            } else {
                items.add(new DrawerItem(getResources().getString(R.string.leftNavWebcam), R.drawable.ic_mt_webcam, false));
            }
            indexWebcam = nbLeftEntry;
            nbLeftEntry++;
        }

        if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().isShowLivestream()) {
            if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getLivestreamURL() != null && !MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getLivestreamURL().equals("")) {
                items.add(new DrawerItem(getResources().getString(R.string.leftNavLivestream), R.drawable.ic_mt_livestream, true));
            } else {
                items.add(new DrawerItem(getResources().getString(R.string.leftNavLivestream), R.drawable.ic_mt_livestream, false));
            }
            indexLivestream = nbLeftEntry;
            nbLeftEntry++;
        }


        // Blocks (only the ones set to be shown get a menu entry)
        if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().isShowBlocks()) {
            // Only blocks marked to be shown get a row and a stored position, so positions stay
            // consecutive over the shown blocks.
            for (int i = 0; i < MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getBlocks().size(); i++) {
                if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getBlock(i + 1).isShow()) {
                    Bitmap icon = IconManager.getInstance().getIcon(MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getBlock(i + 1).getIcon(), MTUtils.getInstance().getCurrentSite());
                    items.add(new DrawerItem(MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getBlock(i + 1).getTitle(), icon, true));
                    MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getBlock(i + 1).setIndex(nbLeftEntry);
                    nbLeftEntry++;
                }
            }
        }
        // Marks this site's blocks as carrying positions; resume() rebuilds the menu only when
        // this flag reads false.
        MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().setBlocksIndexed(true);
        // Notifications
        if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().isShowNotifications()) {
            items.add(new DrawerItem(getResources().getString(R.string.leftNavNotifications), R.drawable.ic_notifications_black_24dp, true));
        } else {
            items.add(new DrawerItem(getResources().getString(R.string.leftNavNotifications), R.drawable.ic_notifications_black_24dp, false));
        }
        // The notifications row takes a position whether or not the site shows notifications; only
        // its flag differs.
        indexNotifications = nbLeftEntry;
        nbLeftEntry++;

        // Added with its flag false, and its position is recorded in indexContact, which
        // selectItem does not compare against.
        items.add(new DrawerItem(getResources().getString(R.string.leftNavContact), R.drawable.ic_contact_mail_black_18px, false));
        indexContact = nbLeftEntry;
        nbLeftEntry++;

        items.add(new DrawerItem(getResources().getString(R.string.leftNavAbout), R.drawable.ic_info_outline_black_24px, true));
        indexAbout = nbLeftEntry;
        nbLeftEntry++;

        items.add(new DrawerItem(getResources().getString(R.string.leftNavBugReport), R.drawable.ic_bug_report_black_24px, true));
        // The last row, so the counter is not advanced after it.
        indexBugReport = nbLeftEntry;


        // The adapter gets the items in the same order as the index fields, which is what makes a
        // tapped position map back to its entry.
        mDrawerList.setAdapter(new DrawerListAdapter(this, items));

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    /**
     * Needs setContentView to have run, since the web view and swipe layout are looked up by id.
     */
    private void prepareWebView() {
        Log.d(TAG, "Preparing WebView");
        webview = (WebView) findViewById(R.id.webview);
        // Show zoom in and out
        webview.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webview.getSettings().setDisplayZoomControls(false);

        mySwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        mySwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "Refreshing page" + webview.getUrl());
                // Reload keeps the current URL, including one the user navigated to inside the
                // page, rather than reloading the site's start URL.
                webview.reload();
                // Don't forget to stop the swipe refresh icon after refresh is complete
                // If it's still needed after 5s then still spinning
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Fallback stop after 5000 ms in case the page never reports finishing;
                        // onPageFinished usually stops the spinner sooner.
                        mySwipeRefreshLayout.setRefreshing(false);
                    }
                }, 5000);
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.d("WebView", cmsg.message() + " -- From line "
                        + cmsg.lineNumber() + " of "
                        + cmsg.sourceId());
                // Returning true marks the console message as handled after it is logged.
                return true;
            }
            public void onProgressChanged(WebView view, int progress) {
            // loading the given URL
            setProgress(progress * 100);
        }
        });
        webview.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends a pull-to-refresh spinner on every finished page, including loads not
                // started by a swipe.
                mySwipeRefreshLayout.setRefreshing(false);
                String cookies = CookieManager.getInstance().getCookie(url);
                Log.d(TAG, "Page Finished  - Cookie : " + cookies);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w(TAG, "Error in page " + failingUrl + " Code = " + errorCode + " : " + description);
            }
        });

        // Identifies the app with a fixed prefix and the version that checkVersion stored, which
        // is why prepareApp runs checkVersion before this method.
        webview.getSettings().setUserAgentString("Jalvanex App " + MTUtils.getInstance().getVersion());

        webview.getSettings().setJavaScriptEnabled(true);

        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        // Lets page scripts open new windows without a user gesture.
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);


        try {
            // The mixed-content setter is reached by reflection, and any failure is caught and
            // logged, leaving the web view's default mixed-content handling in place.
            Method m = WebSettings.class.getMethod(
                    "setMixedContentMode", int.class);
            if (m == null) {
                Log.w(TAG, "Main WebView Error getting setMixedContentMode method");
            } else {
                m.invoke(webview.getSettings(), WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                Log.d(TAG, "Main WebView Successfully set MIXED_CONTENT_COMPATIBILITY_MODE");
            }
        } catch (Exception e) {
            Log.e(TAG, "Main WebView Error calling setMixedContentMode: "
                    + e.getMessage(), e);
        }


        // Removes the overscroll glow and bounce at the page edges.
        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);

        Log.d(TAG, "WebView prepared");
    }

    /**
     * Offers the new-version dialog only when all four conditions hold: the latest version was
     * retrieved (not "0"), it differs from the installed version name, the reminder preference is
     * on, and no installer package is recorded. For example, installed "1.2" and latest "1.3"
     * differ, so the dialog shows for a sideloaded install.
     */
    private void checkVersion() {
        // Check whether a newer version is available
        String versionName;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
            MTUtils.getInstance().setVersion(versionName);
            Log.d(TAG, "Version is " + MTUtils.getInstance().getVersion());
            String latestVersion = MTUtils.getInstance().getLatestVersion();

            // Check installer
            String installer;
            // getInstallerPackageName returns null when the system has no record of which app
            // installed this package.
            installer = getPackageManager().getInstallerPackageName(getPackageName());
            Log.d(TAG, "Package installer is " + installer);

            if (!latestVersion.equals("0")) {
                // Got new latest version
                if (MTUtils.getInstance().getVersion().compareTo(latestVersion) != 0) {
                    Log.d(TAG, "A new version should be downloaded");
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    // The reminder defaults to on when the preference has never been set.
                    if (preferences.getBoolean("reminder_new_version", true)) {
                        Log.d(TAG, "User enabled the new version reminder");
                        if (installer == null) {
                            prepareNewVersionDialog();
                            displayNewVersionDialog();
                        }
                    } else {
                        Log.d(TAG, "User disabled the new version reminder");
                    }
                }
            } else {
                Log.w(TAG, "Latest Version has not been correctly retrieved");

            }
        } catch (PackageManager.NameNotFoundException e) {

            // A missing own package only prints the stack trace; no version is stored in that
            // case.
            e.printStackTrace();
        }
    }


    /**
     * Restarts the activity with the same intent so that the new locale applies to every view.
     */
    public void changeLanguage(String targetLang) {
        Log.i(TAG, "Changing language to " + targetLang);
        Locale locale = new Locale(targetLang);
        MTUtils.setLocale(locale);
        Intent intent = getIntent();
        this.finish();
        startActivity(intent);
        // Important to avoid looping
        MTUtils.getInstance().setAppLanguageChanged(false);
        Log.i(TAG, "Locale changed to " + targetLang);
    }


    public void goOffline() {
        Log.w(TAG, "Device connectivity lost, going offline");

        // Shows the full-screen offline dialog on top of whatever is displayed; the screen behind
        // keeps its state.
        showNoInternet(this);
    }


    /**
     * After an offline start, this builds the screen here and starts the prefetch; the "Site
     * Prefetched" broadcast then completes the load through resume().
     */
    public void goOnline() {
        Log.w(TAG, "Device connectivity reacquired, going online");

        if (!isInitialized) {
            Log.w(TAG, "App was started when offline. Initialize it again");
            // prepareApp sets the old site to 0, so the resume() that follows runs changeSite for
            // any current site other than 0.
            prepareApp();
            // Then as after an online start: the drawer icon, and the prefetch whose broadcast
            // runs resume(), which loads the page.
            mDrawerToggle.syncState();
            AsyncTask.execute(prefetchCurrentSite);
        }

        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }

    }


    /**
     * Order matters: checkVersion stores the version that prepareWebView puts in the user agent,
     * setContentView must precede the view lookups, and setSupportActionBar must precede
     * prepareLeftDrawerMenu, which uses the action bar.
     */
    public void prepareApp() {
        Log.i(TAG, "Preparing application");

        checkVersion();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        MTUtils.getInstance().setProgressBar((ProgressBar) findViewById(R.id.progress_bar));
        MTUtils.getInstance().setProgressText((TextView) findViewById(R.id.progress_text));

        prepareLeftDrawerMenu();

        prepareWebView();
        // Resetting the old site to 0 forces the next resume() to rebuild the drawer, dialogs and
        // page through changeSite, unless the current site is 0.
        MTUtils.getInstance().setOldSite(0);
        isInitialized = true;
        Log.i(TAG, "Application is now initialized");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "OnCreate called");
        // The connectivity receiver is registered before the network check, so it can react when a
        // connection appears after an offline start.
        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mReceiver = new NetworkStateReceiver(this);
        registerReceiver(mReceiver, filter);
        MTLocation.getInstance().initLocation(this);

        // Offline, only the receiver and location setup happen; the layout is not even set until
        // goOnline runs prepareApp.
        if (isNetworkAvailable()) {
            prepareApp();

        } else {
            // No connection available
            Log.w(TAG, "Device is currently offline");
            isInitialized = false;
        }

        Log.w(TAG, "OnCreate Completed");
    }


    @Override
    protected void onDestroy() {
        Log.w(TAG, "OnDestroy called");
        super.onDestroy();
        // Unregisters the receiver registered in onCreate; notiUpdateReceiver is handled by
        // onPause instead.
        unregisterReceiver(mReceiver);

    }


    private void loadInWebview(String url) {
        // Stops any load still in progress so that an earlier page cannot finish after the new one
        // starts.
        webview.stopLoading();
        Map<String, String> extraHeaders = new HashMap<>();
        // A fixed Referer header goes with this load only; navigation inside the page is not
        // affected.
        extraHeaders.put("Referer", "http://www.weather-portal.example/app/");
        webview.loadUrl(url, extraHeaders);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ACCESS_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Location is set up again and queried only when MTLocation reports itself
                    // initialized.
                    if (MTLocation.getInstance().isInit()) {
                        MTLocation.getInstance().initLocation(this);
                        MTLocation.getInstance().getUserLocation();
                    }

                } else {
                    Toast.makeText(this, getResources().getString(R.string.need_location_msg), Toast.LENGTH_SHORT).show();
                }
                return;
            }

        }
    }


    /**
     * Rebuilds everything that depends on the site: notifications of the old site are hidden, the
     * drawer and every dialog builder are rebuilt so that titles, indices and content match the
     * new site, then the page, title and toolbar icons are updated.
     */
    private void changeSite(int oldSite) {
        Log.i(TAG, "Changing Site to " + MTUtils.getInstance().getCurrentSite() + " from " + oldSite);

        //Update Notifications
        MTUtils.getInstance().hideNotifications(oldSite);

        Log.i(TAG, "Changing Site units update");
        Log.i(TAG, "Site has been changed to " + MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getPageName());

        Log.d(TAG, "Changing Site preparing leftmenu dialogs");
        prepareLeftMenu();
        prepareWebcam();
        prepareConditions();
        prepareSiteInfo();
        // Dismisses any open bug-report dialog as part of rebuilding it.
        prepareBugReportDialog();
        prepareAbout();
        prepareNotificationsDialog();
        Log.i(TAG, "Changing Site dialogs prepared");

        // Site has changed needs to reload page and icons
        Log.i(TAG, "Webview will load now " + MTUtils.getInstance().getCurrentSiteUrl());

        // Loads the new site's start URL, dropping whatever page was shown for the old site.
        loadInWebview(MTUtils.getInstance().getCurrentSiteUrl());
        MTUtils.getInstance().sendGAEvent("Site", "Load");
        setTitle(MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getPageName());
        // Update favorite icon
        updateFavorite();
        updateNotificationsCount();


        MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).updateLastSelected();
        // Recording the current site as the old site makes later resumes skip changeSite until the
        // site changes again.
        MTUtils.getInstance().setOldSite(MTUtils.getInstance().getCurrentSite());
    }


    /**
     * Marking the app as not visible here pairs with setting it visible in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (notiUpdateReceiver != null) {
            unregisterReceiver(notiUpdateReceiver);
        }
        MTUtils.getInstance().setAppVisible(false);
        Log.w(TAG, "OnPause called");

    }

    /**
     * Runs on the main thread once the prefetch broadcast arrives. When online, it applies unit or
     * language changes, switches site if needed, rebuilds the drawer if its block positions were
     * cleared, runs any pending notification action and updates the badge. Whether online or not,
     * it always ends by dismissing progress and accepting touches again.
     */
    public void resume() {
        Log.i(TAG, "Resuming MainActivity");

        if (isNetworkAvailable()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MTCache.getInstance().getContext());

            //If return from settings activity - and no change has been made, then stop.
            if ((MTUtils.getInstance().hasUserUnitsChanged() || MTUtils.getInstance().isSiteLanguageChanged()) && MTUtils.getInstance().getCurrentSite() == MTUtils.getInstance().getOldSite()) {
                if (MTUtils.getInstance().hasUserUnitsChanged()) {
                    Log.i(TAG, "Units have changed. Updating");
                }
                if (MTUtils.getInstance().isSiteLanguageChanged()) {
                    Log.i(TAG, "Site Language has changed. Updating");
                }
                // Reached only when units or site language changed and the site stayed the same; a
                // site switch is handled by changeSite below.
                MTUtils.getInstance().updateUserUnits();

            } else {
                Log.i(TAG, "Units have not changed. No need to update");
            }
            // The sitesList preference is logged with "0" as the default when it has never been
            // set.
            Log.i(TAG, "Current Site Id  " + preferences.getString("sitesList", "0"));

            // Reload website here if site changed
            if (MTUtils.getInstance().getCurrentSite() == MTUtils.getInstance().getOldSite()) {
                Log.d(TAG, "No change needed in webview");
            } else {
                changeSite(MTUtils.getInstance().getOldSite());
            }

            // prepareLeftMenu sets this flag, so the menu is rebuilt here only when something has
            // cleared it since.
            if (!MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().isBlocksIndexed()) {
                Log.d(TAG, "Left Menu is not prepared after reloading Settings");
                prepareLeftMenu();
            }

            // checkAction must come before takeAction because it fills the pending action that
            // takeAction consumes.
            checkAction(getIntent());
            // Read once, so later resumes do not run the notification's action again
            getIntent().removeExtra("EventId");
            takeAction();

            updateNotificationsCount();
            // Hides the current site's notifications once the user is looking at that site.
            MTUtils.getInstance().hideNotifications(MTUtils.getInstance().getCurrentSite());


        }
        //Stop progress bar
        MTUtils.getInstance().dismissProgress();
        // Lifts the touch block that onResume set before the prefetch; because it sits outside the
        // network check, it also runs when offline.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    }

    /**
     * Passed to AsyncTask.execute, so it runs off the main thread; its completion is reported by
     * the "Site Prefetched" broadcast handled in NotificationUpdateReceiver.
     */
    private final Runnable prefetchCurrentSite = new Runnable() {
        @Override
        public void run() {
            // Prefetch current user site
            MTUtils.getInstance().prefetchSite(MTUtils.getInstance().getCurrentSite());
        }
    };

    /**
     * Each resume repeats the whole cycle: register the receiver, block touches, start the
     * prefetch. The screen stays untouchable until resume() runs from the broadcast.
     */
    @Override
    protected void onResume() {
        Log.w(TAG, "OnResume called");
        MTUtils.getInstance().setAppVisible(true);

        // Check whether app language has been changed. If yes then reload activity
        if (MTUtils.getInstance().isAppLanguageChanged()) {
            Log.i(TAG, "App Language Changed. Updating");

            // After changeLanguage finishes this instance, the rest of this method still runs for
            // it, while the restarted activity goes through its own onResume.
            changeLanguage(MTUtils.getInstance().getAppLanguage());
        }

        if (notiUpdateReceiver == null) {
            notiUpdateReceiver = new NotificationUpdateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("New Notifications");
        intentFilter.addAction("Site Prefetched");
        // Registered before the prefetch starts, so the "Site Prefetched" broadcast cannot arrive
        // before the receiver is listening.
        registerReceiver(notiUpdateReceiver, intentFilter);

        Log.d(TAG, "Launching Prefetch");
        // Block touches while prefetching
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Background task
        AsyncTask.execute(prefetchCurrentSite);

        Log.w(TAG, "OnResume completed");
        super.onResume();
    }

    /**
     * Maps the pending action name to a drawer position and opens it. Fixed names are checked
     * first, then block names, and the last match wins. For example, action "Webcam" with
     * indexWebcam 2 calls selectItem(2, params); an entry not in the drawer leaves -1, and nothing
     * opens.
     */
    private void takeAction() {
        //Performed action
        if (currentAction != null && !currentAction.equals("")) {
            Log.i(TAG, "Action from notification : will now open " + currentAction);
            int index = -1;
            if (currentAction.equals("SiteInfo")) {
                index = indexSiteInfo;
            }
            if (currentAction.equals("Conditions")) {
                index = indexConditions;
            }
            if (currentAction.equals("Livestream")) {
                index = indexLivestream;
            }
            if (currentAction.equals("Webcam")) {
                index = indexWebcam;
            }
            for (int i = 0; i < MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getBlocks().size(); i++) {

                Block block = MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).getSettings().getBlock(i + 1);
                if (block != null && block.getName().equals(currentAction)) {
                    // A block whose name equals the action overrides any fixed-name match found
                    // above.
                    index = block.getIndex();
                }
            }

            Log.d(TAG, currentAction + " position in menu is " + index);

            if (index != -1) {
                selectItem(index, currentParams);
            }
        }
        // Cleared whether or not anything opened, so one notification triggers its action at most
        // once.
        currentAction = "";
        currentParams = "";
    }

    /**
     * For an intent carrying an EventId, this finds that event in the current site's notification
     * events, marks it read and, if its notification has an action, stores the action and
     * parameters for takeAction. Without an EventId, the pending action is left unchanged.
     */
    private void checkAction(Intent i) {
        // Check if this was accessed through a notification
        int eventId = i.getIntExtra("EventId", -1);
        // Senders put the event's site under "SiteId". When it is missing, the current site is
        // used.
        int currentSite = i.getIntExtra("SiteId", MTUtils.getInstance().getCurrentSite());

        if (eventId != -1) {
            Log.i(TAG, "Coming from Notification " + eventId + " SiteId " + currentSite);

            // Check for action to trigger
            ArrayList<MTNotificationEvent> events = MTUtils.getInstance().getNotificationEvents(MTUtils.getInstance().getCurrentSite());
            for (int iIndex = 0; iIndex < events.size(); iIndex++) {
                MTNotificationEvent event = events.get(iIndex);

                // Event ids are compared against every event in the list, so a duplicate id is
                // marked read for each match, and the last match's action wins.
                if (event.getId() == eventId) {
                    // Mark the notification event as read
                    MTUtils.getInstance().markEventAsRead(event);

                    // Get notification action
                    MTNotification notification = MTUtils.getInstance().getSiteById(currentSite).getSettings().getNotification(event.getNotificationId());
                    if (notification != null) {
                        if (notification.getAction() != null) {
                            currentAction = notification.getAction();
                            currentParams = notification.getParams();
                            Log.d(TAG, "The action  " + currentAction + " will be performed with parameters " + currentParams);
                        }
                    }

                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "New intent" + intent.getAction());
        // Determine which action to take so it can be executed
        checkAction(intent);
        // Storing the new intent lets the resume() after the prefetch read it through getIntent().
        setIntent(intent);
    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline, like a network that is present but not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "Option Menu Creation");
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mMenu = menu;
        // Both icons are updated as soon as the menu exists, since earlier calls found mMenu null
        // and did nothing.
        updateFavorite();
        updateNotificationsCount();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows a filled star for a favorite site and an outlined star otherwise; it does nothing
     * before the menu exists or when the item is missing.
     */
    public void updateFavorite() {
        Log.d(TAG, "Updating Favorite Icon");
        if (mMenu != null) {
            MenuItem favoriteIcon = mMenu.findItem(R.id.action_favorite);
            if (favoriteIcon != null) {
                Log.d(TAG, "FavoriteIcon is not null");
                if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).isFavorite()) {
                    favoriteIcon.setIcon(R.drawable.ic_star_yellow_24dp);
                } else {
                    favoriteIcon.setIcon(R.drawable.ic_star_border_white_24dp);
                }
            } else {
                Log.d(TAG, "FavoriteIcon is NULL");
            }
        }
    }


    /**
     * Writes the current site's count of unviewed notification events into the badge layer of the
     * notifications icon; a count of 0 is still set, as the string "0".
     */
    public void updateNotificationsCount() {
        Log.d(TAG, "Updating Notifications Icon");
        if (mMenu != null) {
            MenuItem notificationsIcon = mMenu.findItem(R.id.action_notifications);
            if (notificationsIcon != null) {

                // Assumes the menu item's icon is a LayerDrawable containing a layer with the
                // badge id; another drawable type would fail this cast.
                LayerDrawable icon = (LayerDrawable) notificationsIcon.getIcon();

                // Update LayerDrawable's BadgeDrawable
                Drawable drawable = icon.findDrawableByLayerId(R.id.ic_notifications_count);
                MTCountDrawable badge;

                // Reuse drawable if possible
                if (drawable != null && drawable instanceof MTCountDrawable) {
                    badge = (MTCountDrawable) drawable;
                } else {
                    badge = new MTCountDrawable(this);
                }
                int notificationCount = MTUtils.getInstance().getUnviewedNotificationEventsCount(MTUtils.getInstance().getCurrentSite());
                Log.d(TAG, "There is " + notificationCount + " notifications not viewed");
                badge.setCount(Integer.toString(notificationCount));
                // mutate() gives this icon its own drawable state, so swapping the badge layer
                // does not change other drawables built from the same resource.
                icon.mutate();
                icon.setDrawableByLayerId(R.id.ic_notifications_count, badge);
            } else {
                Log.d(TAG, "Notifications is NULL");
            }
        }
    }

    /**
     * Settings is checked first, then the toggle handles the home button, then favorite and
     * notifications.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Log.d(TAG, "Settings icon pressed");
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        // Returns true when the item was the home button, which the toggle uses to open or close
        // the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            Log.d(TAG, "Menu Left icon pressed");
            return true;
        }
        // Flips the current site's favorite flag and redraws the star; unlike the other items, it
        // then falls through to the superclass call.
        if (id == R.id.action_favorite) {
            if (MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).isFavorite()) {
                MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).setFavorite(false);
            } else {
                MTUtils.getInstance().getSiteById(MTUtils.getInstance().getCurrentSite()).setFavorite(true);
            }
            updateFavorite();
        }
        if (id == R.id.action_notifications) {
            Log.d(TAG, "Notifications icon pressed");
            startActivity(new Intent(this, NotificationsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The toggle is null after an offline start, when prepareApp has not yet run, so syncing is
     * skipped then.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }


    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * Forwards the tapped row's position to selectItem with no parameters.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }


    /**
     * Handles the two actions registered in onResume on the main thread. "New Notifications" only
     * refreshes the badge, and "Site Prefetched" completes the resume cycle.
     */
    private class NotificationUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is never null here, since the receiver only gets intents whose action
            // matched its filter.
            if (action.equals("New Notifications")) {
                // Update the UI while the app is visible
                Log.d(TAG, "Received a New Notifications intent from MTJobService");

                updateNotificationsCount();
            }

            if (action.equals("Site Prefetched")) {
                Log.d(TAG, "Received a PREFETCHED notification");
                // Finish resuming once the site has been prefetched
                resume();
            }
        }
    }
}
