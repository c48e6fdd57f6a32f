/*
 * Runs the camera screen's lifecycle. onCreate reads the stored effect values and display options,
 * then either starts the receive loop and stops there, or opens the camera, builds the frame
 * pipeline (jcamdraw, jcamsource, jcam05, jcamengine on mThr) and, for the streaming products,
 * starts the web server. Each preview frame is handed to mThr, so decoding and effects stay off
 * the UI thread. The remote* methods and processMessage post camera, window and player work to the
 * UI thread. onDestroy undoes it in order: posted tasks, the frame thread, the server, recording,
 * the camera, the lullaby player.
 */
package com.fentetor.SECuRETSpyCamLib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentetor.Common.MemoryUtils;
import com.fentetor.Fentetor.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The camera screen. In camera mode the preview frames go through the frame data (jcam05) that
 * the live-stream server of the streaming products serves; the server's remote commands come back
 * here. In receive mode (webcam mode, or the receiver product) it opens no camera and shows the
 * remote camera's pictures instead. Results to Start: 1 Back, 3 switched off, 4 end of a demo.
 */
public class camtest01 extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private static final int GROOVY_EFFECTS_ID = Menu.FIRST;

	/**
	 * A demo's camera session lasts this long.
	 */
	private static final long DEMO_TIME = 3 * 60 * 1000;

	/**
	 * jcamengine compares this value with the cartoon and embossed values each time resetConfig is
	 * set.
	 */
	public String mini_preview_display;
	/**
	 * jcamengine reads satAdj, conAdj, briAdj and colAdj into its colour matrix, priAdj as Primary
	 * and mtAdj as Outline.
	 */
	public int satAdj, conAdj, briAdj, colAdj, palAdj, priAdj, mtAdj;
	public jcamthread mThr;
	public int sWidth, sHeight;
	/**
	 * The camera preview size, which sizes every frame buffer and the recorded video; it stays 0
	 * in receive mode.
	 */
	int cWidth, cHeight;
	boolean enable_flash_button;

	Camera mCamera;
	/**
	 * volatile because the frame thread reads it on each frame while onDestroy clears it on the UI
	 * thread.
	 */
	volatile StreamingWebServer mServer;
	volatile boolean mMotion;
	/**
	 * Non-null exactly while a recording runs; processMessage and recordVideo refuse a second
	 * recording while it is set.
	 */
	MediaRecorder mRecorder;
	MediaPlayer mPlayer;
	private jcam05 jcamData;
	private boolean mTorch;
	private boolean mDim;
	/**
	 * Keeps the receive loop running; onDestroy clears it, which also stops that loop's pending UI
	 * updates.
	 */
	private volatile boolean mReceiving;
	/**
	 * Created on the UI thread, so its tasks (the demo end, the recording stop) run there.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtest01);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mHandler = new Handler();
		Resources r = getResources();
		SharedPreferences settings = getSharedPreferences("SECuRETCamBETASettings", MODE_PRIVATE);

		// the effect values start from the stored ones, with GroovySettings' defaults
		boolean groovy = Settings.isGroovyCamProduct(this);
		mini_preview_display = settings.getString(r.getString(R.string._miniPreviewDisplayKey), Settings.getMiniPreviewDisplayDef(this));
		satAdj = settings.getInt(GroovySettings.SATURATION_KEY, groovy ? GroovySettings.SATURATION_GROOVY_DEF : GroovySettings.SATURATION_NORMAL_DEF);
		conAdj = settings.getInt(GroovySettings.CONTRAST_KEY, groovy ? GroovySettings.CONTRAST_GROOVY_DEF : GroovySettings.CONTRAST_NORMAL_DEF);
		briAdj = settings.getInt(GroovySettings.BRIGHTNESS_KEY, groovy ? GroovySettings.BRIGHTNESS_GROOVY_DEF : GroovySettings.BRIGHTNESS_NORMAL_DEF);
		colAdj = settings.getInt(GroovySettings.COLOUR_ADJ_KEY, groovy ? GroovySettings.COLOUR_ADJ_GROOVY_DEF : GroovySettings.COLOUR_ADJ_NORMAL_DEF);
		priAdj = settings.getInt(GroovySettings.PRIMARY_ADJ_KEY, groovy ? GroovySettings.PRIMARY_ADJ_GROOVY_DEF : GroovySettings.PRIMARY_ADJ_NORMAL_DEF);
		mtAdj = settings.getInt(GroovySettings.OUTLINE_ADJ_KEY, groovy ? GroovySettings.OUTLINE_ADJ_GROOVY_DEF : GroovySettings.OUTLINE_ADJ_NORMAL_DEF);
		palAdj = GroovySettings.PRIMARY_ADJ_NORMAL_DEF;
		sWidth = r.getDisplayMetrics().widthPixels;
		sHeight = r.getDisplayMetrics().heightPixels;

		// Extras are optional; an empty bundle lets each lookup below fall back to its default.
		Bundle b = getIntent().getExtras();
		if (b == null)
			b = new Bundle();
		// The intent extra wins over the stored preference, which wins over the resource default.
		if (b.getBoolean(r.getString(R.string._autoScreenDimKey), settings.getBoolean(r.getString(R.string._autoScreenDimKey), r.getBoolean(R.bool._autoScreenDimDef))))
			setDim(true);
		// Only demo builds end by time: after 180000 ms result 4 goes back, unless onDestroy has
		// removed the task first.
		if (Settings.isDemoProduct(this))
			mHandler.postDelayed(new Runnable() {
				public void run() {
					setResult(4);
					finish();
				}
			}, DEMO_TIME);

		// Receive mode opens no camera, so mCamera, mThr and jcamData stay null and onDestroy
		// skips them.
		if (Settings.isBabyCamReceiverProduct(this) || !settings.getBoolean(r.getString(R.string._phonecamOrWebcamKey), r.getBoolean(R.bool._phonecamOrWebcamDef))) {
			startReceiving(settings.getString(r.getString(R.string._remoteCameraIPKey), r.getString(R.string._remoteCameraIPDef)),
					settings.getString(r.getString(R.string._remoteCameraPortKey), r.getString(R.string._remoteCameraPortDef)));
			return;
		}

		// Camera.open throws when the camera is busy or unavailable, and returns null without a
		// back-facing camera; either case ends the screen.
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null) {
			Toast.makeText(this, r.getString(R.string.cannot_open_camera), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		cWidth = size.width;
		cHeight = size.height;
		enable_flash_button = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		jcamData = new jcam05(new jcamsource(this, new jcamdraw(this, cWidth, cHeight)), cWidth, cHeight);
		mThr = new jcamthread(new jcamengine(jcamData));
		mThr.start();
		// Motion detection starts on only when the caller asks for a quick start.
		mMotion = b.getBoolean(r.getString(R.string._quickStartKey), false);
		// Frames flow only once surfaceCreated has started the preview.
		mCamera.setPreviewCallback(this);
		((SurfaceView) findViewById(R.id.camtest01_sv_preview)).getHolder().addCallback(this);

		if (Settings.isLiveStreamProduct(this) || Settings.isGroovyCamProduct(this) || Settings.isBabyCamProduct(this)) {
			String port = settings.getString(r.getString(R.string._portKey), r.getString(R.string._portDef));
			try {
				String push = settings.getString(r.getString(R.string._pushServerKey), r.getString(R.string._pushServerDef)).trim();
				// The push server is host:port, split at the last ':', e.g. "host:8080" gives
				// "host" and 8080; with no ':' after the first character there is no push.
				int c = push.lastIndexOf(':');
				// A non-numeric port throws here and is handled below like any server failure.
				int pushPort = c > 0 ? Integer.parseInt(push.substring(c + 1)) : 0;
				// no code serves audio, so the server offers none
				mServer = new StreamingWebServer(this, "SECuRETCamBETASettings", b.getString(Start.BUNDLE_IP), Integer.parseInt(port), false, false,
						Integer.parseInt(settings.getString(r.getString(R.string._audioPortKey), r.getString(R.string._audioPortDef))), jcamData, cWidth, cHeight, 8000, push);
				mServer.start();
				if (c > 0)
					mServer.initpush(push.substring(0, c), pushPort);
			} catch (Exception e) {
				// The camera keeps running without streaming; the message names the port.
				Toast.makeText(this, r.getString(R.string.cannot_start_server, port), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the demo timeout and any pending recording stop so they can't run on a finished
		// screen.
		mHandler.removeCallbacksAndMessages(null);
		mReceiving = false;
		if (mThr != null) {
			// The frame thread is stopped first (waiting up to one second) so it stops using the
			// camera fields and the server before they are released.
			mThr.finish();
			try {
				mThr.join(1000);
			} catch (InterruptedException e) {
			}
		}
		// Reading the volatile once and clearing it first keeps the frame thread from notifying a
		// server that is shutting down.
		StreamingWebServer server = mServer;
		mServer = null;
		if (server != null)
			server.processExit();
		// Recording stops while the camera still exists, as stopVideo reconnects it.
		stopVideo();
		if (mCamera != null) {
			// Clearing the callback first stops frames from arriving after release.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		remoteStopLullabyNow();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		setResult(1);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Settings.isGroovyCamProduct(this))
			menu.add(0, GROOVY_EFFECTS_ID, 0, R.string.groovy_effects).setIcon(R.drawable.icon_groovycam);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == GROOVY_EFFECTS_ID) {
			new GroovySettings(this).doGroovyEffects();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		// Runs on the thread that opened the camera, the UI thread here.
		mThr.post(data);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The callback is added only in camera mode, so mCamera is set; a failed attach is
			// ignored.
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
		}
		mCamera.startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Saves the current frame, as streamed, as a JPEG in the product's folder.
	 */
	String savePhoto() throws IOException {
		// Copied under drawot's lock, which the engine holds while drawing, so the saved picture
		// is never half-drawn.
		Bitmap frame;
		jcamdraw drawot = jcamData.jcamSource.drawot;
		synchronized (drawot) {
			frame = drawot.btest.copy(Bitmap.Config.ARGB_8888, false);
		}
		String folder = MemoryUtils.externalMemoryName() + Settings.getFolder(this);
		MemoryUtils.createDirectory(folder);
		String path = MemoryUtils.getUniqueFileName(folder + MemoryUtils.getTimestampFilename() + ".jpg");
		FileOutputStream out = new FileOutputStream(path);
		try {
			// JPEG quality 90 of 100.
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return path;
	}

	/**
	 * A remote-control message: "PHOTO" saves the current frame, "VIDEO n" records n seconds of
	 * video; anything else throws, so the page reports it.
	 */
	public void processMessage(String[] words, String from, String text) throws IOException {
		// Commands match without regard to case; PHOTO saves synchronously on the caller's thread.
		if (words.length == 1 && words[0].equalsIgnoreCase("PHOTO")) {
			savePhoto();
		}
		else if (words.length == 2 && words[0].equalsIgnoreCase("VIDEO")) {
			// "VIDEO 10" records ten seconds; a non-number throws NumberFormatException to the
			// caller.
			final int secs = Integer.parseInt(words[1]);
			// The check is repeated in recordVideo, as that task runs later on the UI thread.
			if (secs <= 0 || mRecorder != null)
				throw new IllegalArgumentException(text);
			runOnUiThread(new Runnable() {
				public void run() {
					recordVideo(secs);
				}
			});
		}
		else
			throw new IllegalArgumentException(text);
	}

	/**
	 * Records secs seconds of video into the product's folder; the stream pauses meanwhile.
	 */
	private void recordVideo(int secs) {
		// Also covers receive mode, where no camera is open.
		if (mCamera == null || mRecorder != null)
			return;
		String folder = MemoryUtils.externalMemoryName() + Settings.getFolder(this);
		MemoryUtils.createDirectory(folder);
		// Frames stop reaching the engine while recording, so the stream pauses; stopVideo
		// restores the callback.
		mCamera.setPreviewCallback(null);
		// unlock hands the camera to MediaRecorder; stopVideo's reconnect takes it back.
		mCamera.unlock();
		mRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: sources, output format, encoders and size, file,
			// then prepare and start; otherwise it throws IllegalStateException.
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setVideoSize(cWidth, cHeight);
			mRecorder.setOutputFile(MemoryUtils.getUniqueFileName(folder + MemoryUtils.getTimestampFilename() + ".mp4"));
			mRecorder.prepare();
			mRecorder.start();
			Toast.makeText(this, getResources().getString(R.string.recording_video, secs), Toast.LENGTH_SHORT).show();
			// Stops after secs seconds, e.g. 10 gives 10000 ms; the long multiply keeps large
			// values from overflowing.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					stopVideo();
				}
			}, secs * 1000L);
		} catch (Exception e) {
			// Any set-up failure releases the recorder and gives the camera back to streaming.
			stopVideo();
		}
	}

	private void stopVideo() {
		if (mRecorder == null)
			return;
		try {
			// stop throws when no valid data was recorded; release must still run.
			mRecorder.stop();
		} catch (RuntimeException e) {
		}
		mRecorder.release();
		mRecorder = null;
		try {
			mCamera.reconnect();
		} catch (IOException e) {
		}
		mCamera.setPreviewCallback(this);
	}

	private void setDim(boolean dim) {
		mDim = dim;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// 0.01 is nearly the lowest window brightness; BRIGHTNESS_OVERRIDE_NONE hands control back
		// to the system setting.
		lp.screenBrightness = dim ? 0.01f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(lp);
	}

	public void remoteFlash() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mCamera == null)
					return;
				// Each call flips the torch, starting from off; in receive mode nothing happens.
				mTorch = !mTorch;
				Camera.Parameters p = mCamera.getParameters();
				p.setFlashMode(mTorch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(p);
			}
		});
	}

	public void remoteScreenDim() {
		runOnUiThread(new Runnable() {
			public void run() {
				setDim(!mDim);
			}
		});
	}

	public void remotePlayLullaby() {
		runOnUiThread(new Runnable() {
			public void run() {
				// One player at a time, and none once the screen is finishing, so a late task
				// can't start one after onDestroy's stop.
				if (mPlayer != null || isFinishing())
					return;
				// create returns null when the sound can't be prepared; nothing then plays.
				mPlayer = MediaPlayer.create(camtest01.this, R.raw.lullaby);
				if (mPlayer != null) {
					// A partial wake lock keeps it playing with the screen off; it loops until
					// stopped.
					mPlayer.setWakeMode(camtest01.this, PowerManager.PARTIAL_WAKE_LOCK);
					mPlayer.setLooping(true);
					mPlayer.start();
				}
			}
		});
	}

	public void remoteStopLullaby() {
		runOnUiThread(new Runnable() {
			public void run() {
				remoteStopLullabyNow();
			}
		});
	}

	/**
	 * Runs only on the UI thread, from onDestroy or through remoteStopLullaby.
	 */
	private void remoteStopLullabyNow() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void remoteMotion() {
		// No UI-thread hop is needed: only the frame thread reads this volatile, and jcamengine
		// drops its stored brightness samples while it sees it off.
		mMotion = !mMotion;
	}

	public void remoteOff() {
		runOnUiThread(new Runnable() {
			public void run() {
				setResult(3);
				finish();
			}
		});
	}

	/**
	 * Receive mode: fetches the remote camera's picture again and again and shows it; while the
	 * camera cannot be reached it says so and keeps trying.
	 */
	private void startReceiving(final String ip, final String port) {
		final ImageView picture = (ImageView) findViewById(R.id.camtest01_iv_picture);
		final TextView status = (TextView) findViewById(R.id.camtest01_tv_status);
		// The camera preview is hidden and the picture view used instead.
		findViewById(R.id.camtest01_sv_preview).setVisibility(View.GONE);
		picture.setVisibility(View.VISIBLE);
		mReceiving = true;
		// Network work runs on its own thread; each result is posted to the UI thread.
		new Thread(new Runnable() {
			public void run() {
				while (mReceiving) {
					Bitmap bm = null;
					try {
						HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/jpg?0.6").openConnection();
						// With both limits, an unreachable camera takes at most about ten seconds
						// per round before the message shows.
						c.setConnectTimeout(5000);
						c.setReadTimeout(5000);
						try {
							// decodeStream gives null for data that isn't an image; that shows as
							// unreachable, like an IOException.
							bm = BitmapFactory.decodeStream(c.getInputStream());
						} finally {
							c.disconnect();
						}
					} catch (IOException e) {
					}
					final Bitmap shown = bm;
					runOnUiThread(new Runnable() {
						public void run() {
							// Checked again on the UI thread so no update lands after onDestroy.
							if (!mReceiving)
								return;
							if (shown != null) {
								picture.setImageBitmap(shown);
								status.setText(getResources().getString(R.string.receiving_from, ip, port));
							}
							else
								status.setText(getResources().getString(R.string.cannot_reach_camera, ip, port));
						}
					});
					try {
						// A 100 ms pause between pictures while it works, one try a second
						// otherwise.
						Thread.sleep(shown != null ? 100 : 1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}).start();
	}
}
