/*
 * Static helpers for an Android app: measuring and shrinking image files to fit a target box,
 * showing about, warning and help messages, and sending the user to an app store or web page
 * through VIEW intents. getScaledBitmap first reads only an image's bounds, then decodes it with a
 * power-of-two sample size; getTargetBitmap then resizes that bitmap to fit the box while keeping
 * its aspect ratio. doUpgrade compares a distribution-channel integer with integer resources to
 * choose between an Amazon-only dialog and a dialog offering four stores. No state is shared
 * between calls; each method works only on the Context and values it is given.
 */
package com.fentetor.Common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import com.fentetor.Fentetor.R;

public class GeneralUtils {

	/**
	 * Returns true when the stored image is taller or wider than the target; if decoding throws,
	 * the exception is printed and false is returned.
	 */
	public static boolean needsScaling(String fileLoc, int targetHeight, int targetWidth) {
		
		boolean needsScaling = false;
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeFile fills only outHeight and outWidth and loads
			// no pixels.
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(fileLoc, options);
			if(options.outHeight > targetHeight || options.outWidth > targetWidth)
				needsScaling = true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return needsScaling;		
	}
	
	/**
	 * Returns null if anything throws, for example a targetHeight of zero, which makes the integer
	 * division fail.
	 */
	public static Bitmap getScaledBitmap(String fileLoc, int targetHeight) {
		
		Bitmap returnBitmap = null;
		
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(fileLoc, options);
			
			// Integer-divides the heights, takes floor(log2) and raises 2 to it; for example
			// 1000/300 = 3, log2(3) is about 1.58, floor gives 1, so the sample size is 2 and the
			// image decodes at half size. When the image is shorter than the target the quotient
			// is 0, log gives negative infinity, and the cast gives 0, which BitmapFactory treats
			// like 1.
			options.inSampleSize = (int)Math.pow(2, Math.floor(Math.log(options.outHeight/targetHeight)/Math.log(2)));
			options.inJustDecodeBounds = false;			
			
			// only power-of-two subsampling here; exact sizing is left to getTargetBitmap.
			returnBitmap = BitmapFactory.decodeFile(fileLoc, options);

		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return returnBitmap;
	}
	
