/*
 * Run is enabled only when the selected element of the editor stack is a part whose entity is a
 * test case, a test suite, or a file whose id ends in ".feature". Execute looks the entity up
 * again, shows and clears the console part, and hands the entity and console::append to
 * LauncherManager.
 */
package com.evvania.katalon.composer.execution;

import com.evvania.katalon.composer.editor.EntityEditors;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.composer.helpers.PartHelper;
import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;
import com.evvania.katalon.execution.launcher.manager.LauncherManager;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

/**
 * Run: runs the test case, test suite or feature file of the editor in front, its log in the console.
 */
public class RunHandler {

    private static final String FEATURE_FILE_EXTENSION = ".feature";

    @CanExecute
    public boolean canExecute() {
        return getRunnableEntity() != null;
    }

    @Execute
    public void execute() {
        FileEntity entity = getRunnableEntity();
        // The console part is found by its model id, ConsolePart.PART_ID.
        MPart consolePart = PartHelper.findPart(ConsolePart.PART_ID);
        // Showing the part first makes it rendered, so getObject below returns its ConsolePart
        // instance rather than null.
        PartHelper.showPart(consolePart);
        ConsolePart console = (ConsolePart) consolePart.getObject();
        console.clear();
        LauncherManager.getInstance().execute(entity, console::append);
    }

    private static FileEntity getRunnableEntity() {
        MUIElement editor = KatalonPartHelper.getEditorPartStack().getSelectedElement();
        Object entity = editor instanceof MPart ? ((MPart) editor).getTransientData().get(EntityEditors.ENTITY_KEY)
                : null;
        // Test cases and test suites qualify by type; any other file entity qualifies by its id
        // alone. For example, "Include/features/Login.feature" runs, while
        // "Include/scripts/Util.groovy" does not.
        if (entity instanceof TestCaseEntity || entity instanceof TestSuiteEntity
                || (entity instanceof FileEntity && ((FileEntity) entity).getId().endsWith(FEATURE_FILE_EXTENSION))) {
            return (FileEntity) entity;
        }
        return null;
    }
}
