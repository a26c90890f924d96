/*
 * Checks that BuildVersion.get() hands back one shared instance filled from build metadata, and
 * that toString joins version and build. It also checks that a hostname set on that instance stays
 * set, and that an absent or unreadable META-INF/build.json gives an instance printing "null
 * (null)". That last case loads the class again in its own loader, so its static state starts
 * fresh.
 */
package vc.bjn.catalyst.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.joda.time.DateTime;
import org.junit.Test;

public class BuildVersionTest {

    @Test
    public void getReadsTheBuildJsonOnce() {
        BuildVersion version = BuildVersion.get();

        assertSame(version, BuildVersion.get());
        assertTrue(version.getVersion().matches("\\d[\\w.-]*"));
        // Outside a numbered build the property is unset, so build 0 is expected.
        assertEquals(Integer.valueOf(System.getProperty("build.number", "0")), version.getBuild());
        // The date must fall within the last hour, so the metadata must come from a fresh build.
        assertTrue(version.getDate().isAfter(DateTime.now().minusHours(1)));
        assertTrue(version.getRevision().matches("[0-9a-f]{40}"));
    }

    @Test
    public void toStringLabelsVersionAndBuild() {
        BuildVersion version = BuildVersion.get();

        assertEquals(version.getVersion() + " (" + version.getBuild() + ")", version.toString());
    }

    @Test
    public void setHostnameIsSeenByLaterCallers() {
        BuildVersion.get().setHostname("web-1");

        assertEquals("web-1", BuildVersion.get().getHostname());
    }

    @Test
    public void missingOrBrokenBuildJsonGivesTheEmptyInstance() throws Exception {
        assertEquals("null (null)", labelWith(null));
        assertEquals("null (null)", labelWith("not json"));
        // Even well-formed JSON, here with a date of "today" and no revision, gives the empty
        // instance.
        assertEquals("null (null)", labelWith("{\"version\": \"1.0\", \"build\": 7, \"date\": \"today\"}"));
    }

    // Loads BuildVersion afresh through a class loader that finds json, or nothing, as META-INF/build.json
    private static String labelWith(String json) throws Exception {
        URL resource = json == null ? null : Files.writeString(Files.createTempFile("build", ".json"), json).toUri().toURL();
        String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[classPath.length];
        for (int i = 0; i < classPath.length; i++) {
            urls[i] = new File(classPath[i]).toURI().toURL();
        }
        // A null parent keeps the test's own BuildVersion class out, so a separate copy is
        // defined.
        ClassLoader loader = new URLClassLoader(urls, null) {
            @Override
            public URL getResource(String name) {
                // A null resource makes the lookup find nothing, as when the file is absent.
                return name.equals("META-INF/build.json") ? resource : super.getResource(name);
            }
        };
        // Reflection is needed because this class is not the test's BuildVersion type.
        return Class.forName(BuildVersion.class.getName(), true, loader).getMethod("get").invoke(null).toString();
    }
}
