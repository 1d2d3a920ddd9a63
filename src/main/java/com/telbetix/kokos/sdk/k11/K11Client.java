package com.telbetix.kokos.sdk.k11;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.k11.K11Config;
import com.telbetix.kokos.sdk.model.k11.K11TableResponse;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.util.Map;

/**
 * A K11 client: makes the call that a K11 config describes and answers a table
 */
public abstract class K11Client {

    /**
     * Make the call
     *
     * @param k11Config the config that describes it
     * @param configId  the id of the sub-configuration to use
     * @param variables the values of the config's {name} placeholders
     * @param payload   the body of the call, base64 encoded
     */
    public abstract K11TableResponse invoke(K11Config k11Config, String configId, Map<String, String> variables, String payload);

    /**
     * The fun service: reads {config, configId, variables, payload} from the fun data and invokes the client
     */
    public K11TableResponse execute(Fun fun, ExecutionContext context) {
        K11FunData data = ObjectMapperWrapper.getMapper().convertValue(fun.getData(), K11FunData.class);
        return invoke(data.config, data.configId, data.variables, data.payload);
    }

    private static class K11FunData {
        public K11Config config;
        public String configId;
        public Map<String, String> variables;
        public String payload;
    }
}
