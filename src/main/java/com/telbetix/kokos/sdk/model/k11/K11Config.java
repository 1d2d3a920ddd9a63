package com.telbetix.kokos.sdk.model.k11;

import com.telbetix.kokos.sdk.model.Sub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a K11 call is: the settings of its section and its sub-configurations
 */
public class K11Config {
    private Sez sez;

    public Sez getSez() {
        return sez;
    }

    public static class Sez {
        private Map<String, Object> sezConfig = new HashMap<>();
        private List<Sub> subs = List.of();

        public Map<String, Object> getSezConfig() {
            return sezConfig;
        }

        public List<Sub> getSubs() {
            return subs;
        }
    }
}
