package org.telnotix.wallet

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.telnotix.AppRelease

// Shows the release notes as a bulleted list, one note per line.
internal class NotesContent(private val release: AppRelease) {
  @Composable
  operator fun invoke() {
    // An empty notes list gives empty text; ["a", "b"] gives "• a\n• b".
    Text(text = release.notes.joinToString(separator = "\n") { note ->
      "\u2022 " + note
    })
  }
}
