package com.mimelio.vistilla.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import com.mimelio.vistilla.R
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.ui.MainActivity
import com.mimelio.vistilla.ui.i18n.I18n
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Records the screen to an MP4 from a foreground service, optionally with a floating
 * camera bubble and blur boxes drawn over parts of the screen.
 *
 * The result is published as recording state; a finished file is also remembered in
 * preferences so it can be restored later.
 */
class ScreenRecordService : LifecycleService() {

  private var projection: MediaProjection? = null
  private var virtualDisplay: VirtualDisplay? = null
  private var recorder: MediaRecorder? = null
  private var file: File? = null
  private var startedAt = 0L

  // Camera bubble drawn over other apps while recording.
  private var bubble: View? = null
  private var preview: Preview? = null
  private var front = true

  // Blur boxes and the dock, shown while arranging before the encoder starts.
  private var withSound = true
  private var started = false
  private var dock: LinearLayout? = null
  private val blurBoxes = mutableListOf<BlurBox>()

  // Whether the boxes are currently movable and resizable.
  private var editing = true

  override fun onBind(intent: Intent): IBinder? = super.onBind(intent)

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // LifecycleService dispatches its ON_START event here. The camera binding depends on this
    // lifecycle.
    super.onStartCommand(intent, flags, startId)
    when (intent?.action) {
      null -> Unit
      ACTION_STOP -> finish()
      ACTION_GO -> go()
      ACTION_START -> {
        val code = intent.getIntExtra(EXTRA_CODE, 0)
        @Suppress("DEPRECATION")
        val data = intent.getParcelableExtra<Intent>(EXTRA_DATA)
        val withSound = intent.getBooleanExtra(EXTRA_SOUND, true)
        // The bubble is dropped without notice unless overlay and camera permissions are both
        // held. Then the camera service type is not requested either.
        val camera = intent.getBooleanExtra(EXTRA_CAMERA, false) &&
          Settings.canDrawOverlays(this) &&
          ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
          PackageManager.PERMISSION_GRANTED

        // Without the projection grant there is nothing to record.
        if (data == null) {
          stopSelf()
          return START_NOT_STICKY
        }

        // Below Q there are no service types, so 0 is passed.
        var type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        } else {
          0
        }
        if (withSound && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        // The camera bubble needs the camera service type as well.
        if (camera && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        // Must run before begin(). On newer platforms getMediaProjection only succeeds while the
        // service is already in the foreground with the media projection type.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, note(), type)

        try {
          if (camera) showBubble()
          // Without overlay permission, the blur request is ignored and recording starts at once.
          val arranging = intent.getBooleanExtra(EXTRA_BLUR, false) &&
            Settings.canDrawOverlays(this)
          begin(code, data, withSound, arranging)
          if (arranging) {
            // Start with one box already placed and let the user add the rest.
            addBlurBox(null)
            showDock()
          }
        } catch (e: Exception) {
          // Tear everything down and report the failure through the state.
          cleanUp()
          state.value = ScreenRecording.Failed(
            e.message ?: "The screen could not be recorded."
          )
          stopSelf()
        }
      }
    }
    return START_NOT_STICKY
  }

  /**
   * The projection and the encoder, prepared but not yet running. Kept separate from
   * [go] so blur boxes can be arranged before recording begins.
   */
  private fun begin(code: Int, data: Intent, withSound: Boolean, arranging: Boolean = false) {
    this.withSound = withSound
    val manager = getSystemService(MediaProjectionManager::class.java)
    val projection = manager.getMediaProjection(code, data)
      ?: throw IllegalStateException("Screen capture was not allowed.")
    this.projection = projection

    // Stop the recording when the projection ends.
    projection.registerCallback(
      object : MediaProjection.Callback() {
        override fun onStop() {
          finish()
        }
      },
      Handler(Looper.getMainLooper()),
    )

    val (width, height, dpi) = captureSize()
    val out = File(cacheDir, "screen-${System.currentTimeMillis()}.mp4")
    file = out

    val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      MediaRecorder(this)
    } else {
      @Suppress("DEPRECATION")
      MediaRecorder()
    }
    if (withSound) {
      rec.setAudioSource(MediaRecorder.AudioSource.MIC)
    }
    rec.setVideoSource(MediaRecorder.VideoSource.SURFACE)
    rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    rec.setOutputFile(out.absolutePath)
    rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
    rec.setVideoSize(width, height)
    rec.setVideoFrameRate(30)
    rec.setVideoEncodingBitRate(5_000_000)
    if (withSound) {
      rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      rec.setAudioEncodingBitRate(128_000)
      rec.setAudioSamplingRate(44_100)
    }
    // MediaRecorder is a state machine: the sources come before the output format, the format
    // before the file and encoders, and prepare() last. rec.surface only exists after prepare(),
    // so the virtual display is created below it. The recorder is kept first, so clean-up releases
    // it when prepare() throws.
    this.recorder = rec
    rec.prepare()

