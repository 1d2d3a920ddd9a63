package com.telbetix.kokos.sdk.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A sub-configuration of a K11 config: its id and its rows, each {type, name, value}
 */
public class Sub {
    private String id;
    private ArrayList<HashMap<String, String>> subCfg = new ArrayList<>();

    public String getId() {
        return id;
    }

    public ArrayList<HashMap<String, String>> getSubCfg() {
        return subCfg;
    }
}
