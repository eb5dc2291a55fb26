/*
 * Declares the saved library's view contract, adding no members beyond LibraryView.
 */
package com.obtenor.selene.ui.library.saved

import com.obtenor.selene.ui.library.LibraryView

interface SavedLibraryView : LibraryView {
}
