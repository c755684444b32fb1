// Stand-in for db4o's UniqueFieldValueConstraintViolationException: a unique-field constraint was broken
// (no such constraints exist in the stand-in store, so it is never thrown).
package com.db4o.constraints;

public class UniqueFieldValueConstraintViolationException extends RuntimeException {
}
