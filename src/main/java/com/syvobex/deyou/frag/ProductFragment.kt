/*
 * Shows products as ListItemView rows inside a pull-to-refresh layout. Each load, at view creation
 * or on swipe, requests products off the main thread, and a successful non-empty reply is merged
 * with the shared dataList by prepareData on the UI thread. dealData makes the merged list the new
 * dataList and rebuilds the rows, and a row's reset callback moves its product to the end and
 * rebuilds again.
 */
package com.syvobex.deyou.frag

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvobex.deyou.R
import com.syvobex.deyou.bean.Product
import com.syvobex.deyou.dataList
import com.syvobex.deyou.myVersionCode
import com.syvobex.deyou.util.appId
import com.syvobex.deyou.util.flowRequest
import com.syvobex.deyou.util.next
import com.syvobex.deyou.view.ListItemView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch

/**
 * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [ProductFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ProductFragment : Fragment(),ListItemView.resetListener {
    private var param1: String? = null
    private var param2: String? = null
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var listView: LinearLayout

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
        return   inflater.inflate(R.layout.fragment_product, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipe = view.findViewById(R.id.swipe)
        listView = view.findViewById(R.id.listView)
        // Loads once when the view exists, then again on every pull-to-refresh.
        getHomeData()
        swipe.setOnRefreshListener {
            getHomeData()
        }
    }

    private fun getHomeData() {
        // GlobalScope.launch runs on a background dispatcher, so every view change below goes
        // through runOnUiThread, and activity?. skips it once the fragment is detached.
        GlobalScope.launch {
            val input = flowRequest {
                it.getProduct(appId.toInt(), myVersionCode)
            }
            // The refresh indicator stops however the load ends.
            input.onCompletion { activity?.runOnUiThread { swipe.isRefreshing = false } }.next {
                // Only a 200 reply with a non-empty list replaces the rows; an empty or failed
                // reply leaves the current rows as they are.
                if (it.value != null && it.code == 200) {
                    if (it.value.isEmpty()) {
                        return@next
                    }
                    activity?.runOnUiThread {
                        prepareData(it.value)
                    }
                }
            }
        }
    }

    /**
     * Keeps products whose id is already shown in their old order, then appends new ids in arrival
     * order. Old ids [3,1] and new [1,2,3] give [3,1,2].
     */
    fun prepareData(newData: List<Product>) {
        // oldData is the shared list itself, read but not changed here; old ids absent from
        // newData drop out of the result.
        val oldData = dataList
        val addList = arrayListOf<Product>()
        val keptIds = arrayListOf<Int>()
        // On the first load there is no old order, so newData is kept as it arrives.
        if (oldData.size > 0) {
            for (old in oldData) {
                for (new in newData) {
                    if (old.id == new.id) {
                        keptIds.add(new.id)
                        addList.add(new)
                    }
                }
            }
            for (new in newData) {
                if (!keptIds.contains(new.id)) {
                    addList.add(new)
                }
            }
        } else {
            addList.addAll(newData)
        }
        dealData(addList)
    }

    private fun dealData(addList: ArrayList<Product>) {
        // The merged list becomes the shared dataList that reset later edits in place.
        dataList=addList
        swipe.isRefreshing=false
        listView.removeAllViews()
            for (data in addList){
                // Products without a url stay in dataList but get no row.
                if (data.url==null){
                    continue
                }
                val listItemView = ListItemView(requireContext())
                listItemView.setData(data)
                // Each row reports back through reset with its own product.
                listItemView.setResetListener(this)
                listView.addView(listItemView)
            }

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ProductFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ProductFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    /**
     * Moves the product to the end: [A,B,C] with reset(B) gives [A,C,B]. If remove finds no equal
     * element, the product is still appended, so the list grows by one.
     */
    override fun reset(product: Product) {
        val oldData = dataList
        oldData.remove(product)
        oldData.add(product)
        dealData(oldData)
    }
}
