/*
 * Stand-in for the Web Recorder, which records the user's actions in a real browser as test steps: here the user
 * adds each step (a click on a named element) while it records. Its script and the test objects of its steps are
 * saved into the open project as a test case and web elements.
 */
package com.evvania.katalon.stubs.recorder;

import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.repository.WebElementEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class RecorderDialog extends Dialog {

    private static final String[] BROWSERS = { "Chrome", "Firefox", "Edge" };

    private final List<String> steps = new ArrayList<>();

    private final Set<String> elements = new LinkedHashSet<>();

    private Text urlText;

    private ToolItem recordItem;

    private ToolItem stopItem;

    private Text elementText;

    private Button addStepButton;

    private org.eclipse.swt.widgets.List stepList;

    public RecorderDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MODELESS);
        setBlockOnOpen(false);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Web Recorder");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite urlRow = row(area, 2);
        new Label(urlRow, SWT.NONE).setText("URL");
        urlText = new Text(urlRow, SWT.BORDER);
        urlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        ToolBar toolBar = new ToolBar(area, SWT.FLAT);
        recordItem = new ToolItem(toolBar, SWT.DROP_DOWN);
        recordItem.setText("Record");
        // the browser to record in: every option records the same way in this stand-in
        Shell browserDropdown = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
        browserDropdown.setData(ComponentFinder.NAME_KEY, "control.type.dropdown");
        browserDropdown.setLayout(new FillLayout());
        ToolBar browserBar = new ToolBar(browserDropdown, SWT.VERTICAL | SWT.FLAT);
        for (String browser : BROWSERS) {
            ToolItem option = new ToolItem(browserBar, SWT.PUSH);
            option.setText(browser);
            option.addListener(SWT.Selection, event -> {
                browserDropdown.setVisible(false);
                startRecording();
            });
        }
        browserDropdown.addListener(SWT.Deactivate, event -> browserDropdown.setVisible(false));
        recordItem.addListener(SWT.Selection, event -> {
            if (event.detail != SWT.ARROW) {
                startRecording();
                return;
            }
            Rectangle bounds = recordItem.getBounds();
            browserDropdown.pack();
            browserDropdown.setLocation(toolBar.toDisplay(bounds.x, bounds.y + bounds.height));
            browserDropdown.setVisible(true);
        });
        stopItem = new ToolItem(toolBar, SWT.PUSH);
        stopItem.setText("Stop recording");
        stopItem.setEnabled(false);
        stopItem.addListener(SWT.Selection, event -> stopRecording());

        Composite stepRow = row(area, 3);
        new Label(stepRow, SWT.NONE).setText("Element");
        elementText = new Text(stepRow, SWT.BORDER);
        elementText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        addStepButton = new Button(stepRow, SWT.PUSH);
        addStepButton.setText("Add Step");
        addStepButton.setEnabled(false);
        addStepButton.addListener(SWT.Selection, event -> addClickStep(elementText.getText().trim()));

        stepList = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.V_SCROLL);
        GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
        listData.widthHint = 480;
        listData.heightHint = 160;
        stepList.setLayoutData(listData);
        return area;
    }

    private static Composite row(Composite parent, int columns) {
        Composite row = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 0;
        row.setLayout(layout);
        row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return row;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Save Script", true);
    }

    /**
     * Opens the browser at the URL: the two steps every recording starts with.
     */
    private void startRecording() {
        steps.clear();
        elements.clear();
        steps.add("WebUI.openBrowser('')");
        steps.add("WebUI.navigateToUrl('" + urlText.getText().trim() + "')");
        setRecording(true);
    }

    private void stopRecording() {
        setRecording(false);
    }

    private void setRecording(boolean recording) {
        recordItem.setEnabled(!recording);
        stopItem.setEnabled(recording);
        addStepButton.setEnabled(recording);
        stepList.setItems(steps.toArray(new String[0]));
    }

    private void addClickStep(String element) {
        if (element.isEmpty()) {
            return;
        }
        elements.add(element);
        steps.add("WebUI.click(findTestObject('" + FileServiceConstant.OBJECT_REPOSITORY_ROOT_FOLDER_NAME + "/"
                + element + "'))");
        stepList.setItems(steps.toArray(new String[0]));
        elementText.setText("");
    }

    /**
     * The number of recorded steps, the two opening ones included.
     */
    public int countAllSteps() {
        return steps.size();
    }

    /**
     * Save Script: the test objects go to the Object Repository (if the user agrees), then the script to a new test
     * case, which opens.
     */
    @Override
    protected void okPressed() {
        if (steps.isEmpty()) {
            return;
        }
        stopRecording();
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        if (!elements.isEmpty() && new AddElementToObjectRepositoryDialog(getShell(), project, elements).open() != OK) {
            return;
        }
        SaveTestCaseDialog saveDialog = new SaveTestCaseDialog(getShell(), project);
        if (saveDialog.open() != OK) {
            return;
        }
        try {
            File file = saveDialog.getFile();
            Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TestCaseEntity>\n   <name>"
                    + xml(saveDialog.name) + "</name>\n   <script>" + xml(String.join("\n", steps))
                    + "</script>\n</TestCaseEntity>\n", StandardCharsets.UTF_8);
            close();
            TestCaseEntity testCase = new TestCaseEntity(file, project);
            IEventBroker eventBroker = EventBrokerSingleton.getInstance().getEventBroker();
            eventBroker.send("TESTCASE/OPEN", testCase);
            eventBroker.post("EXPLORER/OPEN_SELECTED_ITEM", testCase);
        } catch (IOException e) {
            LoggerSingleton.logError(e);
        }
    }

    private static String xml(String text) {
        return StringEscapeUtils.escapeXml10(text);
    }

    /**
     * Record Web: opens the recorder for the open project.
     */
    public static class RecordWebHandler {

        @Execute
        public void execute() {
            if (ProjectController.getInstance().getCurrentProject() != null) {
                new RecorderDialog(ShellManager.getMainShell()).open();
            }
        }
    }

    /**
     * Lists the recorded test objects; OK saves each into the Object Repository.
     */
    public static class AddElementToObjectRepositoryDialog extends Dialog {

        private final ProjectEntity project;

        private final Set<String> elements;

        public AddElementToObjectRepositoryDialog(Shell parentShell, ProjectEntity project, Set<String> elements) {
            super(parentShell);
            this.project = project;
            this.elements = elements;
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Add Element to Object Repository");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            new Label(area, SWT.NONE).setText("These test objects are saved to the Object Repository:");
            new org.eclipse.swt.widgets.List(area, SWT.BORDER).setItems(elements.toArray(new String[0]));
            return area;
        }

        @Override
        protected void okPressed() {
            File folder = new File(FileServiceConstant.getObjectRepositoryRootFolderLocation(project.getFolderLocation()));
            try {
                folder.mkdirs();
                for (String element : elements) {
                    Files.writeString(new File(folder, element + WebElementEntity.FILE_EXTENSION).toPath(),
                            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WebElementEntity>\n   <name>" + xml(element)
                                    + "</name>\n</WebElementEntity>\n", StandardCharsets.UTF_8);
                }
                super.okPressed();
            } catch (IOException e) {
                LoggerSingleton.logError(e);
            }
        }
    }

    /**
     * Asks the name of the new test case, one that no test case under "Test Cases" has yet.
     */
    public static class SaveTestCaseDialog extends Dialog {

        private final ProjectEntity project;

        private String name = "New Test Case";

        public SaveTestCaseDialog(Shell parentShell, ProjectEntity project) {
            super(parentShell);
            this.project = project;
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Save Test Case");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            Composite nameRow = row(area, 2);
            new Label(nameRow, SWT.NONE).setText("Name");
            Text nameText = new Text(nameRow, SWT.BORDER);
            nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            nameText.setText(name);
            nameText.addModifyListener(event -> {
                name = nameText.getText().trim();
                getButton(OK).setEnabled(!name.isEmpty() && !getFile().exists());
            });
            return area;
        }

        File getFile() {
            return new File(FileServiceConstant.getTestCaseRootFolderLocation(project.getFolderLocation()),
                    name + TestCaseEntity.FILE_EXTENSION);
        }
    }
}
