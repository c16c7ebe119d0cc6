/*
 * Runs a camera client for a hub: connect() checks the entered code and name, opens a CamSocket on
 * a background thread and, once it succeeds, showLive() reveals the preview so openCamera() can
 * feed the chosen camera into both the on-screen preview and an AvcEncoder whose frames go out
 * through the socket. The camera, session, encoder and socket are shared between the UI thread,
 * cameraThread and callbacks under liveLock. Every stopLive bumps generation, so any task or
 * callback that captured an older value drops its result instead of reviving a stopped session.
 * The opening and reopen flags let only one camera open run at a time and replay a request that
 * arrived meanwhile. streamTurn() computes the rotation sent to the hub when connecting, when the
 * screen turns, when the camera is switched and after the camera opens.
 */
package io.soundboard.cam

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean

// De camera-poort. Je voert een code en een naam in, kiest een camera en meldt
// je aan bij de hub. Daarna gaat het camerabeeld via de encoder als frames naar
// de hub.
//
// Het scherm blijft aan, zolang je meedoet.
class MainActivity : Activity() {

    private val hub = BuildConfig.HUB.trim()

    /**
     * Built once by loadCameras; both spinners use the same order, so a spinner position is an
     * index into this list.
     */
    private var cameras: List<CamChoice> = emptyList()
    /**
     * Written on the UI thread by the spinners and read on cameraThread in openCamera; empty means
     * no camera was found.
     */
    @Volatile private var selectedId = ""
    /**
     * Falls back to 90 until openCamera or streamTurn reads the real sensor orientation.
     */
    private var sensorOrientation = 90

    /**
     * These four are read without the lock from other threads, such as the frame callback in
     * openCamera and the surface callbacks, so each read sees the latest value or null after
     * stopLive.
     */
    @Volatile private var camera: CameraDevice? = null
    @Volatile private var session: CameraCaptureSession? = null
    @Volatile private var encoder: AvcEncoder? = null
    @Volatile private var socket: CamSocket? = null

    // De request wordt apart bewaard, zodat we een tik op het beeld kunnen
    // vertalen naar een scherplegger.
    @Volatile private var request: CaptureRequest.Builder? = null
    /**
     * Set on cameraThread by openCamera and read on the UI thread to reapply the aspect ratio;
     * null until a camera has been opened once.
     */
    private var previewSize: Size? = null

    /**
     * Started in onCreate before cameraHandler is made from its looper, and quit in onDestroy; all
     * openCamera work and camera callbacks run on it.
     */
    private val cameraThread = HandlerThread("cam-camera")
    private lateinit var cameraHandler: Handler
    /**
     * opening is true from openCamera's compareAndSet until finishOpen; reopen records a request
     * that arrived while opening was true.
     */
    private val opening = AtomicBoolean(false)
    private val reopen = AtomicBoolean(false)
    // Ophogend na elke stoplive. Een openCamera-taak die nog in de wachtrij stond
    // opent dan gewoon niet.
    @Volatile private var generation = 0

    // Beschermt camera, sessie, encoder en verbinding.
    private val liveLock = Any()

    /**
     * All views are assigned in buildUi, which onCreate runs before anything reads them.
     */
    private lateinit var root: FrameLayout
    private lateinit var preview: FitPreview
    private lateinit var ring: View
    private lateinit var login: LinearLayout
    private lateinit var liveBar: LinearLayout
    private lateinit var codeEdit: EditText
    private lateinit var nameEdit: EditText
    private lateinit var loginCameraSpinner: Spinner
    private lateinit var liveCameraSpinner: Spinner
    private lateinit var status: TextView

    /**
     * Raised around programmatic setSelection calls so the spinner listener ignores them.
     */
    private var pickingCamera = false
    /**
     * One shared instance, so focusAt can cancel a pending hide before posting a new one, which
     * restarts the 1200 ms timer.
     */
    private val hideRing = Runnable { ring.visibility = View.GONE }

