package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicLong

/** Identifies one started server; objects that outlive a call keep the id and look the server up again. */
data class LanguageServerConfigurationId(val supportId: LanguageServerSupportId, val sequence: Long) {
    /** The started server of [project] with this id, null when it is gone. */
    fun find(project: Project): LanguageServerConfiguration<*>? =
        LanguageServerManager.getInstance(project).findServerConfiguration(this)

    companion object {
        // Shared by all supports, so the sequence alone never repeats within a session; the first
        // id gets 1.
        private val lastSequence = AtomicLong()

        /** A new id, different from every other id of this session. */
        @JvmStatic
        fun create(support: LanguageServerSupport): LanguageServerConfigurationId =
            LanguageServerConfigurationId(support.id, lastSequence.incrementAndGet())
    }
}
