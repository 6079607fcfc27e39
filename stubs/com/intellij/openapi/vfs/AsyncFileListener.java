// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Hears of file system changes before they happen; Java so that Kotlin overrides may take either list type. */
public interface AsyncFileListener {
    /** Called before the change with its events; the applier, if any, hears of the change before and after it. */
    @Nullable
    ChangeApplier prepareChange(@NotNull List<? extends VFileEvent> events);

    interface ChangeApplier {
        default void beforeVfsChange() {
        }

        default void afterVfsChange() {
        }
    }
}
