package com.telbetix.kokos.sdk.caller;

/**
 * The service caller of the v3 route
 */
public class ServiceCallerV3 extends ServiceCaller {
}