    /**
     * Order matters: the handler needs the started thread's looper, and the spinners must exist
     * from buildUi and cameras must be loaded before the adapters are bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraThread.start()
        cameraHandler = Handler(cameraThread.looper)
        buildUi()

        loadCameras()
        bindCameraSpinner(loginCameraSpinner)
        bindCameraSpinner(liveCameraSpinner)

        // Cameratoestemming vooraf vragen.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            // Request code 1; connect() checks the permission again and asks once more if it is
            // still missing.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
    }

    /**
     * Only while live does socket exist, so before login the turn is not sent; the aspect ratio is
     * reapplied whenever a camera has been opened.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Omdraaien. De preview vraagt een nieuwe verhouding en het beeld moet
        // rechtop in de doos, anders zie je links en rechts zwarte strepen.
        previewSize?.let { preview.setAspectRatio(it.width, it.height) }
        socket?.sendTurn(streamTurn())
        preview.requestLayout()
    }

    /**
     * stopLive(null) closes camera, encoder and socket without changing the status text, then
     * quitSafely lets already queued camera tasks run, and those see the bumped generation.
     */
    override fun onDestroy() {
        stopLive(null)
        cameraThread.quitSafely()
        super.onDestroy()
    }

    // ---------- Opbouw van het scherm ----------

