/*
 * Keeps a single loading dialog open while any enum item is still loading. The dialog is built
 * lazily on first show. For example, add(A) then add(B) shows it once, remove(A) leaves it open
 * and remove(B) dismisses it. Removing an item that was never added throws IllegalStateException,
 * and an item added twice needs two removes.
 */
package vn.talnora.efsdk.mvc.view

import android.app.AlertDialog
import android.content.Context

import vn.talnora.efsdk.R

class Loading<T: Enum<*>>(private var context: Context, private val title: String, val message: String) {
    private val bodyDialog: AlertDialog by lazy {
        val builder = AlertDialog.Builder(context)
        builder.setView(R.layout.dialog_loading)
        builder.apply {
            setTitle(title)
            setMessage(message)
        }
        builder.create().apply {
            setCancelable(false)
        }
    }

    private val loadItemList = mutableListOf<T>()

    // Shows the dialog when the first item starts loading.
    fun add(item: T) {
        val isEmptyLoadItem = loadItemList.isEmpty()
        loadItemList.add(item)
        if(isEmptyLoadItem) bodyDialog.show()
    }

    // Hides the dialog once the last item has finished loading.
    fun remove(item: T) {
        val e = loadItemList.find { it == item } ?: throw IllegalStateException("Đã cố xóa một mục chưa bắt đầu tải"+item.name)
        loadItemList.remove(e)
        if(loadItemList.isEmpty()) bodyDialog.dismiss()
    }
}
