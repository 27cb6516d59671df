/*
 * Draws a profile avatar on a text view. setUser shows the upper-cased first letter and removes
 * the icon, and clearUser shows the ic_profile icon instead. onDraw paints a filled circle when a
 * user is set, a ring when focused, and a badge dot drawn last. Each setter invalidates the view
 * so the next draw shows the new state.
 */
package se.tv4.fotbollskanalen.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import java.util.Locale
import se.tv4.fotbollskanalen.R

/**
 * The profile button: the signed-in user's initial in a circle (a profile icon when signed out), ringed when the
 * profile page is shown, with a badge dot for new features.
 */
class AvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    /**
     * A single paint shared by all three shapes; each shape sets its style and colour before
     * drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var focused = false
    var badgeVisible = false
        private set
    var userName: String? = null
        private set

    init {
        gravity = android.view.Gravity.CENTER
        // The view starts in the signed-out state.
        clearUser()
    }

    fun setUser(name: String) {
        userName = name
        // An empty name gives empty text, but userName is still non-null, so the filled circle is
        // still drawn.
        text = name.take(1).uppercase(Locale.getDefault())
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        invalidate()
    }

    fun clearUser() {
        userName = null
        text = ""
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_profile, 0, 0, 0)
        invalidate()
    }

    fun setFocused(focused: Boolean) {
        this.focused = focused
        invalidate()
    }

    fun showBadge(visible: Boolean) {
        badgeVisible = visible
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Based on the shorter side. For a 100×80 view, radius is 40: the fill has radius 32, the
        // ring has radius 36 with a stroke of 4, and the badge is centred at (90, 10) with radius
        // 8.
        val radius = minOf(width, height) / 2f
        if (userName != null) {
            paint.style = Paint.Style.FILL
            paint.color = ContextCompat.getColor(context, R.color.green_600)
            canvas.drawCircle(width / 2f, height / 2f, radius * 0.8f, paint)
        }
        if (focused) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = radius * 0.1f
            // The ring takes the current text colour, so it matches the initial or icon tint.
            paint.color = currentTextColor
            canvas.drawCircle(width / 2f, height / 2f, radius * 0.9f, paint)
        }
        // Called after the circles so the text and icon sit on top of them, and before the badge
        // so the badge covers everything.
        super.onDraw(canvas)
        if (badgeVisible) {
            paint.style = Paint.Style.FILL
            paint.color = ContextCompat.getColor(context, R.color.green_600)
            canvas.drawCircle(width - radius * 0.25f, radius * 0.25f, radius * 0.2f, paint)
        }
    }
}
