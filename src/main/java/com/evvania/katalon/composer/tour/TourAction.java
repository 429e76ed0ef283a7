/*
 * Actions whose name() strings are reported to tracking as tour actions.
 */
package com.evvania.katalon.composer.tour;

public enum TourAction {
    START, END, BROKEN, CLOSE, SKIP, REMIND, CONTINUE
    
}
