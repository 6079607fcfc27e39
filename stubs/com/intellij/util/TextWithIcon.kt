// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util

import javax.swing.Icon

class TextWithIcon(val text: String, val icon: Icon?)
