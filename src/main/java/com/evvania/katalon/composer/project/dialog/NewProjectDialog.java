/*
 * Dialog that collects a project name and one of the ProjectType display labels. The OK button is
 * re-evaluated on every edit of the name. It is enabled only when the trimmed name is non-empty
 * and nothing of that name exists inside the parent folder. The type is tracked live through the
 * combo, while the name is copied out only when OK is pressed, so callers read both getters after
 * an OK close.
 */
package com.evvania.katalon.composer.project.dialog;

import com.evvania.katalon.entity.project.ProjectType;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks the name and the type of a new project. The project goes into a folder of that name in the given parent
 * folder, so a name already taken there cannot be confirmed.
 */
public class NewProjectDialog extends Dialog {

    private final String parentFolder;

    private Text nameText;

    private Combo typeCombo;

    private String projectName;

    /**
     * Defaults to the Web type's label and is overwritten on every change of the combo, so it
     * keeps the selection after the widgets are disposed.
     */
    private String projectType = ProjectType.WEBUI.getDisplayName();

    public NewProjectDialog(Shell parentShell, String parentFolder) {
        super(parentShell);
        this.parentFolder = parentFolder;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("New Project");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite body = new Composite(area, SWT.NONE);
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        body.setLayout(new GridLayout(2, false));

        new Label(body, SWT.NONE).setText("Name");
        nameText = new Text(body, SWT.BORDER);
        GridData nameData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        nameData.widthHint = 320;
        nameText.setLayoutData(nameData);
        nameText.addModifyListener(event -> updateOkButton());

        new Label(body, SWT.NONE).setText("Type");
        // Read-only, so its text is always one of the labels and can be mapped back through
        // ProjectType.
        typeCombo = new Combo(body, SWT.READ_ONLY);
        typeCombo.setItems(Arrays.stream(ProjectType.values()).map(ProjectType::getDisplayName).toArray(String[]::new));
        typeCombo.setText(projectType);
        typeCombo.addModifyListener(event -> projectType = typeCombo.getText());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Runs once the OK button exists, so the dialog opens with OK disabled while the name is
        // empty.
        updateOkButton();
    }

    private void updateOkButton() {
        // Example: "  Demo " is checked as "Demo", so an existing parentFolder/Demo disables OK.
        String name = nameText.getText().trim();
        getButton(IDialogConstants.OK_ID)
                .setEnabled(StringUtils.isNotEmpty(name) && !new File(parentFolder, name).exists());
    }

    @Override
    protected void okPressed() {
        // Stored only here, so a cancelled dialog leaves getProjectName null.
        projectName = nameText.getText().trim();
        super.okPressed();
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * The label of the chosen type: "Web", "API/Web Service", "Mobile", "Desktop" or "Generic".
     */
    public String getProjectType() {
        return projectType;
    }
}
