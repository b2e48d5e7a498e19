/*
 * The single value DATETIME is what callers pass to DateTimeUtils.convertDateToLocalString.
 */
package com.solrafen.snappii.config.controls;

/**
 * Kinds of values that the app shows.
 */
public enum DataType {
    DATETIME
}
