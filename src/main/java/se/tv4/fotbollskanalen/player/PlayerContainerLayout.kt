/*
 * Lets a player container float over web content in portrait and still get its own taps, while
 * vertical drags that begin on the player end up scrolling the web container. When floating is on
 * and the orientation was not portrait at construction, the overriding dispatchTouchEvent picks
 * the target child for each gesture on ACTION_DOWN. It then keeps sending the gesture to that
 * child through the private helper, which moves each event into the child's own coordinates. The
 * downY, scrolling and playerSelected fields carry that decision across the events of one gesture.
 */
package se.tv4.fotbollskanalen.player

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import kotlin.math.abs

import se.tv4.fotbollskanalen.R

/**
 * Layout that can have touch events predictably dispatched to a video player.
 */
class PlayerContainerLayout : ConstraintLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, -1)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        // Any orientation other than portrait, including an undefined one or missing resources,
        // counts as landscape, and this is read only once here.
        landscape = !(context.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    /**
     * When true and the layout is in portrait, events go only to the two children found by the ids
     * below, so both ids must name ViewGroups inside this layout.
     */
    var floating = true // when false, touch events are dispatched the default way

    var webContainerId: Int = R.id.webContainer
    var playerContainerId: Int = R.id.videoPlayerContainer

    private var downY = 0.0f
    private var scrolling = false
    private var playerSelected = false
    private var touchSlop = 0
    private var landscape: Boolean = false

    /**
     * getHitRect gives the child's bounds in this layout's coordinates, so shifting by its left
     * and top moves the event into child coordinates (a touch at y 350 on a child whose top is 300
     * arrives at y 50); the shift is undone afterwards so the same event can go to the other
     * child.
     */
    private fun dispatchTouchEvent(view: View, event: MotionEvent): Boolean {
        val rect = Rect()
        view.getHitRect(rect)
        val dx = rect.left.toFloat()
        val dy = rect.top.toFloat()
        event.offsetLocation(-dx, -dy)
        val handled = view.dispatchTouchEvent(event)
        event.offsetLocation(dx, dy)
        return handled
    }

    /**
     * In floating portrait mode this always returns true, and action types other than the four
     * handled below are consumed without being passed on.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (floating && !landscape) {
            val webContainer = findViewById<ViewGroup>(webContainerId)
            val playerContainer = findViewById<ViewGroup>(playerContainerId)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downY = event.rawY
                    scrolling = false
                    playerSelected = false

                    // The player gets the first chance at each gesture; only if it does not
                    // consume the DOWN does the web container get it.
                    if (dispatchTouchEvent(playerContainer, event)) {
                        playerSelected = true
                        return super.dispatchTouchEvent(event)
                    }
                    dispatchTouchEvent(webContainer, event)
                }
                MotionEvent.ACTION_MOVE -> {
                    when {
                        scrolling -> dispatchTouchEvent(webContainer, event)
                        playerSelected -> {
                            dispatchTouchEvent(playerContainer, event)
                            // Once the finger has moved more than the slop from the DOWN point,
                            // the gesture becomes a scroll and later MOVE and UP events go to the
                            // web container.
                            if (calculateDistanceY(event) > touchSlop) scrolling = true
                        }
                        else -> dispatchTouchEvent(webContainer, event)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    when {
                        // A lift after a scroll goes to the web container, so the player does not
                        // see a tap.
                        playerSelected && !scrolling -> dispatchTouchEvent(playerContainer, event)
                        else -> dispatchTouchEvent(webContainer, event)
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    dispatchTouchEvent(playerContainer, event)
                    dispatchTouchEvent(webContainer, event)
                }
            }
            return true
        }
        return super.dispatchTouchEvent(event)

    }

    /**
     * Uses rawY, which is in screen coordinates and so unaffected by the offsets applied in the
     * helper; for example, a DOWN at 400 and a MOVE at 430 give 30.
     */
    private fun calculateDistanceY(ev: MotionEvent): Int {
        return abs((ev.rawY - downY).toInt())
    }
}
