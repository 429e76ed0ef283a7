/*
 * Builds the test case editor from the TestCaseEntity stored in the part's transient data. A
 * bottom tab folder holds two tabs, with Manual selected at start. The Manual tab is a step tree
 * filled from script lines that match KEYWORD_CALL; lines that do not match get no row. The Script
 * tab shows the whole script in a GroovyEditor. The Add tool item appends an empty numbered row to
 * the tree only and does not change the script text.
 */
package com.evvania.katalon.composer.editor;

import com.evvania.katalon.entity.testcase.TestCaseEntity;

import jakarta.annotation.PostConstruct;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.groovy.eclipse.editor.GroovyEditor;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The test case editor: the "Manual" view, a step tree (one row a script line: the keyword, its object and its
 * input) whose "Add" tool item adds a step, and the "Script" view, the script in a script editor.
 */
public class TestCaseCompositePart {

    /**
     * Five columns, but addStep fills only Item and Input; Object, Output and Description are
     * always left empty.
     */
    private static final String[] COLUMN_NAMES = { "Item", "Object", "Input", "Output", "Description" };

    /**
     * An optional "Word." receiver, then the called name in group 1 and everything up to the last
     * closing parenthesis in group 2, because .* is greedy and matches() needs the whole line.
     * Example: "WebUI.click(findTestObject('Page/btn'))" gives "click" and
     * "findTestObject('Page/btn')". A trailing ";" or an assignment such as "def t =
     * WebUI.getText(o)" stops the match.
     */
    private static final Pattern KEYWORD_CALL = Pattern.compile("(?:\\w+\\.)?(\\w+)\\((.*)\\)");

    private GroovyEditor groovyEditor;

    private Tree stepTree;

    @PostConstruct
    public void createControls(Composite parent, MPart part) throws Exception {
        String script = ((TestCaseEntity) part.getTransientData().get(EntityEditors.ENTITY_KEY)).getScript();
        parent.setLayout(new FillLayout());
        // SWT.BOTTOM places the tab headers below the content.
        CTabFolder views = new CTabFolder(parent, SWT.BOTTOM);

        Composite manual = new Composite(views, SWT.NONE);
        manual.setLayout(new GridLayout());
        ToolItem addItem = new ToolItem(new ToolBar(manual, SWT.FLAT), SWT.PUSH);
        addItem.setText("Add");
        addItem.addListener(SWT.Selection, event -> addStep("", ""));
        stepTree = new Tree(manual, SWT.BORDER | SWT.FULL_SELECTION);
        stepTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        stepTree.setHeaderVisible(true);
        for (String name : COLUMN_NAMES) {
            TreeColumn column = new TreeColumn(stepTree, SWT.NONE);
            column.setText(name);
            column.setWidth(180);
        }
        // \R splits on any line break, including \n, \r\n and \r. Each line is trimmed first, so
        // indented calls still match.
        for (String line : script.split("\\R")) {
            Matcher call = KEYWORD_CALL.matcher(line.trim());
            if (call.matches()) {
                addStep(call.group(1), call.group(2));
            }
        }
        CTabItem manualTab = new CTabItem(views, SWT.NONE);
        manualTab.setText("Manual");
        manualTab.setControl(manual);

        Composite scriptView = new Composite(views, SWT.NONE);
        scriptView.setLayout(new FillLayout());
        groovyEditor = new GroovyEditor(script);
        groovyEditor.createPartControl(scriptView);
        CTabItem scriptTab = new CTabItem(views, SWT.NONE);
        scriptTab.setText("Script");
        scriptTab.setControl(scriptView);
        views.setSelection(manualTab);
    }

    /**
     * The TreeItem is created before its text is set, so getItemCount already counts it. The first
     * row is numbered 1, and the third call to click reads "3 - click".
     */
    private void addStep(String keyword, String input) {
        new TreeItem(stepTree, SWT.NONE)
                .setText(new String[] { (stepTree.getItemCount()) + " - " + keyword, "", input, "", "" });
    }
}
