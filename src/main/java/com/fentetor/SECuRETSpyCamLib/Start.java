/*
 * Runs the launch screen in front of the camera activity camtest01. It creates the storage folders
 * and builds a layout whose visible sections depend on which Settings product check is true. It
 * runs license and EULA checks before the Start button is enabled, then opens camtest01 for a
 * result. onResume reloads settings from one private preferences file, may switch Wi-Fi on, and
 * starts a Wi-Fi status worker whose reports reach the views through mHandler. A mini gallery is
 * filled by a GalleryThread that writes the shared mImagePaths and mImages lists off the UI
 * thread, ImagesAdapter reads those lists to draw thumbnails, and onPause stops both workers
 * through their isActive flags.
 */
package com.fentetor.SECuRETSpyCamLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fentetor.Common.GeneralUtils;
import com.fentetor.Common.MemoryUtils;
import com.fentetor.Common.StaticWraps;
import com.fentetor.Fentetor.R;
import com.fentetor.ValidateCopy.IValidateCopyCallback;
import com.fentetor.ValidateCopy.ValidateCopy;
import com.fentetor.Web.WiFiStatusThread;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Start extends Activity {
	
	private static final String TAG = "Start";
																	
	/**
	 * Request codes for startActivityForResult. onActivityResult only acts on ACTIVITY_START; a
	 * return from the settings screen with ACTIVITY_SETTINGS does nothing there.
	 */
	private static final int ACTIVITY_START = 0;
	private static final int ACTIVITY_SETTINGS = 1;
		
	/**
	 * Options menu item ids, offset from Menu.FIRST so they are distinct; onMenuItemSelected
	 * switches on these values.
	 */
	private static final int SETTINGS_ID = Menu.FIRST;
	private static final int UPGRADE_ID = Menu.FIRST + 1;
	private static final int HELP_ID = Menu.FIRST + 2;
	private static final int ABOUT_ID = Menu.FIRST + 3;
	private static final int MORE_APPS_ID = Menu.FIRST + 4;
	
	/**
	 * Intent extra key under which the last IP address reported by the Wi-Fi status worker is
	 * handed to camtest01 on a normal start.
	 */
	public static final String BUNDLE_IP = "bundle_ip";

	/**
	 * Set only when loadSettings itself switched Wi-Fi on. onDestroy checks it, so Wi-Fi the user
	 * had already enabled is not turned off.
	 */
	private boolean mAppEnabledWiFi = false;

	/**
	 * Records that the Start button was enabled. initUI rebuilds the layout with the button
	 * disabled, so it uses this flag to enable it again.
	 */
	private boolean mStartEnabled = false;
	/**
	 * Stays false until the first onResume completes. This keeps initUI from calling loadSettings
	 * during onCreate, since onResume loads the settings anyway.
	 */
	private boolean mResumedOnce = false;
	
	/**
	 * Cached preference values, refreshed by loadSettings on every resume (mAutoDim is also read
	 * directly on auto-start).
	 */
	private boolean mAutoDim;
	private boolean mQuickStart;
	private boolean mExitOnBack;
	private boolean mShowWarning;

	private String mPort;
	private String mAudPort;
	/**
	 * Starts as "-" and is replaced by the trimmed IP reported through MyWiFiStatusThread.
	 */
	private String mIPAddress;

	/**
	 * Latest Wi-Fi status worker; a new one is created on each resume for the streaming products,
	 * and onPause clears its isActive flag.
	 */
	private MyWiFiStatusThread mWThr;
	
	/**
	 * Created on the UI thread in onCreate, so runnables posted to it run on the UI thread; used
	 * for status updates and for driving ValidateCopy.
	 */
	private Handler mHandler;	
	private ValidateCopy mValidateCopy;
	private IValidateCopyCallback mValidateCopyCallback;

	/**
	 * Gallery state. The Actual size is the gallery view's size minus padding; the Scale size is
	 * the clamped thumbnail size that every thumbnail helper uses.
	 */
	private boolean mShowGallery;	
	private boolean mPreCacheImages;
	private boolean mLoadedImages = false;	
	/**
	 * Number of gallery slots, parsed from a string preference. ImagesAdapter.getCount returns it
	 * as is, and GalleryThread pads mImagePaths up to it.
	 */
	private int mImageCount;
	private int mGalleryActualHeight;
	private int mGalleryActualWidth;
	private int mGalleryImageMinHeight;
	private int mGalleryImageMaxHeight;
	private int mGalleryImageMaxWidth;
	private int mGalleryScaleHeight;
	private int mGalleryScaleWidth;
	/**
	 * Position last selected in the gallery; loadImages restores it before starting a reload.
	 */
	private int mSelectedImage;
	/**
	 * Filled by GalleryThread and read by ImagesAdapter and onImageClick. When pre-caching is on,
	 * mImages holds one bitmap per entry in mImagePaths, at the same index.
	 */
	private List<String> mImagePaths;
	private List<Bitmap> mImages;
	/**
	 * Placeholder bitmaps built once in onCreate: mRefresh for slots not loaded yet, mEmpty for
	 * empty or undecodable slots, mVideo for videos without a thumbnail, mManifest for manifest
	 * files.
	 */
	private Bitmap mRefresh;
	private Bitmap mEmpty;
	private Bitmap mVideo;
	private Bitmap mManifest;
	private ImagesAdapter mImagesAdapter;	
	/**
	 * Thread running mGThr; loadImages joins it before starting a replacement, so only one
	 * GalleryThread fills the lists at a time.
	 */
	private Thread mThread;
	private GalleryThread mGThr;

	/**
	 * Sets up state, folders and layout. Without the auto-start extra it starts the license chain,
	 * which decides when Start is enabled. With the extra, it enables Start at once and opens
	 * camtest01 with the auto-start and auto-dim extras.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// remove the title bar before API level 11
		if (Integer.parseInt(Build.VERSION.SDK) < 11) {
			// Build.VERSION.SDK is a string, hence the parse. The window feature has to be
			// requested before initUI calls setContentView further down.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler();
		mWThr = null;
		mGThr = null;
		
		mImagesAdapter = new ImagesAdapter(this);
		mImages = new ArrayList<Bitmap>();		
		mImagePaths = new ArrayList<String>();
		mSelectedImage = 0;
		// The scale size starts at the maximum dimensions, so the placeholders created below are
		// scaled to the largest thumbnail; GalleryThread later narrows it to the measured gallery.
		mGalleryScaleHeight = getResources()
		.getDimensionPixelSize(R.dimen.gallery_image_max_height);
		mGalleryScaleWidth = getResources()
		.getDimensionPixelSize(R.dimen.gallery_image_max_width);
		mGalleryImageMinHeight = getResources()
		.getDimensionPixelSize(R.dimen.gallery_image_min_height);
		mGalleryImageMaxHeight = getResources()
		.getDimensionPixelSize(R.dimen.gallery_image_max_height);
		mGalleryImageMaxWidth = getResources()
		.getDimensionPixelSize(R.dimen.gallery_image_max_width);
		mGalleryActualHeight = 0;
		mGalleryActualWidth = 0;		
		// These calls must follow the scale fields, because createImageForGallery(int) scales to
		// mGalleryScaleHeight and mGalleryScaleWidth.
		mRefresh = createImageForGallery(R.drawable.refresh_large);
		mEmpty = createImageForGallery(R.drawable.camera_large);			
		mVideo = createImageForGallery(R.drawable.video_large);			
		mManifest = createImageForGallery(R.drawable.manifest_large);						
		
		mIPAddress = "-";
		
		// A failure to create the capture folder only shows a toast; startup continues either way.
		if (!MemoryUtils.createDirectory(MemoryUtils.externalMemoryName()+
				Settings.getFolder(this))) {
			Toast.makeText(
					Start.this,
					getResources().getString(R.string.cannot_create_directory),
					Toast.LENGTH_LONG).show();
		}
		// When isSpyCamWildlifeProduct is true, manifest and notification folders are also created
		// under external storage, each with its own failure toast.
		if (Settings.isSpyCamWildlifeProduct(this)) {
			// create the manifest directory
			if (!MemoryUtils.createDirectory(MemoryUtils.externalMemoryName()+
					Settings.getManifestFolder(this))) {
				Toast.makeText(
						Start.this,
						getResources().getString(R.string.cannot_create_directory),
						Toast.LENGTH_LONG).show();
			}
			
			// create the notification directory
			if (!MemoryUtils.createDirectory(MemoryUtils.externalMemoryName()+
					Settings.getNotificationFolder(this))) {
				Toast.makeText(
						Start.this,
						getResources().getString(R.string.cannot_create_directory),
						Toast.LENGTH_LONG).show();
			}			
		}
	
		Settings.updateSettings(this);

		initUI();
		
		// Starts with the generic update text, and the first matching product check replaces it.
		// The checks run in a fixed order, so if two were true the earlier one would win.
		String updateText = getResources().getString(R.string.update_text);
		if (Settings.isLiveStreamProduct(this)) {
			updateText = getResources().getString(R.string.update_text_live_stream);
		}
		else
		if (Settings.isRemoteControlProduct(this)) {
			updateText = getResources().getString(R.string.update_text_remote_control);
		}
		else
		if (Settings.isGroovyCamProduct(this)) {
			updateText = getResources().getString(R.string.update_text_groovy_cam);
		}
		else
		if (Settings.isBabyCamProduct(this)) {
			updateText = getResources().getString(R.string.update_text_baby_cam);
		}
		else
		if (Settings.isBabyCamReceiverProduct(this)) {
			updateText = getResources().getString(R.string.update_text_baby_cam_receiver);
		}
		
		// With no extras in the launching intent, auto_start stays false and the license path
		// runs.
		Bundle b = getIntent().getExtras();
		boolean auto_start = false;
		if (b!=null) {
			auto_start = b.getBoolean(getResources().getString(R.string._autoStartModeKey));
		}		
		
		// The outer thread only posts back to mHandler, so ValidateCopy is built and run on the UI
		// thread in a later message. doEULA is tried only if doLicense returns false, and
		// doUpdateText only if both return false. Start is enabled through the callback methods.
		if (auto_start==false) {
			// run the license checks
			final String updateTextValue = updateText;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
			    	mHandler.post(new Runnable() {
						@Override
						public void run() {						
							mValidateCopyCallback = new MyValidateCopyCallback();
							mValidateCopy = new ValidateCopy(
									Start.this,
									mHandler,
									mValidateCopyCallback,
									"SECuRETCamBETASettings",
									getResources().getInteger(R.integer._disChannel),
									Settings.isDemoProduct(Start.this),
									Settings.getSlideLockKey(Start.this),
									updateTextValue,
									false);
							if (mValidateCopy.doLicense()) {
							}
							else
							if (mValidateCopy.doEULA()) {
							}
							else {
								mValidateCopy.doUpdateText();
							}
						}
					});					
				}
			});			
			thread.start();				
		}
	    else {
	    	// Auto-start skips the license check here, so the button is enabled directly.
	    	enableStartButton();
	    }
		
		// loadSettings has not run yet (onResume comes later), so the dim preference is read
		// directly before camtest01 is launched at once.
		if (auto_start) {
			SharedPreferences settings = getSharedPreferences(
					"SECuRETCamBETASettings",
					MODE_PRIVATE);
			mAutoDim = settings.getBoolean(
					getResources().getString(R.string._autoScreenDimKey),
					getResources().getBoolean(R.bool._autoScreenDimDef));
			Intent i = new Intent(this, camtest01.class);
			i.putExtra(
					getResources().getString(R.string._autoStartModeKey),
					true);
			i.putExtra(
					getResources().getString(R.string._autoScreenDimKey),
					mAutoDim);
			startActivityForResult(i, ACTIVITY_START);
		}	
	}
	
    /**
     * setContentView in initUI throws away the old views. initUI then restores the Wi-Fi status,
     * the enabled Start button and the settings from fields.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);        
        initUI();
    }

    /**
     * Inflates the start layout and wires every view. It runs in onCreate and again on each
     * configuration change, so it finishes by reapplying state from mWThr, mStartEnabled and
     * mResumedOnce.
     */
    private void initUI() {
    	setContentView(R.layout.start);	
    	
    	// 3.x update the UI
    	if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
    		// On API 11 and above the title goes to the action bar, with "DEMO" removed from the
    		// app name and trimmed. The in-layout title row and its dividers are hidden.
    		StaticWraps.ActionBarWrap.setTitle(
    				this,
    				getResources().getString(R.string.app_name).
    				replace("DEMO", "").trim());
    		findViewById(R.id.start_vi_title_divider_1)
    		.setVisibility(View.GONE);
    		findViewById(R.id.start_ll_title)
    		.setVisibility(View.GONE);      
    		findViewById(R.id.start_vi_title_divider_2)
    		.setVisibility(View.GONE);    		  		
    	}    	 
    	
    	// On screens wider than max_layout_width the four main sections are narrowed to that
    	// width. For example, a 1280-pixel display with an 800-pixel limit gets sections 800
    	// pixels wide at full parent height.
    	int maxLayoutWidth = getResources()
    	.getDimensionPixelSize(R.dimen.max_layout_width);
    	
    	Display display = getWindowManager().getDefaultDisplay();       
    	int screenWidth = display.getWidth();
    	
    	if (screenWidth>maxLayoutWidth) {
    		LinearLayout.LayoutParams lp = new LinearLayout
    		.LayoutParams(maxLayoutWidth, LinearLayout.LayoutParams.FILL_PARENT);
   	
    		RadioGroup rg = (RadioGroup) findViewById(R.id.start_rg_phonecam_or_webcam);
    		rg.setLayoutParams(lp);
    		
    		LinearLayout ll = (LinearLayout) findViewById(R.id.start_ll_wifi_status);
    		ll.setLayoutParams(lp);
    		
    		LinearLayout ll1 = (LinearLayout) findViewById(R.id.start_ll_remote_control);
    		ll1.setLayoutParams(lp);
    		
    		LinearLayout ll2 = (LinearLayout) findViewById(R.id.start_ll_babycam_receiver);
    		ll2.setLayoutParams(lp);    		            		    		
    	}
    	
		ImageButton settings = (ImageButton) findViewById(R.id.start_bt_settings);
		settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(Start.this, Settings.class);					
				Start.this.startActivityForResult(i, ACTIVITY_SETTINGS);
			}
		});            	    	
    	
		// A tap starts camtest01, showing the warning dialog first if it is enabled; a long press
		// is the quick start. The button begins disabled, and only enableStartButton turns it on.
		final Button start = (Button) findViewById(R.id.start_bt_start);
    	start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A normal start passes quick-start false and the IP last reported by the Wi-Fi
				// worker.
				if (!mShowWarning) {
					Intent i = new Intent(Start.this, camtest01.class);
					i.putExtra(getResources().getString(R.string._quickStartKey),
							false);
					i.putExtra(Start.BUNDLE_IP, mIPAddress);
					Start.this.startActivityForResult(i, ACTIVITY_START);
				}
				else {
					// show the warning message
			    	LayoutInflater factory = LayoutInflater.from(Start.this);
			    	// The checkbox means "don't show again": OK stores the inverse of its state as
			    	// the show-warning preference, then starts camtest01 just like the no-warning
			    	// branch. Cancel only closes the dialog.
			    	View showAgainView = factory.inflate(R.layout.show_again, null);
			    	final CheckBox cb = (CheckBox)showAgainView.findViewById(R.id.show_again_cb_show_again);	
			    	
					final AlertDialog alert = new AlertDialog.Builder(Start.this).create();
					alert.setView(showAgainView);
					alert.setCancelable(true);        		
					alert.setIcon(
							getResources().
							getDrawable(android.R.drawable.ic_dialog_alert));
					alert.setTitle(getResources().getString(R.string.warning));
					alert.setButton(
							getResources().getString(R.string.ok), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();									
									
									// store the user's choice
									SharedPreferences settings = getSharedPreferences(
											"SECuRETCamBETASettings", MODE_PRIVATE);
									SharedPreferences.Editor editor = settings.edit();
									editor.putBoolean(
											getResources().getString(R.string._showWarningOnStartKey), 
											!cb.isChecked());
									// commit writes the preference synchronously before the camera
									// activity is launched.
									editor.commit();
		
									Intent i = new Intent(Start.this, camtest01.class);
									i.putExtra(getResources().getString(R.string._quickStartKey),
											false);
									i.putExtra(Start.BUNDLE_IP, mIPAddress);
									Start.this.startActivityForResult(i, ACTIVITY_START);
								}
							});
					alert.setButton2(
							getResources().getString(R.string.cancel), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});							
					alert.show();			
				}
			}
		});
    	start.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
		    	// Quick start sends quick-start true and no IP extra. The method returns true even
		    	// when quick start is off, so the long press is consumed and no click follows it.
		    	if (mQuickStart) {
			    	Intent i = new Intent(Start.this, camtest01.class);		
			    	i.putExtra(getResources().getString(R.string._quickStartKey), true);
					Start.this.startActivityForResult(i, ACTIVITY_START);		    		
		    	}	    		
				return true;
			}
    	});
    	start.setEnabled(false);
		
		ImageButton help = (ImageButton) findViewById(R.id.start_bt_help);
		help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		   		showHelp();
			}
		});      
		
		// The streaming products show their title image and the Wi-Fi status panel in place of the
		// phonecam/webcam choice.
		if (Settings.isLiveStreamProduct(this) ||
			Settings.isGroovyCamProduct(this) ||
			Settings.isBabyCamProduct(this) ||
			Settings.isBabyCamReceiverProduct(this)) {
			ImageView iv = (ImageView) findViewById(R.id.start_iv_title);
			if (Settings.isLiveStreamProduct(this)) {
				iv.setImageResource(R.drawable.title_live_stream);
			}
			else
			if (Settings.isGroovyCamProduct(this)) {
				iv.setImageResource(R.drawable.title_groovy_cam);
			}
			else
			if (Settings.isBabyCamProduct(this)) {
				iv.setImageResource(R.drawable.title_baby_cam);
			}
			else
			if (Settings.isBabyCamReceiverProduct(this)) {
				iv.setImageResource(R.drawable.title_baby_cam_receiver);
			}
			findViewById(R.id.start_rg_phonecam_or_webcam)
			.setVisibility(View.GONE);
			findViewById(R.id.start_ll_wifi_status)
			.setVisibility(View.VISIBLE);
			
			// The receiver product hides status rows 4 and 5 and shows the remote address and
			// ports it receives from. Tapping either row opens the webcam settings screen.
			if (Settings.isBabyCamReceiverProduct(this)) {		
				findViewById(R.id.start_ll_wifi_status_row_4).setVisibility(View.GONE);
				findViewById(R.id.start_ll_wifi_status_row_5).setVisibility(View.GONE);
				findViewById(R.id.start_ll_babycam_receiver_wrap).setVisibility(View.VISIBLE);
				
				LinearLayout ll = (LinearLayout) findViewById(R.id.start_ll_receiving_from_ip);
				ll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(Start.this, Settings.class);					
						// The "prefScreen" extra holds the key of the preference screen that
						// Settings is asked to open.
						i.putExtra("prefScreen", 
								getResources().getString(R.string._webcamSettingsKey));
						Start.this.startActivityForResult(i, ACTIVITY_SETTINGS);						
					}
				});
				
				LinearLayout ll1 = (LinearLayout) findViewById(R.id.start_ll_receiving_from_ports);
				ll1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(Start.this, Settings.class);					
						i.putExtra("prefScreen", 
								getResources().getString(R.string._webcamSettingsKey));
						Start.this.startActivityForResult(i, ACTIVITY_SETTINGS);						
					}
				});				
			}
			else {
				findViewById(R.id.start_ll_babycam_receiver_wrap).setVisibility(View.GONE);
			}
			findViewById(R.id.start_ll_remote_control)
			.setVisibility(View.GONE);	
		}
		else
		if (Settings.isRemoteControlProduct(this)) {		
			ImageView iv = (ImageView) findViewById(R.id.start_iv_title);
			iv.setImageResource(R.drawable.title_remote_control);
			findViewById(R.id.start_rg_phonecam_or_webcam)
			.setVisibility(View.GONE);	
			findViewById(R.id.start_ll_wifi_status)
			.setVisibility(View.GONE);
			findViewById(R.id.start_ll_remote_control)
			.setVisibility(View.VISIBLE);
			Button bt = (Button) findViewById(R.id.start_bt_photo_sms_format);
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GeneralUtils.showAlert(
							Start.this, 0, null, getResources().
							getString(R.string.photo_sms_format), 
							false, null);					
				}				
			});  
			Button bt1 = (Button) findViewById(R.id.start_bt_photo_sms_example);
			bt1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GeneralUtils.showAlert(
							Start.this, 0, null, getResources().
							getString(R.string.photo_sms_example), 
							false, null);					
				}				
			});
			Button bt2 = (Button) findViewById(R.id.start_bt_video_sms_format);
			bt2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GeneralUtils.showAlert(
							Start.this, 0, null, getResources().
							getString(R.string.video_sms_format), 
							false, null);					
				}				
			});   
			Button bt3 = (Button) findViewById(R.id.start_bt_video_sms_example);
			bt3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GeneralUtils.showAlert(
							Start.this, 0, null, getResources().
							getString(R.string.video_sms_example), 
							false, null);					
				}				
			});			
			findViewById(R.id.start_ll_babycam_receiver_wrap).setVisibility(View.GONE);
		}
		else {
			// All other products show the phonecam/webcam radio group and hide every
			// product-specific panel.
			findViewById(R.id.start_rg_phonecam_or_webcam)
			.setVisibility(View.VISIBLE);
			findViewById(R.id.start_ll_wifi_status)
			.setVisibility(View.GONE);
			findViewById(R.id.start_ll_remote_control)
			.setVisibility(View.GONE);
			findViewById(R.id.start_ll_babycam_receiver_wrap).setVisibility(View.GONE);
		}
		
		// hide the "beta" TextViews if this is not a demo product
		if (!Settings.isDemoProduct(this)) {
			findViewById(R.id.start_tv_beta).setVisibility(View.GONE);
			findViewById(R.id.start_tv_beta_sub).setVisibility(View.GONE);
		}
		
		// The adapter and listeners must be attached after every setContentView, because the
		// earlier Gallery instance is gone.
		Gallery gl = (Gallery) findViewById(R.id.start_gl_gallery);
		gl.setAdapter(mImagesAdapter);
		gl.setOnItemClickListener(onImageClick);
		gl.setOnItemSelectedListener(onImageSelected);
		
		// refresh the Wi-Fi status shown in the rebuilt layout
		if (mWThr!=null) {
			mWThr.doWiFiStatus();
		}
		if (mStartEnabled==true) {
			enableStartButton();
		}
		
		// show the settings as they are now
		if (mResumedOnce) {
			loadSettings();
		}
	}    

	/**
	 * Called from the auto-start path and from the license callbacks noNeed and allow. It also
	 * sets mStartEnabled so a later initUI can enable the rebuilt button.
	 */
	private void enableStartButton() {
		final Button start = (Button) findViewById(R.id.start_bt_start);
    	start.setEnabled(true);
    	mStartEnabled = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Only the live-stream, groovy-cam and baby-cam products turn Wi-Fi off on exit. That
		// requires the auto Wi-Fi off preference, Wi-Fi currently on, and mAppEnabledWiFi showing
		// that this activity switched it on.
		if (Settings.isLiveStreamProduct(this) ||
			Settings.isGroovyCamProduct(this) ||
			Settings.isBabyCamProduct(this)) {
			// if Auto Wi-Fi Off is set, disable Wi-Fi if enabled automatically by
	    	// the app
			SharedPreferences settings = getSharedPreferences(
					"SECuRETCamBETASettings", MODE_PRIVATE);
			if (settings.getBoolean(
					getResources().getString(R.string._autoWifiOffKey), 
					getResources().getBoolean(R.bool._autoWifiOffDef))) {
				WifiManager wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager.isWifiEnabled() && mAppEnabledWiFi)
					wifiManager.setWifiEnabled(false);
			}
		}
		
		// clean up
		mValidateCopy = null;
	}
	
	/**
	 * Reloads preferences first, so mPort is current when a fresh MyWiFiStatusThread is created
	 * for the four streaming products. If construction fails, the error is printed and mWThr keeps
	 * its previous value.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// load saved preferences
		loadSettings();
		
		// start the Wi-Fi status thread for the streaming products
		if (Settings.isLiveStreamProduct(this) ||
			Settings.isGroovyCamProduct(this) ||
			Settings.isBabyCamProduct(this) ||
			Settings.isBabyCamReceiverProduct(this)) {			
			try {        	
	            mWThr = new MyWiFiStatusThread(
	                        this,                         
	                        mPort,
	                        true);
	            Thread t = new Thread(mWThr);
	            t.start();              
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }			
		}
		
		// Set last, so the initUI call in onCreate never loads settings before onResume has.
		mResumedOnce = true;
	}
		
    /**
     * The workers are stopped by clearing their isActive flags, without interrupting or joining.
     * GalleryThread reads its flag between files, so it can finish the file it is on first.
     */
    @Override
    protected void onPause() {
        super.onPause();
      
        if (mWThr!=null) {
            mWThr.isActive = false;
        }
        if (mGThr!=null) {
        	mGThr.isActive = false;
        }
    }	
    
    /**
     * May be called from the status worker thread, so all view updates are posted to mHandler. The
     * views are looked up when the runnable runs, so after initUI the rebuilt layout is the one
     * updated.
     */
    public void setWiFiStatus(
    		final boolean enabled,
    		final boolean connected,
			final String ssid,
			final String ip,
			final String port) {
    	
    	mHandler.post(new Runnable() {
            @Override
            public void run() {
            	// WiFi enabled?
            	ImageView iv = (ImageView)findViewById(R.id.start_iv_wifi_enabled);
            	if (enabled) {
            		iv.setImageResource(R.drawable.on);
            	}
            	else {
            		iv.setImageResource(R.drawable.off);
            	}
            	
            	// WiFi connected?
            	iv = (ImageView)findViewById(R.id.start_iv_wifi_connected);
            	if (connected) {
            		iv.setImageResource(R.drawable.on);
            	}
            	else {
            		iv.setImageResource(R.drawable.off);
            	}            	

            	// SSID
            	TextView tv = (TextView)findViewById(R.id.start_tv_ssid_data);
            	tv.setText(ssid);
            	
            	// IP
            	tv = (TextView)findViewById(R.id.start_tv_ip_data);
            	tv.setText(ip);
            	
            	// PORT
            	tv = (TextView)findViewById(R.id.start_tv_port_data);
            	// port must not be null. Unless it is "-", the video and audio ports are shown
            	// together: port 8080 with mAudPort 8081 displays "8080 & 8081", while "-" is
            	// shown alone.
            	if (!port.equalsIgnoreCase("-"))
            		tv.setText(port+" & "+mAudPort);
            	else
                	tv.setText(port);
            }
    	});
    }
        
	/**
	 * Settings is always added, and on API 11+ it goes into the action bar when there is room.
	 * Upgrade appears only for demo products, and More apps only when the distribution channel
	 * equals the market value. Returning true shows the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
	    MenuItem item = menu.add(
	    		0,
	    		SETTINGS_ID,
	    		0,
	    		getResources().getString(R.string.settings)).
	    	setIcon(android.R.drawable.ic_menu_preferences);
		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
			StaticWraps.ActionBarWrap.setShowAsActionIfRoom(item);
		}	    
		
		if (Settings.isDemoProduct(this)) {
		    item = menu.add(
		    		0,
		    		UPGRADE_ID,
		    		0,
		    		getResources().getString(R.string.upgrade)).
		    	setIcon(android.R.drawable.ic_menu_add);
		}
	    
	    item = menu.add(
	    		0,
	    		HELP_ID,
	    		0,
	    		getResources().getString(R.string.help)).
	    	setIcon(android.R.drawable.ic_menu_help);	    	    	
		
	    item = menu.add(
	    		0,
	    		ABOUT_ID,
	    		0,
	    		getResources().getString(R.string.about)).
	    	setIcon(android.R.drawable.ic_menu_info_details);
	    	  
		if (getResources().getInteger(R.integer._disChannel)==
				getResources().getInteger(R.integer._disMarket)) {	    
		    item = menu.add(
		    		0,
		    		MORE_APPS_ID,
		    		0,
					getResources().getString(R.string.more_apps)).
			    	setIcon(android.R.drawable.ic_menu_more);
		}
	
		return true;
	}	
	
	/**
	 * About does nothing when mValidateCopy is null, as after auto-start or onDestroy, but still
	 * returns true. Ids not handled here go to the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {		
    	case SETTINGS_ID: {
    		Intent i = new Intent(this, Settings.class);					
			startActivityForResult(i, ACTIVITY_SETTINGS);	
    		return true;
    	}
    	case UPGRADE_ID: {
    		GeneralUtils.doUpgrade(
    				Start.this,
    				getResources().getInteger(R.integer._disChannel),
    				getResources().getString(R.string.get_pro_version),
    				getResources().getString(R.string._appLink),
    				getResources().getString(R.string._slideMeLink),
    				false);
    		return true;
    	}	 	    	
    	case HELP_ID: {
    		showHelp();
    		return true;
    	}           	
		case ABOUT_ID: {
			if (mValidateCopy!=null)
			GeneralUtils.doAbout(
					this,
					getResources().getString(R.string.app_name),
					mValidateCopy.getVersion(),
					getResources().getInteger(R.integer._disChannel));
			return true;
		}
		case MORE_APPS_ID: {
    		GeneralUtils.doMoreApps(this);
			return true;
		}    	    		
		}
		
		return super.onMenuItemSelected(featureId, item);
	}	
	
    /**
     * On return from camtest01 the orientation lock is released every time. Codes 1 and 2 close
     * this screen only if exit-on-back is set, 3 and 5 always close it, and 4 shows the
     * end-of-demo dialog. Any other code leaves the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        super.onActivityResult(requestCode, resultCode, extras);   
        switch(requestCode) {
        case ACTIVITY_SETTINGS: {
        	break;
        }
        case ACTIVITY_START: {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        	if (resultCode==1) {
        		if (mExitOnBack) {
        			finish();
        		}        		
        	}
        	else
        	if (resultCode==2) {
        		if (mExitOnBack) {
        			finish();
        		}
        	} 
        	else
        	if (resultCode==3) {
        		finish();
        	}
        	else
        	if (resultCode==5) {
        		finish();
        	} 
        	else
        	if (resultCode==4) {
        		showEndOfDemoAlert();
        	}
        	break;
        }
        }
    }    
    
    /**
     * The icon comes from the first matching product check, and the spycam icon is the fallback,
     * which the baby-cam receiver also gets. Restart performs a click on Start, so the warning
     * dialog path applies again.
     */
    private void showEndOfDemoAlert() {
    	AlertDialog alert = new AlertDialog.Builder(Start.this).create();
		alert.setCancelable(true);
		if (Settings.isGroovyCamProduct(Start.this)) {
			alert.setIcon(R.drawable.icon_groovycam);		
		}
		else
		if (Settings.isLiveStreamProduct(Start.this)) {
			alert.setIcon(R.drawable.icon_livestream);		
		}		
		else
		if (Settings.isBabyCamProduct(Start.this)) {
			alert.setIcon(R.drawable.icon_babycam);		
		}		
		else
		if (Settings.isRemoteControlProduct(Start.this)) {
			alert.setIcon(R.drawable.icon_remote_control);		
		}				
		else {
			alert.setIcon(R.drawable.icon_spycam);		
		}
		alert.setTitle(getResources().getString(R.string.end_of_demo));
		alert.setMessage(getResources().getString(R.string.end_of_demo_text)+
				"\n\n"+getResources().getString(R.string.get_pro_version));
		alert.setButton(
				getResources().getString(R.string.upgrade), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();               	
	    				GeneralUtils.doUpgrade(
	    						Start.this, 
	    						getResources().getInteger(R.integer._disChannel),
	    						getResources().getString(R.string.get_pro_version),
	    						getResources().getString(R.string._appLink),
	    						getResources().getString(R.string._slideMeLink),
	    						false);							
					}
				});		
		alert.setButton2(
				getResources().getString(R.string.restart), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						final Button start = (Button) findViewById(R.id.start_bt_start);						
						start.performClick();
					}
				});							
		alert.show();				
    }
    
    /**
     * Reads every preference this screen uses and applies it to the current views.
     */
    private void loadSettings() {
    	SharedPreferences settings = getSharedPreferences(
    			"SECuRETCamBETASettings", MODE_PRIVATE);
				
    	// phonecam/webcam RadioGroup
    	RadioGroup rg = (RadioGroup) findViewById(R.id.start_rg_phonecam_or_webcam); 
    	// The listener is removed before the buttons are restored, so restoring saved state does
    	// not call saveSettings or show the webcam warning; it is reattached below.
    	rg.setOnCheckedChangeListener(null);
    	RadioButton rb = ((RadioButton)findViewById(R.id.start_rb_phonecam));
    	rb.setChecked(
    			settings.getBoolean(
    		    		getResources().getString(R.string._phonecamOrWebcamKey),
    		    		getResources().getBoolean(R.bool._phonecamOrWebcamDef)));
    	RadioButton rb1 = ((RadioButton)findViewById(R.id.start_rb_webcam));
    	rb1.setChecked(!settings.getBoolean(
    		    		getResources().getString(R.string._phonecamOrWebcamKey),
    		    		getResources().getBoolean(R.bool._phonecamOrWebcamDef)));  
    	final Button start = (Button) findViewById(R.id.start_bt_start);
    	// The receiver product always shows the "receive" label, whatever the radio state.
    	if (rb1.isChecked() || Settings.isBabyCamReceiverProduct(this)) {    	
        	start.setText(getResources().getString(R.string.receive));  
        	start.setCompoundDrawablesWithIntrinsicBounds(
        			getResources().getDrawable(R.drawable.ic_menu_play_clip), 
        			null,
        			null, 
        			null);
    	}
    	else {
        	start.setText(getResources().getString(R.string.start));   
        	start.setCompoundDrawablesWithIntrinsicBounds(
        			getResources().getDrawable(R.drawable.ic_menu_camera), 
        			null,
        			null, 
        			null);    	    		    		
    	}
    	// On a user change the choice is saved first. Webcam then shows the remote camera info and
    	// the "receive" label, and phonecam shows the "start" label.
    	rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// save settings 
		    	saveSettings();
		    	
		    	RadioButton web = (RadioButton)findViewById(R.id.start_rb_webcam);
		    	if (web.isChecked()) {
			    	GeneralUtils.showWarning(Start.this,
			    			getResources().getString(R.string.remote_cam_info),
			    			false, null);
			    	start.setText(getResources().getString(R.string.receive));  
			    	start.setCompoundDrawablesWithIntrinsicBounds(
			    			getResources().getDrawable(R.drawable.ic_menu_play_clip), 
			    			null,
			    			null, 
			    			null);		        		
		    	}
		    	else {
			    	start.setText(getResources().getString(R.string.start));   
			    	start.setCompoundDrawablesWithIntrinsicBounds(
			    			getResources().getDrawable(R.drawable.ic_menu_camera), 
			    			null,
			    			null, 
			    			null);    	    		    		
		    	}				
			}
    	});
		mExitOnBack = settings.getBoolean(
	    		getResources().getString(R.string._exitOnBackKey),
	    		getResources().getBoolean(R.bool._exitOnBackDef));
		mQuickStart = settings.getBoolean(
	    		getResources().getString(R.string._quickStartKey),
	    		getResources().getBoolean(R.bool._quickStartDef));
		mAutoDim = settings.getBoolean(
	    		getResources().getString(R.string._autoScreenDimKey),
	    		getResources().getBoolean(R.bool._autoScreenDimDef));
		mShowWarning = settings.getBoolean(
	    		getResources().getString(R.string._showWarningOnStartKey),
	    		getResources().getBoolean(R.bool._showWarningOnStartDef));						
		// mPort must be read here because onResume builds the status worker from it right after
		// this method returns.
		mPort = settings.getString(
	    		getResources().getString(R.string._portKey),
	    		getResources().getString(R.string._portDef));        				
		mAudPort = settings.getString(
	    		getResources().getString(R.string._audioPortKey),
	    		getResources().getString(R.string._audioPortDef)); 		
		if (Settings.isBabyCamReceiverProduct(this)) {
			TextView tv = (TextView) findViewById(R.id.start_tv_receiving_from_ip);
			tv.setText(settings.getString(
		    		getResources().getString(R.string._remoteCameraIPKey),
		    		getResources().getString(R.string._remoteCameraIPDef)));
			
			TextView tv1 = (TextView) findViewById(R.id.start_tv_receiving_from_ports);
			String port = settings.getString(
		    		getResources().getString(R.string._remoteCameraPortKey),
		    		getResources().getString(R.string._remoteCameraPortDef));
			String audport = settings.getString(
		    		getResources().getString(R.string._remoteCameraAudioPortKey),
		    		getResources().getString(R.string._remoteCameraAudioPortDef));
			tv1.setText(port + " & " + audport);		
		}
		
		if (Settings.isLiveStreamProduct(this) ||
			Settings.isGroovyCamProduct(this) ||
			Settings.isBabyCamProduct(this)) {
			// mAppEnabledWiFi is set only when this code actually turned Wi-Fi on, so Wi-Fi the
			// user had already enabled is never attributed to the app.
			if (settings.getBoolean(
					getResources().getString(R.string._autoWifiOnKey), 
					getResources().getBoolean(R.bool._autoWifiOnDef))) {
				WifiManager wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
					mAppEnabledWiFi = true;
				}
			}
		}
				
		mShowGallery = settings.getBoolean(
	    		getResources().getString(R.string._miniGalleryKey),
	    		getResources().getBoolean(R.bool._miniGalleryDef));
		// The receiver product never shows the gallery, whatever the preference says.
		if (Settings.isBabyCamReceiverProduct(this)) {
			mShowGallery = false;
		}
		
		// The count is stored as a string: "10" gives ten slots. A value that is not a number
		// throws NumberFormatException out of this method.
		mImageCount = Integer.parseInt(
				settings.getString(
					getResources().getString(R.string._miniGalleryItemsKey),
					getResources().getString(R.string._miniGalleryItemsDef)));
		mPreCacheImages = settings.getBoolean(
	    		getResources().getString(R.string._preCacheImagesKey),
	    		getResources().getBoolean(R.bool._preCacheImagesDef));
		
		Gallery gl = (Gallery) findViewById(R.id.start_gl_gallery);
		// Showing the gallery clears mLoadedImages and registers layoutListener, first removing it
		// so it is never registered twice. The next layout pass then calls loadImages.
		if (mShowGallery) {		
			mLoadedImages = false;
			gl.setVisibility(View.VISIBLE);
						
			ViewTreeObserver vto = gl.getViewTreeObserver();
			vto.removeOnGlobalLayoutListener(layoutListener);
			vto.addOnGlobalLayoutListener(layoutListener);
		}
		else {
			gl.setVisibility(View.GONE);
		}		       
    }
            
    /**
     * Saves only the phonecam/webcam choice, as the phonecam button's checked state, so true means
     * phonecam; loadSettings reads the same key.
     */
    private void saveSettings() {
    	SharedPreferences settings = this.getSharedPreferences(
    			"SECuRETCamBETASettings", MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	// phonecam/webcam RadioGroup
    	RadioButton rb = (RadioButton) this.findViewById(R.id.start_rb_phonecam);
    	editor.putBoolean(
    			this.getResources().getString(R.string._phonecamOrWebcamKey), 
    			rb.isChecked());
    	
    	editor.commit();
    } 
    
    /**
     * Shows the instructions for the first matching product check, or the generic instructions
     * when none match.
     */
    private void showHelp() {
    	if (Settings.isLiveStreamProduct(this)) {
	   		GeneralUtils.showHelp(
	   				this,
	   				getResources().getString(R.string.instruction_live_stream_text),
	   				false,
	   				null);
    	}
		else
		if (Settings.isRemoteControlProduct(this)) {
	   		GeneralUtils.showHelp(
	   				this,
	   				getResources().getString(R.string.instruction_remote_control_text),
	   				false,
	   				null);
		}    	
		else
		if (Settings.isGroovyCamProduct(this)) {
	   		GeneralUtils.showHelp(
	   				this,
	   				getResources().getString(R.string.instruction_groovy_cam_text),
	   				false,
	   				null);
		}
		else
		if (Settings.isBabyCamProduct(this)) {
	   		GeneralUtils.showHelp(
	   				this,
	   				getResources().getString(R.string.instruction_baby_cam_text),
	   				false,
	   				null);
		}
		else
		if (Settings.isBabyCamReceiverProduct(this)) {
	   		GeneralUtils.showHelp(
	   				this,
	   				getResources().getString(R.string.instruction_baby_cam_receiver_text),
	   				false,
	   				null);
		}				
		else {
	    	GeneralUtils.showHelp(
	    			this,
	    			getResources().getString(R.string.instruction_text),
	    			false, 
	    			null);
		}
    } 
    
    //////// begin gallery business ////////  
    
    ////// layout listener //////
    
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Runs on each layout pass while registered. It reloads only when the padded gallery size
        // changed or images are not loaded yet. For example, a gallery 200 pixels high with 10
        // padding gives 190; if that equals the stored value and images are loaded, nothing
        // happens, so layout passes from the gallery's own updates do not restart the loader.
        public void onGlobalLayout() {
        	Gallery gl = (Gallery) findViewById(R.id.start_gl_gallery);        	
        	int imageHeight = gl.getHeight()-
        	getResources().getDimensionPixelSize(R.dimen.gallery_image_padding);
        	int imageWidth = gl.getWidth()-
        	getResources().getDimensionPixelSize(R.dimen.gallery_image_padding);
        	boolean sizeChange = false;
        	
        	if (imageHeight!=mGalleryActualHeight||
        		imageWidth!=mGalleryActualWidth){
        		mGalleryActualHeight = imageHeight;
        		mGalleryActualWidth = imageWidth;
        		
        		sizeChange = true;
        	}

    		if (mShowGallery && (!mLoadedImages || sizeChange))
    			loadImages();        		
        }
    };  
    
    ///// gallery onItemSelected /////
    
    private AdapterView.OnItemSelectedListener onImageSelected = new AdapterView.OnItemSelectedListener() {
		// Tracks the selected position for loadImages to restore; when nothing is selected, it
		// falls back to the first slot.
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			mSelectedImage = position;
		}	

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			mSelectedImage = 0;
		}    	
    };
   
    ////// gallery onItemClick //////    
    
    private AdapterView.OnItemClickListener onImageClick = new AdapterView.OnItemClickListener() {		
		// A position past the filled paths, or a padded empty slot, shows the "images will appear
		// here" hint. An existing file gets a view/delete/nothing dialog, and a missing file gets
		// a toast.
		@Override
		public void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {		
			String path = "";
			if (position<mImagePaths.size()) {
				path = mImagePaths.get(position);
			}
			if (!path.equalsIgnoreCase("")) {
				final File file = new File(path);
				if (file!=null && file.exists()) {			
					AlertDialog alert = new AlertDialog.Builder(Start.this).create();
					alert.setCancelable(true);
					alert.setMessage(getResources().getString(R.string.capture_conf));
					alert.setButton(
							getResources().getString(R.string.view), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {	
		 	   	    				Intent i = new Intent(Intent.ACTION_VIEW);                           		
		                    		if (file.getName().startsWith("manifest."))
		                    			i.setDataAndType(
		                        				Uri.fromFile(file),
		                        				"text/plain");			                    			
		                    		else
		                    		if (MemoryUtils.checkExtInList(file, 
		                    			getResources().getStringArray(R.array.picture)) ) 
		                    			i.setDataAndType(
		                        				Uri.fromFile(file),
		                        				"image/*");	                    		
		                    		else
		                    			i.setDataAndType(
		                    				Uri.fromFile(file),
		                    				"video/*");
		                    		try {
		                    			startActivity(i);
		                    		} catch (Exception e) {
			                			Toast.makeText(Start.this,
			        	   	    				getResources().
			        	   	    				getString(R.string.could_not_start_activity_for_intent),
			        	   	    				Toast.LENGTH_LONG).
			        	   	    				show();
		                    		}  		
								}
							});
					alert.setButton3(
							getResources().getString(R.string.delete_capture), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();	                    		
		                    		// After the delete, loadImages rebuilds the whole gallery from
		                    		// the folder contents.
		                    		file.delete();
		    	        			loadImages();	                    							
								}
							});					
					alert.setButton2(
							getResources().getString(R.string.nothing), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});							
					alert.show();					
				}
				else {
					Toast.makeText(
							Start.this,
							getResources().getString(R.string.could_not_locate_image),
							Toast.LENGTH_LONG).show();
				}
			}
			else {
		    	GeneralUtils.showHelp(
		    			Start.this,
		    			getResources().getString(R.string.images_will_appear_here),
		    			false, 
		    			null);  				
			}
		}
	};	  
	
	/////// populate the list of images that appears in the gallery ////////	
	
	class GalleryThread implements Runnable {
        Start mCtx;
        
        /**
         * Volatile, so when onPause or loadImages clears it on the UI thread, the worker's checks
         * see the change.
         */
        volatile boolean isActive;
        
        GalleryThread(Start ctx) throws Exception {
        	mCtx = ctx;
        	isActive = true;
        }
        
        @Override
        public void run() {
        	// Builds the gallery lists. It clears both lists, clamps the thumbnail size, lists the
        	// captures newest first, and adds their paths up to mImageCount, with bitmaps too if
        	// pre-caching is on. It then pads to mImageCount with empty slots and notifies the
        	// adapter on the UI thread along the way.
        	Looper.prepare();
        	try {
            	mImagePaths.clear();
            	mImages.clear();

            	int imageHeight = mGalleryActualHeight;
            	int imageWidth = mGalleryActualWidth;
            	// Height is clamped both ways and width only from above. A measured height of 40
            	// with a minimum of 60 becomes 60, and 500 with a maximum of 200 becomes 200.
            	if (imageHeight<mGalleryImageMinHeight)
            		imageHeight = mGalleryImageMinHeight;
            	if (imageHeight>mGalleryImageMaxHeight)
            		imageHeight = mGalleryImageMaxHeight;
                if (imageWidth>mGalleryImageMaxWidth)
                	imageWidth = mGalleryImageMaxWidth;
                
                mGalleryScaleHeight = imageHeight;
                mGalleryScaleWidth = imageWidth;
            	
                // This first notify redraws the emptied lists, so slots show the refresh
                // placeholder while loading.
                if (isActive)
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mImagesAdapter!=null)
				        	mImagesAdapter.notifyDataSetChanged();
					}                	
                });
                
            	if (isActive && MemoryUtils.externalMemoryAvailable()) {
            		File home = new File(MemoryUtils.externalMemoryName()+
                			  Settings.getFolder(Start.this));
                	if (home.listFiles(new CaptureFilter()).length>0) {
                		
                		File[] files = home.listFiles(new CaptureFilter());
                		// Sorts by lastModified in descending order, so the newest capture comes
                		// first.
                		Arrays.sort(files, new Comparator<File>() {
							@Override
							public int compare(File f1, File f2) {
								return Long.valueOf(f2.lastModified())
								.compareTo(f1.lastModified());
							}                		
                		});                		
                		
                        for (File file : files) {   
                        	if (!isActive) // an early exit (the thread will be restarted)
                        		break;
                        	
                        	mImagePaths.add(file.getAbsolutePath());
                        	// With pre-caching, each thumbnail is decoded here on the worker
                        	// thread. On OutOfMemoryError the slot gets mEmpty, a toast is shown,
                        	// and the loop stops.
                        	if (mPreCacheImages) {
                        		try {
	                        		if (MemoryUtils.checkExtInList(file, 
		                        			getResources().getStringArray(R.array.picture)) ) {
	                                    mImages.add(createImageForGallery(
	                                    		file.getAbsolutePath()));
	                        		}
	                        		else {
				                    	mImages.add(
				                    			createVideoThumbnailForGallery(
				                    					file.getAbsolutePath()));
	                        		}  	
                        		} catch (OutOfMemoryError e) {
                        			mImages.add(mEmpty);
        	                    	runOnUiThread(new Runnable() {
        								@Override
        								public void run() {
        					        		Toast.makeText(
        					        				Start.this,
        					        				getResources().
        					        				getString(R.string.mini_gallery_memory),
                                        			Toast.LENGTH_LONG).show();					
        								}                	            		
        	                    	});        	                    			
        	                    	break;
                        		}
                        	}                    	  
                            // Stops once mImageCount paths are collected, so with a count of 10
                            // only the ten newest captures are listed.
                            if (mImagePaths.size()>=mImageCount) {
                            	break;
                            }    
                            
        					// Gives a partial refresh every 15 items. With 40 slots and enough
        					// files the adapter is notified at 15 and 30, the loop stops at 40,
        					// and the final notify follows.
        					if (isActive && (mImagePaths.size() % 15 == 0)) {
        		            	runOnUiThread(new Runnable() {
                				@Override
                				public void run() {
        							if (mImagesAdapter!=null)
        					        	mImagesAdapter.notifyDataSetChanged();									
                				}                	            		
        		            	});					
        					}
                        }
                	}
            	}
            	
            	if (isActive) {
                	// Pads with "" paths, plus mEmpty bitmaps when pre-caching, up to exactly
                	// mImageCount slots. Three captures with a count of 10 give seven empty slots.
                	for(int i=mImagePaths.size(); i<mImageCount; i++) {
                		mImagePaths.add("");
                    	if (mPreCacheImages) {
                    		mImages.add(mEmpty);	             
                    	}
                	}
            	}
        	}                 	
        	catch ( Exception e ) {                
        		e.printStackTrace();
            }
        	
        	if (isActive)
            runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mImagesAdapter!=null)
			        	mImagesAdapter.notifyDataSetChanged();
				}                	
        	});            	
        }
    }
	
	//////// filter to accept only images and videos ////////
	
	class CaptureFilter implements FilenameFilter {
	    /**
	     * The File is built from the directory path plus "/" plus the name, and is accepted when
	     * its extension is in either the picture or the film list.
	     */
	    @Override
	    public boolean accept(File dir, String name) {	    	
	    	File file = new File(dir.getAbsolutePath()+"/"+name);
	        return (
	        		MemoryUtils.checkExtInList(file,
	            		getResources().getStringArray(R.array.picture)) || 
	            	MemoryUtils.checkExtInList(file,
	        		    getResources().getStringArray(R.array.film)));
	    }
	}
	
	/////// get the image for the gallery ////////
	
	private Bitmap createImageForGallery(int resId) {	
		// Used in onCreate for the placeholders; the decoded resource is scaled to the current
		// thumbnail size.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
		Bitmap rbm = GeneralUtils.
		getTargetBitmap(bm, mGalleryScaleHeight, mGalleryScaleWidth);		
		return rbm;
	}	

	/**
	 * Manifest files get mManifest. API 5 and above use the platform thumbnail through
	 * StaticWraps, and older versions scale the file through GeneralUtils. A null result is
	 * replaced by mEmpty.
	 */
	private Bitmap createImageForGallery(String path) {
		Bitmap rbm;
		final File file = new File(path);
		
		if (file.getName().startsWith("manifest.")) {
			rbm = mManifest;
		}
		else
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			rbm = StaticWraps.PicThumbnailWrap.
			getMiniThumbnail(Start.this, path, mGalleryScaleHeight,
					mGalleryScaleWidth);
		}
		else {	
			Bitmap bm = GeneralUtils.getScaledBitmap(path,
					mGalleryScaleHeight);
			rbm = GeneralUtils.getTargetBitmap(bm, mGalleryScaleHeight,
					mGalleryScaleWidth);
		}
		if (rbm==null) {
			rbm = mEmpty;
		}
		return rbm;
	}
	
    /**
     * Same order as the picture version, but below API 5 it always returns mVideo, and mVideo also
     * replaces a null thumbnail.
     */
    private Bitmap createVideoThumbnailForGallery(String path) {
		Bitmap rbm;
		final File file = new File(path);		
		
		if (file.getName().startsWith("manifest.")) {
			rbm = mManifest;
		}
		else
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			rbm = StaticWraps.VidThumbnailWrap.
			getMiniThumbnail(Start.this, path, mGalleryScaleHeight,
					mGalleryScaleWidth);	
		}
		else {
			rbm = mVideo;
		}
		if (rbm==null)
			rbm = mVideo;
		
		return rbm;    	
    }
    
	/////// adapter for the gallery ////////    
    
    public class ImagesAdapter extends BaseAdapter {
        int mGalleryItemBackground;
        private Context mCtx;

        public ImagesAdapter(Context context) {
            mCtx = context;
            // Uses the enclosing activity's obtainStyledAttributes, so the Gallery1 background
            // comes from Start's theme; it defaults to 0 if unset. recycle returns the TypedArray
            // after its one read.
            TypedArray typedArray = obtainStyledAttributes(R.styleable.Gallery1);
            mGalleryItemBackground = typedArray.getResourceId(0, 0);
            typedArray.recycle();
        }

        @Override
        public int getCount() {
        	// Reports mImageCount even before any loading, so slots with no data yet draw
        	// mRefresh.
        	return mImageCount;
        }

        @Override
        public Object getItem(int position) {
            // Items carry no data of their own; position serves as both item and id.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {        	
            // Builds a new ImageView on every call and ignores convertView.
            ImageView iv = new ImageView(mCtx);            
        	
            Bitmap bm = mRefresh;
        	try {
        		// With pre-caching it takes the bitmap from mImages. Otherwise it decodes on
        		// demand on the UI thread, picking picture or video by extension, and a path in
        		// neither list gets mEmpty. Any exception falls back to mRefresh.
        		if (mPreCacheImages) {
        			if (position<mImages.size())
        				bm = mImages.get(position);
        			else
        				bm = mRefresh;
        		}
        		else {
        			if (position<mImagePaths.size()) {
        				if (MemoryUtils.checkExtInList(new File(mImagePaths.get(position)),
        						getResources().getStringArray(R.array.picture)))
        			    	bm = createImageForGallery(mImagePaths.get(position));
        				else
        				if (MemoryUtils.checkExtInList(new File(mImagePaths.get(position)),
        						getResources().getStringArray(R.array.film))) {
                        	bm = createVideoThumbnailForGallery(
                        			mImagePaths.get(position));                    						
        				}
        				else {
        					bm = mEmpty;
        				}
        			}
        			else {
        				bm = mRefresh;
        			}
        		}
        	} catch (Exception e) {
        		bm = mRefresh;
        	}
        	// Every bitmap, placeholders included, is rescaled to the current thumbnail size
        	// before display.
        	bm = GeneralUtils.getTargetBitmap(bm, mGalleryScaleHeight,
        		    mGalleryScaleWidth);            	
            iv.setImageBitmap(bm);     
            iv.setLayoutParams(new Gallery.LayoutParams(
            		ViewGroup.LayoutParams.WRAP_CONTENT,
            		ViewGroup.LayoutParams.WRAP_CONTENT)); 
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setBackgroundResource(mGalleryItemBackground);            

            return iv;
        }
    }      
    
    /**
     * Restores the selection if it lies within the slot count, then stops the previous worker and
     * joins it, which blocks the caller until that thread exits. A fresh GalleryThread then
     * starts, and mLoadedImages is set even if starting it failed.
     */
    private void loadImages() {
        Gallery gl = (Gallery) findViewById(R.id.start_gl_gallery);
        if (mSelectedImage<mImageCount) {
        	gl.setSelection(mSelectedImage);
        }    	
        
    	if (mGThr!=null)
    		mGThr.isActive = false;
    	if (mThread!=null) {
    		try {
    			mThread.join();
    		} catch (InterruptedException e) {}
    	}    	
    	try {
    		mGThr = new GalleryThread(Start.this);                         
    		mThread = new Thread(mGThr);                
    		mThread.start();              
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	mLoadedImages = true;       	
    }    
    //////// end gallery business /////////
    
    //////////  begin internal classes /////////// 
    
    private class MyValidateCopyCallback implements IValidateCopyCallback {

		@Override
		public void noNeed() {
			// Enables Start directly.
			enableStartButton();
		}

		@Override
		public void allow() {
			// After a license pass it enables Start, then continues the onCreate chain: the EULA,
			// and the update text if doEULA returns false.
			enableStartButton();
			if (mValidateCopy!=null) {
				if (!mValidateCopy.doEULA()) {
					mValidateCopy.doUpdateText();
				}
			}
		}

		@Override
		public void dontAllow(String message) {
			// Start stays disabled. The message replaces the beta text and is made visible, and
			// the upgrade prompt uses the end-of-trial text when the channel equals the trial
			// value.
			TextView tv = (TextView)findViewById(R.id.start_tv_beta);
			tv.setText(message);
			tv.setVisibility(View.VISIBLE);             			
			
			String text = getResources().getString(R.string.no_license);
			if (getResources()
					.getInteger(R.integer._disChannel)==
					getResources().getInteger(R.integer._disTrial))
				text = getResources().getString(R.string.end_of_trial_license);				
    		GeneralUtils.doUpgrade(
    				Start.this,
    				getResources().getInteger(R.integer._disChannel),
    				text,
    				getResources().getString(R.string._appLink),
    				getResources().getString(R.string._slideMeLink),
    				true);				
		}
    	
    }
       
	/**
	 * Saves the reported IP, trimmed, in mIPAddress for the Start button to pass to camtest01,
	 * then forwards every value to the activity's setWiFiStatus, which posts the view updates. ip
	 * must not be null, since it is trimmed here.
	 */
	class MyWiFiStatusThread extends WiFiStatusThread {

		MyWiFiStatusThread(Context ctx, String port,
				boolean checkforIPs) throws Exception {
			super(ctx, port, checkforIPs);
		}

		@Override
		public void setWiFiStatus(
				boolean enabled, 
				boolean connected,
				String ssid, 
				String ip, 
				String port) {			
			mIPAddress = ip.trim();
			Start.this.setWiFiStatus(enabled, connected, ssid, ip, port);
		}
		
	}   
    
    //////////  end internal classes /////////// 


}
