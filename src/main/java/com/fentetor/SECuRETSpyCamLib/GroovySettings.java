/*
 * Lets the user pick a camera effect preset from a single-choice list, or tune a custom one, and
 * applies the result in two places: the matching fields on the shared camtest01 instance and the
 * "SECuRETCamBETASettings" preferences file. doGroovyEffects is the entry point. Choosing a named
 * preset goes straight to saveGroovySettings with fixed numbers. Choosing Custom either starts the
 * upgrade flow or opens doGroovySettings, whose Done button also ends in saveGroovySettings. After
 * each save, the running camera data is flagged with resetConfig so it picks up the new values.
 */
package com.fentetor.SECuRETSpyCamLib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;

import com.fentetor.Common.GeneralUtils;
import com.fentetor.Fentetor.R;
import com.fentetor.View.SeekBarWithValue;

public class GroovySettings
{
	final static public String PRIMARY_ADJ_KEY = "primaryAdj";
	final static public String OUTLINE_ADJ_KEY = "outlineAdj";
	final static public String GROOVY_EFFECT_KEY = "groovyEffect";
	final static public String SATURATION_KEY = "saturation";
	final static public String CONTRAST_KEY = "contrast";
	final static public String BRIGHTNESS_KEY = "brightness";
	
	final static public String COLOUR_ADJ_KEY = "colourAdj";
	
	/**
	 * Saturation, contrast and brightness are stored as signed values but shown on seek bars whose
	 * progress is the stored value plus 100; this offset is given to those three bars so their
	 * displayed value matches the stored one.
	 */
	final static public int SAT_CON_BRI_OFFSET = -100;
	
	/**
	 * Equals GE_GROOVY_ID, so on first use the preset list opens with Groovy already ticked.
	 */
	final static public int GROOVY_EFFECT_DEF = 1;
	final static public int PRIMARY_ADJ_GROOVY_DEF = 0;
	final static public int OUTLINE_ADJ_GROOVY_DEF = 47;
	final static public int SATURATION_GROOVY_DEF = 31;
	final static public int CONTRAST_GROOVY_DEF = 57;
	final static public int BRIGHTNESS_GROOVY_DEF = 23;
	
	final static public int PRIMARY_ADJ_NORMAL_DEF = 0;
	final static public int OUTLINE_ADJ_NORMAL_DEF = 40;
	final static public int SATURATION_NORMAL_DEF = 0;
	final static public int CONTRAST_NORMAL_DEF = 0;
	final static public int BRIGHTNESS_NORMAL_DEF = 0;
	
	final static public int COLOUR_ADJ_GROOVY_DEF = 5;
	final static public int COLOUR_ADJ_NORMAL_DEF = 0;
	
	/**
	 * Each ID must equal the position of its name in the effects array built in doGroovyEffects,
	 * because the click handler switches on the clicked position and the stored ID is used as the
	 * preselected index.
	 */
	final static public String GE_CUSTOM = "Custom"; final static public int GE_CUSTOM_ID = 0;
	final static public String GE_GROOVY = "Groovy"; final static public int GE_GROOVY_ID = 1;
	final static public String GE_MYSTIC = "Mystic"; final static public int GE_MYSTIC_ID = 2;
	final static public String GE_PSYCHEDELIC = "Psychedelic"; final static public int GE_PSYCHEDELIC_ID = 3;
	final static public String GE_HALLUCINATION = "Hallucination"; final static public int GE_HALLUCINATION_ID = 4;
	final static public String GE_FAR_OUT = "Far Out"; final static public int GE_FAR_OUT_ID = 5;
	final static public String GE_SKETCHY = "Sketchy"; final static public int GE_SKETCHY_ID = 6;
	final static public String GE_CHILLED = "Chilled"; final static public int GE_CHILLED_ID = 7;
	final static public String GE_OUTLINES = "Outlines"; final static public int GE_OUTLINES_ID = 8;
	
