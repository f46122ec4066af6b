// Stand-in for the knowledgeplaza util library (not the maker's code): the settings, loaded once from
// xam.properties on the class path.
package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class ConfigurationProperties {
    private static Properties iSettings;

    public static synchronized Properties get() {
        if (iSettings == null) {
            Properties lSettings = new Properties();
            try (InputStream lIn = ConfigurationProperties.class.getResourceAsStream("/xam.properties")) {
                lSettings.load(lIn);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            iSettings = lSettings;
        }
        return iSettings;
    }
}
