/*
 * Provides the shared activity skeleton. onCreate passes the launch extras to initParams, inflates
 * the subclass layout, sets it as content and then hands the root view to initView, so parameters
 * are ready before views are built. The toolbar is looked up by id on first use. The Bluetooth and
 * dialog hooks are empty defaults for subclasses to override.
 */
package com.zalleto.thinkark.audiohelper.base

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import com.qmuiteam.qmui.widget.QMUITopBar
import com.zalleto.thinkark.audiohelper.R
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.find
import org.jetbrains.anko.longToast

abstract class BaseActivity : AppCompatActivity(), ToolbarManager, AnkoLogger {
    protected var tag = javaClass.simpleName
    /**
     * Looked up only on first access, which must come after setContentView has put R.id.toolbar in
     * the layout.
     */
    override val toolbar: QMUITopBar by lazy { find<QMUITopBar>(R.id.toolbar) }

    open fun initTitle(title: String = "Kotlin Demo") {
        toolbarTitle = title
    }

    open fun initBack() {
        enableHomeAsUp { onBackPressed() }
    }

    abstract fun getLayoutResourceId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initParams(intent.extras)
        // Inflated with no parent, so the layout root's own layout parameters are not applied from
        // a container.
        val rootView = layoutInflater.inflate(getLayoutResourceId(),null)
        setContentView(rootView)
        initView(rootView)
    }

    //初始化入参
    abstract fun initParams(arguments: Bundle?)

    //初始化view
    abstract fun initView(rootView: View)

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onStop() {
        super.onStop()
    }

    //蓝牙连接状态改变时回调
    open fun onDeviceConnectionStateChange(device: BluetoothDevice, isConnected: Boolean) {

    }

    //发现设备时回调
    open fun deviceFound(device: BluetoothDevice) {
    }

    /**
     * Shows message as a long toast and returns false when the field is empty or only whitespace;
     * otherwise it returns true.
     */
    fun EditText.checkBlank(message: String): Boolean {
        if (text.toString().isBlank()) {
            longToast(message)
            return false
        }
        return true
    }

    open fun showConnectingDialog() {}
    open fun hideConnectingDialog() {}
}
