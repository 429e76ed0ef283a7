/*
 * Holds the public settings for one guided tour step. Callers set the fields after construction
 * and pass the object to GeneralTourStep, as OpenFirstProjectTourHandler does. The constructor
 * sets only name, title and description. The other fields keep their defaults: blockingUI true,
 * hasActionBeforeClose true, marginLeftXButton 5, waitToStartTimeout 30000, popoverDelayTime 0,
 * and the rest false or null.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.composer.components.impl.overlay.HighlightArea;
import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.impl.overlay.Popover;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.UITimeUtil;

import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class StepInfo {

	public String name;

	public String title;

	public String description;

	public boolean nextable;

	public String nextButtonText;

	/**
	 * In the handler these conditions return true once the awaited state holds, such as a New
	 * Project shell appearing.
	 */
	public UITimeUtil.WaitForCondition waitToStart;

	public long waitToStartTimeout = 30000;

	public UITimeUtil.WaitForCondition waitToEnd;

	public Runnable beforeStep;

	public Runnable afterStep;

	public Runnable mainScript;

	public KatalonTourStep.StepListener additionalScript;

	public boolean blockingUI = true;

	public boolean triggerWhenClickTarget;

	public Listener customClickHandler;

	public long popoverDelayTime = 0;

	/**
	 * In the handler, step 1 sets both this and parentOverlay to the same overlay, while step 2
	 * sets only parentOverlay.
	 */
	public HighlightOverlay overlay;

	public HighlightOverlay parentOverlay;

	public boolean keepOverlay;

	public Popover.DialogPositionProvider guidingDialogPositionProvider;

	public HighlightArea.HighlightAreaProvider highlightAreaProvider = null;
	
	public Boolean hasActionBeforeClose = true;
	
	public boolean ignoreFocusRegion = false;
	
	public int marginLeftXButton = 5;

    public Widget secondTarget;

    public boolean triggerWhenClickSecondTarget;
    
    public boolean noToolTip = false;    
    
    public Listener onNextListener;
    
	public boolean clickOverlayToClose = false;
	
    /**
     * In the handler, dialogFinder returns a shell, while targetFinder and setupDialog each take a
     * shell.
     */
    public ComponentFinder.DialogFinder dialogFinder;

    public ComponentFinder.ControlFinder targetFinder;

    public ComponentFinder.DialogCallback setupDialog;
    
    public StepInfo(String name, String title, String description) {
        this.name = name;
        this.title = title;
        this.description = description;
    }
}
