/*
 * Gives each View one coroutine scope that runs on the main dispatcher. It is built on the first
 * read of viewScope and reused through a view tag. After the view detaches, the next read builds
 * and registers a new scope.
 */
package se.tv4.nordicplayer.util

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import se.tv4.nordicplayer.R

internal class ViewScope : CoroutineScope {
    /**
     * SupervisorJob stops one failing child from cancelling its sibling coroutines.
     */
    override val coroutineContext = SupervisorJob() + Dispatchers.Main

    fun cancel() {
        coroutineContext.cancel()
    }
}

// Scope stored on the view as a tag; it is cancelled and cleared once the view is detached.
val View.viewScope: CoroutineScope
    get() {
        val existingScope = getTag(R.id.view_scope) as? CoroutineScope
        if (existingScope != null) {
            return existingScope
        }

        val newScope = ViewScope()
        setTag(R.id.view_scope, newScope)
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {}

            override fun onViewDetachedFromWindow(view: View) {
                newScope.cancel()
                view.setTag(R.id.view_scope, null)
            }
        })
        return newScope
    }
