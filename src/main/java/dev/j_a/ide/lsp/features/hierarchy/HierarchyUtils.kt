/*
 * Picks how sibling hierarchy nodes are sorted: alphabetically or in the order in which they were
 * built, following the project's hierarchy browser sort setting.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyBrowserManager
import com.intellij.ide.util.treeView.AlphaComparator
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.project.Project

import java.util.Comparator

/**
 * Orders by index, so nodes with indices 2, 0, 1 are shown as 0, 1, 2.
 */
@Suppress("UnstableApiUsage")
val NODE_DESCRIPTOR_COMPARATOR: Comparator<NodeDescriptor<*>> =
    Comparator.comparingInt { nodeDescriptor: NodeDescriptor<*> -> nodeDescriptor.index }

/**
 * The setting is read on each call, so the result matches the current toggle state.
 */
@Suppress("UnstableApiUsage")
fun hierarchyNodeComparator(project: Project): Comparator<NodeDescriptor<*>> =
    if (HierarchyBrowserManager.getInstance(project).state.SORT_ALPHABETICALLY) AlphaComparator.getInstance() else NODE_DESCRIPTOR_COMPARATOR
