package com.elrifen

/**
 * A segment the server places the profile in.
 */
data class Segment(val id: String)
