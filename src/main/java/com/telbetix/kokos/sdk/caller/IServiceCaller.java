package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.io.OutputStream;

/**
 * Runs funs and writes their results
 */
public interface IServiceCaller {

    /**
     * Run the fun and write its result
     *
     * @param fun          the fun to run
     * @param context      the context it runs in
     * @param outputStream where the result is written; flushed, not closed
     * @param coreResponse true for the result as is, false for the telbetix format {"data":result}
     */
    void dispatch(Fun fun, ExecutionContext context, OutputStream outputStream, boolean coreResponse) throws Exception;

    /**
     * Run the fun in the background, as {@link #dispatch} does
     */
    void dispatchAsync(Fun fun, ExecutionContext context, OutputStream outputStream, boolean coreResponse) throws Exception;
}
