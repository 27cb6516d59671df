/*
 * Shows a list of videos, one row per PlayListItem, each with a thumbnail loaded through Picasso,
 * a title, a duration and a status label. The status label is visible only on the row whose id
 * equals selectedVideoId. Assigning a new list or a new selection rebinds every row, and a tap on
 * a row goes through MyView to clickListener with that row's position.
 */
package se.tv4.fotbollskanalen.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import java.util.ArrayList

import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.utils.ImageProxy

class PlayListAdapter : RecyclerView.Adapter<PlayListAdapter.MyView>() {

    /**
     * Null by default, and then row taps are ignored.
     */
    var clickListener: ClickListener? = null

    interface ClickListener {
        fun onItemClick(v: View, position: Int)
    }

    var list: ArrayList<PlayListItem> = ArrayList() //list item are the videos we would display
        set(value) {
            // Only assigning a new list triggers a rebind; changing the current list in place does
            // not.
            field = value
            notifyDataSetChanged()
        }

    var selectedVideoId: String = ""
        set(value) {
            // Rebinding every row lets the status label move from the old selection to the new
            // one.
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyView {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.play_list_item, parent, false)
        return MyView(itemView)
    }

    override fun onBindViewHolder(holder: MyView, position: Int) {
        val data = list[position]

        // The proxy URL asks for a jpg cut to the image view's measured size at the moment of
        // binding.
        val resizedImageUrl = ImageProxy(data.imageUrl)
                .resize(holder.imageView.measuredWidth, holder.imageView.measuredHeight)
                .format("jpg")
                .shape("cut")
                .build()

        Picasso.with(holder.imageView.context)
                .load(resizedImageUrl)
                .noPlaceholder()
                .noFade()
                .into(holder.imageView)

        holder.titleTextView.text = data.title
        holder.durationTextView.text = data.duration

        // Both branches set visibility because a recycled holder keeps the state of the row it
        // showed before.
        when (data.id) {
            selectedVideoId -> holder.statusTextView.visibility = View.VISIBLE
            else -> holder.statusTextView.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Finds the four child views once per holder, so binding doesn't search the layout again, and
     * handles clicks on its own row.
     */
    inner class MyView(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        var imageView: ImageView
        var titleTextView: TextView
        var durationTextView: TextView
        var statusTextView: TextView

        init {
            imageView = view.findViewById(R.id.image)
            titleTextView = view.findViewById(R.id.title)
            durationTextView = view.findViewById(R.id.duration)
            statusTextView = view.findViewById(R.id.status)

            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (clickListener == null) return
            // adapterPosition is RecyclerView.NO_POSITION while the holder has no bound position,
            // and it is passed on unchanged.
            clickListener?.onItemClick(v ?: return, adapterPosition)
        }

    }
}
