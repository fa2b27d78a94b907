/*
 * Empty final class with no fields or methods.
 */
package com.draterix.remote.arrange;

public final class ArrangeFunctionsWebSocket$$ExternalSyntheticBackport0 {}
