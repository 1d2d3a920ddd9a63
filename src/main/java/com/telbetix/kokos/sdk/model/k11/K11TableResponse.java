package com.telbetix.kokos.sdk.model.k11;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The table a K11 call answers, with its error if it failed
 */
public class K11TableResponse {
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private String error;

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean containError() {
        return error != null;
    }
}