    private fun buildUi() {
        // Views added later draw above earlier ones, so the ring, the login panel and the live bar
        // all overlay the preview.
        root = FrameLayout(this)
        root.clipChildren = true
        root.setBackgroundColor(Color.BLACK)

        // Starts hidden; showLive makes it visible when live, and stopLive hides it again.
        preview = FitPreview(this).apply {
            visibility = View.INVISIBLE
            holder.addCallback(object : SurfaceHolder.Callback {
                // Before login socket is null, so a surface appearing then does not open the
                // camera.
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // Zodra het oppervlak bestaat, kun je de camera pas echt openen.
                    if (socket != null) openCamera()
                }
                // Reapplies the ratio of the chosen camera size whenever the surface changes size.
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
                    previewSize?.let { setAspectRatio(it.width, it.height) }
                }
                override fun surfaceDestroyed(holder: SurfaceHolder) {}
            })
            // Een tik op het beeld zorgt dat dát deel van het beeld scherp wordt.
            setOnTouchListener { _, e ->
                if (e.action == MotionEvent.ACTION_DOWN) focusAt(e.x, e.y)
                // Returning true consumes every touch, and only ACTION_DOWN triggers focusing, so
                // one tap focuses once.
                true
            }
        }
        // Centred with WRAP_CONTENT; its size follows from FitPreview's own measuring after
        // setAspectRatio.
        root.addView(preview, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // De ring rond de tik.
        ring = View(this).apply {
            // A 2 dp white outline with a transparent fill; focusAt places it by margins, centred
            // on the tap.
            background = GradientDrawable().apply {
                setStroke(dp(2), Color.WHITE)
                setColor(Color.TRANSPARENT)
            }
            visibility = View.GONE
        }
        root.addView(ring, FrameLayout.LayoutParams(dp(72), dp(72)))

        // Aanmelden.
        login = LinearLayout(this)
        login.orientation = LinearLayout.VERTICAL
        login.setPadding(dp(24), dp(48), dp(24), dp(24))
        login.setBackgroundColor(0xFF171b22.toInt())

        login.addView(TextView(this).apply {
            text = "Camera"
            setTextColor(0xFF8e98a8.toInt())
        })
        // Selecting a camera here before logging in only records selectedId; it opens nothing.
        loginCameraSpinner = Spinner(this)
        login.addView(loginCameraSpinner, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(8)
            })

        // Both fields are trimmed in connect() and must not be empty.
        codeEdit = field("Code")
        nameEdit = field("Naam")
        val go = Button(this).apply {
            text = "Verbinden"
            setOnClickListener { connect() }
        }
        // Shows validation errors, connect progress and the message passed to stopLive.
        status = TextView(this).apply {
            setTextColor(0xFFf5b942.toInt())
            setPadding(0, dp(12), 0, 0)
        }
        login.addView(codeEdit)
        login.addView(nameEdit)
        login.addView(go)
        login.addView(status)

        root.addView(login, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // Onderin: alleen stoppen en de camera wisselen.
        liveBar = LinearLayout(this).apply {
            visibility = View.GONE
            gravity = Gravity.CENTER
            setBackgroundColor(0xAA000000.toInt())
            orientation = LinearLayout.VERTICAL
        }
        liveCameraSpinner = Spinner(this)
        liveBar.addView(liveCameraSpinner, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(16); marginEnd = dp(16); topMargin = dp(8)
            })
        liveBar.addView(Button(this).apply {
            text = "Stoppen"
            // The message appears in the status line of the login panel that stopLive shows again.
            setOnClickListener { stopLive("Gestopt") }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(4); bottomMargin = dp(8)
            })
        root.addView(liveBar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        setContentView(root)
    }

    /**
     * Builds a single-line input with a hint; its layout params are set here, so addView needs
     * none.
     */
    private fun field(hint: String) = EditText(this).apply {
        this.hint = hint
        setSingleLine(true)
        setTextColor(Color.WHITE)
        setHintTextColor(0xFF8e98a8.toInt())
        setPadding(dp(12), dp(10), dp(12), dp(10))
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(8)
            }
    }

    // ---------- Camera's ----------

    // De achtercamera's komen eerst, dan de voorcamera's. Is er meer dan een
    // van een soort, dan krijgt elke naam er een volgnummer bij.
    private fun loadCameras() {
        // A camera whose characteristics cannot be read gets a null facing and lands in the other
        // group. Example: two back cameras and one front camera give Achtercamera 1, Achtercamera
        // 2, Voorcamera; cameras in the other group are always numbered.
        val mgr = getSystemService(CAMERA_SERVICE) as CameraManager
        val back = mutableListOf<String>()
        val front = mutableListOf<String>()
        val other = mutableListOf<String>()
        mgr.cameraIdList.forEach { id ->
            val facing = try {
                mgr.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            } catch (_: Exception) { null }
            when (facing) {
                CameraCharacteristics.LENS_FACING_BACK -> back += id
                CameraCharacteristics.LENS_FACING_FRONT -> front += id
                else -> other += id
            }
        }
        cameras = mutableListOf<CamChoice>().apply {
            back.forEachIndexed { i, id ->
                add(CamChoice(id, if (back.size > 1) "Achtercamera ${i + 1}" else "Achtercamera"))
            }
            front.forEachIndexed { i, id ->
                add(CamChoice(id, if (front.size > 1) "Voorcamera ${i + 1}" else "Voorcamera"))
            }
            other.forEachIndexed { i, id -> add(CamChoice(id, "Camera ${i + 1}")) }
        }
        // Only fills an empty choice, so the default is the first back camera when there is one.
        if (selectedId.isEmpty() && cameras.isNotEmpty()) selectedId = cameras[0].id
    }

    /**
     * The same dropdown layout is used for the closed spinner and its list; an unknown selectedId
     * falls back to position 0.
     */
    private fun bindCameraSpinner(spinner: Spinner) {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, cameras.map { it.label })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        val idx = cameras.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
        pickingCamera = true
        spinner.setSelection(idx)
        pickingCamera = false

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Ignores programmatic selections, positions outside the list and picking the
                // camera already chosen.
                if (pickingCamera) return
                val chosen = cameras.getOrNull(pos) ?: return
                if (chosen.id == selectedId) return
                selectedId = chosen.id
                // Keeps the other spinner on the same camera, guarded by pickingCamera.
                syncCameraSpinners()
                // Only while live: the turn is resent for the new camera and openCamera closes the
                // old camera before opening the new one, while the socket stays open.
                if (socket != null) {
                    // Omschakelen hoeft de verbinding niet te verliezen: alleen
                    // het beeld wisselt.
                    socket?.sendTurn(streamTurn())
                    openCamera()
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    private fun syncCameraSpinners() {
        val idx = cameras.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
        pickingCamera = true
        loginCameraSpinner.setSelection(idx)
        liveCameraSpinner.setSelection(idx)
        pickingCamera = false
    }

    // ---------- Meedoen ----------

    private fun connect() {
        // Checks run in order (hub, code, name, permission, camera); the first failure writes the
        // status and stops.
        val code = codeEdit.text.toString().trim()
        val name = nameEdit.text.toString().trim()
        if (!hub.startsWith("http://") && !hub.startsWith("https://")) {
            // Zonder hub-adres valt er nergens heen te sturen.
            status.text = "Deze app heeft geen hub-adres. Download de app opnieuw van de hub."; return
        }
        if (code.isEmpty()) { status.text = "Vul de code in"; return }
        if (name.isEmpty()) { status.text = "Vul je naam in"; return }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
            status.text = "De camera moet toestemming hebben"; return
        }
        if (selectedId.isEmpty()) { status.text = "Geen camera gevonden"; return }

        status.text = "Verbinden..."
        // Captured before the thread starts; a stopLive during connecting bumps generation, so the
        // new socket is then closed instead of kept.
        val expectedGen = generation
        // The socket is built and connected off the UI thread; every result is handed back with
        // runOnUiThread.
        Thread {
            try {
                // Valt de verbinding weg, dan stopt het meedoen.
                val s = CamSocket(hub) {
                    runOnUiThread { if (expectedGen == generation) stopLive("Verbinding weg") }
                }
                // The current rotation goes along with the code and name.
                s.connect(code, name, streamTurn())
                runOnUiThread {
                    // Het kan zijn dat je ondertussen al op 'stoplive' drukte,
                    // terwijl 'connect' nog bezig was. A second tap's connection is closed too
                    // once the first is live.
                    if (expectedGen != generation || socket != null) { s.close(); return@runOnUiThread }
                    // This runs on the UI thread, like every shown stopLive call, so generation
                    // and socket cannot change between the check above and this assignment.
                    synchronized(liveLock) { socket = s }
                    showLive()
                }
            } catch (e: Exception) {
                // The socket was not stored, so the screen stays on the login panel with the error
                // shown.
                runOnUiThread { status.text = e.message ?: "Verbinden mislukt" }
            }
        }.start()
    }

    /**
     * Sets the keep-screen-on flag that stopLive clears.
     */
    private fun showLive() {
        // Het scherm aan houden en het beeld tonen.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        login.visibility = View.GONE
        liveBar.visibility = View.VISIBLE
        preview.visibility = View.VISIBLE
        // Bestaat het oppervlak al, dan komt surfaceCreated niet meer en moet de
        // camera hier open.
        if (preview.holder.surface?.isValid == true) openCamera()
    }

    /**
     * Generation is bumped and the fields cleared under the same lock, so any task that takes the
     * lock later sees both the new generation and nothing to reuse.
     */
    fun stopLive(message: String?) {
        // The destructured values are typed Any?, hence the casts when closing them below.
        val (enc, sock, cam, ses) = synchronized(liveLock) {
            generation++
            val pack = arrayOf<Any?>(encoder, socket, camera, session)
            encoder = null; socket = null; camera = null; session = null; request = null
            pack
        }
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Eerst de sessie en de camera dicht, dan de encoder.
        (ses as? CameraCaptureSession)?.close()
        (cam as? CameraDevice)?.close()
        (enc as? AvcEncoder)?.stop()
        (sock as? CamSocket)?.close()
        // The panels are switched back only after everything is closed; a null message leaves the
        // status text as it was.
        preview.visibility = View.INVISIBLE
        liveBar.visibility = View.GONE
        ring.visibility = View.GONE
        login.visibility = View.VISIBLE
        message?.let { status.text = it }
    }

    /**
     * The permission is checked again inside the lock just before the camera is opened.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera() {
        // Eén opening tegelijk; een aanvraag tijdens het openen wordt na afloop herhaald.
        if (!opening.compareAndSet(false, true)) { reopen.set(true); return }
        reopen.set(false)
        // Taken on the calling thread before posting, so a stopLive between this call and the task
        // running is detected.
        val expectedGen = generation

        cameraHandler.post {
            try {
                // Eerst het oude opruimen.
                val (oldEnc, oldCam, oldSes) = synchronized(liveLock) {
                    Triple(encoder, camera, session).also { encoder = null; camera = null; session = null }
                }
                oldSes?.close()
                oldCam?.close()
                oldEnc?.stop()

                // Je hebt al op 'stoplive' gedrukt terwijl er nog werd opgebouwd.
                if (expectedGen != generation) { finishOpen(); return@post }

                val mgr = getSystemService(CAMERA_SERVICE) as CameraManager
                val id = selectedId
                // Caught below and turned into stopLive with this message.
                if (id.isEmpty()) throw IllegalStateException("Geen camera")

                val chars = mgr.getCameraCharacteristics(id)
                val size = chooseSize(chars)
                sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
                previewSize = size
                // The aspect ratio is set on the UI thread because it changes a view.
                runOnUiThread {
                    preview.setAspectRatio(size.width, size.height)
                    // Alleen het voorbeeld van een voorcamera in spiegelbeeld; de stroom niet.
                    preview.scaleX = if (mirrorPreview()) -1f else 1f
                }

                // Each encoded frame goes to the current socket; with no socket the callback
                // returns false and nothing is sent.
                val enc = AvcEncoder(size.width, size.height, streamFps(chars)) { frame ->
                    val s = socket
                    s != null && s.sendBinary(frame)
                }
                // The encoder is published only if the session is still current and permission
                // still holds; otherwise it is stopped here, because nothing else holds it.
                val goOn = synchronized(liveLock) {
                    if (expectedGen != generation || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        false
                    } else { encoder = enc; true }
                }
                if (!goOn) {
                    enc.stop(); finishOpen(); return@post
                }

                // The callbacks run on cameraHandler, the same thread as this task.
                mgr.openCamera(id, object : CameraDevice.StateCallback() {
                    override fun onOpened(device: CameraDevice) {
                        // A stopLive during opening means the device is closed at once instead of
                        // being stored.
                        val keep = synchronized(liveLock) {
                            if (expectedGen != generation) false else { camera = device; true }
                        }
                        if (!keep) { device.close(); finishOpen(); return }
                        // startSession only starts the asynchronous session setup, so finishOpen
                        // below runs before the session is configured.
                        startSession(device, size, enc.surface, expectedGen)
                        // Nu de camera draait, de draaiing opnieuw doorgeven.
                        runOnUiThread { socket?.sendTurn(streamTurn()) }
                        finishOpen()
                    }
                    // The device is closed and the opening flag released before live stops.
                    override fun onDisconnected(device: CameraDevice) {
                        // A camera taken by the system or another app stops live, as an error does.
                        device.close(); finishOpen(); runOnUiThread {
                            if (expectedGen == generation) stopLive("De camera ging dicht")
                        }
                    }
                    override fun onError(device: CameraDevice, error: Int) {
                        // Handled exactly like a disconnect.
                        device.close(); finishOpen(); runOnUiThread {
                            if (expectedGen == generation) stopLive("De camera ging dicht")
                        }
                    }
                }, cameraHandler)
                // Reapplies the same ratio after openCamera has been called.
                runOnUiThread { preview.setAspectRatio(size.width, size.height) }
            } catch (e: Exception) {
                finishOpen()
                runOnUiThread { if (expectedGen == generation) stopLive(e.message ?: "De camera gaat niet open") }
            }
        }
    }

    /**
     * Without a valid preview surface no session is created and the camera stays open without
     * frames.
     */
    private fun startSession(device: CameraDevice, size: Size, encoderSurface: Surface, expectedGen: Int) {
        val previewSurface = preview.holder.surface
        if (previewSurface == null || !previewSurface.isValid) return
        // Every frame of the repeating request goes to both the screen and the encoder.
        val surfaces = listOf(previewSurface, encoderSurface)
        device.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(ses: CameraCaptureSession) {
                // A session configured after a stopLive is closed instead of stored.
                val keep = synchronized(liveLock) {
                    if (expectedGen != generation) false else { session = ses; true }
                }
                if (!keep) { ses.close(); return }
                val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                    addTarget(previewSurface)
                    addTarget(encoderSurface)
                    set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                    // Het bereik met de hoogste bovengrens; bij gelijke bovengrens
                    // het smalste.
                    val manager = getSystemService(CAMERA_SERVICE) as CameraManager
                    val ranges = try {
                        manager.getCameraCharacteristics(device.id)
                            .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                    } catch (_: Exception) { null }
                    // Score is upper×1000 minus width. Example: [15,30] scores 29985, [30,30]
                    // scores 30000, [24,60] scores 59964, so [24,60] wins; between the first two,
                    // [30,30] wins.
                    ranges?.maxByOrNull { it.upper * 1000 - (it.upper - it.lower) }?.let {
                        set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it)
                    }
                }
                // Kept so focusAt can change the same builder and reissue it.
                request = builder
                try {
                    // Failures are ignored, for example when stopLive has just closed the session.
                    ses.setRepeatingRequest(builder.build(), null, cameraHandler)
                } catch (_: Exception) {}
            }
            // A failure only stops live if it belongs to the current session.
            override fun onConfigureFailed(ses: CameraCaptureSession) {
                runOnUiThread { if (expectedGen == generation) stopLive("De camera start niet") }
            }
        }, cameraHandler)
    }

    // Scherpstellen en belichten op de plek van de tik.
    private fun focusAt(x: Float, y: Float) {
        // Does nothing unless a session, a request and a camera are present.
        val ses = session ?: return
        val builder = request ?: return
        val manager = getSystemService(CAMERA_SERVICE) as CameraManager
        val chars = try {
            manager.getCameraCharacteristics(camera?.id ?: return)
        } catch (_: Exception) { return }
        val active = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return

        // De tik zit op de preview; de gebiedjes tellen in sensorpixels.
        val vw = preview.width.coerceAtLeast(1).toFloat()
        val vh = preview.height.coerceAtLeast(1).toFloat()
        val nx = (x / vw).coerceIn(0f, 1f)
        val ny = (y / vh).coerceIn(0f, 1f)
        // The tap is turned back by the rotation that puts the sensor's image upright on the screen
        // (streamTurn's bron), then maps linearly onto the active array.
        val (sx, sy) = when ((360 - streamTurn()) % 360) {
            90 -> ny to 1f - nx
            180 -> 1f - nx to 1f - ny
            270 -> 1f - ny to nx
            else -> nx to ny
        }
        val cx = active.left + (active.width() * sx).toInt()
        val cy = active.top + (active.height() * sy).toInt()
        // Half side is 6% of the array width, at least 40 pixels; a 4000 pixel wide array gives
        // 240, so a 480 pixel square.
        val r = (active.width() * 0.06f).toInt().coerceAtLeast(40)
        // Each edge is clamped into the active array, keeping at least 1 pixel between left and
        // right and between top and bottom even for a tap at the very edge.
        val region = MeteringRectangle(
            Rect((cx - r).coerceIn(active.left, active.right - 1),
                 (cy - r).coerceIn(active.top, active.bottom - 1),
                 (cx + r).coerceIn(active.left + 1, active.right),
                 (cy + r).coerceIn(active.top + 1, active.bottom)),
            MeteringRectangle.METERING_WEIGHT_MAX)

        // Switches from continuous video focus to a one-shot autofocus on the tapped region, with
        // exposure metered on the same region.
        builder.apply {
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
            set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(region))
            set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf(region))
            set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
        }
        try {
            // START is sent in a single capture; the repeating request then carries IDLE so the
            // trigger is not resent every frame, while the AUTO mode and regions stay.
            ses.capture(builder.build(), null, cameraHandler)
            // De trigger weer loslaten.
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
            ses.setRepeatingRequest(builder.build(), null, cameraHandler)
        } catch (_: Exception) { return }

        // The preview is centred in root, so its left and top are added to place the ring around
        // the tap in root coordinates.
        ring.visibility = View.VISIBLE
        ring.layoutParams = (ring.layoutParams as FrameLayout.LayoutParams).apply {
            leftMargin = (preview.left + x - ring.width / 2).toInt()
            topMargin = (preview.top + y - ring.height / 2).toInt()
            gravity = Gravity.TOP or Gravity.START
        }
        // Removing the pending hide first makes a fresh tap keep the ring for a full 1200 ms.
        ring.removeCallbacks(hideRing)
        ring.postDelayed(hideRing, 1200)
    }

    /**
     * Any failure to read the characteristics counts as not mirrored.
     */
    private fun mirrorPreview(): Boolean {
        // Of de gekozen camera een voorcamera is.
        return try {
            val chars = (getSystemService(CAMERA_SERVICE) as CameraManager)
                .getCameraCharacteristics(selectedId)
            chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        } catch (_: Exception) { false }
    }

    /**
     * The highest upper bound is clamped to 15..60; no ranges gives 30. Example: a highest range
     * of [30,120] gives 60.
     */
    private fun streamFps(chars: CameraCharacteristics): Int {
        val ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES) ?: return 30
        return (ranges.maxOfOrNull { it.upper } ?: 30).coerceIn(15, 60)
    }

    /**
     * A request that came in while opening is replayed only while live, that is while a socket
     * exists.
     */
    private fun finishOpen() {
        opening.set(false)
        if (reopen.compareAndSet(true, false) && socket != null) openCamera()
    }

    /**
     * Without a configuration map or sizes the result is 1280x720; if every size exceeds 1920 the
     * full list is used.
     */
    private fun chooseSize(chars: CameraCharacteristics): Size {
        // Formaten tot 1920 in beide richtingen; daaruit het formaat dat het best
        // bij de verhouding van de sensor past en het dichtst bij 1920x1080 pixels zit.
        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val list = map?.getOutputSizes(SurfaceTexture::class.java) ?: return Size(1280, 720)
        if (list.isEmpty()) return Size(1280, 720)
        val active = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        val sensorAspect = if (active != null && active.height() > 0)
            active.width().toFloat() / active.height().toFloat() else 4f / 3f
        val capped = list.filter { it.width <= 1920 && it.height <= 1920 }
        // Aspect mismatch weighs far more than pixel count. Example with a 4:3 sensor: 1920x1080
        // scores 44444 from aspect alone, while 1440x1080 scores 0 plus 5184 for its pixel gap, so
        // 1440x1080 wins.
        return (if (capped.isEmpty()) list.toList() else capped).minBy { s ->
            val a = if (s.height == 0) sensorAspect else s.width.toFloat() / s.height.toFloat()
            ((kotlin.math.abs(a - sensorAspect) * 100000).toInt()) + (kotlin.math.abs(s.width * s.height - 1920 * 1080) / 100)
        }
    }

    // Hoeveel de beelden gedraaid zijn die wij wegsturen, zodat ze op de hub
    // rechtop staan.
    //
    // De regel:
    //   bron = (sensor - draai + 360) % 360 voor een achtercamera,
    //          (sensor + draai) % 360 voor een voorcamera
    //   sturen = (360 - bron) % 360
    fun streamTurn(): Int {
        // Returns 0 when no camera is chosen, its characteristics cannot be read or it has no
        // sensor orientation.
        val id = selectedId.ifEmpty { return 0 }
        val chars = try {
            (getSystemService(CAMERA_SERVICE) as CameraManager).getCameraCharacteristics(id)
        } catch (_: Exception) { return 0 }
        val sensor = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: return 0
        sensorOrientation = sensor
        // Display rotation constants 0..3 become 0, 90, 180 or 270 degrees.
        val draai = windowManager.defaultDisplay.rotation * 90
        val frontFacing = chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        // Example: back camera with sensor 90 at rotation 0 gives bron 90 and sends 270; at
        // rotation 90 it gives bron 0 and sends 0. A front camera with sensor 270 at rotation 0
        // gives bron 270 and sends 90.
        val bron = (if (frontFacing) sensor + draai else sensor - draai + 360) % 360
        return (360 - bron) % 360
    }

    /**
     * Truncates toward zero: at density 2.75, dp(2) is 5.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
