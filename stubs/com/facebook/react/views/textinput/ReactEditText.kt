// Stand-in for React Native's text input view, which its renderer mounts for a TextInput.
package com.facebook.react.views.textinput

import android.content.Context
import androidx.appcompat.widget.AppCompatEditText

open class ReactEditText(context: Context) : AppCompatEditText(context)
