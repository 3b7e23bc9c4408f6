/*
 * Replacement for the BMW connection library (not served by any registry here): the car app built
 * from its RHMI layout description, written from the calls that the app makes. Values and
 * properties set on its objects go to the car; the car's focus and action events come back to the
 * objects' callbacks.
 */
package io.bimmergestalt.idriveconnectkit.rhmi

import de.bmw.idrive.BMWRemoting
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** [remote] is null for a copy that only reads the description, as the car keeps one. */
class RHMIApplication(private val remote: BMWRemoting?, val handle: Int) {
    val models = HashMap<Int, RHMIModel>()
    val actions = HashMap<Int, RHMIAction>()
    val events = HashMap<Int, RHMIEvent>()
    val states = HashMap<Int, RHMIState>()

    /**
     * The description's elements: raDataModel, raImageModel, raListModel, raAction, focusEvent and
     * plainState, each with an id; a plainState holds image (model) and list (model, selectAction,
     * action) components and may name its textModel.
     */
    fun loadFromXML(description: ByteArray) = apply {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(description.inputStream())
        fun each(tag: String, block: (Element, Int) -> Unit) {
            val nodes = doc.getElementsByTagName(tag)
            for (i in 0 until nodes.length) (nodes.item(i) as Element).let { block(it, it.getAttribute("id").toInt()) }
        }
        fun Element.ref(name: String) = getAttribute(name).toIntOrNull()
        each("raDataModel") { _, id -> models[id] = RHMIModel.RaDataModel(this, id) }
        each("raImageModel") { _, id -> models[id] = RHMIModel.RaImageModel(this, id) }
        each("raListModel") { _, id -> models[id] = RHMIModel.RaListModel(this, id) }
        each("raAction") { _, id -> actions[id] = RHMIAction.RAAction(this, id) }
        each("focusEvent") { _, id -> events[id] = RHMIEvent.FocusEvent(this, id) }
        each("plainState") { e, id -> states[id] = RHMIState.PlainState(this, id, e.ref("textModel")) }
        each("image") { e, id ->
            stateOf(e).componentsList += RHMIComponent.Image(this, id, e.ref("model"))
        }
        each("list") { e, id ->
            stateOf(e).componentsList +=
                RHMIComponent.List(this, id, e.ref("model"), e.ref("selectAction"), e.ref("action"))
        }
    }

    /** The plainState that holds [component]. */
    private fun stateOf(component: Element) = states.getValue((component.parentNode as Element).getAttribute("id").toInt())

    fun setModel(modelId: Int, value: Any?) {
        remote?.setData(handle, modelId, value)
    }

    fun setProperty(componentId: Int, property: RHMIProperty.PropertyId, value: Any) {
        remote?.setProperty(handle, componentId, property, value)
    }

    fun triggerEvent(eventId: Int, args: Map<Int, Any?>) {
        remote?.triggerEvent(handle, eventId, args)
    }

    fun onActionEvent(actionId: Int, args: Map<Int, Any?>) {
        actions[actionId]?.asRAAction()?.rhmiActionCallback?.onActionEvent(args)
    }

    fun onHmiEvent(componentId: Int, eventId: Int, args: Map<Int, Any?>) {
        if (eventId == EVENT_FOCUS) states[componentId]?.focusCallback?.onFocus(args[ARG_FOCUSED] == true)
    }

    companion object {
        const val EVENT_FOCUS = 1
        const val ARG_FOCUSED = 4
        const val ARG_LIST_INDEX = 1
        const val ARG_INVOKED_BY = 43
    }
}
