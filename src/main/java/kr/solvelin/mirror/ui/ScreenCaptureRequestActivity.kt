/*
 * Launches the system screen-capture consent dialog once, forwards an accepted result to
 * MirrorService through grantProjection, and closes itself.
 */
package kr.solvelin.mirror.ui

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

import kr.solvelin.mirror.service.MirrorService

/** 화면 캡처 허용을 묻고, 허용되면 그 결과를 [MirrorService]에 넘긴다. 거부하면 차량의 안내 화면이 그대로 남는다. */
class ScreenCaptureRequestActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has a saved state, so the consent dialog is not requested a second
        // time.
        if (savedInstanceState == null) {
            val manager = getSystemService(MediaProjectionManager::class.java)
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an accepted result that carries data is forwarded. The activity finishes in every
        // case.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && data != null) {
            MirrorService.grantProjection(this, resultCode, data)
        }
        finish()
    }

    companion object {
        private const val REQUEST_CAPTURE = 1
    }
}
