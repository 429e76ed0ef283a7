package com.evvania.katalon.core.model;

/**
 * The product edition the program runs as.
 */
public enum KatalonEdition {
    FREE, ENTERPRISE
}
