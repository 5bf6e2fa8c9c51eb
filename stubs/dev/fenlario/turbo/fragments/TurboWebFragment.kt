// Stand-in for the web-session library dev.fenlario.turbo, which no registry serves: only what the app calls.
package dev.fenlario.turbo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import dev.fenlario.turbo.R
import dev.fenlario.turbo.session.TurboSessionNavHostFragment

/** Shows its nav host's session WebView, covered by a progress view until the first page has loaded. */
open class TurboWebFragment : Fragment() {
    open fun createProgressView(inflater: LayoutInflater): View = ProgressBar(inflater.context)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val session = (requireParentFragment() as TurboSessionNavHostFragment).session
        val webView = session.webView
        (webView.parent as? ViewGroup)?.removeView(webView)

        val progress = FrameLayout(inflater.context).apply {
            id = R.id.turbo_progress_container
            addView(createProgressView(inflater))
            visibility = if (session.pageLoaded) View.GONE else View.VISIBLE
        }
        session.onPageLoaded = { progress.visibility = View.GONE }

        return FrameLayout(inflater.context).apply {
            addView(webView)
            addView(progress)
        }
    }
}
