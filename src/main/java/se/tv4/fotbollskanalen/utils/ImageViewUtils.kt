package se.tv4.fotbollskanalen.utils

import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

object ImageViewUtils {

    fun loadAndCenterCrop(imageView: ImageView, url: String?, callback: Callback?) {
        Picasso.with(imageView.context)
            .load(url)
            .fit()
            .centerCrop()
            .into(imageView, callback)
    }
}
