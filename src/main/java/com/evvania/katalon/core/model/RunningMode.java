package com.evvania.katalon.core.model;

/**
 * How the program runs: with its user interface, or as the console runtime engine.
 */
public enum RunningMode {
    GUI, CONSOLE
}
