/*
 * Stand-in for the app's own backend (see StandInServer): the real backend would outgrow all of its
 * callers, so it is not rebuilt. This is the JUnit side, a class rule for Robolectric tests: it
 * starts the stand-in once for the test class, before the app builds its first OkHttpClient, and
 * stops it after the class.
 *
 *   @ClassRule public static final StandInBackend backend = new StandInBackend();   // stubs/data
 *   @ClassRule public static final StandInBackend backend = new StandInBackend(Paths.get("..."));
 *   ... backend.server().answer("/common/oauth/", "{\"code\":0,...}");
 *   ... backend.server().lastRequest("/common/oauth/").headers.get("token") ...
 */
package com.bririvia.caihongyuer.standin;

import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.rules.ExternalResource;

public final class StandInBackend extends ExternalResource {
    private final Path dataDir;
    private StandInServer server;

    /** Answers from stubs/data. */
    public StandInBackend() {
        this(Paths.get("stubs", "data"));
    }

    /** Answers from the given data directory. */
    public StandInBackend(Path dataDir) {
        this.dataDir = dataDir;
    }

    public StandInServer server() {
        return server;
    }

    @Override
    protected void before() throws Throwable {
        server = new StandInServer(dataDir);
        server.start();
    }

    @Override
    protected void after() {
        try {
            server.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server = null;
    }
}
