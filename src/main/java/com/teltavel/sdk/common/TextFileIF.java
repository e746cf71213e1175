package com.teltavel.sdk.common;

/**
 * Interface for the TextFile class, made by DispatcherFactory.makeTextFile().
 */
public interface TextFileIF
{
}
