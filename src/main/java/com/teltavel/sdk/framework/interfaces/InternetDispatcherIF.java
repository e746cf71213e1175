package com.teltavel.sdk.framework.interfaces;

/**
 * Interface of the internet dispatcher: the shared dispatcher contract together with the file-
 * and session-oriented methods of InternetDispatcherExIF, as IntranetDispatcherIF is for the
 * intranet.
 */
public interface InternetDispatcherIF extends DispatcherBaseIF, InternetDispatcherExIF
{
}
