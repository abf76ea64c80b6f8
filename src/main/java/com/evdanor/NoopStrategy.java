package com.evdanor;

/**
 * Empty implementation of WriteStrategy.
 */
public final class NoopStrategy implements WriteStrategy {}
