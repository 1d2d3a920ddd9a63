package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.dto.FunDTO;
import com.telbetix.kokos.sdk.model.dto.URIFunDTO;

/**
 * Maps the funs that the routes receive to {@link Fun}
 */
public class FunMapper {

    public static Fun fromDTO(FunDTO dto) {
        return new Fun(dto.getService(), dto.getMethod(), dto.getData());
    }

    /**
     * The URI is split at its first "/": "K11/invoke" is the service K11 and the method invoke.
     */
    public static Fun fromDTO(URIFunDTO dto) {
        String[] serviceAndMethod = dto.getUri().split("/", 2);
        return new Fun(serviceAndMethod[0], serviceAndMethod.length > 1 ? serviceAndMethod[1] : null, dto.getBody().getData());
    }
}
