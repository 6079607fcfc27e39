/*
 * Holds what an inlay click sends back: the server ID and, optionally, the unresolved hint and the
 * clicked label part, serialized under their property names.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.google.gson.annotations.SerializedName
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintLabelPart

data class LanguageServerInlayActionPayload(
    @SerializedName("serverId")
    val serverId: LanguageServerConfigurationId,
    @SerializedName("serverHint")
    val serverHint: InlayHint? = null,
    @SerializedName("labelPart")
    val labelPart: InlayHintLabelPart? = null,
)
