/*
 * Creates a detached part model element as soon as the builder is made and fills in its id, label,
 * icon, contribution class and closability through chained setters. Only build attaches the part
 * to the given stack.
 */
package com.evvania.katalon.composer.helpers;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;

/**
 * Builds a part and adds it to a part stack.
 */
public class PartBuilder {

    private final MPartStack partStack;

    private final MPart part;

    private PartBuilder(MPartStack partStack) {
        this.partStack = partStack;
        // The element is created here, so each builder owns exactly one part and every setter
        // changes that same object.
        this.part = PartHelper.getModelService().createModelElement(MPart.class);
    }

    public static PartBuilder create(MPartStack partStack) {
        return new PartBuilder(partStack);
    }

    public PartBuilder id(String id) {
        part.setElementId(id);
        return this;
    }

    public PartBuilder label(String label) {
        part.setLabel(label);
        return this;
    }

    public PartBuilder icon(String iconURI) {
        part.setIconURI(iconURI);
        return this;
    }

    public PartBuilder contributionURI(String contributionURI) {
        part.setContributionURI(contributionURI);
        return this;
    }

    public PartBuilder closeable(boolean closeable) {
        part.setCloseable(closeable);
        return this;
    }

    /**
     * Adds the part to the stack and answers it.
     */
    public MPart build() {
        // Until this call the part belongs to no container, and the setters may be called in any
        // order before it.
        partStack.getChildren().add(part);
        return part;
    }
}
