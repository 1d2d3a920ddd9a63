package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the micro executor configuration from the YAML file named by the system property
 * {@value #CONFIG_PROPERTY}, by default {@value #DEFAULT_CONFIG_FILE} in the working directory.
 */
public class ConfigurationManager {
    private final static Logger LOGGER = LoggerFactory.getLogger(ConfigurationManager.class);

    public static final String CONFIG_PROPERTY = "kokos.config";
    public static final String DEFAULT_CONFIG_FILE = "config.yaml";

    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Read the configuration and make it the {@link MicroExecutorBaseConfiguration} instance
     *
     * @param microExecutorId    the id of the micro executor
     * @param configurationClass the class the file is read into
     * @param metadata           the metadata the micro executor is started with
     * @return the configuration; without a file, the defaults of the class
     */
    public static <T extends MicroExecutorBaseConfiguration> T init(String microExecutorId, Class<T> configurationClass, Map<String, String> metadata)
            throws Exception {
        File file = new File(System.getProperty(CONFIG_PROPERTY, DEFAULT_CONFIG_FILE));
        T configuration;
        if (file.isFile()) {
            LOGGER.info("Reading the configuration of {} from {}", microExecutorId, file.getAbsolutePath());
            configuration = YAML_MAPPER.readValue(file, configurationClass);
        } else {
            LOGGER.info("No configuration file {}: {} starts with the defaults", file.getAbsolutePath(), microExecutorId);
            configuration = configurationClass.getDeclaredConstructor().newInstance();
        }
        configuration.setMicroExecutorMetadata(metadata == null ? Map.of() : metadata);
        MicroExecutorBaseConfiguration.setInstance(configuration);
        return configuration;
    }
}
