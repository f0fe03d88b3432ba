package com.pelrelio.teacher.model;

/**
 * The filter mode a group runs under; Lock locks every student's device.
 */
public enum ConsoleState {
    Any,
    Lock
}
