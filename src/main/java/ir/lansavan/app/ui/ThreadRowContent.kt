/*
 * Draws a thread's rows in list order: day rows become centered pill labels and bubble rows become
 * MessageBubble. A long press stores a MessageAction for that message in the shared action state
 * through setMessageAction. Opening an image stores its URL in previewUrl through setPreviewUrl,
 * so the screen that owns those states reacts to them. The thread title is passed as each bubble's
 * fallback name, and repo supplies the API base.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.lansavan.app.LansavanRepository

internal class ThreadRowContent(
    private val rows: List<ChatRow>,
    private val title: String,
    private val repo: LansavanRepository,
    private val action: MutableState<MessageAction?>,
    private val previewUrl: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        for (row in rows) {
            when (row) {
                is ChatRow.Day -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        text = row.label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(LansavanColors.surface2)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = LansavanColors.muted,
                        fontSize = 11.sp,
                    )
                }
                is ChatRow.Bubble -> {
                    val msg = row.msg
                    // Keyed on row, so a different row builds a new lambda that captures its own
                    // msg.
                    val onLongPress = remember(row) { { setMessageAction(action, MessageAction(msg)) } }
                    // Has no keys, so the lambda from the first composition is kept and stays
                    // bound to the previewUrl state captured then.
                    val onPreview = remember { { url: String -> setPreviewUrl(previewUrl, url) } }
                    MessageBubble(
                        message = msg,
                        fallbackName = title,
                        apiBase = repo.apiBase(),
                        onLongPress = onLongPress,
                        onOpenImage = onPreview,
                    )
                }
            }
        }
    }
}
