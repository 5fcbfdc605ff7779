package app.browser.core.scanner.activity;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.web.WebHandler;

import java.io.IOException;
import java.util.concurrent.Executors;

import app.dialog.AppUtils;
import app.dialog.HostActivity;

import app.browser.DecodeUtils;
import app.R;
import app.scanner.view.ScanOverlayView;

import camera.CameraManager;
import camera.CameraCompat;

import app.capture.CaptureHandler;
import app.capture.DecodeThread;

import app.share.ActionClickListener;

import task.ReloadTask;

public class ScanActivity extends Activity
    implements SurfaceHolder.Callback, HostActivity {
  public final WebHandler callbackHelper = new WebHandler(this);
  public boolean flashEnabled = false;
  public boolean surfaceReady;
  public ScanOverlayView overlayView;
  public RelativeLayout pickButton, flashButton;
  public TextView closeButton;
  public CaptureHandler previewHandler;
  public ProgressDialog progressDialog;
  public String selectedPath;
  public boolean vibrate;

  public ScanActivity() {
    getMarker();
  }

  public static String getMarker() {
    return "sz6z6itfh1";
  }

  public static void noOpLog(String param, String asDecodedText) {
  }

  // Base64-decodes the text, keeps the part after the separator and unescapes quotes and line breaks.
  // Returns the input unchanged if it cannot be decoded.
  public static String decodeText(String encoded) {
    String decoded;
    try {
      byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
      String text = new String(decodedBytes);
      getMarker();

      noOpLog("üaď", "üaď");

      String[] parts = text.split("üaď");

      Executors.defaultThreadFactory();
      decoded = parts[1];
    } catch (Exception e) {
      getMarker();
      return encoded;
    }

    Thread.currentThread();
    getMarker();

    noOpLog("\\'", "\\'");
    getMarker();
    noOpLog("'", "'");
    decoded = decoded.replace("\\'", "'");

    Parcel.obtain();
    getMarker();
    noOpLog("\\n", "\\n");
    getMarker();
    noOpLog("\n", "\n");
    decoded = decoded.replace("\\n", "\n");
    SystemClock.uptimeMillis();
    getMarker();
    ViewConfiguration.getPressedStateDuration();
    getMarker();
    noOpLog("", "");
    decoded = decoded.replace("\\r", "");
    getMarker();

    return decoded;
  }

  @Override
  public final void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
    getMarker();
  }

  @Override
  public final void surfaceCreated(SurfaceHolder holder) {
    if (!surfaceReady) {
      surfaceReady = true;
      initCamera(holder);
    }
    getMarker();
  }

  @Override
  public final void surfaceDestroyed(SurfaceHolder arg0) {
    surfaceReady = false;
    getMarker();
  }

  // Resolves the picked image to a file path, then shows a progress dialog and hands the work to a background task.
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK && requestCode == 100) {
      Uri selectedImage = data.getData();
      String real_path = null;
      try {
        String docId = DocumentsContract.getDocumentId(selectedImage);
        getMarker();
        noOpLog(":", ":");
        String[] split = docId.split(":");
        if (split != null) {
          String realDocId = split.length > 1 ? split[1] : split[0];
          getMarker();
          noOpLog("ZmXEj8O8YcSPWkdIRWhjTzZac1NEWDJSaGRHSER1bWJFZzJQSG1NU0bDvGHEj2JjxJE=", "ZmXEj8O8YcSPWkdIRWhjTzZac1NEWDJSaGRHSER1bWJFZzJQSG1NU0bDvGHEj2JjxJE=");
          String[] filePathColumn = {DecodeUtils.decodeText(decodeText(""))};
          getMarker();
          noOpLog("x5jHnMSRw7xhxI9aY2VjeElmRHVtYkVnMTlwWkQwL3c3cG14SVB1bjRoanhJYz3DvGHEj8eUx5TEkw==", "x5jHnMSRw7xhxI9aY2VjeElmRHVtYkVnMTlwWkQwL3c3cG14SVB1bjRoanhJYz3DvGHEj8eUx5TEkw==");
          String sel = DecodeUtils.decodeText(decodeText(""));
          String[] selArgs = {realDocId};
          Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, sel, selArgs, null);
          try {
          int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
          if (cursor.moveToFirst()) {
            real_path = cursor.getString(columnIndex);
          }
          } finally {
          cursor.close();
          }
        }
      } catch (Exception ignore) {
      }
      selectedPath = real_path;

      if (progressDialog == null) {
        progressDialog = new ProgressDialog(this);
      }
      getMarker();
      noOpLog("x5pkxJPDvGHEj3g1akhsc1NKdzdwbXhJUG1yYVBsbktqbWlhdm1qNDh1TGk3RHVtYkVnKzZmaU1lVXhJaz3DvGHEj8O8Y8SV", "x5pkxJPDvGHEj3g1akhsc1NKdzdwbXhJUG1yYVBsbktqbWlhdm1qNDh1TGk3RHVtYkVnKzZmaU1lVXhJaz3DvGHEj8O8Y8SV");
      progressDialog.setMessage(DecodeUtils.decodeText(decodeText("")));
      progressDialog.setCancelable(false);
      progressDialog.show();
      AppUtils.getCachedHelper().submit(new ReloadTask(14, ScanActivity.this));
    }
    super.onActivityResult(requestCode, resultCode, data);
    getMarker();
  }

  @Override
  public final void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_scan);

    Application application = getApplication();
    if (CameraManager.instance == null) {
      CameraManager.instance = new CameraManager(application);
    }
    overlayView = (ScanOverlayView) findViewById(R.id.capture_preview);

    pickButton = (RelativeLayout) findViewById(R.id.button_pick);
    flashButton = (RelativeLayout) findViewById(R.id.button_flash);
    closeButton = (TextView) findViewById(R.id.button_close);

    pickButton.setOnClickListener(new ActionClickListener(ScanActivity.this, 0));
    flashButton.setOnClickListener(new ActionClickListener(ScanActivity.this, 1));
    closeButton.setOnClickListener(new ActionClickListener(ScanActivity.this, 2));
    surfaceReady = false;
    getMarker();
  }

  // Turns the flash off, stops the preview and the decode thread, then releases the camera.
  @Override
  public final void onPause() {
    super.onPause();
    if (flashEnabled) {
      flashEnabled = !flashEnabled;
      toggleFlash();
    }
    if (previewHandler != null) {
      previewHandler.state = 3;
      CameraManager cameraManager = CameraManager.instance;
      if (CameraManager.camera != null) {
        if (cameraManager.previewing) {
          if (!cameraManager.oneShotPreview) {
            CameraManager.camera.setPreviewCallback(null);
          }
          CameraManager.camera.stopPreview();
          cameraManager.previewCallback.handler = null;
          cameraManager.previewCallback.message = 0;
          cameraManager.focusCallback.handler = null;
          cameraManager.focusCallback.message = 0;
          cameraManager.previewing = false;
        }
      }
      DecodeThread decodeThread = previewHandler.worker;
      try {
        decodeThread.ready.await();
      } catch (InterruptedException ignore) {
      }
      Message.obtain(decodeThread.handler, R.id.tx_quit).sendToTarget();
      try {
        decodeThread.join();
      } catch (InterruptedException e) {
      }
      previewHandler.removeMessages(R.id.decode_succeeded);
      previewHandler.removeMessages(R.id.decode_failed);
      previewHandler = null;
    }

    if (CameraManager.camera != null) {
      if (CameraCompat.method != null) {
        CameraCompat.invoke(CameraCompat.target, CameraCompat.method, new Object[]{false});
      }
      CameraManager.camera.release();
      CameraManager.camera = null;
    }
    getMarker();
  }

  @Override
  public final void onResume() {
    super.onResume();

    SurfaceView capturePreview = (SurfaceView) findViewById(R.id.capture_preview_surface);
    SurfaceHolder surfaceHolder = capturePreview.getHolder();
    if (surfaceReady) {
      initCamera(surfaceHolder);
    } else {
      surfaceHolder.addCallback(this);
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    getMarker();
    noOpLog("x5ZjxIHDvGHEj1pNV3J4SXZEdW1iRWcyRjFaR2x2dzdwbXhJUEhuTWVVeElzPcO8YcSPw7plxIM=", "x5ZjxIHDvGHEj1pNV3J4SXZEdW1iRWcyRjFaR2x2dzdwbXhJUEhuTWVVeElzPcO8YcSPw7plxIM=");
    AudioManager audioService = (AudioManager) getSystemService(DecodeUtils.decodeText(decodeText("")));
    audioService.getRingerMode();
    vibrate = true;
    getMarker();
  }

  public final void initCamera(SurfaceHolder surfaceHolder) {
    try {
      CameraManager.instance.openCamera(surfaceHolder);
    } catch (IOException | RuntimeException x) {
      getMarker();
      return;
    }

    if (previewHandler == null) {
      previewHandler = new CaptureHandler(this);
    }
    getMarker();
  }

  // Applies the current flash state to the camera and the flash button.
  public final void toggleFlash() {
    if (CameraManager.camera == null) {
      CameraManager.camera = android.hardware.Camera.open();
    }
    Camera camera = CameraManager.camera;
    if (flashEnabled) {
      flashButton.setBackground(getResources().getDrawable(R.drawable.flash_off_async));
      android.hardware.Camera.Parameters parameter = camera.getParameters();
      getMarker();
      Thread.currentThread();
      parameter.setFlashMode(DecodeUtils.decodeText(decodeText("")));
      camera.setParameters(parameter);
    } else {
      flashButton.setBackground(getResources().getDrawable(R.drawable.flash_on_async));
      android.hardware.Camera.Parameters parameter = camera.getParameters();
      getMarker();
      Looper.getMainLooper();
      parameter.setFlashMode("off");
      camera.setParameters(parameter);
    }
    getMarker();
  }

}
