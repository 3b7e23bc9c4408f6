package kr.solvelin.mirror.car

import android.util.Log

import io.bimmergestalt.idriveconnectkit.RHMIDimensions
import io.bimmergestalt.idriveconnectkit.rhmi.FocusCallback
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIActionButtonCallback
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIActionListCallback
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIComponent
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIEvent
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIModel
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIProperty
import io.bimmergestalt.idriveconnectkit.rhmi.RHMIState

import kr.solvelin.mirror.capture.FrameSource
import kr.solvelin.mirror.control.DialDirection
import kr.solvelin.mirror.control.DialMapper
import kr.solvelin.mirror.control.PhoneControl
import kr.solvelin.mirror.settings.PressAction

/** 미러 화면 본체 — 차량 상태 하나를 점유하며 JPEG 프레임을 이미지 위젯에 뿌리고, 다이얼 조작을 폰에 중계한다.
 *
 *  포커스를 얻으면 프레임 수집을 시작하고, 잃으면 일시정지한다.
 *
 *  다이얼 회전은 화면 밖에 둔 7행 더미 리스트의 선택 이동으로 들어오며, 매번 포커스를 중앙 행으로
 *  되돌려 [DialMapper]가 방향을 판별하게 한다. 다이얼 누름은 리스트 액션으로 받아 폰 누름으로 중계한다. */
