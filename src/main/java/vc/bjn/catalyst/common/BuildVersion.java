/*
 * Loads build metadata (hostname, build number, date, revision, version) from a JSON resource on
 * the classpath and keeps it as one lazily created, shared instance. Jackson fills the fields on
 * the first get() call, and later calls return the same object. If the resource is missing or
 * cannot be parsed, an empty instance with null fields is used instead.
 */
package vc.bjn.catalyst.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.io.IOException;
import java.io.InputStream;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildVersion {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildVersion.class);
    private static final String BUILD_PROPERTIES_FILENAME = "/META-INF/build.json";

    /**
     * Assigned only inside get() and never reset, so a failed first load stays as the empty
     * instance for the process.
     */
    private static BuildVersion instance = null;

    private String hostname;
    private Integer build;
    private DateTime date;
    private String revision;
    private String version;

    private BuildVersion() {}

    public String getHostname() {
        return hostname;
    }

    public Integer getBuild() {
        return build;
    }

    /**
     * The JSON holds the date as an epoch-milliseconds string, so "1000" becomes one second after
     * the epoch.
     */
    @JsonDeserialize(converter = DateTimeConverter.class)
    public DateTime getDate() {
        return date;
    }

    public String getRevision() {
        return revision;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // For the empty fallback instance this yields "null (null)".
        return version + " (" + build + ")";
    }

    /**
     * This is the only public mutator, and it changes the shared object that every caller of get()
     * sees.
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Synchronized so that concurrent first calls read and parse the resource only once.
     */
    public synchronized static BuildVersion get() {
        if (instance == null) {

            InputStream buildPropertiesResource = BuildVersion.class.getResourceAsStream(BUILD_PROPERTIES_FILENAME);

            if (buildPropertiesResource != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    instance = objectMapper.readValue(buildPropertiesResource, BuildVersion.class);
                } catch (IOException e) {
                    LOGGER.warn("Failed to parse " + BUILD_PROPERTIES_FILENAME, e);
                    instance = new BuildVersion();
                }
            } else {
                instance = new BuildVersion();
            }
        }
        return instance;
    }

    // Converts an epoch-milliseconds string into a DateTime
    private final static class DateTimeConverter extends StdConverter<String, DateTime> {
        @Override
        public DateTime convert(String value) {
            return new DateTime(Long.valueOf(value));
        }
    }
}
