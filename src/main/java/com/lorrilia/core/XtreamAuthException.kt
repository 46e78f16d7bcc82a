package com.lorrilia.core

/** Thrown when the Xtream API reports an authentication failure. */
class XtreamAuthException(message: String) : Exception(message)
