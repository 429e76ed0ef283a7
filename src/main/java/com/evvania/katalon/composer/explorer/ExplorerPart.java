/*
 * Shows the project as a lazily filled tree. Each folder item gets a placeholder child with no
 * data, so it shows an expand arrow. On expand, fill swaps that placeholder for the folder's real
 * contents read from disk. refresh rebuilds the whole part at creation and on PROJECT/OPENED and
 * PROJECT/CLOSED, but only when the current project differs from the one shown. findItem walks an
 * entity's path segment by segment, expanding folders as it goes, and serves both
 * EXPAND_TREE_ENTITY and OPEN_SELECTED_ITEM. Collapse-all resets the root folders to placeholders
 * so their contents are read from disk again.
 */
package com.evvania.katalon.composer.explorer;

import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.editor.EntityEditors;
import com.evvania.katalon.composer.project.handlers.NewProjectHandler;
import com.evvania.katalon.composer.testsuite.NewTestSuiteDialog;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.dal.fileservice.manager.EntityFileServiceManager;
import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.file.SystemFileEntity;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.service.event.Event;

/**
 * The "Tests Explorer": the open project's folders and files as a tree whose folders fill when expanded (folder
 * items hold a {@link FolderTreeEntity}, file items their entity; a double click opens a file in its editor), or,
 * with no project open, the "New Project" button. Its menu New › Test Suite creates a test suite. It handles
 * EXPLORER/EXPAND_TREE_ENTITY (a FolderTreeEntity), EXPLORER/OPEN_SELECTED_ITEM (an entity of the project) and
 * EXPLORER/COLLAPSE_ALL_ITEMS.
 */
public class ExplorerPart {

    /**
     * The four top-level items, in this order, each resolved under the project folder.
     */
    private static final String[] ROOT_FOLDER_NAMES = { FileServiceConstant.TEST_CASE_ROOT_FOLDER_NAME,
            FileServiceConstant.OBJECT_REPOSITORY_ROOT_FOLDER_NAME, FileServiceConstant.TEST_SUITE_ROOT_FOLDER_NAME,
            FileServiceConstant.INCLUDE_ROOT_FOLDER_NAME };

    /**
     * Kept so that refresh can dispose the current children and build new ones in the same
     * composite.
     */
    private Composite parent;

    private Tree tree;

    /**
     * The project last shown; refresh compares it by identity with the current project.
     */
    private ProjectEntity project;

    @PostConstruct
    public void createControls(Composite parent) {
        this.parent = parent;
        parent.setLayout(new GridLayout());
        refresh();
    }

    @Inject
    @Optional
    public void onProjectOpened(@UIEventTopic("PROJECT/OPENED") Event event) {
        refresh();
    }

    @Inject
    @Optional
    public void onProjectClosed(@UIEventTopic("PROJECT/CLOSED") Event event) {
        refresh();
    }

    @Inject
    @Optional
    public void expandTreeEntity(@UIEventTopic("EXPLORER/EXPAND_TREE_ENTITY") Event event) {
        Object data = event.getProperty(IEventBroker.DATA);
        // Data other than a FolderTreeEntity, or a folder that cannot be found, is ignored.
        TreeItem item = data instanceof FolderTreeEntity ? findItem(((FolderTreeEntity) data).getObject()) : null;
        if (item != null) {
            expand(item);
        }
    }

    @Inject
    @Optional
    public void openSelectedItem(@UIEventTopic("EXPLORER/OPEN_SELECTED_ITEM") Event event) {
        Object data = event.getProperty(IEventBroker.DATA);
        // The item is selected and then the editor is opened. An entity that is not found in the
        // tree opens nothing.
        TreeItem item = data instanceof FileEntity ? findItem((FileEntity) data) : null;
        if (item != null) {
            tree.setSelection(item);
            EntityEditors.open((FileEntity) data);
        }
    }

    @Inject
    @Optional
    public void collapseAllItems(@UIEventTopic("EXPLORER/COLLAPSE_ALL_ITEMS") Event event) {
        if (isTreeAlive()) {
            // Only root items are touched. Removing their children drops every loaded level below
            // them, and the fresh placeholder makes the next expand read from disk again.
            for (TreeItem item : tree.getItems()) {
                item.setExpanded(false);
                item.removeAll();
                new TreeItem(item, SWT.NONE);
            }
        }
    }

