/*
 * A text view that centers its text and draws it in a typeface loaded from the app assets, with
 * both constructors running the same setup after the superclass is built.
 */
package com.obtenor.androidcommons.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class RyloFontTextView : TextView {
  constructor(context: Context) : super(context) {
    createView()
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    createView()
  }

  private fun createView() {
    gravity = Gravity.CENTER
    typeface = Typeface.createFromAsset(context.assets, "rylo_font.ttf")
  }

}
