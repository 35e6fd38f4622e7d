package com.syvobex.deyou.frag
