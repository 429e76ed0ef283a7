/*
 * Builds the editor controls for one test suite and keeps the suite's file in step with them. The
 * test case ids, the timeout and the retry count are read from the suite when the part is built,
 * and every change rewrites the whole file through write. The id list feeds both the list widget
 * and the saved links; addTestCases adds to it from a checked file tree of the project's test case
 * folder. The Execution Information heading folds its section by hiding it and excluding it from
 * the grid layout. NewTestSuiteDialog also calls write to create an empty suite.
 */
package com.evvania.katalon.composer.testsuite;

import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;

/**
 * The content of a test suite's editor: its test cases ("Add" picks more in the "Test Case Browser") and its
 * "Execution Information" (implicit timeout, retries). Each change is saved to the suite's file at once.
 */
public class TestSuitePart {

    /**
     * A number of seconds, as the spinner's label says. It is used when the file holds no timeout
     * and for new suites.
     */
    public static final int DEFAULT_TIMEOUT = 30;

    /**
     * Element names in the suite's XML. Reading and writing use the same constants, so changing
     * one changes both the file format and which values existing files yield.
     */
    private static final String TEST_CASE_ID = "testCaseId";

    private static final String TIMEOUT = "pageLoadTimeout";

    private static final String RETRY = "numberOfRerun";

    private final TestSuiteEntity testSuite;

    /**
     * Ordered and free of duplicates, because addTestCases skips ids that are already present; the
     * list widget shows the ids in this order.
     */
    private final List<String> testCaseIds;

    private final org.eclipse.swt.widgets.List testCaseList;

    private final Spinner timeout;

    private final Spinner retry;

    public TestSuitePart(Composite parent, TestSuiteEntity testSuite) throws Exception {
        this.testSuite = testSuite;
        // Copied into a mutable list because new ids are appended to it later.
        testCaseIds = new ArrayList<>(testSuite.read(TEST_CASE_ID));
        Composite editor = new Composite(parent, SWT.NONE);
        editor.setLayout(new GridLayout());
        editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ToolBar toolBar = new ToolBar(editor, SWT.FLAT);
        ToolItem add = new ToolItem(toolBar, SWT.PUSH);
        add.setText("Add");
        add.addListener(SWT.Selection, event -> addTestCases());
        testCaseList = new org.eclipse.swt.widgets.List(editor, SWT.BORDER | SWT.V_SCROLL);
        testCaseList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        testCaseList.setItems(testCaseIds.toArray(new String[0]));

        Composite header = new Composite(editor, SWT.NONE);
        header.setLayout(new GridLayout(2, false));
        Label caret = new Label(header, SWT.NONE);
        caret.setText("\u25BE");
        new Label(header, SWT.NONE).setText("Execution Information");
        Composite section = new Composite(editor, SWT.NONE);
        section.setLayout(new GridLayout(2, true));
        GridData sectionData = new GridData(SWT.FILL, SWT.TOP, true, false);
        section.setLayoutData(sectionData);
        Listener toggle = event -> {
            // Setting exclude from the current visibility makes each click flip the state: a
            // visible section becomes excluded and hidden, and a hidden one comes back. Using
            // exclude together with setVisible also gives the section's space back to the layout.
            sectionData.exclude = section.getVisible();
            section.setVisible(!sectionData.exclude);
            // The caret's two glyphs mark the open and folded states, and each toggle swaps them.
            caret.setText(sectionData.exclude ? "\u25B8" : "\u25BE");
            // Lays out all descendants again so that the list grows into the freed space, or
            // shrinks when the section returns.
            editor.layout(true, true);
        };
        // The listener is attached to the caret and to the heading label, so a click on either one
        // folds or unfolds the section.
        for (org.eclipse.swt.widgets.Control control : header.getChildren()) {
            control.addListener(SWT.MouseDown, toggle);
        }
        timeout = spinner(section, "Implicit timeout", "Seconds", readInt(TIMEOUT, DEFAULT_TIMEOUT));
        retry = spinner(section, "Retry", "Retry failed executions", readInt(RETRY, 0));
    }

    private int readInt(String tag, int defaultValue) throws Exception {
        List<String> values = testSuite.read(tag);
        // Only the first value counts. A value that is not a number throws NumberFormatException
        // out of the constructor. Example: a file whose timeout element holds 45 gives 45, and a
        // file with no timeout element gives 30.
        return values.isEmpty() ? defaultValue : Integer.parseInt(values.get(0));
    }

