package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

/**
 * Readiness probe: once started, the server is ready to run funs
 */
public class ReadyzHandler extends LivezHandler {
}
