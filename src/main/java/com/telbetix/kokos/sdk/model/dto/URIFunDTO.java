package com.telbetix.kokos.sdk.model.dto;

/**
 * A v3 fun: "service/method" from the URI and the body.
 */
public class URIFunDTO {
    private final String uri;
    private final FunBodyDTO body;

    public URIFunDTO(String uri, FunBodyDTO body) {
        this.uri = uri;
        this.body = body;
    }

    public String getUri() {
        return uri;
    }

    public FunBodyDTO getBody() {
        return body;
    }
}
