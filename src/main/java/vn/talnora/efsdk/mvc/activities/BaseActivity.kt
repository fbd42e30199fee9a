package vn.talnora.efsdk.mvc.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Sets the subclass's layout, then runs initData before initView.
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutId(): Int

    abstract fun initData()

    abstract fun initView()

    /** Id of the layout's root view. */
    abstract fun getContentId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initData()
        initView()
    }
}
