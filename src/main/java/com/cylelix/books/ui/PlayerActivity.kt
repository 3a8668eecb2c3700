package com.cylelix.books.ui

/**
 * A file-private Long, visible only within this file.
 */
private const val REWIND_TIME = 15000L
