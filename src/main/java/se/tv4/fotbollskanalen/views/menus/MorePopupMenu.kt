package se.tv4.fotbollskanalen.views.menus

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.databinding.MorePopupMenuBinding
import se.tv4.fotbollskanalen.databinding.MorePopupMenuButtonBinding

/**
 * The popup menu of the bottom navigation's "more" tab: one button per item, over a dimming overlay that closes it.
 * [T] is the data an item carries back to the click listener.
 */
class MorePopupMenu<T>(private val activity: Activity, private val overlayView: View) {

    enum class DismissReason {
        UNKNOWN, ITEM_CLICKED, OVERLAY_CLICKED, CLOSED
    }

    class PopupMenuItem<T>(val title: String, val icon: Drawable?, val selected: Boolean, val data: T)

    private var popupWindow: PopupWindow? = null
    private var visibleId: Int? = null
    private var onDismiss: ((DismissReason) -> Boolean)? = null
    private var onMenuItemClick: ((T) -> Unit)? = null

    init {
        overlayView.setOnClickListener { dismiss(DismissReason.OVERLAY_CLICKED, true) }
    }

    fun createPopupMenuItem(title: String, icon: Drawable?, selected: Boolean, data: T) =
        PopupMenuItem(title, icon, selected, data)

    fun setOnDismissListener(onDismiss: (DismissReason) -> Boolean) {
        this.onDismiss = onDismiss
    }

    fun setOnMenuItemClickListener(onMenuItemClick: (T) -> Unit) {
        this.onMenuItemClick = onMenuItemClick
    }

    /** Opens the menu of [items] above [anchorView], for the tab [id]. */
    fun show(anchorView: View?, id: Int, items: List<PopupMenuItem<T>>) {
        close(false)
        val binding = MorePopupMenuBinding.inflate(activity.layoutInflater)
        items.forEach { item ->
            val button = MorePopupMenuButtonBinding.inflate(activity.layoutInflater, binding.morePopupMenuLayout, true).root
            button.text = item.title
            button.isSelected = item.selected
            button.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null)
            button.setOnClickListener {
                onMenuItemClick?.invoke(item.data)
                dismiss(DismissReason.ITEM_CLICKED, true)
            }
        }
        popupWindow = PopupWindow(binding.root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            animationStyle = R.style.MorePopupMenuAnimation
            val anchor = anchorView ?: overlayView
            val location = IntArray(2)
            anchor.getLocationInWindow(location)
            val windowHeight = activity.window.decorView.height
            showAtLocation(anchor, Gravity.BOTTOM or Gravity.END, 0, windowHeight - location[1])
        }
        visibleId = id
        overlayView.visibility = View.VISIBLE
    }

    fun close(animated: Boolean) {
        dismiss(DismissReason.CLOSED, animated)
    }

    fun isVisible(): Boolean = popupWindow?.isShowing == true

    fun isIdVisible(id: Int): Boolean = isVisible() && visibleId == id

    private fun dismiss(reason: DismissReason, animated: Boolean) {
        val window = popupWindow ?: return
        popupWindow = null
        visibleId = null
        if (!animated) window.animationStyle = 0
        window.dismiss()
        overlayView.visibility = View.GONE
        onDismiss?.invoke(reason)
    }
}
