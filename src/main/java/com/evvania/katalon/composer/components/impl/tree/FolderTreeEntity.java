package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.entity.folder.FolderEntity;

/**
 * A folder as a node of the explorer tree, under its parent node (null at the top).
 */
public class FolderTreeEntity {

    private final FolderEntity folder;

    private final Object parent;

    public FolderTreeEntity(FolderEntity folder, Object parent) {
        this.folder = folder;
        this.parent = parent;
    }

    public FolderEntity getObject() {
        return folder;
    }

    public Object getParent() {
        return parent;
    }
}