class MirrorView(
    val state: RHMIState,
    private val frameSource: FrameSource,
    private val phoneControl: PhoneControl,
    private val dimensions: RHMIDimensions,
    private val texts: Texts,
    /** 호출할 때마다 최신 다이얼 설정을 읽는다. */
    private val dialSettings: () -> DialSettings,
    private val listener: Listener,
) {
    /**
     * first() throws if the state has no RaImageModel image. Call fits() before constructing.
     */
    val image: RHMIComponent.Image =
        state.componentsList.filterIsInstance<RHMIComponent.Image>()
            .first { it.getModel() is RHMIModel.RaImageModel }
    private val imageModel: RHMIModel.RaImageModel = image.getModel()!!.asRaImageModel()!!

    /**
     * This also throws when the state has no list. fits() checks for that case too.
     */
    val inputList: RHMIComponent.List =
        state.componentsList.filterIsInstance<RHMIComponent.List>().first()

    /** 더미 리스트의 포커스를 중앙 행으로 옮기는 데 쓰는 이벤트. */
    private val focusEvent: RHMIEvent.FocusEvent? =
        state.app.events.values.filterIsInstance<RHMIEvent.FocusEvent>().firstOrNull()

    /**
     * Volatile because onFrame may read this outside the focus callback.
     */
    @Volatile
    var isFocused = false
        private set

    @Volatile
    var isShowingImage = false
        private set

    data class DialSettings(
        val invert: Boolean,
        val pressAction: PressAction,
    )

    /** 이 뷰가 차량 화면에 표시하는 텍스트. */
    data class Texts(
        val title: String,
        /** 화면 캡처 권한이 없을 때 표시할 안내. */
        val permissionPrompt: String,
        /** 미러 모드 동안 깔아두는 더미 리스트의 중립(중앙) 행 텍스트. */
        val neutralRow: String,
    )

    /** 화면 위젯을 설정하고 콜백을 등록한다. */
    fun initWidgets() {
        state.setProperty(RHMIProperty.PropertyId.HMISTATE_TABLETYPE, 3)
        state.setProperty(RHMIProperty.PropertyId.HMISTATE_TABLELAYOUT, "1,0,7")

        state.getTextModel()?.asRaDataModel()?.value = texts.title

        // 상태의 기본 컴포넌트를 모두 숨긴다.
        state.componentsList.forEach { it.setVisible(false) }

        // 이미지를 가용 면적에 맞춘다.
        image.setProperty(RHMIProperty.PropertyId.WIDTH, dimensions.visibleWidth)
        image.setProperty(RHMIProperty.PropertyId.HEIGHT, dimensions.visibleHeight)
        /**
         * The negative padding offsets move the image to the origin of the visible area, not the
         * padding's inner edge.
         */
        image.setProperty(RHMIProperty.PropertyId.POSITION_X, -dimensions.paddingLeft)
        image.setProperty(RHMIProperty.PropertyId.POSITION_Y, -dimensions.paddingTop)

        inputList.setProperty(RHMIProperty.PropertyId.LIST_COLUMNWIDTH, "*")
        /**
         * A bookmark can then fire the list action. onDialPress ignores those calls.
         */
        inputList.setProperty(RHMIProperty.PropertyId.BOOKMARKABLE, true)

        // 다이얼 회전 = 리스트 선택 이동.
        inputList.getSelectAction()?.asRAAction()?.rhmiActionCallback = RHMIActionListCallback { pos ->
            onDialRotate(pos.toInt())
        }

        // 다이얼 누름 = 리스트 액션.
        inputList.getAction()?.asRAAction()?.rhmiActionCallback = object : RHMIActionButtonCallback {
            override fun onAction(invokedBy: Int?) {
                onDialPress(invokedBy)
            }
        }
        /**
         * The view starts on the prompt with isShowingImage false, and the first frame switches it
         * to the image.
         */
        showPermissionPrompt()

        state.focusCallback = FocusCallback { nowFocused ->
            onFocus(nowFocused)
        }
    }

    private fun onFocus(nowFocused: Boolean) {
        isFocused = nowFocused
        if (nowFocused) {
            listener.onEnter()
            if (!frameSource.hasPermission) {
                showPermissionPrompt()
                listener.onPermissionNeeded()
            }
            // Capture starts even without permission. The prompt stays up until a frame arrives.
            frameSource.start(::onFrame)
        } else {
            frameSource.pause()
            listener.onExit()
        }
    }

    fun onFrame(jpeg: ByteArray) {
        // Frames that arrive after focus is lost are dropped, so a paused screen is never
        // overwritten.
        if (!isFocused) return
        imageModel.value = jpeg
        if (!isShowingImage) showImage()
    }

    /** 화면 캡처 권한이 빠졌을 때, 포커스 중이면 권한 안내 화면으로 돌린다. */
    fun onPermissionLost() {
        if (isFocused) showPermissionPrompt()
    }

    /**
     * Synchronized with showPermissionPrompt so the two layouts never interleave. The flag is
     * checked again under the lock.
     */
    @Synchronized
    private fun showImage() {
        if (isShowingImage) return
        isShowingImage = true

        val list = RHMIModel.RaListModel.RHMIListConcrete(1)
        // The row count and the middle row come from DialMapper, which turns the selected row back
        // into a direction.
        repeat(DialMapper.ROW_COUNT) { row ->
            list.addRow(arrayOf(if (row == CENTER) texts.neutralRow else ""))  // 중앙 행이 중립
        }
        inputList.getModel()?.asRaListModel()?.value = list

        // 더미 리스트는 화면 밖에 둔다.
        inputList.setProperty(RHMIProperty.PropertyId.POSITION_X, OFFSCREEN_X)
        inputList.setProperty(RHMIProperty.PropertyId.POSITION_Y, 0)
        inputList.setVisible(true)
        image.setVisible(true)
        focusCenterRow()
    }

    @Synchronized
    private fun showPermissionPrompt() {
        // Clearing this first means rotations are ignored and the next frame shows the image
        // again.
        isShowingImage = false
        image.setVisible(false)
        val list = RHMIModel.RaListModel.RHMIListConcrete(1)
        list.addRow(arrayOf(texts.permissionPrompt))
        inputList.getModel()?.asRaListModel()?.value = list
        inputList.setProperty(RHMIProperty.PropertyId.POSITION_X, 0)  // 안내 문구를 보인다
        inputList.setProperty(RHMIProperty.PropertyId.POSITION_Y, 0)
        inputList.setVisible(true)
    }

    /** 더미 리스트의 포커스를 중앙 행으로 되돌려 다음 회전도 같은 기준에서 판별되게 한다. */
    private fun focusCenterRow() {
        // A failure here is only logged. Rotation handling continues without recentering.
        try {
            focusEvent?.triggerEvent(mapOf(0 to inputList.id, 41 to CENTER))
        } catch (e: Exception) {
            Log.w(TAG, "리스트 포커스 이동 실패: ${e.javaClass.simpleName}")
        }
    }

    /** 선택된 행 위치를 회전 방향으로 바꿔 폰 줌으로 중계한 뒤 포커스를 중앙 행으로 되돌린다.
     *  미러 이미지가 보이지 않을 땐 무시한다. */
    private fun onDialRotate(position: Int) {
        if (!isShowingImage) return
        // An unmapped position gives no zoom and no recentering.
        val dial = DialMapper.map(position, dialSettings().invert) ?: return
        // When zoom is unavailable the call is skipped, but the focus is still recentered.
        if (phoneControl.isAvailable()) phoneControl.zoom(dial == DialDirection.CLOCKWISE)
        focusCenterRow()
    }

    /** 다이얼 누름 중계. 북마크로 호출된 경우는 무시하고, 이미지가 없으면 권한을 다시 요청한다. */
    private fun onDialPress(invokedBy: Int?) {
        if (invokedBy == INVOKED_BY_BOOKMARK) return
        if (!isShowingImage) {
            // Pressing while the prompt is shown asks for permission again.
            listener.onPermissionNeeded()
            return
        }
        phoneControl.press(dialSettings().pressAction)
    }

    interface Listener {
        /** 미러 화면이 포커스를 얻음. */
        fun onEnter()

        /** 미러 화면이 포커스를 잃음. */
        fun onExit()

        /** 화면 캡처 권한이 필요함. */
        fun onPermissionNeeded()
    }

    companion object {
        private const val TAG = "MirrorView"

        private const val INVOKED_BY_BOOKMARK = 2

        /** RaImageModel 이미지와 리스트를 가진 PlainState인지 확인한다. */
        fun fits(state: RHMIState): Boolean {
            // These checks mirror the lookups in the constructor, so a true result means
            // construction won't throw.
            if (state !is RHMIState.PlainState) return false
            val hasMirror = state.componentsList.filterIsInstance<RHMIComponent.Image>()
                .any { it.getModel() is RHMIModel.RaImageModel }
            return hasMirror && state.componentsList.filterIsInstance<RHMIComponent.List>().isNotEmpty()
        }

        private const val OFFSCREEN_X = -50000
        private const val CENTER = DialMapper.CENTER_ROW  // 7행 더미 리스트의 중립 행
    }
}
