/*
 * Three lock kinds, which AccessRule writes as L, B and H.
 */
package com.pelrelio.teacher.storage;

public enum LockType {
    school,
    lock,
    family;
}
