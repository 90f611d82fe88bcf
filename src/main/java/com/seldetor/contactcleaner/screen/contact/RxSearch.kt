/*
 * Turns an EditText's edits into an RxJava Observable of its text. Subscribing attaches a
 * TextWatcher that emits the full text in afterTextChanged. Disposing the subscription removes
 * that watcher. Each subscription adds its own watcher.
 */
package com.seldetor.contactcleaner.screen.contact

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import io.reactivex.rxjava3.core.Observable

object RxSearch {

    /**
     * Emits the field's whole text after each change, until the subscription is disposed.
     */
    fun fromSearchView(editText: EditText): Observable<String> {
        return Observable.create { emitter ->
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    emitter.onNext(s.toString())
                }
            }
            editText.addTextChangedListener(watcher)
            // Without this, the EditText would keep the watcher, and with it the emitter,
            // referenced after the subscription is disposed.
            emitter.setCancellable { editText.removeTextChangedListener(watcher) }
        }
    }
}
