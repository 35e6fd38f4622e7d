package com.syvobex.deyou.frag

/**
 * Private to this file, so the same names in HomeFragment.kt don't clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
