package com.evdanor;

/**
 * The strategy a CsvWriter holds; it declares nothing, and NoopStrategy is its only implementation.
 */
public interface WriteStrategy {}
