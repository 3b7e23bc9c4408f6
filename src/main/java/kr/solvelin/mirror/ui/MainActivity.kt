/*
 * Shows the mirroring service's live status, a checklist of permissions and required apps, and
 * controls that write straight to MirrorSettings. onCreate loads settings, wires the waiting
 * switch and the setting widgets, subscribes to the MirrorStatus LiveData values, and starts
 * MirrorService when waiting was saved as enabled. onResume re-runs the checklist and status so
 * that changes made in system settings screens appear on return. Every status change rebuilds the
 * whole text from current values instead of patching one line. settings must be assigned before
 * the setup methods run, since they and their listeners read and write it.
 */
package kr.solvelin.mirror.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import io.bimmergestalt.idriveconnectkit.android.security.KnownSecurityServices

import kr.solvelin.mirror.R
import kr.solvelin.mirror.control.AppLauncher
import kr.solvelin.mirror.control.ControlAccessibilityService
import kr.solvelin.mirror.service.MirrorService
import kr.solvelin.mirror.service.MirrorStatus
import kr.solvelin.mirror.settings.MirrorSettings
import kr.solvelin.mirror.settings.PressAction

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any setup method or listener touches it; reading it earlier
     * throws.
     */
    private lateinit var settings: MirrorSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        settings = MirrorSettings.create(this)

        setupWaitingToggle()
        setupSettings()

        // A false return from AppLauncher is reported to the user as a short toast.
        findViewById<Button>(R.id.btnLaunchTmap).setOnClickListener {
            if (!AppLauncher.launchTmap(this)) {
                Toast.makeText(this, R.string.tmap_not_installed, Toast.LENGTH_SHORT).show()
            }
        }

        // Each observer is bound to this activity's lifecycle and redraws the full status, so a
        // change in any one field refreshes every line.
        MirrorStatus.car.observe(this) { renderStatus() }
        MirrorStatus.securityConnected.observe(this) { renderStatus() }
        MirrorStatus.projectionGranted.observe(this) { renderStatus() }
        MirrorStatus.lastError.observe(this) { renderStatus() }
        MirrorStatus.sentFps.observe(this) { renderStatus() }
        MirrorStatus.driving.observe(this) { renderStatus() }
        MirrorStatus.screenSize.observe(this) { renderStatus() }

        // Runs on every creation, so reopening the activity with waiting enabled starts the
        // service again.
        if (settings.waitingEnabled) MirrorService.start(this)
    }

    /**
     * The checklist is refreshed here rather than only in onCreate because its fix actions open
     * system screens, and the user comes back through onResume.
     */
    override fun onResume() {
        super.onResume()
        renderPermissions()
        renderStatus()
    }

    private fun renderStatus() {
        val lines = mutableListOf<String>()
        // A car state that is still null is shown as IDLE; only MIRRORING adds a number, the sent
        // FPS, which falls back to 0 when unset.
        lines += when (MirrorStatus.car.value ?: MirrorStatus.Car.IDLE) {
            MirrorStatus.Car.IDLE -> getString(R.string.status_idle)
            MirrorStatus.Car.WAITING -> getString(R.string.status_waiting)
            MirrorStatus.Car.CONNECTING -> getString(R.string.status_connecting)
            MirrorStatus.Car.READY -> getString(R.string.status_ready)
            MirrorStatus.Car.MIRRORING ->
                getString(R.string.status_mirroring, MirrorStatus.sentFps.value ?: 0)
            MirrorStatus.Car.ERROR -> getString(R.string.status_error)
        }
        // The screen, driving and error lines appear only when their values are set, so the number
        // of lines varies.
        MirrorStatus.screenSize.value?.let { lines += getString(R.string.status_screen, it) }
        lines += getString(
            if (MirrorStatus.securityConnected.value == true) R.string.status_security_ok
            else R.string.status_security_no
        )
        lines += getString(
            if (MirrorStatus.projectionGranted.value == true) R.string.status_projection_ok
            else R.string.status_projection_no
        )
        if (MirrorStatus.driving.value == true) lines += getString(R.string.status_driving)
        // The warning line stays until lastError is set back to null.
        MirrorStatus.lastError.value?.let { lines += "⚠ $it" }
        findViewById<TextView>(R.id.txtStatus).text = lines.joinToString("\n")
    }

    // ── 권한/필수앱 체크리스트 ─────────────────────────────────────

    private fun isMyBmwInstalled(): Boolean =
        KnownSecurityServices.entries.any { known ->
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which counts as false; one installed entry of KnownSecurityServices is enough
                // for true.
                packageManager.getPackageInfo(known.packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

    private fun renderPermissions() {
        // Below Android 13 (TIRAMISU) notifications need no runtime permission, so the item counts
        // as granted.
        val notif = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        val overlay = Settings.canDrawOverlays(this)
        val accessibility = ControlAccessibilityService.isEnabled(this)
        val battery = getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(packageName)

        // These three rows get no fix action, so they are never clickable even when missing.
        bindCheck(R.id.chkResources, MirrorService.hasCarResources(this), R.string.perm_resources, null)
        bindCheck(R.id.chkMyBmw, isMyBmwInstalled(), R.string.perm_mybmw, null)
        bindCheck(R.id.chkTmap, AppLauncher.isTmapInstalled(this), R.string.perm_tmap, null)
        bindCheck(R.id.chkNotification, notif, R.string.perm_notification) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Checked again because the POST_NOTIFICATIONS runtime request only applies from
                // API 33 on.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }
        // The package: URI sends the user to this app's own overlay permission page.
        bindCheck(R.id.chkOverlay, overlay, R.string.perm_overlay) {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        }
        bindCheck(R.id.chkAccessibility, accessibility, R.string.perm_accessibility) {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        // Asks the system to exempt this package from battery optimizations; the result is read
        // again through isIgnoringBatteryOptimizations on the next render.
        bindCheck(R.id.chkBattery, battery, R.string.perm_battery) {
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")
                )
            )
        }
    }

    /**
     * Shows a check or cross before the label and makes the row clickable only when the item is
     * missing and a fix exists. The else branch clears the listener, so a row that became
     * satisfied on a later render stops reacting.
     */
    private fun bindCheck(viewId: Int, ok: Boolean, labelRes: Int, onFix: (() -> Unit)?) {
        val view = findViewById<TextView>(viewId)
        view.text = (if (ok) "✅ " else "❌ ") + getString(labelRes)
        if (!ok && onFix != null) {
            view.setOnClickListener { onFix() }
            view.isClickable = true
        } else {
            view.setOnClickListener(null)
            view.isClickable = false
        }
    }

    // ── 대기 토글 ──────────────────────────────────────────────────

    private fun setupWaitingToggle() {
        val switch = findViewById<CompoundButton>(R.id.swWaiting)
        switch.isChecked = settings.waitingEnabled
        // Saving the flag and starting or stopping the service in one step keeps the stored
        // setting and the running service in agreement.
        switch.setOnCheckedChangeListener { _, checked ->
            settings.waitingEnabled = checked
            if (checked) MirrorService.start(this) else MirrorService.stop(this)
        }
        // When waiting ends while the saved setting is already off, the switch is unchecked to
        // match. Changing isChecked in code fires the listener above, which stores false and calls
        // MirrorService.stop once more.
        MirrorStatus.waiting.observe(this) { active ->
            if (!active && !settings.waitingEnabled && switch.isChecked) {
                // 대기가 꺼지고 설정도 해제된 경우 스위치 동기화
                switch.isChecked = false
            }
        }
    }

    // ── 설정 ───────────────────────────────────────────────────────

    private fun setupSettings() {
        // Each slider maps its IntRange onto zero-based progress and saves every user change at
        // once through the lambda.
        bindSeek(
            R.id.seekQuality, R.id.txtQuality, R.string.setting_quality,
            MirrorSettings.JPEG_QUALITY_RANGE, settings.jpegQuality
        ) { v -> settings.jpegQuality = v }

        bindSeek(
            R.id.seekFps, R.id.txtFps, R.string.setting_fps,
            MirrorSettings.FPS_RANGE, settings.maxFps
        ) { v -> settings.maxFps = v }

        bindSeek(
            R.id.seekDrivingFps, R.id.txtDrivingFps, R.string.setting_driving_fps,
            MirrorSettings.FPS_RANGE, settings.drivingFps
        ) { v -> settings.drivingFps = v }

        // Switch changes are written to settings immediately; nothing here restarts the service
        // for them.
        bindSwitch(R.id.swDrivingLimit, settings.drivingLimitEnabled) {
            settings.drivingLimitEnabled = it
        }
        bindSwitch(R.id.swLandscape, settings.landscapeLock) { settings.landscapeLock = it }
        bindSwitch(R.id.swKeepScreen, settings.keepScreenOn) { settings.keepScreenOn = it }
        bindSwitch(R.id.swAutoTmap, settings.autoLaunchTmap) { settings.autoLaunchTmap = it }
        bindSwitch(R.id.swInvertDial, settings.invertDial) { settings.invertDial = it }

        // Spinner positions are used as indexes into PressAction.entries, so the press_actions
        // array must list its labels in the same order.
        val actions = PressAction.entries
        val labels = resources.getStringArray(R.array.press_actions)
        val spinner = findViewById<Spinner>(R.id.spinPress)
        spinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, labels
        )
        spinner.setSelection(actions.indexOf(settings.pressAction))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                settings.pressAction = actions[pos]
            }

            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    /**
     * The initial state is set before the listener is attached, so that assignment does not call
     * onChange.
     */
    private fun bindSwitch(viewId: Int, value: Boolean, onChange: (Boolean) -> Unit) {
        val s = findViewById<CompoundButton>(viewId)
        s.isChecked = value
        s.setOnCheckedChangeListener { _, c -> onChange(c) }
    }

    private fun bindSeek(
        seekId: Int, labelId: Int, labelRes: Int,
        range: IntRange, value: Int, onChange: (Int) -> Unit
    ) {
        val seek = findViewById<SeekBar>(seekId)
        val label = findViewById<TextView>(labelId)
        // A SeekBar counts from zero, so the range is shifted: for a range of 30..100 and a value
        // of 80, max becomes 70 and progress 50, and progress 50 maps back to 80.
        seek.max = range.last - range.first
        seek.progress = value - range.first
        label.text = getString(labelRes, value)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, progress: Int, fromUser: Boolean) {
                val actual = progress + range.first
                label.text = getString(labelRes, actual)
                // Only drags by the user are saved; progress changes made in code just refresh the
                // label.
                if (fromUser) onChange(actual)
            }

            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })
    }
}