    /**
     * Shows the current project, unless it is shown already.
     */
    private void refresh() {
        ProjectEntity currentProject = ProjectController.getInstance().getCurrentProject();
        // The first call always builds, because the composite starts with no children, even when
        // no project is open. A later PROJECT/OPENED for the same project object returns here
        // without rebuilding.
        if (parent.isDisposed() || (parent.getChildren().length > 0 && currentProject == project)) {
            return;
        }
        for (Control child : parent.getChildren()) {
            child.dispose();
        }
        project = currentProject;
        // With no project, tree is set to null so isTreeAlive fails and the explorer events do
        // nothing.
        if (project == null) {
            tree = null;
            ComponentBuilder.canvas(parent).text("New Project").primaryButton().center()
                    .onClick(event -> new NewProjectHandler().execute(parent.getShell())).build();
        } else {
            tree = new Tree(parent, SWT.SINGLE);
            tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            for (String name : ROOT_FOLDER_NAMES) {
                addItem(null, new File(project.getFolderLocation(), name));
            }
            // fill sees the placeholder only on a folder's first expansion, so later expansions
            // leave its children as they are.
            tree.addListener(SWT.Expand, event -> fill((TreeItem) event.item));
            MenuItem newItem = new MenuItem(new Menu(tree), SWT.CASCADE);
            newItem.setText("New");
            newItem.setMenu(new Menu(newItem));
            MenuItem newTestSuite = new MenuItem(newItem.getMenu(), SWT.PUSH);
            newTestSuite.setText("Test Suite");
            newTestSuite.addListener(SWT.Selection, event -> new NewTestSuiteDialog(tree.getShell()).open());
            // newItem's parent is the Menu created on the tree, which becomes the tree's context
            // menu.
            tree.setMenu(newItem.getParent());
            // DefaultSelection fires on double-click or Enter; only items whose data is a
            // FileEntity open an editor.
            tree.addListener(SWT.DefaultSelection, event -> {
                if (event.item.getData() instanceof FileEntity) {
                    EntityEditors.open((FileEntity) event.item.getData());
                }
            });
        }
        parent.layout(true, true);
    }

    private void addItem(TreeItem parentItem, File file) {
        TreeItem item = parentItem == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parentItem, SWT.NONE);
        FileEntity entity = EntityFileServiceManager.get(file);
        if (entity instanceof FolderEntity) {
            item.setText(file.getName());
            // A folder item carries its parent item's data as the parent entity (null for a root)
            // plus one placeholder child, whose null data marks it as not yet filled.
            item.setData(new FolderTreeEntity((FolderEntity) entity, parentItem == null ? null : parentItem.getData()));
            new TreeItem(item, SWT.NONE);
        } else {
            // A SystemFileEntity is labelled with its file name including the extension; other
            // entities use their entity name.
            item.setText(entity instanceof SystemFileEntity ? file.getName() : entity.getName());
            item.setData(entity);
        }
    }

    /**
     * Replaces a folder item's placeholder child with the items of the folder's files, folders first.
     */
    private void fill(TreeItem item) {
        // Fills only when the sole child is the data-less placeholder. A folder that is already
        // filled, including one with exactly one real child, returns here, so repeated expansions
        // add no duplicate items.
        if (item.getItemCount() != 1 || item.getItem(0).getData() != null) {
            return;
        }
        item.getItem(0).dispose();
        File[] files = new File(((FolderTreeEntity) item.getData()).getObject().getLocation()).listFiles();
        // listFiles returns null on an I/O error or when the location is not a directory. The
        // placeholder is already gone, so the folder then shows as empty.
        if (files == null) {
            return;
        }
        // false sorts before true, so directories come first, then names in case-sensitive order.
        // Example: [b.groovy, Pages (folder), a.txt] becomes Pages, a.txt, b.groovy.
        Arrays.sort(files, Comparator.comparing((File file) -> !file.isDirectory()).thenComparing(File::getName));
        for (File file : files) {
            addItem(item, file);
        }
    }

    private void expand(TreeItem item) {
        // Setting an item expanded in code does not send SWT.Expand, so fill must be called
        // explicitly first.
        fill(item);
        item.setExpanded(true);
    }

    /**
     * The item of the entity, its folders expanded on the way; null if the entity is not in the tree.
     */
    private TreeItem findItem(FileEntity entity) {
        if (!isTreeAlive()) {
            return null;
        }
        // Example: project /p and entity /p/Test Cases/Login/TC1.tc give the segments "Test
        // Cases", "Login" and "TC1.tc". The first segment is matched among the root items, and
        // each later one among the children of the folder just expanded.
        Path path = Paths.get(project.getFolderLocation()).relativize(Paths.get(entity.getLocation()));
        TreeItem[] items = tree.getItems();
        TreeItem found = null;
        for (Path segment : path) {
            if (found != null) {
                expand(found);
                items = found.getItems();
            }
            // The null-data check skips placeholders. Items are matched by the file name of their
            // entity's location, not by their label.
            found = Arrays.stream(items)
                    .filter(item -> item.getData() != null && getFile(item).getName().equals(segment.toString()))
                    .findFirst()
                    .orElse(null);
            // A missing segment gives null, but the folders already expanded on the way stay
            // expanded.
            if (found == null) {
                return null;
            }
        }
        return found;
    }

    private static File getFile(TreeItem item) {
        Object data = item.getData();
        // Folder items hold a FolderTreeEntity, whose wrapped folder supplies the location; file
        // items hold the entity itself.
        FileEntity entity = data instanceof FolderTreeEntity ? ((FolderTreeEntity) data).getObject() : (FileEntity) data;
        return new File(entity.getLocation());
    }

    private boolean isTreeAlive() {
        return tree != null && !tree.isDisposed();
    }
}
