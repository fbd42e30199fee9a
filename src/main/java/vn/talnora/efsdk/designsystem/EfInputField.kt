/*
 * Builds a rounded input field by inflating a layout of an icon, a spacer, an EditText and an eye
 * button into this FrameLayout. Init then reads optional XML attributes, wires the listeners and
 * applies the theme. Every text edit is forwarded to onTextChanged. The IME Done and Next actions
 * both call onDone, and Done also hides the keyboard. Password masking is switched through the
 * EditText's inputType, and the eye icon is redrawn to match. configureAsDateInput adds a second
 * watcher that reformats the text through DobFormat, which getDateWire later converts. applyTheme
 * reads EfThemeManager.current and must be called again to show a later theme change.
 */
package vn.talnora.efsdk.designsystem

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Space
import vn.talnora.efsdk.R
import vn.talnora.efsdk.utils.gate.DobFormat

/** Rounded text input with a leading icon and optional show/hide-password toggle. */
class EfInputField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    /**
     * These views are assigned in init right after inflation, so the property setters below that
     * touch them work only from then on.
     */
    private val iconView: ImageView
    private val iconSpace: Space
    private val editText: EditText
    private val eyeButton: ImageButton

    /**
     * This receives the full text after each change, or an empty string if it is null, including
     * changes made by the text setter and by date masking.
     */
    var onTextChanged: ((String) -> Unit)? = null
    var onDone: (() -> Unit)? = null

    /**
     * This is set only by configureAsDateInput and decides whether getDateWire returns a value.
     */
    private var isDateInput = false

    var iconName: String? = null
        set(value) {
            field = value
            // The icon is reloaded at once, so an unknown name leaves the icon visible with its
            // previous image.
            reloadIcon()
        }

    var placeholder: String? = null
        set(value) { field = value; editText.hint = value; applyTheme() }

    /** Shows or hides the password visibility toggle. */
    var showsEye: Boolean = false
        set(value) {
            field = value
            // Only visibility is handled here; the click handler that toggles masking is set once
            // in init.
            eyeButton.visibility = if (value) View.VISIBLE else View.GONE
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.ef_input_field, this, true)
        iconView = findViewById(R.id.ef_input_icon)
        iconSpace = findViewById(R.id.ef_input_icon_space)
        editText = findViewById(R.id.ef_input_edit_text)
        eyeButton = findViewById(R.id.ef_input_eye_button)

        // Attributes are read only when inflated from XML. Without them, setSecure and imeOptions
        // are not applied here, so the inflated layout's settings stay.
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.EfInputField)
            iconName = ta.getString(R.styleable.EfInputField_efIconName)
            placeholder = ta.getString(R.styleable.EfInputField_efPlaceholder)
            val secure = ta.getBoolean(R.styleable.EfInputField_efIsSecure, false)
            showsEye = ta.getBoolean(R.styleable.EfInputField_efShowsEye, false)
            val imeNext = ta.getBoolean(R.styleable.EfInputField_efImeNext, false)
            ta.recycle()

            // setSecure is called after recycle because it sets inputType and redraws the eye
            // icon.
            setSecure(secure)
            editText.imeOptions = if (imeNext) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                onTextChanged?.invoke(s?.toString().orEmpty())
            }
        })

        editText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Returning true consumes the action, so the EditText's default handling for it
                // does not run.
                EditorInfo.IME_ACTION_DONE -> { hideKeyboard(); onDone?.invoke(); true }
                // Because the action is consumed, focus is not moved to the next view by default;
                // onDone is the only reaction.
                EditorInfo.IME_ACTION_NEXT -> { onDone?.invoke(); true }
                else -> false
            }
        }

        eyeButton.setOnClickListener { toggleSecure() }

        // Tap the field body to focus the EditText and raise the keyboard.
        isClickable = true
        setOnClickListener {
            editText.requestFocus()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }

        applyTheme()
    }

    // --- Public API ---

    var text: String
        get() = editText.text?.toString().orEmpty()
        set(value) { editText.setText(value) }

    /**
     * This is true only while the password variation bit is in inputType, which is false after
     * configureAsDateInput.
     */
    val isSecure: Boolean
        get() = (editText.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0

    /** Mask/unmask and re-render the eye icon. */
    fun setSecure(value: Boolean) {
        // The whole inputType is replaced, so this also replaces the number class set by
        // configureAsDateInput with plain text.
        editText.inputType = if (value) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT
        }
        // Re-apply the default typeface after changing inputType.
        editText.typeface = Typeface.DEFAULT
        // This keeps the caret at the end of the current text after the input type changes.
        editText.setSelection(editText.text?.length ?: 0)
        reloadEyeIcon()
    }

    private fun toggleSecure() {
        setSecure(!isSecure)
    }

    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(editText.windowToken, 0)
        // Focus is cleared after the keyboard is hidden, so the field no longer shows as active.
        editText.clearFocus()
    }

    /** Turn this into a date field: numeric keyboard + display mask. */
    fun configureAsDateInput() {
        isDateInput = true
        // This gives a numeric keyboard, and the length filter caps the shown text, mask included,
        // at 10 characters.
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        editText.filters = arrayOf(InputFilter.LengthFilter(10))
        editText.addTextChangedListener(object : TextWatcher {
            // Calling setText inside afterTextChanged calls every watcher again, and this flag
            // stops this watcher from reacting to its own change.
            private var editing = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (editing) return
                editing = true
                // The first watcher has already reported the raw text; the setText below runs it
                // again with the masked text, so onTextChanged sees both in turn.
                val masked = DobFormat.maskDisplay(s?.toString().orEmpty())
                // The text is rewritten only when masking changed it; the caret then moves to the
                // end of the masked text.
                if (masked != s?.toString()) {
                    editText.setText(masked)
                    editText.setSelection(masked.length)
                }
                editing = false
            }
        })
    }

    /** Current date value in wire format, or null if this is not a date field. */
    fun getDateWire(): String? = if (isDateInput) DobFormat.displayToWire(text) else null

    // --- Theme rendering ---

    private fun reloadIcon() {
        val n = iconName
        // A null or empty name hides both the icon and its spacer, so the text starts at the edge.
        if (!n.isNullOrEmpty()) {
            iconView.visibility = View.VISIBLE
            iconSpace.visibility = View.VISIBLE
            resolveDrawable(n)?.let { iconView.setImageResource(it) }
            // Any tint is removed so the drawable shows in its own colors.
            iconView.clearColorFilter()
        } else {
            iconView.visibility = View.GONE
            iconSpace.visibility = View.GONE
        }
    }

    private fun reloadEyeIcon() {
        // The open-eye drawable is shown while masked and the slashed one while visible.
        val n = if (isSecure) "ic_eye_duotone" else "ic_eye_slash_duotone"
        resolveDrawable(n)?.let { eyeButton.setImageResource(it) }
        eyeButton.clearColorFilter()
    }

    private fun resolveDrawable(name: String): Int? {
        // The drawable is found by resource name in the app's package; 0 means not found and
        // becomes null, and callers then keep the current image.
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)
        return if (id != 0) id else null
    }

    fun applyTheme() {
        val colors = EfThemeManager.current.colors
        val metrics = EfThemeManager.current.metrics

        // A new background drawable is built on each call, so fill, border and radius follow the
        // current theme.
        background = GradientDrawable().apply {
            setColor(colors.fieldFill)
            // A 1 dp stroke is truncated to whole pixels, so at density 0.75 it gives 0, which is
            // raised to 1 px.
            setStroke(dpToPx(1f).coerceAtLeast(1), colors.fieldBorder)
            cornerRadius = dpToPxF(metrics.cornerRadiusField)
        }
        // Both the container and the EditText get the field height as a minimum, so neither can
        // shrink below it.
        minimumHeight = dpToPx(metrics.fieldHeightDp)

        editText.minimumHeight = dpToPx(metrics.fieldHeightDp)
        editText.setTextColor(colors.inputText)
        editText.setHintTextColor(colors.placeholder)
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, EfThemeManager.current.fonts.bodySp)
        editText.typeface = Typeface.DEFAULT

        // Reassigning the layout params applies the new size; if the params are null, nothing
        // changes.
        iconView.layoutParams = iconView.layoutParams?.apply {
            width = dpToPx(metrics.iconSizeDp)
            height = dpToPx(metrics.iconSizeDp)
        }
        iconView.alpha = metrics.iconOpacity

        eyeButton.layoutParams = eyeButton.layoutParams?.apply {
            width = dpToPx(metrics.eyeSizeDp)
            height = dpToPx(metrics.eyeSizeDp)
        }
        eyeButton.alpha = metrics.iconOpacity

        // This reloads the eye icon so it keeps matching the current masking state.
        reloadEyeIcon()
    }

    /**
     * This truncates toward zero; dpToPxF keeps the fraction where a float is taken.
     */
    private fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

    private fun dpToPxF(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
}
