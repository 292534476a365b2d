/*
 * Small view helpers: gone and visible set a view's visibility, goneViews runs a batch through
 * gone, and load hands the image, its placeholder and the request's lifetime to Glide, bound to
 * the image view.
 */
package im.arena.commons

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * Hide the view, leaving no room for it.
 */
fun gone(view: View) {
    view.visibility = View.GONE
}

/**
 * Show the view.
 */
fun visible(view: View) {
    view.visibility = View.VISIBLE
}

/**
 * Hide each of the views that stand in the layout.
 */
fun goneViews(layout: ViewGroup, vararg views: View) {
    // Only direct children match, so a view nested deeper in the layout, or in another layout,
    // keeps its visibility.
    views.filter { it.parent == layout }.forEach(::gone)
}

/**
 * Load the image at the url (an http(s) address or a file) into the image view. The placeholder
 * shows until the image arrives, and stays when there is no url or the image can't be loaded.
 */
fun load(imageView: ImageView, url: String?, placeholder: Drawable?) {
    Glide.with(imageView).load(url).placeholder(placeholder).into(imageView)
}
