package com.example.denteeth2;

/**
 * Has no fields or methods and cannot be subclassed.
 */
public final class Clinic$$ExternalSyntheticBackport0 {}
