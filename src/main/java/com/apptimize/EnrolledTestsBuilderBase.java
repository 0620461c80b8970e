package com.apptimize;

/**
 * Builder of the id-set events that state which tests a user is in.
 *
 * @param <T> implementing builder type
 */
abstract class EnrolledTestsBuilderBase<T extends EnrolledTestsBuilderBase<T>> extends IdSetBuilder<T> {
}
