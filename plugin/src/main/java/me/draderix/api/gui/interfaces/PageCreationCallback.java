/*
 * Callback that receives a page id, size and title; the three-argument form forwards with null
 * resolvers.
 */
package me.draderix.api.gui.interfaces;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.jetbrains.annotations.Nullable;

public interface PageCreationCallback {
    void execute(int pageId, int cube_size, String title, @Nullable TagResolver resolvers);
    default void execute(int page, int cubeSize, String title) {
        this.execute(page, cubeSize, title, null);
    }
}