    private Spinner spinner(Composite section, String title, String label, int value) {
        Group group = new Group(section, SWT.NONE);
        group.setText(title);
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        new Label(group, SWT.NONE).setText(label);
        Spinner spinner = new Spinner(group, SWT.BORDER);
        // The allowed range is 0 to 9999; the lower bound is the Spinner's default minimum.
        spinner.setMaximum(9999);
        spinner.setSelection(value);
        // The listener is added after setSelection, so building the spinners does not rewrite the
        // file. Later, each change saves both values together.
        spinner.addModifyListener(event -> save());
        return spinner;
    }

    /**
     * The "Test Case Browser": the test cases checked there that the suite does not hold yet are added to it.
     */
    private void addTestCases() {
        File root = new File(
                FileServiceConstant.getTestCaseRootFolderLocation(testSuite.getProject().getFolderLocation()));
        LabelProvider labelProvider = new LabelProvider() {
            @Override
            public String getText(Object element) {
                // Shows file names without the test case extension. The regex anchors the
                // extension at the end of the name and escapes its first character.
                return ((File) element).getName().replaceFirst("\\" + TestCaseEntity.FILE_EXTENSION + "$", "");
            }
        };
        CheckedTreeSelectionDialog browser = new CheckedTreeSelectionDialog(testCaseList.getShell(), labelProvider,
                new TestCaseTreeContentProvider());
        browser.setTitle("Test Case Browser");
        // In container mode, checking a folder checks everything beneath it, so the result can
        // hold folders; the loop below drops them.
        browser.setContainerMode(true);
        browser.setInput(root);
        // Cancelling leaves the suite and its file untouched.
        if (browser.open() != Window.OK) {
            return;
        }
        for (Object checked : browser.getResult()) {
            String id = new TestCaseEntity((File) checked, testSuite.getProject()).getIdForDisplay();
            // Only files are added, and ids that are already in the suite are skipped. Example:
            // checking a folder with A and B when A is present adds only B.
            if (((File) checked).isFile() && !testCaseIds.contains(id)) {
                testCaseIds.add(id);
            }
        }
        // The widget is refilled from the list and the file is rewritten even when nothing was
        // added.
        testCaseList.setItems(testCaseIds.toArray(new String[0]));
        save();
    }

    /**
     * Failures are only logged, so after a failed write the editor can show values that the file
     * does not hold.
     */
    private void save() {
        try {
            write(new File(testSuite.getLocation()), testSuite.getName(), testCaseIds, timeout.getSelection(),
                    retry.getSelection());
        } catch (IOException e) {
            LoggerSingleton.logError(e);
        }
    }

    /**
     * Writes the whole file from scratch, so any elements not produced here are not kept. The name
     * and the ids are XML-escaped; the two numbers need no escaping.
     */
    static void write(File file, String name, List<String> testCaseIds, int timeout, int retry) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TestSuiteEntity>\n");
        xml.append("   <name>").append(StringEscapeUtils.escapeXml10(name)).append("</name>\n");
        xml.append("   <" + TIMEOUT + ">").append(timeout).append("</" + TIMEOUT + ">\n");
        xml.append("   <" + RETRY + ">").append(retry).append("</" + RETRY + ">\n");
        for (String id : testCaseIds) {
            xml.append("   <testCaseLink>\n      <" + TEST_CASE_ID + ">").append(StringEscapeUtils.escapeXml10(id))
                    .append("</" + TEST_CASE_ID + ">\n   </testCaseLink>\n");
        }
        // Creates the file if it is absent and truncates it if it exists.
        Files.writeString(file.toPath(), xml.append("</TestSuiteEntity>\n"), StandardCharsets.UTF_8);
    }

    /**
     * The folders and test case files under a folder, folders first.
     */
    private static class TestCaseTreeContentProvider implements ITreeContentProvider {

        @Override
        public Object[] getElements(Object input) {
            return getChildren(input);
        }

        @Override
        public Object[] getChildren(Object parent) {
            // Only folders and test case files are listed, so other files never appear in the
            // browser.
            File[] files = ((File) parent).listFiles(
                    file -> file.isDirectory() || file.getName().endsWith(TestCaseEntity.FILE_EXTENSION));
            // listFiles gives null when the path is not a readable folder; returning an empty
            // array keeps the tree working in that case.
            if (files == null) {
                return new Object[0];
            }
            // false sorts before true, so folders, whose key is false, come first, and each group
            // is then ordered by name.
            Arrays.sort(files, Comparator.comparing((File file) -> !file.isDirectory()).thenComparing(File::getName));
            return files;
        }

        @Override
        public Object getParent(Object element) {
            return ((File) element).getParentFile();
        }

        @Override
        public boolean hasChildren(Object element) {
            // Every folder shows an expander, even an empty one; opening an empty folder shows no
            // children.
            return ((File) element).isDirectory();
        }
    }
}
