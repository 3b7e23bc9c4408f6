/*
 * Replacement for the BMW connection library (not served by any registry here): the RHMI objects
 * that the app's code reaches, each bound to its [RHMIApplication].
 */
package io.bimmergestalt.idriveconnectkit.rhmi

fun interface FocusCallback {
    fun onFocus(focused: Boolean)
}

interface RHMIActionCallback {
    fun onActionEvent(args: Map<Int, Any?>)
}

/** A list's select action: the row that the car's dial moved to. */
fun interface RHMIActionListCallback : RHMIActionCallback {
    fun onAction(index: Int)

    override fun onActionEvent(args: Map<Int, Any?>) = onAction(args[RHMIApplication.ARG_LIST_INDEX] as Int)
}

interface RHMIActionButtonCallback : RHMIActionCallback {
    fun onAction(invokedBy: Int?)

    override fun onActionEvent(args: Map<Int, Any?>) = onAction(args[RHMIApplication.ARG_INVOKED_BY] as Int?)
}

object RHMIProperty {
    enum class PropertyId {
        WIDTH, HEIGHT, POSITION_X, POSITION_Y, VISIBLE, LIST_COLUMNWIDTH, BOOKMARKABLE,
        HMISTATE_TABLETYPE, HMISTATE_TABLELAYOUT,
    }
}

abstract class RHMIModel(val app: RHMIApplication, val id: Int) {
    fun asRaDataModel() = this as? RaDataModel
    fun asRaImageModel() = this as? RaImageModel
    fun asRaListModel() = this as? RaListModel

    /** Setting [value] sends it to the car. */
    abstract class Value<T>(app: RHMIApplication, id: Int) : RHMIModel(app, id) {
        var value: T? = null
            set(value) {
                field = value
                app.setModel(id, value)
            }
    }

    class RaDataModel(app: RHMIApplication, id: Int) : Value<String>(app, id)
    class RaImageModel(app: RHMIApplication, id: Int) : Value<ByteArray>(app, id)
    class RaListModel(app: RHMIApplication, id: Int) : Value<RaListModel.RHMIListConcrete>(app, id) {
        class RHMIListConcrete(val width: Int) {
            val rows = ArrayList<Array<out Any?>>()

            fun addRow(row: Array<out Any?>) {
                rows += row
            }
        }
    }
}

abstract class RHMIAction(val app: RHMIApplication, val id: Int) {
    fun asRAAction() = this as? RAAction

    class RAAction(app: RHMIApplication, id: Int) : RHMIAction(app, id) {
        var rhmiActionCallback: RHMIActionCallback? = null
    }
}

abstract class RHMIEvent(val app: RHMIApplication, val id: Int) {
    fun triggerEvent(args: Map<Int, Any?>) = app.triggerEvent(id, args)

    class FocusEvent(app: RHMIApplication, id: Int) : RHMIEvent(app, id)
}

abstract class RHMIComponent(val app: RHMIApplication, val id: Int, private val model: Int?) {
    fun getModel(): RHMIModel? = model?.let { app.models[it] }
    fun setProperty(property: RHMIProperty.PropertyId, value: Any) = app.setProperty(id, property, value)
    fun setVisible(visible: Boolean) = setProperty(RHMIProperty.PropertyId.VISIBLE, visible)

    class Image(app: RHMIApplication, id: Int, model: Int?) : RHMIComponent(app, id, model)

    class List(
        app: RHMIApplication, id: Int, model: Int?,
        private val selectAction: Int?, private val action: Int?,
    ) : RHMIComponent(app, id, model) {
        fun getSelectAction(): RHMIAction? = selectAction?.let { app.actions[it] }
        fun getAction(): RHMIAction? = action?.let { app.actions[it] }
    }
}

abstract class RHMIState(val app: RHMIApplication, val id: Int, private val textModel: Int?) {
    val componentsList = ArrayList<RHMIComponent>()
    var focusCallback: FocusCallback? = null

    fun getTextModel(): RHMIModel? = textModel?.let { app.models[it] }
    fun setProperty(property: RHMIProperty.PropertyId, value: Any) = app.setProperty(id, property, value)

    class PlainState(app: RHMIApplication, id: Int, textModel: Int?) : RHMIState(app, id, textModel)
}
