package com.dorvavo.zumiscribe.local.bridge

/** A speech segment and the sample position where it starts. */
class Seg(val startSample: Long, val samples: FloatArray)
