/*
 * Decides at startup whether this copy of the app may run, using a check chosen by distribution
 * channel, a daily trial counter, a EULA dialog and a once-per-version update notice, all stored
 * in the SharedPreferences file named by mPrefsName. doLicense asks needToCheckLicense whether a
 * check is due, then doCheck picks a verifier by comparing mDisChan with integer resources. Every
 * verdict reaches the caller through displayResult, which posts allow or dontAllow on the supplied
 * Handler. saveValidLicense and trialPeriodCheck record the day as an MM/dd/yy string plus a
 * capped counter, and later calls compare against them. doEULA shows the dialog until it is
 * accepted, and accepting chains into doUpdateText.
 */
package com.fentetor.ValidateCopy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.ServerManagedPolicy;
import com.fentetor.Common.GeneralUtils;
import com.fentetor.Fentetor.R;
import com.slideme.slidelock.License;

import de.androidpit.licensing.AndroidPitLicenseCheckError;
import de.androidpit.licensing.AndroidPitLicenseChecker;
import de.androidpit.licensing.IAndroidPitLicenseCheckerCallback;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ValidateCopy {

	// You must use the public key belonging to your publisher account AndroidPIT
	private static final String AP_BASE64_PUBLIC_KEY = "rO0ABXNyABRqYXZhLm1hdGguQmlnSW50ZWdlcoz8nx+pO/sdAwAGSQAIYml0Q291bnRJAAliaXRMZW5ndGhJABNmaXJzdE5vbnplcm9CeXRlTnVtSQAMbG93ZXN0U2V0Qml0SQAGc2lnbnVtWwAJbWFnbml0dWRldAACW0J4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHD///////////////7////+AAAAAXVyAAJbQqzzF/gGCFTgAgAAeHAAAACAvNksussjoT4hPV3rGG/nh8ca5qYaBIjqbrA7NNPOiKy87okRPP6asYRLrqZOwGA/TLZ5t5nAj1bFijRzUTzl9qsiYD46SjGq0GNHSVSVCANK3MZe1KkVcGEplZFObVBwN1N1hvFwXjAdIkn9aooRq65Dxo6JzThPYo3n+HnqpZt4c3EAfgAA///////////////+/////gAAAAF1cQB+AAQAAAADAQABeA==";
	// You must use the public key belonging to your publisher account Google
	private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqB81kBipH9QToQtkx3GC3gDY1IeEU/MHefASNK9D5VzP5AEsrEVEr3/gdzKShQ4G72CgRrtWnKNiYw9djtG/snsehOHeguGmAwGNIsbv3gxHEz+Tf9N2ekWVfLEeA/wr/RSJdWjVrODawdJaxk2WLL4RdQ6inmmr+TmjqsVs3OFku5myVb8NBUxaZAwFAggBqwxcpNgz84fXGNR4MIS7aBGeqUPb02cC2Mr7I3gXUT4FpeZNHKc8CWAWKVFrS1ivWIsFp1NjX9gDUyjgmLNx/ctb2kwhJgVlVSHL8ZBBL6Z5BnBw7yC0e76y7VvDKFOMXt6XDlImoN8CirSyu0tHuwIDAQAB";
	// Insert some random arrays for Google to obfuscate your data
 	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
    /**
     * Preference keys and defaults for the license gate; CHECK_LICENSE_COUNT_MAX caps the counter
     * that saveValidLicense raises, and once it reaches 3, needToCheckLicense stops requesting
     * checks.
     */
    public static final String CHECK_LICENSE_DAY_KEY = "beastCX";
    public static final String CHECK_LICENSE_VERSION_KEY = "sweetCX";
    public static final String CHECK_LICENSE_COUNT_KEY = "megaCX";
    public static final String CHECK_LICENSE_DAY_DEF = "";
    public static final int CHECK_LICENSE_COUNT_DEF = 0;
    public static final int CHECK_LICENSE_COUNT_MAX = 3;
    
    /**
     * Trial bookkeeping: the last trial day and how many distinct days have been used, up to
     * TRIAL_PERIOD_COUNT_MAX.
     */
    public static final String TRIAL_PERIOD_DAY_KEY = "profoundCX";
    public static final String TRIAL_PERIOD_COUNT_KEY = "deeplyCX";
    public static final String TRIAL_PERIOD_DAY_DEF = "";
    public static final int TRIAL_PERIOD_COUNT_DEF = 0;
    public static final int TRIAL_PERIOD_COUNT_MAX = 10;
    
    /**
     * The update flag key gets the version name appended, so each version starts with the default
     * true and shows its notice once.
     */
    public static final String UPDATES_ON_STARTUP_KEY = "updatesOnStartup";
    public static final boolean UPDATES_ON_STARTUP_DEF = true;
    public static final String EULA_ON_STARTUP_KEY = "eulaOnStartup";
    public static final boolean EULA_ON_STARTUP_DEF = true;
	
    private Activity mAcitvity;
    private Handler mHandler;
    private IValidateCopyCallback mValidateCopyCallback;
    /**
     * Compared against the R.integer channel resources in needToCheckLicense and doCheck to pick
     * the verification path.
     */
    private int mDisChan;
    private boolean mDemo;
    private String mSlideLockKey;
    private String mUpdateText;
    private String mPrefsName;
    /**
     * When true, the version name is appended to CHECK_LICENSE_VERSION_KEY, so a new version has
     * no stored flag and forces a fresh check.
     */
    private boolean mCheckEveryVersion;
    private String mVersion;
	private AndroidPitLicenseChecker mChecker = null;
	/**
	 * Set true by needToCheckLicense before its checks run; doLicense reads it.
	 */
	private boolean mWasI = false;
	private IAndroidPitLicenseCheckerCallback mLicenseCheckerCallback;
	
    public ValidateCopy(Activity activity, Handler handler, IValidateCopyCallback validateCopyCallback, String prefsName, int disChan, boolean demo,
    		String slideLockKey, String updateText, boolean checkEveryVersion) {
    	mAcitvity = activity;
    	mHandler = handler;
    	mValidateCopyCallback = validateCopyCallback;
    	mPrefsName = prefsName;
    	mDisChan = disChan;
    	mDemo = demo;
    	mSlideLockKey = slideLockKey;
    	mUpdateText = updateText;
    	mCheckEveryVersion = checkEveryVersion;
    	
		// The version name feeds the per-version preference keys; on lookup failure the fixed
		// fallback string is used, so all versions then share those keys.
		PackageManager pm = mAcitvity.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(mAcitvity.getPackageName(), 0);
		    mVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    mVersion = "NoVersionFound";
		}
    }

	public String getVersion() {
		return mVersion;
	}

	/**
	 * Posting through mHandler lets callers on any thread show the toast on the handler's thread.
	 */
	private void doToast(final String string, final int length) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(mAcitvity, string, length).show();
		    }
		  });
	}
	
	/**
	 * Returns true when a check should run. The trial channel skips every gate below, so r stays
	 * true. For other channels, an unset version flag resets the day and counter and asks for a
	 * check. Otherwise a check is skipped if one already passed today or the counter has reached
	 * the max. Any exception yields false.
	 */
	private boolean needToCheckLicense() {
		
        // Checking validation period
		
        boolean r = true;
        
		SharedPreferences settings = mAcitvity.getSharedPreferences(mPrefsName, 0);
		// Two-digit-year day strings are compared as text, so the default empty day never matches
		// today.
		Format formatter = new SimpleDateFormat("MM/dd/yy");
        String today = formatter.format(new Date());
        
        try {
        	mWasI = true;
        	String version = "";
        	if (mCheckEveryVersion)
        		version = getVersion();
        	
	        if (mDisChan != mAcitvity.getResources().getInteger(R.integer._disTrial)) {
		        // Default true: with version "1.2" and mCheckEveryVersion set, the key is
		        // "sweetCX1.2", which is absent after an upgrade, so a check is forced.
		        if (settings.getBoolean(CHECK_LICENSE_VERSION_KEY + version, true)) {
		        	SharedPreferences.Editor editor = settings.edit();
		            editor.putString(CHECK_LICENSE_DAY_KEY, CHECK_LICENSE_DAY_DEF);
		            editor.putInt(CHECK_LICENSE_COUNT_KEY, CHECK_LICENSE_COUNT_DEF);
		            editor.commit();
		        }
		        else if (settings.getString(CHECK_LICENSE_DAY_KEY, CHECK_LICENSE_DAY_DEF).trim().equalsIgnoreCase(today.trim())) {
		        	r = false;
		        }
		        else if (settings.getInt(CHECK_LICENSE_COUNT_KEY, CHECK_LICENSE_COUNT_DEF) >= CHECK_LICENSE_COUNT_MAX) {
		        	r = false;
		        }
	        }
        }
        catch (Exception ex) {
        	r = false;
        }

        return r;
	}
	 
	/**
	 * Records a passed check: clears the version flag, stamps today and raises the counter without
	 * passing CHECK_LICENSE_COUNT_MAX. Example: passes on three different days leave the count at
	 * 1, 2, then 3, after which needToCheckLicense returns false on every later day.
	 */
	private void saveValidLicense() {
		
		// Saving license check results
		
		SharedPreferences settings = mAcitvity.getSharedPreferences(mPrefsName, 0);
		SharedPreferences.Editor editor = settings.edit();
		
		String version = "";
    	if (mCheckEveryVersion)
    		version = getVersion();
    	
        editor.putBoolean(CHECK_LICENSE_VERSION_KEY + version, false);
		Format formatter = new SimpleDateFormat("MM/dd/yy");
        String today = formatter.format(new Date());
        editor.putString(CHECK_LICENSE_DAY_KEY, today);
        int count = settings.getInt(CHECK_LICENSE_COUNT_KEY, CHECK_LICENSE_COUNT_DEF);
        if (count < CHECK_LICENSE_COUNT_MAX)
        	count++;
        editor.putInt(CHECK_LICENSE_COUNT_KEY, count);
        editor.commit();
	}
	
	/**
	 * Grants at most TRIAL_PERIOD_COUNT_MAX distinct days of use. A repeat run on the stored day
	 * is valid without counting. A new day is valid only if the count is below 10, and it stores
	 * the day and increments. Example: count 9 on a new day becomes 10 and is allowed; the next
	 * new day is refused.
	 */
	private void trialPeriodCheck() {
		
		// Checking validation period
		
		SharedPreferences settings = mAcitvity.getSharedPreferences(mPrefsName, 0);
		
		Format formatter = new SimpleDateFormat("MM/dd/yy");
        String today = formatter.format(new Date());
        
        boolean validTrial = false;
        
        if (settings.getString(TRIAL_PERIOD_DAY_KEY, TRIAL_PERIOD_DAY_DEF).trim().equalsIgnoreCase(today.trim())) {
        	validTrial = true;
        }
        else {
            if (settings.getInt(TRIAL_PERIOD_COUNT_KEY, TRIAL_PERIOD_COUNT_DEF) < TRIAL_PERIOD_COUNT_MAX) {
            	SharedPreferences.Editor editor = settings.edit();
                editor.putString(TRIAL_PERIOD_DAY_KEY, today);
                
                int count = settings.getInt(TRIAL_PERIOD_COUNT_KEY, TRIAL_PERIOD_COUNT_DEF);
                if (count < TRIAL_PERIOD_COUNT_MAX)
                	count++;
                
                editor.putInt(TRIAL_PERIOD_COUNT_KEY, count);
                editor.commit();
                validTrial = true;
            }
            else {
            	validTrial = false;
            }
        }
        
        if (validTrial)
        	displayResult(true, mAcitvity.getResources().getString(R.string.valid_license));
        else
        	displayResult(false, mAcitvity.getResources().getString(R.string.invalid_license));
        
	}
	
    /**
     * Returns true only when doCheck was started; the verdict then arrives later through the
     * callback. For ghost detection the verdict is a posted denial. Demo builds and skipped checks
     * call noNeed directly on the caller's thread, not through the handler.
     */
    public boolean doLicense() {
    	boolean r = false;
		
        if (GeneralUtils.isGhost())
        	displayResult(false, mAcitvity.getResources().getString(R.string.invalid_license));
        else if ((!mDemo) && needToCheckLicense()) {
        	if (mWasI) {
        		doCheck();
        		
        		r = true;
        	}
        	else {
        		displayResult(false, mAcitvity.getResources().getString(R.string.invalid_license));
        	}
        }
        else {
        	mValidateCopyCallback.noNeed();
        }
        return r;
    }


	/**
	 * The Market, SlideMe and AndroidPIT channels match the first test and are allowed at once
	 * without contacting any server, as are Amazon and any unlisted channel; only the trial
	 * channel can refuse, through trialPeriodCheck.
	 */
	private void doCheck() {
		// Checking the validity of the key according to your store

 		if ((mDisChan == mAcitvity.getResources().getInteger(R.integer._disMarket))
 				||
 		(mDisChan == mAcitvity.getResources().getInteger(R.integer._disSlideMe))
 				||
 		(mDisChan == mAcitvity.getResources().getInteger(R.integer._disAndroidPIT))) {
 			// No key is checked for the following stores :
 			//	Google
 			//	SlideMe
 			//	AndroidPit
 			displayResult(true, mAcitvity.getResources().getString(R.string.valid_license));
 		}
 		else if ((mDisChan == mAcitvity.getResources().getInteger(R.integer._disMarket))
 				||
 				(mDisChan == mAcitvity.getResources().getInteger(R.integer._disAndroidPIT))) {
 			
 			String deviceId = Settings.Secure.getString(mAcitvity.getContentResolver(), Settings.Secure.ANDROID_ID);
 			mLicenseCheckerCallback = new MyLicenseCheckerCallback();
 			
 			mChecker = new AndroidPitLicenseChecker(mAcitvity, mAcitvity.getPackageName(),
 					AP_BASE64_PUBLIC_KEY, new ServerManagedPolicy(mAcitvity, new AESObfuscator(SALT, mAcitvity.getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
 			mChecker.checkAccess(mLicenseCheckerCallback);
 		}
 		else if (mDisChan == mAcitvity.getResources().getInteger(R.integer._disSlideMe)) {
 			
 			// SlideMe license verification
 			
 			License myLicense = new License(mSlideLockKey, mAcitvity);
 			try {
 				myLicense.digest(myLicense.fetch());
 				License.Rights someRights = myLicense.getFullRights();
 				if (someRights != null){
 					saveValidLicense();
 					displayResult(true, mAcitvity.getResources().getString(R.string.valid_license));
 				}
 				else {
 					displayResult(false, mAcitvity.getResources().getString(R.string.invalid_license));
 				}
            }
            catch (Exception e) {
                displayResult(false, mAcitvity.getResources().getString(R.string.invalid_license));
            }
 			
 		}
 		else if (mDisChan == mAcitvity.getResources().getInteger(R.integer._disAmazon)) {
 			displayResult(true, mAcitvity.getResources().getString(R.string.valid_license));
 		}
 		else if (mDisChan == mAcitvity.getResources().getInteger(R.integer._disTrial)) {
 			
 			// Use trial period after first run
 			
 			trialPeriodCheck();
 		}
 		else {
 			// You can implement you own check
 			displayResult(true, mAcitvity.getResources().getString(R.string.valid_license));
 		}
	}
	
	/**
	 * Callbacks run on the handler's thread; msgToUser is passed only on denial and ignored when
	 * happy.
	 */
	private void displayResult(final boolean happy, final String msgToUser) {
		mHandler.post(new Runnable() {
			public void run() {
				if (happy) {
					mValidateCopyCallback.allow();
				}
				else {
					mValidateCopyCallback.dontAllow(msgToUser);
				}
			}
		  });
	}
	
	/**
	 * Returns whether the EULA dialog was shown; the flag defaults to true, so it appears until
	 * accepted.
	 */
	public boolean doEULA() {
		boolean shown = true;
		
		SharedPreferences settings = mAcitvity.getSharedPreferences(mPrefsName, 0);
		if (settings.getBoolean(EULA_ON_STARTUP_KEY, EULA_ON_STARTUP_DEF)) {
			showEULA();
		}
		else {
			shown = false;
		}
		
		return shown;
	}
	
	/**
	 * The dialog is not cancelable, so the user must choose a button. Accept clears the flag for
	 * good, then shows the update notice. Decline closes the dialog and finishes the activity.
	 */
	private void showEULA() {
        AlertDialog alert = new AlertDialog.Builder(mAcitvity).create();
        alert.setCancelable(false);
        alert.setIcon(mAcitvity.getResources().getDrawable(android.R.drawable.ic_dialog_info));
        alert.setTitle(mAcitvity.getResources().getString(R.string.eula));
        alert.setMessage(mAcitvity.getResources().getString(R.string.eula_text));
        alert.setButton(mAcitvity.getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences settings = mAcitvity.getSharedPreferences(mPrefsName, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(EULA_ON_STARTUP_KEY, false);
				editor.commit();
				
				doUpdateText();
			}
        });
        alert.setButton2(mAcitvity.getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				mAcitvity.finish();
			}
        });
        alert.show();
	}
	
	/**
	 * Appends the fix_any_bugs text to mUpdateText, shows it once, then clears this version's flag
	 * so later calls skip it. With blank text no alert appears and the flag stays set. The return
	 * value reports only that the flag was still set.
	 */
	public boolean doUpdateText() {
		boolean shown = false;
		
		SharedPreferences settings = mAcitvity.getSharedPreferences(mPrefsName, 0);
		if (settings.getBoolean(UPDATES_ON_STARTUP_KEY + getVersion(), UPDATES_ON_STARTUP_DEF)) {
			if (!mUpdateText.trim().equalsIgnoreCase("")) {
				mUpdateText += mAcitvity.getResources().getString(R.string.fix_any_bugs);
		        GeneralUtils.showAlert(mAcitvity, android.R.drawable.ic_dialog_info, mAcitvity.getResources().getString(R.string.important_updates),
		        		mUpdateText, false, null);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putBoolean(UPDATES_ON_STARTUP_KEY + getVersion(), false);
		        editor.commit();
			}
			shown = true;
		}
			
		return shown;
	}
	
	 /**
	  * Receives AndroidPIT license results. Each method does nothing once the activity is
	  * finishing, so no verdict is posted to a closing screen.
	  */
	 private class MyLicenseCheckerCallback implements IAndroidPitLicenseCheckerCallback {

		 /**
		  * Is called if an error occurs when sending a request to the server of AndroidPIT
		  * checking your app.
		  *
		  * @param errorCode the error code from the AppCenter
		  */

		 @Override
		 public void applicationError(final AndroidPitLicenseCheckError errorCode) {
		     if (!mAcitvity.isFinishing()) {
		    	 
		    	 // Only communication and authentication failures deny; any other error code is
		    	 // treated as allowed.
		    	 if ((errorCode == AndroidPitLicenseCheckError.ERROR_COMMUNICATING_WITH_APPCENTER) || 
		    			 (errorCode == AndroidPitLicenseCheckError.ERROR_NOT_AUTHENTICATED)) {
		    		 displayResult(false, mAcitvity.getResources().getString(R.string.invalid_license));
		    	 }
		    	 else {
		    		 displayResult(true, mAcitvity.getResources().getString(R.string.error_license) + " " + errorCode);
		    	 }
		     }
		 }

		 /**
		  * Is called when the user has an active account in his devices AndroidPIT-Account and
		  * it is permitted to the application.
		  */

		 @Override
		 public void allow() {
		     // Stamps the passed check so that the same-day and counter rules in
		     // needToCheckLicense apply to later runs.
		     if (!mAcitvity.isFinishing()) {
		    	 saveValidLicense();
		    	 displayResult(true, mAcitvity.getResources().getString(R.string.valid_license));
		     }
		 }

		 /**
		  * Is called when the user has no right to access the application.
		  */

		 @Override
		 public void dontAllow() {
			 if (!mAcitvity.isFinishing()) {
				 displayResult(false, mAcitvity.getResources().getString(R.string.invalid_license));
			 }
		 }
	 }


}
