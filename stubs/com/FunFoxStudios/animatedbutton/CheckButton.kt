// Stand-in for the outside widget library's check button: a click toggles it, green when checked
// and grey when not, and its listener hears each toggle.
package com.FunFoxStudios.animatedbutton

import android.content.Context
import android.util.AttributeSet
import button.OnCheckedChangeListener

class CheckButton(context: Context, attrs: AttributeSet? = null) : AnimatedButton(context, attrs)
{
    private var listener: OnCheckedChangeListener? = null

    var isChecked = false
        set(value) {
            field = value
            setBackgroundColor(if (value) 0xFF2E7D32.toInt() else 0xFF757575.toInt())
        }

    init {
        isChecked = false
        setOnClickListener {
            isChecked = !isChecked
            listener?.onCheckedChanged(isChecked)
        }
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }
}
