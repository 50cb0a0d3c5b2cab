// Stand-in for the outside animated-button widget library: a plain Button showing its word.
package com.FunFoxStudios.animatedbutton

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

open class AnimatedButton(context: Context, attrs: AttributeSet? = null) : Button(context, attrs)