	/**
	 * Both the source of resources and preferences and the holder of the live adjustment fields
	 * that saveGroovySettings overwrites.
	 */
	public camtest01 mContext;
	
	public GroovySettings(camtest01 context)
	{
		mContext = context;
	}

	/**
	 * Writes the context fields first, then persists everything except palAdj, which is only set
	 * on the context and has no preference key. commit writes synchronously, so the values are on
	 * disk before resetConfig is raised.
	 */
	private void saveGroovySettings(String overlay_effect, int satAdj, int conAdj, int briAdj, int colAdj, int palAdj, int priAdj, int mtAdj, int effect)
	{
		mContext.mini_preview_display = overlay_effect;
		mContext.satAdj = satAdj;
		mContext.conAdj = conAdj;
		mContext.briAdj = briAdj;
		mContext.colAdj = colAdj;
		mContext.palAdj = palAdj;
		mContext.priAdj = priAdj;
		mContext.mtAdj = mtAdj;
		
		// Every method in this class reads and writes this same preferences file.
		SharedPreferences settings = mContext.getSharedPreferences("SECuRETCamBETASettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString(mContext.getResources().getString(R.string._miniPreviewDisplayKey), overlay_effect);
		
		editor.putInt(SATURATION_KEY, satAdj);
		editor.putInt(CONTRAST_KEY, conAdj);
		editor.putInt(BRIGHTNESS_KEY, briAdj);
		editor.putInt(COLOUR_ADJ_KEY, colAdj);
		editor.putInt(PRIMARY_ADJ_KEY, priAdj);
		editor.putInt(OUTLINE_ADJ_KEY, mtAdj);
		editor.putInt(GROOVY_EFFECT_KEY, effect);	
		editor.commit();
		
		// The camera chain may not exist yet, for example before a preview runs; in that case only
		// the stored values change and are read later.
		if (mContext.mThr != null && mContext.mThr.ae != null && mContext.mThr.ae.jcamData != null) 
		{
			mContext.mThr.ae.jcamData.resetConfig = true;
		}
	}	
	
	public void doGroovyEffects()
	{
		CharSequence[] effects = { GE_CUSTOM, GE_GROOVY, GE_MYSTIC, GE_PSYCHEDELIC, GE_HALLUCINATION, GE_FAR_OUT, GE_SKETCHY, GE_CHILLED, GE_OUTLINES }; 

		SharedPreferences settings = mContext.getSharedPreferences("SECuRETCamBETASettings", Context.MODE_PRIVATE);
		// The last saved effect ID becomes the checked row; a fresh install falls back to
		// GROOVY_EFFECT_DEF.
		final int selected = settings.getInt(GROOVY_EFFECT_KEY, GROOVY_EFFECT_DEF);
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(mContext);
		alt_bld.setCancelable(true);
		alt_bld.setIcon(R.drawable.icon_groovycam);
		alt_bld.setTitle(mContext.getResources().getString(R.string.select_groovy_effect));
		alt_bld.setSingleChoiceItems(effects, selected, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{				
				switch (item)
				{
				case GE_CUSTOM_ID:
					// Demo builds get an upgrade prompt instead of the custom editor, so free
					// users can only use the fixed presets.
					if (Settings.isDemoProduct(mContext))
						GeneralUtils.doUpgrade(mContext, mContext.getResources().getInteger(R.integer._disChannel), mContext.getResources().getString(R.string.groovy_beta) + "\n\n" + mContext.getResources().getString(R.string.get_pro_version), mContext.getResources().getString(R.string._appLink), mContext.getResources().getString(R.string._slideMeLink), false);
					else
						doGroovySettings();
					break;
				case GE_GROOVY_ID:
					// Groovy is the only preset built from the named GROOVY constants;
					// PRIMARY_ADJ_GROOVY_DEF fills both the palAdj and priAdj slots (both 0).
					saveGroovySettings(mContext.getResources().getString(R.string._mpd_cartoon), SATURATION_GROOVY_DEF, CONTRAST_GROOVY_DEF, BRIGHTNESS_GROOVY_DEF, COLOUR_ADJ_GROOVY_DEF, PRIMARY_ADJ_GROOVY_DEF, PRIMARY_ADJ_GROOVY_DEF, OUTLINE_ADJ_GROOVY_DEF, item);
					break;
				case GE_MYSTIC_ID:
					// Preset literals follow the parameter order overlay, saturation, contrast,
					// brightness, colour, palette, primary, outline, effect; the first three are
					// in stored signed form, not seek-bar progress.
					saveGroovySettings(mContext.getResources().getString(R.string._mpd_embossed), -62, 92, -18, 33, PRIMARY_ADJ_NORMAL_DEF, 84, 70, item);
					break;
				case GE_PSYCHEDELIC_ID:
					saveGroovySettings(mContext.getResources().getString(R.string._mpd_cartoon), 44, 75, 28, 22, PRIMARY_ADJ_NORMAL_DEF, 9, 44, item);
					break;
				case GE_HALLUCINATION_ID:
					saveGroovySettings(mContext.getResources().getString(R.string._mpd_embossed), -57, 75, -10, 66, PRIMARY_ADJ_NORMAL_DEF, 84, 28, item);
					break;
				case GE_FAR_OUT_ID:					
					saveGroovySettings(mContext.getResources().getString(R.string._mpd_normal_frame), -29, 75, -26, 83, PRIMARY_ADJ_NORMAL_DEF, 56, 0, item);
					break;
				case GE_SKETCHY_ID:
					saveGroovySettings(mContext.getResources().getString(R.string._mpd_embossed), -56, 73, 20, 66, PRIMARY_ADJ_NORMAL_DEF, 0, 100, item);
					break;
				case GE_CHILLED_ID:
					saveGroovySettings(mContext.getResources().getString(R.string._mpd_normal_frame), -28, 11, 27, 66, PRIMARY_ADJ_NORMAL_DEF, 8, 100, item);
					break;
				case GE_OUTLINES_ID:
					saveGroovySettings(mContext.getResources().getString(R.string._mpd_cartoon), 0, 100, 100, 0, PRIMARY_ADJ_NORMAL_DEF, 0, 20, item);
					break;
				default: break;
				}
				// Closes the list after any choice, including Custom, whose editor is a separate
				// dialog opened just before.
				dialog.cancel();
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.show();		
	}
	
	private void doGroovySettings()
	{
		LayoutInflater factory = LayoutInflater.from(mContext);
		final float scale = mContext.getResources().getDisplayMetrics().density;
		final View groovySettings = factory.inflate(R.layout.groovy_settings, null);
		// The editor is sized to the context's screen fields, less a 10 dp margin converted to
		// pixels (density 2.0 gives 20 px).
		groovySettings.setMinimumHeight(mContext.sHeight);
		groovySettings.setMinimumWidth(mContext.sWidth - (int)(10 * scale));
		
		int ind = 0;
		SharedPreferences settings = mContext.getSharedPreferences("SECuRETCamBETASettings", Context.MODE_PRIVATE);
		
		final Spinner sp1 = (Spinner)groovySettings.findViewById(R.id.groovy_settings_sp_overlay_effect);
		final String[][] ss = Settings.getMiniPreviewDisplays(mContext);
		Settings.populateSpinner(mContext, ss, sp1);
		ind = Settings.getIndex(ss, settings.getString(mContext.getResources().getString(R.string._miniPreviewDisplayKey), Settings.getMiniPreviewDisplayDef(mContext)));
		// An empty row list or an unknown saved value makes the lookup fail, so the spinner falls
		// back to the default display's row instead of being given an invalid position.
		if (ind > ss.length - 1 || ind == -1)
		{
			ind = Settings.getIndex(ss, Settings.getMiniPreviewDisplayDef(mContext));
		}
		sp1.setSelection(ind);
		
		final SeekBarWithValue sb1 = (SeekBarWithValue)groovySettings.findViewById(R.id.groovy_settings_sb_saturation);
		sb1.setOffset(SAT_CON_BRI_OFFSET);
		// Adds 100 to turn the stored value into progress; a saved 31 becomes progress 131. When
		// nothing is saved yet, the editor starts from the Groovy defaults, not the normal ones.
		sb1.setProgress(settings.getInt(SATURATION_KEY, SATURATION_GROOVY_DEF) + 100);
		
		final SeekBarWithValue sb2 = (SeekBarWithValue)groovySettings.findViewById(R.id.groovy_settings_sb_contrast);
		sb2.setOffset(SAT_CON_BRI_OFFSET);
		sb2.setProgress(settings.getInt(CONTRAST_KEY, CONTRAST_GROOVY_DEF) + 100);
		
		final SeekBarWithValue sb3 = (SeekBarWithValue)groovySettings.findViewById(R.id.groovy_settings_sb_brightness);
		sb3.setOffset(SAT_CON_BRI_OFFSET);
		sb3.setProgress(settings.getInt(BRIGHTNESS_KEY, BRIGHTNESS_GROOVY_DEF) + 100);
		
		final SeekBarWithValue sb4 = (SeekBarWithValue)groovySettings.findViewById(R.id.groovy_settings_sb_colour_adj);
		// Colour, primary and outline are stored as raw progress with no offset.
		sb4.setProgress(settings.getInt(COLOUR_ADJ_KEY, COLOUR_ADJ_GROOVY_DEF));

		final SeekBarWithValue sb5 = (SeekBarWithValue)groovySettings.findViewById(R.id.groovy_settings_sb_primary_adj);
		sb5.setProgress(settings.getInt(PRIMARY_ADJ_KEY, PRIMARY_ADJ_GROOVY_DEF));
		
		final SeekBarWithValue sb6 = (SeekBarWithValue)groovySettings.findViewById(R.id.groovy_settings_sb_outline_adj);
		sb6.setProgress(settings.getInt(OUTLINE_ADJ_KEY, OUTLINE_ADJ_GROOVY_DEF));
		
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(groovySettings);
		dialog.setCancelable(true);
		Button done = (Button)groovySettings.findViewById(R.id.groovy_settings_bt_done);
		done.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The dialog is closed before saving; the listener still holds sb1 to sb6 and sp1,
				// so reading them afterwards works.
				dialog.cancel();
				// Subtracts 100 to undo the offset, so progress 131 saves back as 31. Column 1 of
				// the chosen row is the value stored for the display. The effect is recorded as
				// Custom, so the list reopens with Custom ticked.
				saveGroovySettings(ss[sp1.getSelectedItemPosition()][1], sb1.getProgress() - 100, sb2.getProgress() - 100, sb3.getProgress() - 100, sb4.getProgress(), PRIMARY_ADJ_NORMAL_DEF, sb5.getProgress(), sb6.getProgress(), GE_CUSTOM_ID);
			}
		});
		Button def = (Button)groovySettings.findViewById(R.id.groovy_settings_bt_default);
		def.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// This resets to the *_NORMAL_DEF values (progress 100 shows 0). Nothing is saved
				// until Done is pressed.
				sp1.setSelection(Settings.getIndex(ss, Settings.getMiniPreviewDisplayDef(mContext)));
				// Progress 100 is stored value 0, which matches SATURATION_NORMAL_DEF,
				// CONTRAST_NORMAL_DEF and BRIGHTNESS_NORMAL_DEF.
				sb1.setProgress(100);
				sb2.setProgress(100);
				sb3.setProgress(100);
				sb4.setProgress(COLOUR_ADJ_NORMAL_DEF);
				sb5.setProgress(PRIMARY_ADJ_NORMAL_DEF);
				sb6.setProgress(OUTLINE_ADJ_NORMAL_DEF);
			}
		});
		dialog.show();
	}	
}
