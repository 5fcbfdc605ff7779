/*
 * Drives one scan session as a small state machine on the UI thread's message queue. State 2 means
 * idle or finished, and state 1 means preview frames are being fed to the decoder. The constructor
 * starts a DecodeThread, makes sure the camera preview runs and calls prepareCapture, which hands
 * the shared PreviewCallback to the decode thread's handler and arms autofocus with this handler
 * as target. The decoder and the focus callback reply through handleMessage: a failed decode
 * requests another frame, focus completions re-arm focus while state stays 1, and a successful
 * decode sets state 2, ending both loops, and closes the activity.
 */
package app.capture;

import com.google.zxing.Result;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import app.R;
import app.browser.AppFlags;
import app.browser.DecodeUtils;
import app.browser.core.scanner.activity.ScanActivity;
import camera.CameraManager;
import camera.FocusCallback;
import camera.PreviewCallback;
import app.dialog.MessageEvent;
import viewfinder.FrameSource;
import org.greenrobot.eventbus.EventBus;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 * 
 */
public final class CaptureHandler extends Handler {
   public final ScanActivity activity;
   /**
    * Background thread that owns the DecodeHandler; its ready signal must fire before
    * worker.handler can be read.
    */
   public final DecodeThread worker;
   /**
    * Capture state read by prepareCapture and the auto_focus case; only the values 1 and 2 are
    * ever assigned.
    */
   public int state;

   public CaptureHandler(ScanActivity activity) {
      this.activity = activity;
      this.worker = new DecodeThread(activity, new FrameSource(activity.overlayView));
      this.worker.start();
      // Starting at 2 lets the prepareCapture call at the end of the constructor pass its state
      // check.
      this.state = 2;

      final CameraManager manager = CameraManager.instance;
      final Camera camera = CameraManager.camera;

      if (camera != null) {
         // The previewing flag on the shared CameraManager keeps the preview from being started
         // twice and is what the callback wiring in prepareCapture checks.
         if (!manager.previewing) {
            camera.startPreview();
            manager.previewing = true;
         }
      } else {
         manager.getClass();
      }

      prepareCapture();
   }

   public static String tag() {
      return "";
   }

   public static void consume(String first, String second) {
   }

	/**
	 * Switches to the previewing state, requests a preview frame for decoding and an autofocus.
	 */
	public final void prepareCapture() {
   	      // Acts only from state 2; a call while already in state 1, such as a second
   	      // tx_restart_preview, does nothing, so the frame and focus loops are never armed twice.
   	      if (state == 2) {
       		state = 1;
 
       		final CameraManager manager = CameraManager.instance;
       		try {
       			// waits until the decode thread has its handler
       			worker.ready.await();
       		} catch (InterruptedException e) {
       		}
       		// This handler is created on the decode thread, so reading it before the wait above
       		// completes could give no target for frames.
       		final DecodeHandler decoder = worker.handler;
       		final Camera camera = CameraManager.camera;

       		if (camera != null) {
       			if (manager.previewing) {
       				final PreviewCallback window = manager.previewCallback;
       				// The shared PreviewCallback is re-pointed on every call, so each delivered
       				// frame reaches the decode thread tagged R.id.decode.
       				window.handler = decoder;
       				window.message = R.id.decode;
       				// In one-shot mode the camera delivers a single frame per registration, which
       				// is why decode_failed registers the callback again after each unsuccessful
       				// attempt.
       				if (manager.oneShotPreview) {
               			camera.setOneShotPreviewCallback(window);
               		} else {
               			camera.setPreviewCallback(window);
               		}
       			}
       		} else {
       			manager.getClass();
       		}

	      	   final CameraManager instance = CameraManager.instance;
           	final Camera camera2 = CameraManager.camera;

       		if (camera2 != null) {
		   		if (instance.previewing) {
		   			final FocusCallback focus = instance.focusCallback;
		   			// Focus results come back to this handler as R.id.auto_focus, where focus is
		   			// re-armed while state is 1.
		   			focus.handler = this;
		         	focus.message = R.id.auto_focus;
		         	camera2.autoFocus(focus);
		   		}
		   	} else {
		   		instance.getClass();
		   	}

         	final View view = activity.overlayView;
         	// Redraws the overlay once capture is armed.
         	view.invalidate();
      	}
	}

