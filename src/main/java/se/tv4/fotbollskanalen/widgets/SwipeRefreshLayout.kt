package se.tv4.fotbollskanalen.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Swipe refresh layout that doesn't refresh while [refreshDisabled] returns true
 * or while a horizontal swipe is in progress.
 */
class SwipeRefreshLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet
) : androidx.swiperefreshlayout.widget.SwipeRefreshLayout(context, attrs) {

    private val touchSlop: Int = ViewConfiguration.get(getContext()).scaledTouchSlop
    private var prevX = 0f
    private var canceled = false

    var refreshDisabled: (() -> Boolean)? = null

    /**
     * A true result makes the base layout treat the child as scrollable upward, so no
     * pull-to-refresh starts.
     */
    init {
        // Hook into scrolling,
        setOnChildScrollUpCallback { _, _ ->
            refreshDisabled?.let { it() } == true || canceled
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                val copy = MotionEvent.obtain(ev)
                prevX = copy.x
                copy.recycle()
                // Need to reset this here since the intercept can be used to cancel but not to
                // uncancel.
                canceled = false
            }
            MotionEvent.ACTION_MOVE -> {
                // prevX is set only on ACTION_DOWN, so this measures total horizontal drift since
                // the touch began. touchSlop is in pixels.
                if (abs(ev.x - prevX) > touchSlop) {
                    // Canceled by swiping horizontally. Prevent refresh while we swipe between
                    // pages.
                    canceled = true
                }
            }
        }
        // Always delegates, so vertical pulls still work when not canceled.
        return super.onInterceptTouchEvent(ev)
    }
}