    virtualDisplay = projection.createVirtualDisplay(
      "vistilla-screen",
      width,
      height,
      dpi,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
      rec.surface,
      null,
      null,
    )

    // With no arranging, the encoder starts immediately. Otherwise it stays prepared until go()
    // runs from the dock or ACTION_GO.
    if (arranging) {
      // Wait for Start from the dock before recording.
      state.value = ScreenRecording.Arranging(withSound)
    } else go()
  }

  /** Starts the encoder. */
  private fun go() {
    val rec = recorder ?: return
    // go() can arrive from the dock and from ACTION_GO, so a second call is ignored. With no
    // recorder, for example after a failed start, it does nothing.
    if (started) return
    rec.start()
    started = true
    // elapsedRealtime is used for the stored duration, so wall-clock changes do not affect it.
    // Running still carries wall-clock time.
    startedAt = SystemClock.elapsedRealtime()
    state.value = ScreenRecording.Running(System.currentTimeMillis(), withSound)
    // Recording starts with the boxes set; they can be moved again from the dock.
    setEditing(false)
  }

  private fun captureSize(): Triple<Int, Int, Int> {
    val wm = getSystemService(WindowManager::class.java)
    val (rawW, rawH) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val b = wm.currentWindowMetrics.bounds
      b.width() to b.height()
    } else {
      val dm = DisplayMetrics()
      @Suppress("DEPRECATION")
      wm.defaultDisplay.getRealMetrics(dm)
      dm.widthPixels to dm.heightPixels
    }
    // Downscale so the longer side is at most 1920 px; never scale up.
    val maxLong = 1920f
    // Example: a 1440x3200 screen gives scale 0.6 and a 864x1920 video. Smaller screens keep scale
    // 1.
    val scale = minOf(1f, maxLong / maxOf(rawW, rawH))
    val w = even(rawW * scale)
    val h = even(rawH * scale)
    return Triple(w, h, resources.displayMetrics.densityDpi)
  }

  /**
   * Truncates, then rounds down to an even number, since H.264 encoders commonly need even
   * dimensions. For example, 865.7 becomes 864 and 7.9 becomes 6.
   */
  private fun even(v: Float): Int = (v.toInt() / 2) * 2

  private fun finish() {
    val rec = recorder
    if (rec == null) {
      stopSelf()
      return
    }
    // Stopped while still arranging: no frames were captured, so go back to idle without a result.
    if (!started) {
      // Stopped while still arranging: nothing was captured, so go back to idle.
      cleanUp()
      state.value = ScreenRecording.Idle
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      returnToApp()
      return
    }

    val out = file
    val duration = SystemClock.elapsedRealtime() - startedAt
    // stop() throws when no frames were encoded, for example when stopped right after starting.
    // That counts as a failed recording instead of crashing. Duration is taken first, so the stop
    // call is not part of it.
    val stopped = runCatching { rec.stop() }.isSuccess
    cleanUp()

    // A file that exists but is empty is also treated as a failure and is not remembered.
    val result = if (stopped && out != null && out.length() > 0L) {
      // Remembered so that restore() can bring the recording back later.
      prefs(this).edit()
        .putString(KEY_FILE, out.absolutePath)
        .putLong(KEY_LENGTH, duration)
        .apply()
      ScreenRecording.Finished(out, duration)
    } else {
      ScreenRecording.Failed("The recording was too short to keep.")
    }
    state.value = result
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    returnToApp()
  }

  /** Opens the app on its recording screen. */
  private fun returnToApp() {
    startActivity(
      Intent(this, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra("open", "record"),
    )
  }

  // -- camera bubble ---------------------------------------------------------

  /**
   * A small round draggable window showing the camera, drawn over whatever app is on
   * screen. A tap that was not a drag flips between front and back.
   */
  @SuppressLint("ClickableViewAccessibility")
  private fun showBubble() {
    // 128 dp. At density 2.75 this is 352 px.
    val size = (128 * resources.displayMetrics.density).toInt()
    val view = PreviewView(this).apply {
      implementationMode = PreviewView.ImplementationMode.COMPATIBLE
      scaleType = PreviewView.ScaleType.FILL_CENTER
    }
    // The container clips the preview to a circle.
    val ring = FrameLayout(this).apply {
      outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(v: View, outline: Outline) {
          outline.setOval(0, 0, v.width, v.height)
        }
      }
      clipToOutline = true
      addView(view, FrameLayout.LayoutParams(size, size))
    }

    val wm = getSystemService(WindowManager::class.java)
    val params = WindowManager.LayoutParams(
      size,
      size,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      // Not focusable, so it never takes the keyboard from the app underneath.
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT,
    ).apply {
      gravity = Gravity.TOP or Gravity.START
      x = size / 4
      // Gravity is TOP, so y counts from the top. At 2400 px high with a 352 px bubble, it sits at
      // 1696, one bubble-height above the bottom edge.
      y = resources.displayMetrics.heightPixels - size * 2
    }

    // Distance a touch must move before it counts as a drag rather than a tap.
    val slop = 10f
    var ox = 0f
    var oy = 0f
    var wx = 0
    var wy = 0
    var dragged = false
    ring.setOnTouchListener { _, e ->
      when (e.action) {
        MotionEvent.ACTION_DOWN -> {
          ox = e.rawX; oy = e.rawY; wx = params.x; wy = params.y
          dragged = false
          true
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = e.rawX - ox
          val dy = e.rawY - oy
          // Once past the slop, the gesture stays a drag until the next ACTION_DOWN. The position
          // is the start position plus the total offset.
          if (dragged || dx * dx + dy * dy > slop * slop) {
            dragged = true
            params.x = wx + dx.toInt()
            params.y = wy + dy.toInt()
            // The view may already be removed by cleanup while a drag is in progress.
            runCatching { wm.updateViewLayout(ring, params) }
          }
          true
        }
        MotionEvent.ACTION_UP -> {
          // Only a tap that was not a drag flips the camera.
          if (!dragged) {
            front = !front
            bindCamera()
          }
          true
        }
        else -> true
      }
    }

    wm.addView(ring, params)
    bubble = ring

    val useCase = Preview.Builder().build()
    useCase.setSurfaceProvider(view.surfaceProvider)
    preview = useCase
    bindCamera()
  }

  /**
   * (Re)binds the camera to this service's lifecycle, unbinding everything first so
   * the chosen camera replaces the previous one.
   */
  private fun bindCamera() {
    val useCase = preview ?: return
    // Never throw from here: an uncaught exception in the service would end the
    // recording, not just the camera.
    val provider = runCatching {
      // Failing to get the provider leaves the bubble without a picture but keeps recording.
      ProcessCameraProvider.getInstance(this).get()
    }.getOrNull() ?: return
    provider.unbindAll()
    runCatching {
      val selector = if (front) {
        CameraSelector.DEFAULT_FRONT_CAMERA
      } else {
        CameraSelector.DEFAULT_BACK_CAMERA
      }
      // Bound to the service lifecycle, so the camera closes when the service is destroyed. If the
      // chosen camera is missing, nothing is bound after unbindAll().
      provider.bindToLifecycle(this, selector, useCase)
    }
  }

  private fun removeBubble() {
    bubble?.let { view ->
      runCatching { getSystemService(WindowManager::class.java).removeView(view) }
    }
    bubble = null
    // The provider is only touched if a camera preview was ever set up.
    if (preview != null) {
      runCatching {
        ProcessCameraProvider.getInstance(this).get().unbindAll()
      }
    }
    preview = null
  }

  // -- blur windows ----------------------------------------------------------

  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  /**
   * An overlay window that covers part of the screen, blurred with the platform's
   * cross-window blur where the device supports it. It can be moved, resized from its
   * bottom-right corner, and closed while editing.
   */
  private fun addBlurBox(near: WindowManager.LayoutParams?) {
    val metrics = resources.displayMetrics
    val wm = getSystemService(WindowManager::class.java)
    // Cross-window blur is optional; without it the pane is shown unblurred.
    val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      wm.isCrossWindowBlurEnabled

    // The dialog is the pane; the close mark and the resize grip are views inside it.
    val dialog = Dialog(
      ContextThemeWrapper(this, android.R.style.Theme_Translucent_NoTitleBar),
    )

    fun chip(glyph: String): TextView = TextView(this).apply {
      text = glyph
      setTextColor(Color.WHITE)
      textSize = 13f
      gravity = Gravity.CENTER
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(0xE6D14343.toInt())
      }
    }

    val close = chip("✕")
    val resize = View(this).apply {
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.WHITE)
        setStroke(dp(2), ACCENT)
      }
    }
    val frame = FrameLayout(this)
    frame.addView(
      close,
      FrameLayout.LayoutParams(dp(26), dp(26), Gravity.END or Gravity.TOP)
        .apply { setMargins(0, dp(4), dp(4), 0) },
    )
    frame.addView(
      resize,
      FrameLayout.LayoutParams(dp(22), dp(22), Gravity.END or Gravity.BOTTOM)
        .apply { setMargins(0, 0, dp(4), dp(4)) },
    )
    dialog.setContentView(frame)

    // Without a window, the box is neither shown nor tracked.
    val window = dialog.window ?: return
    window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
    window.addFlags(
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
    )
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    window.setBackgroundDrawable(
      GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(0xF2EEF3F4.toInt(), 0xF2D5E0E3.toInt()),
      ).apply { cornerRadius = dp(12).toFloat() },
    )
    // The second version check repeats the first so the S-only call is guarded where it is made.
    if (supported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      window.setBackgroundBlurRadius(dp(150))
    }

    window.attributes = window.attributes.apply {
      gravity = Gravity.TOP or Gravity.START
      // A first box is 70% of the screen width, 96 dp high, centred horizontally at one third of
      // the height. At 1080 px wide, that gives 756 px wide at x 162. Later boxes copy the
      // previous size and x.
      width = near?.width ?: (metrics.widthPixels * 0.70f).toInt()
      height = near?.height ?: dp(96)
      x = near?.x ?: ((metrics.widthPixels - width) / 2)
      // A new box goes just below the previous one, kept on screen.
      y = if (near != null) {
        (near.y + near.height + dp(14)).coerceAtMost(metrics.heightPixels - height)
      } else {
        metrics.heightPixels / 3
      }
    }

    val box = BlurBox(dialog, frame, close, resize)
    close.setOnClickListener {
      runCatching { dialog.dismiss() }
      // Removing the box from the list makes the next box go below the new last one instead.
      blurBoxes.remove(box)
    }

    // Dragging moves the pane; dragging from the bottom-right corner resizes it.
    var ox = 0f
    var oy = 0f
    var wx = 0
    var wy = 0
    var ww = 0
    var wh = 0
    var resizing = false
    frame.setOnTouchListener { v, e ->
      // Touches are not handled while the boxes are not being edited.
      if (!editing) return@setOnTouchListener false
      val p = window.attributes
      when (e.action) {
        MotionEvent.ACTION_DOWN -> {
          ox = e.rawX; oy = e.rawY
          wx = p.x; wy = p.y; ww = p.width; wh = p.height
          // The resize zone is the bottom-right 44 dp square, a bit larger than the grip itself.
          resizing = e.x > v.width - dp(44) && e.y > v.height - dp(44)
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = (e.rawX - ox).toInt()
          val dy = (e.rawY - oy).toInt()
          if (resizing) {
            // Sizes are kept between 64x44 dp and the full screen. This also keeps the y clamp for
            // the next box from going negative.
            p.width = (ww + dx).coerceIn(dp(64), metrics.widthPixels)
            p.height = (wh + dy).coerceIn(dp(44), metrics.heightPixels)
          } else {
            p.x = wx + dx
            p.y = wy + dy
          }
          window.attributes = p
        }
      }
      true
    }

    // The box is tracked only if it was actually shown, so cleanup never dismisses a dialog that
    // never appeared.
    runCatching {
      dialog.show()
      blurBoxes.add(box)
    }
    showEditing(box)
  }

  private class BlurBox(
    val dialog: Dialog,
    val face: FrameLayout,
    val close: View,
    val resize: View,
  )

  // -- editing ---------------------------------------------------------------

  /**
   * Whether the blur boxes move and resize. On while arranging, off once recording
   * begins, and back on from the dock.
   */
  private fun setEditing(on: Boolean) {
    editing = on
    blurBoxes.forEach(::showEditing)
    renderDock()
  }

  /** Shows a box's handles and dashed outline only while editing. */
  private fun showEditing(box: BlurBox) {
    val window = box.dialog.window ?: return
    val visible = if (editing) View.VISIBLE else View.GONE
    box.close.visibility = visible
    box.resize.visibility = visible
    box.face.background = if (editing) {
      GradientDrawable().apply {
        cornerRadius = dp(12).toFloat()
        setStroke(dp(2), ACCENT, dp(8).toFloat(), dp(5).toFloat())
      }
    } else null
    if (editing) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    } else {
      // Let touches pass through to the apps beneath.
      window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
  }

  // -- dock ------------------------------------------------------------------

  /**
   * The small draggable control column shown with the blur boxes: add a box, start,
   * set the boxes, edit them again, stop.
   */
  @SuppressLint("ClickableViewAccessibility")
  private fun showDock() {
    val wm = getSystemService(WindowManager::class.java)
    val column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(5), dp(5), dp(5), dp(5))
      background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(26).toFloat()
        setColor(0xD90F1A1D.toInt())
      }
    }
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
      PixelFormat.TRANSLUCENT,
    ).apply {
      // With END gravity, x is the gap from the right edge and y is the offset from the vertical
      // centre. Dragging only changes y.
      gravity = Gravity.CENTER_VERTICAL or Gravity.END
      x = dp(6)
    }
    var wy = 0
    var oy = 0f
    column.setOnTouchListener { _, e ->
      when (e.action) {
        MotionEvent.ACTION_DOWN -> { oy = e.rawY; wy = params.y }
        MotionEvent.ACTION_MOVE -> {
          params.y = wy + (e.rawY - oy).toInt()
          runCatching { wm.updateViewLayout(column, params) }
        }
      }
      true
    }
    wm.addView(column, params)
    dock = column
    renderDock()
  }

  /** Rebuilds the dock's buttons for the current mode. */
  private fun renderDock() {
    val column = dock ?: return
    column.removeAllViews()

    if (!started) {
      // Before recording, the dock offers only adding boxes and Start. Stop appears once the
      // encoder runs.
      column.addView(dockButton("＋", ACCENT) { addBlurBox(blurBoxes.lastOrNull()?.dialog?.window?.attributes) })
      column.addView(dockButton("●\nStart", RED) { go() })
      return
    }

    if (editing) {
      column.addView(dockButton("＋", ACCENT) { addBlurBox(blurBoxes.lastOrNull()?.dialog?.window?.attributes) })
      column.addView(dockButton("✓", ACCENT) { setEditing(false) })
      column.addView(dockButton("■", RED) { finish() })
    } else {
      column.addView(dockButton("✎", 0x66FFFFFF) { setEditing(true) })
      column.addView(dockButton("■", RED) { finish() })
    }
  }

  private fun dockButton(glyph: String, color: Int, action: () -> Unit): TextView =
    TextView(this).apply {
      text = glyph
      setTextColor(Color.WHITE)
      textSize = 12f
      gravity = Gravity.CENTER
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
      }
      setOnClickListener { action() }
      layoutParams = LinearLayout.LayoutParams(dp(46), dp(46)).apply {
        setMargins(0, dp(3), 0, dp(3))
      }
    }

  private fun cleanUp() {
    // Each release is wrapped on its own, so one failure does not stop the rest. Resetting started
    // and editing makes the next recording begin in edit mode.
    blurBoxes.forEach { runCatching { it.dialog.dismiss() } }
    blurBoxes.clear()
    dock?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }
    dock = null
    started = false
    editing = true
    removeBubble()
    // The recorder is released and nulled before the projection is stopped, so the onStop callback
    // that stopping triggers reaches finish() with no recorder and only calls stopSelf().
    runCatching { recorder?.release() }
    recorder = null
    runCatching { virtualDisplay?.release() }
    virtualDisplay = null
    runCatching { projection?.stop() }
    projection = null
  }

  override fun onDestroy() {
    cleanUp()
    super.onDestroy()
  }

  private fun note(): Notification {
    // Request code 1 keeps this PendingIntent separate from others the app may create for this
    // service. FLAG_IMMUTABLE is required on S and later.
    val stop = PendingIntent.getService(
      this,
      1,
      Intent(this, ScreenRecordService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE,
    )
    return NotificationCompat.Builder(this, VistillaApp.CHANNEL_WORK)
      .setSmallIcon(R.drawable.ic_stat_record)
      .setContentTitle(I18n.tr("Recording your screen"))
      .setContentText(I18n.tr("Tap Stop when you are done."))
      .setOngoing(true)
      .setUsesChronometer(true)
      .setWhen(System.currentTimeMillis())
      .addAction(0, I18n.tr("Stop"), stop)
      // Tapping the notification stops the recording too.
      .setContentIntent(stop)
      .build()
  }

  companion object {
    private const val NOTIFICATION_ID = 42
    private const val ACTION_START = "start"
    private const val ACTION_STOP = "stop"

    // Starts a recording that was prepared while the blur boxes were arranged.
    private const val ACTION_GO = "go"
    private const val EXTRA_CAMERA = "camera"

    private const val EXTRA_BLUR = "blur"
    private const val ACCENT = 0xFF2A7D94.toInt()
    private const val RED = 0xFFFF5A4E.toInt()

    private const val EXTRA_CODE = "code"
    private const val EXTRA_DATA = "data"
    private const val EXTRA_SOUND = "sound"

    private const val KEY_FILE = "file"
    private const val KEY_LENGTH = "length"

    /**
     * Process-wide, so screens read the result even after the service has stopped.
     */
    val state = MutableStateFlow<ScreenRecording>(ScreenRecording.Idle)
    val current: StateFlow<ScreenRecording> = state

    private fun prefs(context: Context) =
      context.getSharedPreferences("screen-recording", Context.MODE_PRIVATE)

    /** Restores the last finished recording remembered in preferences. */
    fun restore(context: Context) {
      val prefs = prefs(context)
      val path = prefs.getString(KEY_FILE, null) ?: return
      val file = File(path)
      // Forget a file that is gone or empty.
      if (!file.exists() || file.length() <= 0L) {
        prefs.edit().clear().apply()
        return
      }
      // Only an idle state is replaced, so a running, arranging or just-finished recording is
      // never overwritten by the stored one.
      if (state.value == ScreenRecording.Idle) {
        state.value = ScreenRecording.Finished(file, prefs.getLong(KEY_LENGTH, 0L))
      }
    }

    /** Forgets the remembered recording and resets the state unless one is running. */
    fun settled(context: Context) {
      prefs(context).edit().clear().apply()
      // Does not reset a running recording. Only the stored result is forgotten.
      if (state.value !is ScreenRecording.Running) state.value = ScreenRecording.Idle
    }

    fun start(context: Context, resultCode: Int, data: Intent, sound: Boolean, camera: Boolean = false, blur: Boolean = false) {
      // Clear any earlier result before the next recording starts.
      state.value = ScreenRecording.Idle
      // The service must call startForeground soon after this, which the ACTION_START branch does.
      context.startForegroundService(
        Intent(context, ScreenRecordService::class.java)
          .setAction(ACTION_START)
          .putExtra(EXTRA_CODE, resultCode)
          .putExtra(EXTRA_DATA, data)
          .putExtra(EXTRA_SOUND, sound)
          .putExtra(EXTRA_CAMERA, camera)
          .putExtra(EXTRA_BLUR, blur),
      )
    }

    fun go(context: Context) {
      // Plain startService is enough here, since the service is already in the foreground while
      // arranging.
      context.startService(Intent(context, ScreenRecordService::class.java).setAction(ACTION_GO))
    }

    fun stop(context: Context) {
      context.startService(Intent(context, ScreenRecordService::class.java).setAction(ACTION_STOP))
    }

  }
}
