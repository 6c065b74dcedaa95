// Replacement for Anko's dialog helpers (org.jetbrains.anko), which no registry here serves:
// only the members the app calls, built on Android's own AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View

class AlertBuilder(context: Context) {
    private val builder = AlertDialog.Builder(context)

    /**
     * Reading it works here, while Anko's builder offers no getter for this property or for
     * isCancelable.
     */
    var customView: View? = null
        set(value) {
            field = value
            builder.setView(value)
        }

    var isCancelable = true
        set(value) {
            field = value
            builder.setCancelable(value)
        }

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun noButton(onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(android.R.string.no) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(init: AlertBuilder.() -> Unit): AlertBuilder = AlertBuilder(this).apply(init)

fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
        .show()
}
