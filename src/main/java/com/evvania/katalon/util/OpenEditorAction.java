/*
 * Opens a test case, test object or test suite in the composer, activates its Groovy script editor
 * on the active workbench page and returns that editor. Each method sends an open event, finds the
 * shared content part stack in the application model and locates the entity's composite part by
 * id. It then reads the editor out of that part's object through reflection on private fields. A
 * null result means the stack, part or field could not be resolved, so callers must handle null.
 */
package com.evvania.katalon.util;

import com.evvania.katalon.composer.components.application.ApplicationSingleton;
import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.util.EntityPartUtil;
import com.evvania.katalon.composer.components.services.ModelServiceSingleton;
import com.evvania.katalon.entity.repository.WebElementEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;

import java.lang.reflect.Field;

import org.codehaus.groovy.eclipse.editor.GroovyEditor;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MCompositePart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class OpenEditorAction {

    public static IEditorPart openTestCase(TestCaseEntity testCase){
        // Ask the composer to open the test case
        IEventBroker eventBroker = EventBrokerSingleton.getInstance().getEventBroker();
        // IEventBroker.send delivers the event synchronously, which is why the part is looked up
        // right after this call without any waiting.
        eventBroker.send("TESTCASE/OPEN", testCase);


        // Look up the opened part and activate its script editor
        MApplication application = ApplicationSingleton.getInstance().getApplication();
        EModelService eModelService = ModelServiceSingleton.getInstance().getModelService();
        // These lookups sit outside the try, so an exception raised by them reaches the caller
        // instead of becoming null.
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        MPartStack partStack = (MPartStack) eModelService.find("com.evvania.katalon.composer.content", application);
        if(partStack != null) {
            try {
                // If no part with this id is in the stack, find returns null and the getObject
                // call below throws, which the catch turns into a null result.
                String testCaseEntityCompositeId = EntityPartUtil.getTestCaseCompositePartId(testCase.getId());
                MCompositePart testCaseModelPart = (MCompositePart) eModelService.find(testCaseEntityCompositeId,
                        partStack);

                Class<?> testCasePartClazz = testCaseModelPart.getObject().getClass();
                // Reads the private groovyEditor field declared directly on the part's class.
                // getDeclaredField does not search superclasses, so a field declared elsewhere
                // ends in the catch.
                Field groovyEditorField = testCasePartClazz.getDeclaredField("groovyEditor");
                groovyEditorField.setAccessible(true);
                GroovyEditor groovyEditor = (GroovyEditor) groovyEditorField.get(testCaseModelPart.getObject());

                page.activate(groovyEditor);

                return groovyEditor;
            } catch (Exception e) {
                return null;
            }
        }
        else {
            return null;
        }
    }

    public static IEditorPart openTestObject(WebElementEntity testObject){
        // Ask the composer to open the test object
        IEventBroker eventBroker = EventBrokerSingleton.getInstance().getEventBroker();
        eventBroker.send("TESTOBJECT/OPEN", testObject);

        // Look up the opened part and activate its verification script editor
        MApplication application = ApplicationSingleton.getInstance().getApplication();
        EModelService eModelService = ModelServiceSingleton.getInstance().getModelService();
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        MPartStack partStack = (MPartStack) eModelService.find("com.evvania.katalon.composer.content", application);
        if(partStack != null) {
            try {
                // Test objects use the plain part id helper instead of a composite id helper, but
                // the found element is still cast to MCompositePart.
                String testObjectEntityCompositeId = EntityPartUtil.getTestObjectPartId(testObject.getId());
                MCompositePart testObjectModelPart = (MCompositePart) eModelService.find(testObjectEntityCompositeId,
                        partStack);

                Class<?> testObjectPartClazz = testObjectModelPart.getObject().getClass();
                // getDeclaredField sees only one class, so verificationScriptEditor must be
                // declared on the immediate superclass of the part's object, not on its own class
                // or a higher ancestor.
                Field groovyEditorField = testObjectPartClazz.getSuperclass().getDeclaredField("verificationScriptEditor");
                groovyEditorField.setAccessible(true);
                GroovyEditor groovyEditor = (GroovyEditor) groovyEditorField.get(testObjectModelPart.getObject());

                page.activate(groovyEditor);

                return groovyEditor;
            } catch (Exception e) {
                return null;
            }
        }
        else {
            return null;
        }
    }

    public static IEditorPart openTestSuite(TestSuiteEntity testSuite){
        // Ask the composer to open the test suite
        IEventBroker eventBroker = EventBrokerSingleton.getInstance().getEventBroker();
        eventBroker.send("TESTSUITE/OPEN", testSuite);

        // Look up the opened part and activate the editor of its script part
        MApplication application = ApplicationSingleton.getInstance().getApplication();
        EModelService eModelService = ModelServiceSingleton.getInstance().getModelService();
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        MPartStack partStack = (MPartStack) eModelService.find("com.evvania.katalon.composer.content", application);
        if(partStack != null) {
            try {
                String testSuiteEntityCompositeId = EntityPartUtil.getTestSuiteCompositePartId(testSuite.getId());
                MCompositePart testSuiteModelPart = (MCompositePart) eModelService.find(testSuiteEntityCompositeId,
                        partStack);

                Class<?> testSuitePartClazz = testSuiteModelPart.getObject().getClass();
                // Test suites need two reflective steps: first the scriptPart field of the suite
                // part, then the groovyEditor field inside that script part.
                Field scriptPartField = testSuitePartClazz.getDeclaredField("scriptPart");
                scriptPartField.setAccessible(true);
                Object scriptFieldInstance = scriptPartField.get(testSuiteModelPart.getObject());

                // getType() is the field's declared type, not the runtime class of
                // scriptFieldInstance, so groovyEditor must be declared on that declared type
                // itself.
                Field groovyEditorField = scriptPartField.getType().getDeclaredField("groovyEditor");
                groovyEditorField.setAccessible(true);
                GroovyEditor groovyEditor = (GroovyEditor) groovyEditorField.get(scriptFieldInstance);

                page.activate(groovyEditor);

                return groovyEditor;
            } catch (Exception e) {
                return null;
            }
        }
        else {
            return null;
        }
    }
}
