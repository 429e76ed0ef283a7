/*
 * Reads an OpenAPI JSON file, chosen by typing a path or through a file dialog, and writes one
 * request file per operation into a folder under the current project's Object Repository root.
 * importRequests parses the file into plain maps and lists and takes the first server URL as the
 * base. It names the folder after the spec's title and each file after the operation's
 * operationId, or after its method and path. Each file is a small XML entity with a name, a method
 * and a URL. The dialog closes only when the import finishes; any exception is logged and shown,
 * and the dialog stays open.
 */
package com.evvania.katalon.composer.webservice;

import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.entity.repository.WebElementEntity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * "Import REST request from OpenAPI/Swagger": each operation of an OpenAPI (JSON) file becomes a REST request in
 * the open project's Object Repository, in a folder named after the API.
 */
public class ImportOpenApiDialog extends Dialog {

    /**
     * The lower-case keys that mark operations inside an OpenAPI path item. Other keys of a path
     * item, such as parameters, are skipped.
     */
    private static final List<String> METHODS = List.of("get", "put", "post", "delete", "options", "head", "patch");

    private Text fileText;

    public ImportOpenApiDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Import REST request from OpenAPI/Swagger");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The base dialog area uses a GridLayout, which is widened to three columns so that the
        // label, the field and the Browse button share one row.
        Composite area = (Composite) super.createDialogArea(parent);
        ((GridLayout) area.getLayout()).numColumns = 3;
        new Label(area, SWT.NONE).setText("File");
        fileText = new Text(area, SWT.BORDER);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = 360;
        fileText.setLayoutData(data);
        Button browse = new Button(area, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, event -> {
            FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
            fileDialog.setFilterExtensions(new String[] { "*.json" });
            // null means the file dialog was cancelled, and any path already typed is kept.
            String file = fileDialog.open();
            if (file != null) {
                fileText.setText(file);
            }
        });
        return area;
    }

    @Override
    protected void okPressed() {
        try {
            // The field's text is used as typed. An empty or wrong path throws, and the catch
            // below handles it.
            importRequests(Path.of(fileText.getText()));
            // Reached only after every file has been written. Files written before a failure stay
            // on disk.
            super.okPressed();
        } catch (Exception e) {
            LoggerSingleton.logError(e);
            MessageDialog.openError(getShell(), getShell().getText(), "Cannot import the file: " + e.getMessage());
        }
    }

    /**
     * Writes one request file per operation: its method and the URL of the first server joined with its path.
     */
    @SuppressWarnings("unchecked")
    static void importRequests(Path specFile) throws Exception {
        // Parsed into generic maps, so the casts below depend on the spec's shape; a shape that
        // does not fit throws ClassCastException, which okPressed reports.
        Map<String, Object> spec = JsonUtil.fromJson(Files.readString(specFile, StandardCharsets.UTF_8), Map.class);
        Map<String, Object> info = (Map<String, Object>) spec.getOrDefault("info", Map.of());
        List<Map<String, Object>> servers = (List<Map<String, Object>>) spec.getOrDefault("servers", List.of());
        // Only the first server is used; with no servers, each URL is just its path. Example:
        // server "/v1" and path "/pets" give "/v1/pets".
        String baseUrl = servers.isEmpty() ? "" : String.valueOf(servers.get(0).get("url"));
        // The folder is named after the title, with characters that are not allowed in file names
        // replaced by underscores, or "OpenAPI" when there is no title. Example: "Pet: Store"
        // becomes "Pet_ Store".
        File folder = new File(FileServiceConstant.getObjectRepositoryRootFolderLocation(
                ProjectController.getInstance().getCurrentProject().getFolderLocation()),
                String.valueOf(info.getOrDefault("title", "OpenAPI")).replaceAll("[\\\\/:*?\"<>|]", "_"));
        // A folder that already exists is reused, so importing again writes over files that have
        // the same names.
        folder.mkdirs();
        Map<String, Map<String, Object>> paths = (Map<String, Map<String, Object>>) spec.getOrDefault("paths",
                Map.of());
        for (Map.Entry<String, Map<String, Object>> path : paths.entrySet()) {
            for (String method : path.getValue().keySet()) {
                if (!METHODS.contains(method)) {
                    continue;
                }
                Map<String, Object> operation = (Map<String, Object>) path.getValue().get(method);
                // Falls back to the upper-cased method joined with the path, and this name also
                // has its braces replaced. Example: a get operation on /pets/{id} with no
                // operationId becomes GET_pets__id_.
                String name = String.valueOf(operation.getOrDefault("operationId",
                        method.toUpperCase() + path.getKey())).replaceAll("[\\\\/:*?\"<>|{}]", "_");
                // The name and the URL are XML-escaped; the method comes from the fixed list, so
                // it needs no escaping.
                Files.writeString(new File(folder, name + WebElementEntity.FILE_EXTENSION).toPath(),
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WebServiceRequestEntity>\n   <name>"
                                + StringEscapeUtils.escapeXml10(name) + "</name>\n   <restRequestMethod>"
                                + method.toUpperCase() + "</restRequestMethod>\n   <restUrl>"
                                + StringEscapeUtils.escapeXml10(baseUrl + path.getKey())
                                + "</restUrl>\n</WebServiceRequestEntity>\n",
                        StandardCharsets.UTF_8);
            }
        }
    }
}
