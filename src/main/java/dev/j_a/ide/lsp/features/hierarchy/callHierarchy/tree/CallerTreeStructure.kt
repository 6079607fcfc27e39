/*
 * Supplies the caller side of a call hierarchy by overriding createChildrenRequest. For a parent
 * item, it asks the language server for that item's incoming calls and wraps each calling item as
 * a new CallHierarchyItemAdapter child.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree

import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor

import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams

public class CallerTreeStructure(
  project: Project,
  configuration: LanguageServerConfiguration<*>,
  adapter: LanguageServerCallHierarchySupport,
  baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : AbstractLanguageServerTreeStructure(project, configuration, adapter, baseNodeDescriptor) {

  override suspend fun createChildrenRequest(
    parentItem: LanguageServerHierarchyItem
  ): List<LanguageServerHierarchyItem> {
    // This is a precondition: the parent must be a CallHierarchyItemAdapter, or the cast throws
    // ClassCastException.
    parentItem as CallHierarchyItemAdapter
    return serverConfiguration
      .sendRequestAsync { server ->
        server.textDocumentService.callHierarchyIncomingCalls(
          CallHierarchyIncomingCallsParams(parentItem.item)
        )
      }
      ?.map { call -> CallHierarchyItemAdapter(call.from) } ?: emptyList()
  }
}
