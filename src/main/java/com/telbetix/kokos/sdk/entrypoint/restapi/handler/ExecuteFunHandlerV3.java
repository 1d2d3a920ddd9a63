/*
 * Handles v3 function calls. The function reference comes from the URL path after "/v3/", its data
 * comes from the JSON body, and user, auth, app config, libs and batch details come from headers
 * parsed into property maps. It builds an ExecutionContext from these, picks the output format
 * from Accept and the mode from the batch query parameter, then dispatches into the response or,
 * for batch, into an in-memory buffer. A batch context is answered with a hand-built messages JSON
 * carrying the job id; an IOException becomes 400 and other exceptions go to internalServerError.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.ExecutionContextManager;
import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.dto.FunBodyDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesAppDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesKokosUserDTO;
import com.telbetix.kokos.sdk.model.dto.URIFunDTO;
import com.telbetix.kokos.sdk.util.HeaderManager;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;
import com.telbetix.kokos.sdk.util.mapper.FunMapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Handler for the execution of a function
 */
public class ExecuteFunHandlerV3 extends Handler.Abstract {

    /**
     * Batch mode is used only when this parameter's value equals "true" exactly, so "TRUE" or "1"
     * run synchronously.
     */
    private static final String BATCH_QUERY_ATTRIBUTE = "batch";
    private final IServiceCaller serviceCaller;

    public ExecuteFunHandlerV3(IServiceCaller serviceCaller) {
        this.serviceCaller = serviceCaller;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        try {
            String path = request.getHttpURI().getPath();
            // Everything after the first "/v3/" is URL-decoded as UTF-8, for example
            // /api/exec-1/v3/my%20fun gives "my fun". The route regex allows no slash in the
            // executor id, so the first "/v3/" is the one after it.
            String funURI = URLDecoder.decode(path.substring(path.indexOf("/v3/") + "/v3/".length()), StandardCharsets.UTF_8);
            // A malformed body raises IOException and is answered with 400 by the first catch.
            FunBodyDTO body = BodyParser.getJsonBodyAsPOJO(request, FunBodyDTO.class);
            Fun fun = FunMapper.fromDTO(new URIFunDTO(funURI, body));
            // Each v3 header is turned into a property map by RegexManager.parseProperties: the
            // auth pair feeds the user DTO, config and libs feed the app DTO, and the batch header
            // goes straight into the context DTO.
            PropertiesKokosUserDTO userDTO = new PropertiesKokosUserDTO(
                    RegexManager.parseProperties(request.getHeaders().get(HeaderManager.V3.AUTH.getName())),
                    RegexManager.parseProperties(request.getHeaders().get(HeaderManager.V3.AUTH_PROPERTIES.getName())));
            PropertiesAppDTO appDTO = new PropertiesAppDTO(
                    RegexManager.parseProperties(request.getHeaders().get(HeaderManager.V3.CONFIG.getName())),
                    RegexManager.parseProperties(request.getHeaders().get(HeaderManager.V3.LIBS.getName())));
            ExecutionContext context = ExecutionContextManager.createContext(
                    new PropertiesExecutionContextDTO(userDTO, appDTO, RegexManager.parseProperties(request.getHeaders().get(HeaderManager.V3.BATCH.getName()))),
                    serviceCaller);
            // The telbetix format is chosen only for an exact Accept of "application/telbetix-json".
            // Otherwise the core format is used.
            String acceptHeader = request
                    .getHeaders()
                    .get(HttpHeader.ACCEPT);
            boolean coreResponse;
            if (acceptHeader != null) {
                coreResponse = !acceptHeader.equals("application/telbetix-json");
            } else {
                coreResponse = true;
            }
            Map<String, String> queryParams = RegexManager.parseQueryParamsExpression(request.getHttpURI().getQuery());
            // containsKey is checked before get, so a missing parameter gives false instead of a
            // NullPointerException.
            boolean isBatch = queryParams.containsKey(BATCH_QUERY_ATTRIBUTE) && queryParams.get(BATCH_QUERY_ATTRIBUTE).equals("true");
            response.setStatus(HttpStatus.OK_200);
            if (isBatch) {
                // dispatchAsync is called directly on the request thread, without the
                // virtual-thread executor the v2 handler uses; output goes into a buffer nothing
                // reads.
                context.getServiceCaller().dispatchAsync(fun, context, new BufferedOutputStream(new ByteArrayOutputStream()), coreResponse);
            } else {
                context.getServiceCaller().dispatch(fun, context, Response.asBufferedOutputStream(request, response), coreResponse);
            }
            // For batch runs the client gets only {"messages":[<message>]}, carrying the job id.
            if (BatchUtils.isBatch(context)) {
                TelbetixMessage message = TelbetixMessageBuilder.builder()
                        .message("Batch job started with id: " + context.getBatchContext().getBatchJobId())
                        .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                        .mode(TelbetixMessage.TelbetixMessageMode.TN)
                        .build();
                // The bytes are concatenated by hand into {"messages":[<serialized message>]}
                // instead of serializing a TelbetixFeedback.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(TelbetixDataStructurePrinter.utf8Encode("{\"messages\":["));
                out.write(ObjectMapperWrapper.getWriter().writeValueAsBytes(message));
                out.write(TelbetixDataStructurePrinter.utf8Encode("]}"));
                response.write(true, ByteBuffer.wrap(out.toByteArray()), callback);
            } else response.write(true, null, callback);
        } catch (IOException e) {
            //parsing error
            ApiErrorHandler.badRequest(response, callback, "bad request " + e.getMessage());
            return true;
        } catch (Exception e) {
            ApiErrorHandler.internalServerError(response, callback, e);
        }

        return true;
    }
}
