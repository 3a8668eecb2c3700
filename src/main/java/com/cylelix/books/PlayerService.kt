package com.cylelix.books

const val UNKNOWN = -1

/**
 * The namespace prefix keeps this name from colliding with platform names.
 */
const val NETWORK_FAILURE = "com.selena.media.session.NETWORK_FAILURE"