    @Override
	public final void handleMessage(Message message) {
		switch(message.what) {
			case R.id.decode_failed: {
				// A failed frame keeps state 1 and asks for the next preview frame through the
				// same wiring prepareCapture uses; autofocus is not re-armed here because it runs
				// its own loop.
				this.state = 1;
         	
       		final CameraManager manager = CameraManager.instance;
       		try {
       			// waits until the decode thread has its handler
       			worker.ready.await();
       		} catch (InterruptedException e) {
       		}
       		final DecodeHandler decoder = worker.handler;
       		final Camera camera = CameraManager.camera;

       		if (camera != null) {
       			if (manager.previewing) {
       				final PreviewCallback window = manager.previewCallback;
       				window.handler = decoder;
       				window.message = R.id.decode;
       				if (manager.oneShotPreview) {
               			camera.setOneShotPreviewCallback(window);
               		} else {
               			camera.setPreviewCallback(window);
               		}
       			}
       		} else {
       			manager.getClass();
       		}
				break;
			}
			case R.id.decode_succeeded: {
				// Setting state 2 stops the autofocus loop, since later auto_focus messages find
				// state not equal to 1, and lets a later tx_restart_preview start a new session.
				state = 2;
				final Bundle bundle = message.getData();
				if (bundle != null) {
					final Bitmap compressed = (Bitmap) bundle.getParcelable(DecodeUtils.decodeText(decodeText("")));
				}
				
				// The decode thread passes the ZXing Result in message.obj.
				final Result result = (Result) message.obj;
				if (activity.vibrate) {
					final Vibrator vibrator = (Vibrator) activity.getSystemService(DecodeUtils.decodeText(decodeText("")));
					vibrator.vibrate(200L);
				}
				
				String text = result.getText();
				// Empty or null text shows a short toast instead of posting an event; in both
				// cases the activity closes afterwards.
				if (TextUtils.isEmpty(text)) {
					final String msg0 = DecodeUtils.decodeText(decodeText(""));
					Toast.makeText(
							activity,
		    				msg0,
		    				Toast.LENGTH_SHORT
					).show();
				} else {
		 		   // The decoded text reaches subscribers on the default EventBus as the url of a
		 		   // MessageEvent built with code 33221.
		 		   final MessageEvent event = new MessageEvent(33221);
		 		   event.url = text;
					EventBus.getDefault().post(event);
				}
				
				activity.finish();
				break;
			}
			case R.id.splash_launch_query: {
		    	 final String action = DecodeUtils.decodeText(decodeText(""));
	         // message.obj must be a String here; it is parsed as the Intent's data Uri.
	         final Intent push = new Intent(action, Uri.parse((String) message.obj));
	         push.addFlags(524288);
	         activity.startActivity(push);
				break;
			}
			case R.id.tx_return_scan_result: {
            // message.obj must be an Intent, returned to the caller as an OK result just before
            // the activity closes.
            activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
            activity.finish();
				break;
			}
			case R.id.auto_focus: {
				// Focus is re-armed only in state 1, so this loop ends by itself once a decode
				// succeeds.
				if (this.state == 1) {
    		final CameraManager manager = CameraManager.instance;
    		final Camera camera = CameraManager.camera;

    		if (camera != null) {
    			if (manager.previewing) {
    				final FocusCallback window = manager.focusCallback;
    				window.handler = this;
          			window.message = R.id.auto_focus;
          			camera.autoFocus(window);
    			}
    		} else {
    			manager.getClass();
    		}
				}
				break;
			}
			case R.id.tx_restart_preview: {
				prepareCapture();
				break;
			}
		}
	}

    /**
     * Decodes a Base64 text, takes the part after the separator and unescapes it.
     * Returns the input unchanged if it cannot be decoded.
     */
    public static String decodeText(String encoded) {
		// Any exception, whether from invalid Base64 or from the split yielding fewer than two
		// parts, makes the method return its input unchanged.
		try {
		   String decoded = new String(Base64.decode(encoded, 0));
		   String text = decoded.split("")[1];
		   return text.replace("\\'", "'").replace("", "\n").replace("", "");
		} catch (Exception e) {
			return encoded;
		}
	}
	
}
