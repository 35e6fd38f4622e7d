package com.syvobex.deyou.frag

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.gyf.immersionbar.ImmersionBar
import com.gyf.immersionbar.components.ImmersionFragment
import com.syvobex.deyou.R
import com.syvobex.deyou.WebActivity
import com.syvobex.deyou.bean.BaseBean
import com.syvobex.deyou.bean.Product
import com.syvobex.deyou.dataList
import com.syvobex.deyou.myVersionCode
import com.syvobex.deyou.util.flowRequest
import com.syvobex.deyou.util.appId
import com.syvobex.deyou.util.next
import com.syvobex.deyou.view.ListItemView

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [HomeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class HomeFragment : ImmersionFragment(), ListItemView.resetListener {
    private var param1: String? = null
    private var param2: String? = null

    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var scrollTv: TextView
    private lateinit var goBtn: RelativeLayout
    private lateinit var listView: LinearLayout
    private var product:Product?=null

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
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipe = view.findViewById(R.id.swipe)
        scrollTv = view.findViewById(R.id.scrollTv)
        goBtn = view.findViewById(R.id.goBtn)
        listView = view.findViewById(R.id.listView)
        // A marquee TextView scrolls only while selected.
        scrollTv.isSelected = true
        getHomeData()
        goBtn.setOnClickListener {
            // product stays null until the first successful load, so earlier taps do nothing.
            product?.let {
                reset(it)
                val intent = Intent(requireContext(), WebActivity::class.java)
                // reset() has already made product the next one, so the tapped product is sent
                intent.putExtra("data", it)
                startActivity(intent)
            }
        }
        swipe.setOnRefreshListener {
            getHomeData()
        }
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).init()
    }

    private fun getHomeData() {
        // If the fragment has no activity when the response arrives, the result is dropped. Error
        // codes and empty lists leave the list unchanged; the refresh indicator stops either way.
        GlobalScope.launch {
            flowRequest<BaseBean<List<Product>>> { it.getProduct(appId.toInt(), myVersionCode) }
                .onCompletion { activity?.runOnUiThread { swipe.isRefreshing = false } }.next {
                if (it.code == 200) {
                    if (!it.value.isNullOrEmpty()) {
                        activity?.runOnUiThread {
                            prepareData(it.value)
                        }

                    }

                }
            }
        }
    }

    /**
     * Products already stored keep their stored order, new ids are appended, and stored ids
     * missing from newData are dropped. Example: stored [3,1], new [1,2,3] gives [3,1,2].
     */
    fun prepareData(newData: List<Product>) {
        val mList = mutableListOf<Product>()
        val keptIds = mutableListOf<Int>()
        if (dataList.size > 0) {
            dataList.forEach {
                newData.forEach { new ->
                    if (it.id == new.id) {
                        keptIds.add(new.id)
                        mList.add(new)
                    }
                }
            }
            // 将新的剩余的append in
            newData.forEach {
                if (!keptIds.contains(it.id)) {
                    mList.add(it)
                }
            }
        } else {
            mList.addAll(newData)
        }
        dealData(mList)
    }

    private fun dealData(list: List<Product>) {
        // The cast needs an ArrayList; mutableListOf supplies one here. list[0] needs a non-empty
        // list, which prepareData ensures.
        dataList = list as ArrayList<Product>
        product = list[0]
        swipe.isRefreshing=false
        listView.removeAllViews()
        // Rows whose url is null are skipped.
        if (list.isNotEmpty()) {
            for (data in list) {
                if (data.url == null) {
                    continue
                }
                val item = ListItemView(requireContext())
                item.setData(data)
                item.setResetListener(this)
                listView.addView(item)
            }
        }
    }

    override fun reset(p: Product) {
        // Moves p to the end and redraws, so the next product becomes the first. Example: [A,B,C]
        // with reset(A) gives [B,C,A] and product B.
        dataList.remove(p)
        dataList.add(p)
        dealData(dataList)

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment HomeFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            HomeFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

}
