/*
 * Inflates the Me tab, puts the stored phoneStr into phoneTv, and opens FeedbackActivity from the
 * feedback button.
 */
package com.syvobex.deyou.frag

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.syvobex.deyou.FeedbackActivity
import com.syvobex.deyou.R
import com.syvobex.deyou.phoneStr

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * The Me tab: the masked phone of the logged-in user and the way to feedback.
 */
class MeFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once when the view is built; HomeActivity makes a new MeFragment on every Me tab
        // click, so a changed phoneStr shows on the next click.
        view.findViewById<TextView>(R.id.phoneTv).text = phoneStr
        view.findViewById<TextView>(R.id.feedbackBtn).setOnClickListener {
            // requireContext throws if the fragment is no longer attached.
            startActivity(Intent(requireContext(), FeedbackActivity::class.java))
        }
    }
}
