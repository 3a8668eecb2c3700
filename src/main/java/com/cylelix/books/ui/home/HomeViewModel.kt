/*
 * Holds a fixed greeting string, exposed read-only as LiveData while its mutable backing stays
 * private.
 */
package com.cylelix.books.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }

    val text: LiveData<String> = _text
}