	/**
	 * Fits the source inside targetWidth by targetHeight, keeping its aspect ratio; a null source
	 * throws inside the try, so null is returned.
	 */
	public static Bitmap getTargetBitmap(Bitmap p_srcBitmap,  int targetHeight, int targetWidth) {
		
		Bitmap returnBitmap = null;
		
		try {

			int width = p_srcBitmap.getWidth();
			int height = p_srcBitmap.getHeight();
			int newHeight = targetHeight;
			// Float division keeps the ratio from truncating to zero; an 800 by 600 source with a
			// 300 by 300 box gives a width of 400 here.
			int newWidth = (int) ((float)newHeight/height * width);
			
			// if width too big, make it fit width first then height
			if(newWidth > targetWidth) {
				newWidth = targetWidth;
				newHeight = (int) ((float)newWidth/width * (float)height);			
			}
			
			
			// resize the bit map if needed, otherwise just return it.
			if(newHeight != height || newWidth != width)
				returnBitmap  = Bitmap.createScaledBitmap(p_srcBitmap , newWidth, newHeight, false);
			else
				returnBitmap = p_srcBitmap;

		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return returnBitmap;
	}
	
	/**
	 * Shows the name, version and the label of the first channel whose integer resource equals
	 * disChan; if none matches, that line of the toast stays empty.
	 */
	public static void doAbout(Context ctx, String p_appName, String version, int disChan) {

		String extraStr = "";

		if(disChan == ctx.getResources().getInteger(R.integer._disMarket)) { 
			extraStr = "[" + ctx.getResources().getString(R.string.android_market) + "]";
		}
		else if(disChan == ctx.getResources().getInteger(R.integer._disSlideMe)) {
			extraStr =  "[" + ctx.getResources().getString(R.string.slideme) + "]";
		}
		else if(disChan == ctx.getResources().getInteger(R.integer._disAmazon)) {
			extraStr =  "[" + ctx.getResources().getString(R.string.amazon_appstore) + "]";
		}
		else if(disChan == ctx.getResources().getInteger(R.integer._disAndroidPIT)) {
			extraStr =  "[" + ctx.getResources().getString(R.string.androidpit) + "]";
		}
		else if(disChan == ctx.getResources().getInteger(R.integer._disUnlic)) {
			extraStr =  "[" + ctx.getResources().getString(R.string.unlicensed) + "]";
		}
		else if(disChan == ctx.getResources().getInteger(R.integer._disTrial)) {
			extraStr =  "[" + ctx.getResources().getString(R.string.trial) + "]";
		}
		
		Toast.makeText(ctx, 
				p_appName + "\n" 
				+ version + "\n"
				+ extraStr + "\n"
				+ "Copyright 2011 Example Apps\n"
				+ "All rights reserved."
				, Toast.LENGTH_LONG).show();
	}

	/**
	 * If no activity can handle the market search URI, startActivity throws and a toast is shown
	 * instead.
	 */
	public static void doMoreApps(Context ctx) {
		try {
			Intent moreApps = new Intent(Intent.ACTION_VIEW);
			moreApps.setData(Uri.parse("market://search?q=pub:fentetor"));
			ctx.startActivity(moreApps);
		}
		catch(Exception e) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.could_not_start_activity_for_intent), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Only the Amazon channel gets the single-store dialog; every other channel value, including
	 * unknown ones, gets the four-store chooser.
	 */
	public static void doUpgrade(Context ctx, int disChan, String installedMessage, String androidMarketAppStr, String slideMeAppStr, boolean help) {

		if(disChan == ctx.getResources().getInteger(R.integer._disAmazon)) {
			showAmazon(ctx, installedMessage, androidMarketAppStr, help);
		}
		else {
			showAllDisChans(ctx, installedMessage, androidMarketAppStr, slideMeAppStr, help);
		}
	}

	/**
	 * The icon is set only when a title is given, so a null title gives a dialog with neither icon
	 * nor title.
	 */
	public static void showAlert(final Context ctx, int drawableIcon, String title, String message, boolean help, final String helpURL) {

		AlertDialog alert = new AlertDialog.Builder(ctx).create();

		alert.setCancelable(true);

		if(title != null) {
			alert.setIcon(ctx.getResources().getDrawable(drawableIcon));
			alert.setTitle(title);
		}

		alert.setMessage(message);

		alert.setButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		if(help) {

			// The second button appears only when help is true; it closes the dialog and opens
			// helpURL.
			alert.setButton2(ctx.getResources().getString(R.string.help), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(helpURL));
					ctx.startActivity(i);

				}
			});
		}

		alert.show();		

	}

	public static void showWarning(Context ctx, String message, boolean help, String helpURL) {
		showAlert(ctx, android.R.drawable.ic_dialog_alert, ctx.getResources().getString(R.string.warning), message, help, helpURL);
	}	

	public static void showHelp(Context ctx, String message, boolean help, String helpURL) {
		showAlert(ctx, android.R.drawable.ic_dialog_info, ctx.getResources().getString(R.string.help), message, help, helpURL);
	}	

	/**
	 * Shows the message with a button that closes this dialog and opens a second, single-choice
	 * dialog listing four stores.
	 */
	public static void showAllDisChans(final Context ctx, String message, final String androidMarketAppStr, final String slideMeAppStr, boolean help) {


		AlertDialog alert = new AlertDialog.Builder(ctx).create();

		alert.setCancelable(true);
		alert.setMessage(message);

		alert.setButton(ctx.getResources().getString(R.string.select_a_store), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// The order of these labels must match the switch indices below: 0 market, 1
				// Amazon, 2 SlideMe, 3 AndroidPIT.
				final CharSequence[] items = {ctx.getResources().getString(R.string.android_market), 
						ctx.getResources().getString(R.string.amazon_appstore),
						ctx.getResources().getString(R.string.slideme),
						ctx.getResources().getString(R.string.androidpit)};

				AlertDialog.Builder alt_bld = new AlertDialog.Builder(ctx);

				alt_bld.setCancelable(true);
				alt_bld.setIcon(android.R.drawable.ic_dialog_info);
				alt_bld.setTitle(ctx.getResources().getString(R.string.select_a_store));
				// Item 0 starts out checked, but a store page opens only when the user taps an
				// item; the list has no confirm button.
				alt_bld.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						Intent i = new Intent(Intent.ACTION_VIEW);
						String prefix;

						switch(item) {

						case 0: // android market
							prefix =  "market://search?q=pname:com.fentetor.";
							i.setData(Uri.parse(prefix + androidMarketAppStr)); 
							// If no app handles the market URI, the same intent is pointed at a
							// web page and started again.
							try {
								ctx.startActivity(i);
							}
							catch(Exception e) {
								i.setData(Uri.parse("http://blog.example/2011/01/where-to-purchase-applications.html"));
								ctx.startActivity(i);
							}

							break;
						case 1: // amazon        
							prefix =  "http://www.amazon.com/gp/mas/dl/android?p=com.fentetor.";
							i.setData(Uri.parse(prefix + androidMarketAppStr)); 
							// Unlike cases 0 and 3, this launch has no catch, so a failure here
							// leaves the method.
							ctx.startActivity(i);

							
							dialog.cancel();								

							break;
						case 2: // slide me
							prefix = "http://slideme.org/application/";
							i.setData(Uri.parse(prefix + slideMeAppStr)); 
							ctx.startActivity(i);

							dialog.cancel();

							break;
						case 3: // android pit
							prefix = "appcenter://package/com.fentetor.";
							i.setData(Uri.parse(prefix + androidMarketAppStr)); 
							try {
								ctx.startActivity(i);
							}
							catch(Exception e) {
								i.setData(Uri.parse("http://blog.example/2011/01/where-to-purchase-applications.html"));
								ctx.startActivity(i);
							}

							break;
						}

						// Every choice ends by closing the chooser, so the extra cancel calls in
						// cases 1 and 2 repeat it.
						dialog.cancel();

					}
				});

				// Closes the first dialog before building and showing the store list.
				dialog.cancel();

				AlertDialog alert = alt_bld.create();
				alert.show();	

			}
		});

		if(help) {

			// The help button opens a fixed web page and does not use a help URL passed in.
			alert.setButton2(ctx.getResources().getString(R.string.help), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://blog.example/2011/05/i-just-bought-your-app-but-it-says-it.html"));
					ctx.startActivity(i);

				}
			});
		}

		alert.show();		

	}	

	/**
	 * A single button opens the Amazon store page for the package name built from the fixed prefix
	 * plus androidMarketAppStr.
	 */
	public static void showAmazon(final Context ctx, String message, final String androidMarketAppStr, boolean help) {

		AlertDialog alert = new AlertDialog.Builder(ctx).create();

		alert.setCancelable(true);
		alert.setMessage(message);

		alert.setButton(ctx.getResources().getString(R.string.amazon_appstore), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				String prefix;

				prefix = "http://www.amazon.com/gp/mas/dl/android?p=com.fentetor.";
				i.setData(Uri.parse(prefix + androidMarketAppStr)); 
				ctx.startActivity(i);
			}
		});		

		if(help) {

			alert.setButton2(ctx.getResources().getString(R.string.help), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://blog.example/2011/05/i-just-bought-your-app-but-it-says-it.html"));
					ctx.startActivity(i);

				}
			});
		}

		alert.show();		

	}

	public static boolean isGhost() {
		return false;
	}
	
	/**
	 * The argument is treated as a package name; getPackageInfo throws NameNotFoundException when
	 * no such package is installed, and that is reported as false.
	 */
	public static boolean isAppInstalled(Context ctx, String uri) {
		PackageManager pm = ctx.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

}
