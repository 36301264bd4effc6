/*
 * Binds suggestion search entries to a result row: title, genre, up to five rating stars and an
 * icon loaded with Glide. The constructor looks up every child view once. On Oreo or higher it
 * also tints the text and the stars with the skinned search text colour. bind must run before
 * onClick, because onClick reads the lateinit entry that bind stores. Normal online results send
 * row clicks through onClick to the listener. For FacebookPromotionEntry rows, click handling
 * passes to the entry's native ad.
 */
package com.velnenor.home.search.suggest

import android.annotation.TargetApi
import android.graphics.PorterDuff
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.velnenor.home.HomeApplication
import com.velnenor.home.R
import com.velnenor.home.search.SearchEntryEventListener
import com.velnenor.home.search.binding.SearchEntryBinder
import com.velnenor.home.search.entry.FacebookPromotionEntry
import com.velnenor.home.search.entry.SearchEntry
import com.velnenor.home.search.entry.SuggestionEntry
import com.velnenor.home.util.CompatUtils

class SuggestionEntryViewDataBinder @TargetApi(Build.VERSION_CODES.M)
constructor(itemView: View, private val mListener: SearchEntryEventListener?) : SearchEntryBinder(itemView), View.OnClickListener {

    private lateinit var mEntry: SuggestionEntry
    /**
     * The non-null assertions make construction throw at once if the row layout lacks any of these
     * ids.
     */
    private val mTitle: TextView = itemView.findViewById<TextView>(R.id.home_search_suggestion_app_name)!!
    private val mIcon: ImageView = itemView.findViewById<ImageView>(R.id.home_search_suggestion_app_icon)!!
    /**
     * Holds one view per id in RATING_STARS, in the same order, so index i is the (i+1)th star.
     */
    private val mRatingStars: Array<ImageView>
    private val mGenreView: TextView = itemView.findViewById<TextView>(R.id.home_search_suggestion_genre)!!
    private val mCallToAction: TextView = itemView.findViewById<TextView>(R.id.home_search_call_to_action)!!

    init {
        // Skinned colors are only applied on Oreo or higher
        val resources = if (CompatUtils.hasOreoOrHigher()) HomeApplication.getSkinnedResources() else null

        // Initialize stars
        mRatingStars = Array(RATING_STARS.size) { i ->
            itemView.findViewById<ImageView>(RATING_STARS[i])!!.also {
                if (resources != null) {
                    it.setColorFilter(resources.getColor(R.color.search_text_color, null), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        // Set text color for the search entries
        if (resources != null) {
            mTitle.setTextColor(resources.getColor(R.color.search_text_color, null))
            mGenreView.setTextColor(resources.getColor(R.color.search_text_color, null))
            mCallToAction.setTextColor(resources.getColor(R.color.search_text_color, null))
        }
    }

    @Throws(IllegalArgumentException::class)
    override fun bind(searchEntry: SearchEntry) {
        // Throws IllegalArgumentException for anything that is not a SuggestionEntry, before any
        // view is touched; the cast below depends on this check.
        checkSearchEntryTypeAndThrow(searchEntry, SuggestionEntry::class.java)

        searchEntry as SuggestionEntry
        mTitle.text = searchEntry.mLabel
        mEntry = searchEntry

        // An entry that is neither ONLINE_SEARCH_RESULT nor a FacebookPromotionEntry matches no
        // branch. Its genre, call to action and click listener are left as an earlier bind set
        // them.
        when {
            searchEntry.mType === SearchEntry.Type.ONLINE_SEARCH_RESULT -> {
                // Normal online entry
                mGenreView.text = mEntry.mGenre
                itemView.setOnClickListener(this)
            }
            searchEntry is FacebookPromotionEntry -> {
                // Promotion entry
                mGenreView.setText(R.string.home_search_promoted_app)
                mCallToAction.text = searchEntry.mCallToAction

                // Clicks are handled by the native ad
                val itemViewNew = itemView
                // Registration happens only when the row view changes, so rebinding the same view
                // does not register it again. The click listener is cleared first so that only the
                // native ad handles clicks.
                if (itemViewNew !== searchEntry.mItemView) {
                    searchEntry.mItemView = itemViewNew
                    itemViewNew.setOnClickListener(null)
                    searchEntry.mNativeAd.registerViewForInteraction(itemViewNew)
                }
            }
        }

        // Update stars
        val rating = Math.round(searchEntry.mRating)
        for (i in RATING_STARS.indices) {
            val showStar = rating > i
            mRatingStars[i].visibility = if (showStar) View.VISIBLE else View.GONE
        }

        mIcon.let {
            // With no icon URL, the view's Glide request is cleared so a recycled row does not
            // keep the previous entry's image.
            if (!TextUtils.isEmpty(searchEntry.mIconUrl)) {
                Glide.with(it.context)
                    .load(searchEntry.mIconUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(it)
            } else {
                Glide.with(it.context).clear(it)
            }
        }
    }

    override fun onClick(v: View) {
        if (mListener == null) return
        // The package name is appended to INTENT_DETAIL, so "com.example" gives
        // "details?id=com.example". An empty or null package name gives null, and the click is
        // dropped.
        val intentURI = when {
            !TextUtils.isEmpty(mEntry.mPackageName) -> INTENT_DETAIL + mEntry.mPackageName
            else -> null
        }
        if (!TextUtils.isEmpty(intentURI)) {
            mListener.onOnlineEntryClick(intentURI, mEntry, layoutPosition)
        }
    }

    companion object {
        private const val INTENT_DETAIL = "details?id="
        private val RATING_STARS = intArrayOf(R.id.rating_star1, R.id.rating_star2, R.id.rating_star3, R.id.rating_star4, R.id.rating_star5)
    }
}
