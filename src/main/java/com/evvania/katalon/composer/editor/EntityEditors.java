package com.evvania.katalon.composer.editor;

import com.evvania.katalon.composer.components.impl.util.EntityPartUtil;
import com.evvania.katalon.composer.components.services.ModelServiceSingleton;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.composer.helpers.PartHelper;
import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.file.SystemFileEntity;
import com.evvania.katalon.entity.repository.WebElementEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;

import jakarta.inject.Inject;

import java.util.ArrayList;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MCompositePart;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.osgi.service.event.Event;

/**
 * The editors of the open project's entities, as parts of the editor stack: the test case, test suite and test
 * object editors (composite parts at the ids {@link EntityPartUtil} gives) and the editor of a plain file (feature
 * file, Groovy script), each tab named after its entity. An editor already open is shown again. As an add-on of
 * the application it opens them on TESTCASE/OPEN, TESTSUITE/OPEN and TESTOBJECT/OPEN (data: the entity) and closes
 * them when the project closes.
 */
public class EntityEditors {

    /** Transient data key of an editor part's entity. */
    public static final String ENTITY_KEY = "entity";

    private static final String FILE_PART_ID_PREFIX = "com.evvania.katalon.composer.file";

    @Inject
    @Optional
    public void onOpenTestCase(@UIEventTopic("TESTCASE/OPEN") Event event) {
        open((FileEntity) event.getProperty(IEventBroker.DATA));
    }

    @Inject
    @Optional
    public void onOpenTestSuite(@UIEventTopic("TESTSUITE/OPEN") Event event) {
        open((FileEntity) event.getProperty(IEventBroker.DATA));
    }

    @Inject
    @Optional
    public void onOpenTestObject(@UIEventTopic("TESTOBJECT/OPEN") Event event) {
        open((FileEntity) event.getProperty(IEventBroker.DATA));
    }

    @Inject
    @Optional
    public void onProjectClosed(@UIEventTopic("PROJECT/CLOSED") Event event) {
        for (MUIElement element : new ArrayList<>(KatalonPartHelper.getEditorPartStack().getChildren())) {
            if (element instanceof MPart && ((MPart) element).getTransientData().containsKey(ENTITY_KEY)) {
                PartHelper.hidePart((MPart) element);
                element.getParent().getChildren().remove(element);
            }
        }
    }

    /**
     * Opens the entity's editor and brings it to the front; a folder opens nothing.
     */
    public static void open(FileEntity entity) {
        MPart part;
        if (entity instanceof TestCaseEntity) {
            part = findOrCreate(EntityPartUtil.getTestCaseCompositePartId(entity.getId()), TestCaseCompositePart.class,
                    entity);
        } else if (entity instanceof TestSuiteEntity) {
            part = findOrCreate(EntityPartUtil.getTestSuiteCompositePartId(entity.getId()),
                    TestSuiteCompositePart.class, entity);
        } else if (entity instanceof WebElementEntity) {
            part = findOrCreate(EntityPartUtil.getTestObjectPartId(entity.getId()), TestObjectPart.class, entity);
        } else if (entity instanceof SystemFileEntity) {
            part = findOrCreate(FILE_PART_ID_PREFIX + "(" + entity.getId() + ")", FileEditorPart.class, entity);
        } else {
            return;
        }
        PartHelper.showPart(part);
    }

    private static MPart findOrCreate(String partId, Class<?> partClass, FileEntity entity) {
        EModelService modelService = ModelServiceSingleton.getInstance().getModelService();
        MPart part = PartHelper.findPart(partId);
        if (part != null) {
            return part;
        }
        part = partClass == FileEditorPart.class ? modelService.createModelElement(MPart.class)
                : modelService.createModelElement(MCompositePart.class);
        part.setElementId(partId);
        part.setLabel(entity instanceof SystemFileEntity ? ((SystemFileEntity) entity).getFileName() : entity.getName());
        part.setContributionURI(PartHelper.getURI(partClass));
        part.setCloseable(true);
        part.getTransientData().put(ENTITY_KEY, entity);
        KatalonPartHelper.getEditorPartStack().getChildren().add(part);
        return part;
    }
}
