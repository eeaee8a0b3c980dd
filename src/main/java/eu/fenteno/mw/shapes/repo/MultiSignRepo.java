/*
 * Keeps one SignRepo per module id, each loaded from a properties stream; map access is
 * synchronized, while the initialized flag is only set and read by callers.
 */
package eu.fenteno.mw.shapes.repo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MultiSignRepo {
    private Map<String, SignRepo> repos = new HashMap<String, SignRepo>(5);
    private boolean initialized = false;

    public synchronized void addRepo(InputStream properties, String moduleId) {
        // A module already registered keeps its repo, and the new stream goes unread.
        if (repos.get(moduleId) == null) {
            SignRepo repo = new SignRepo();
            repo.loadFromProperties(properties);
            repos.put(moduleId, repo);
        }
    }

    public synchronized SignRepo getRepo(String moduleId) {
        return repos.get(moduleId);
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
