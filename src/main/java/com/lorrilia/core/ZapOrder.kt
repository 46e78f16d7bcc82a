package com.lorrilia.core

/** Zap sırası yardımcıları; [reapply] MultiView.kt'de. */
object ZapOrder
