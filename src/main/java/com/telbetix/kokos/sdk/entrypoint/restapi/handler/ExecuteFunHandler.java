/*
 * Handles v2 function-execution requests. It parses the JSON payload, tags the tracing span and
 * logging MDC with the function and user, resolves the app key against the configured apps, builds
 * an ExecutionContext and dispatches the function through the service caller. In single mode the
 * result streams into the response body. In batch mode the dispatch runs on a virtual thread,
 * writing to an in-memory buffer, and the client gets only a feedback message with the batch job
 * id. The Accept header chooses the core or telbetix output format.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.ExecutionContextManager;
import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.log.LoggerManager;
import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.model.dto.FunDTO;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;
import com.telbetix.kokos.sdk.util.mapper.FunMapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class ExecuteFunHandler extends Handler.Abstract {

    /**
     * Static, so every instance of the handler shares this executor; each submitted batch job runs
     * on its own new virtual thread.
     */
    private static final ExecutorService batchRequestExecutor = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().factory());

    protected final boolean isBatch;
    protected final IServiceCaller serviceCaller;

    public ExecuteFunHandler(boolean isBatch, IServiceCaller serviceCaller) {
        this.isBatch = isBatch;
        this.serviceCaller = serviceCaller;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String acceptHeader = request
                .getHeaders()
                .get(HttpHeader.ACCEPT);
        // The telbetix format is chosen only when Accept equals "application/telbetix-json" exactly. Any
        // other value, or a missing header, gives the core format.
        boolean coreResponse;
        if (acceptHeader != null) {
            coreResponse = !acceptHeader.equals("application/telbetix-json");
        } else {
            coreResponse = true;
        }
        // The outer span covers parsing and dispatch and is closed by try-with-resources on every
        // return path.
        try (TelbetixSpan funSpan = new TelbetixSpan()) {
            funSpan.startSpan("Execute Fun");
            ExecuteFunPayloadDTO executeFunPayload = null;
            try (TelbetixSpan payloadParsingSpan = new TelbetixSpan()) {
                payloadParsingSpan.startSpan("Parse Payload");
                executeFunPayload = BodyParser.getJsonBodyAsPOJO(request, ExecuteFunPayloadDTO.class);
            } catch (IOException e) {
                ApiErrorHandler.badRequest(response, callback, "bad request " + e.getMessage());
                return true;
            }
            // A body that parses to null is answered with 400 "bad request: no payload".
            if (executeFunPayload != null) {
                FunDTO fun = executeFunPayload.getFun();
                funSpan.setAttribute("FUN", fun.toString());
            } else {
                ApiErrorHandler.badRequest(response, callback, "bad request: no payload");
                return true;
            }
            // Context and user are dereferenced outside the try below, so an exception here leaves
            // handle instead of reaching internalServerError.
            LoggerManager.setMDCArgument(executeFunPayload.getContext().getUser().getSessionId(),
                    executeFunPayload.getContext().getUser().getApp(), executeFunPayload.getContext().getUser().getUsername(), executeFunPayload.getFun().toString());

            String appKey = executeFunPayload.getContext().getUser().getApp();
            // The app key found by RegexManager.findAppMatch is used only when the apps map has no
            // exact entry for the key. In that case it is also written back into the payload, so
            // the ExecutionContext built next sees the matched key.
            String matchedApp = RegexManager.findAppMatch(MicroExecutorBaseConfiguration.getInstance().getApps(), appKey);

            if (MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey) == null && matchedApp != null) {
                appKey = matchedApp;
                executeFunPayload.getContext().getUser().setApp(appKey);
            }

            try {
                ExecutionContext context = ExecutionContextManager.createContext(executeFunPayload.getContext(), serviceCaller);
                // The status is set before dispatch, so anything the dispatch streams goes out
                // with 200.
                response.setStatus(HttpStatus.OK_200);
                if (isBatch) {
                    // An effectively final copy that the lambda below can capture.
                    ExecuteFunPayloadDTO finalExecuteFunPayload = executeFunPayload;
                    // A null or empty batch job id is replaced with a random UUID before
                    // submission, so the async run and the feedback message report the same id.
                    if (context.getBatchContext().getBatchJobId() == null || context.getBatchContext().getBatchJobId().isEmpty()) {
                        BatchContext batchContext = new BatchContext(UUID.randomUUID().toString(), null);
                        context.setBatchContext(batchContext);
                    }
                    // The request thread does not wait for this task; the function's output goes
                    // into a ByteArrayOutputStream that nothing here reads.
                    batchRequestExecutor.submit(() -> {
                        try {
                            context.getServiceCaller()
                                    .dispatchAsync(FunMapper.fromDTO(finalExecuteFunPayload.getFun()), context, new BufferedOutputStream(new ByteArrayOutputStream()), coreResponse);
                        } catch (Exception e1) {
                            ApiErrorHandler.internalServerError(response, callback, e1);
                        }
                    });
                } else context.getServiceCaller()
                        .dispatch(FunMapper.fromDTO(executeFunPayload.getFun()), context, Response.asBufferedOutputStream(request, response), coreResponse);

                // BatchUtils.isBatch(context), not the isBatch field, decides the body. When it is
                // true, the body is a serialized TelbetixFeedback with one INFO message "Batch job
                // started with id: <id>". Otherwise the response is just finished with last=true
                // and no extra bytes.
                if (BatchUtils.isBatch(context)) {
                    TelbetixFeedback feedback = new TelbetixFeedback();
                    TelbetixMessage message = TelbetixMessageBuilder.builder()
                            .message("Batch job started with id: " + context.getBatchContext().getBatchJobId())
                            .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                            .mode(TelbetixMessage.TelbetixMessageMode.TN)
                            .build();
                    feedback.setMessages(List.of(message));
                    response.write(true, ByteBuffer.wrap(ObjectMapperWrapper.getWriter().writeValueAsBytes(feedback)), callback);
                } else response.write(true, null, callback);
            } catch (Exception e) {
                // Failures from context creation, dispatch or the final write are all answered
                // through internalServerError.
                ApiErrorHandler.internalServerError(response, callback, e);
            }
            return true;
        }
    }
}
