package ai.digital.deploy.gitops.util;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.SystemReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JGit SecurityManager Safe Initializer
 * <p>
 * Prevents JGit from reading user/system config files during initialization,
 * which would otherwise run into SecurityManager restrictions.
 */
public final class JGitSafeInitializer {
    
    private static final Logger logger = LoggerFactory.getLogger(JGitSafeInitializer.class);
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    
    private JGitSafeInitializer() {
        // Utility class, no instantiation allowed
    }
    
    /**
     * Initialize JGit in a safe manner.
     * Sets up a SystemReader that prevents SecurityManager issues.
     */
    public static synchronized void ensureInitialized() {
        // Only the first caller installs the wrapper. Concurrent callers wait until it is in place.
        if (initialized.compareAndSet(false, true)) {
            try {
                // Get the default SystemReader instance
                SystemReader defaultReader = SystemReader.getInstance();
                
                // Set our custom wrapper that won't read config files
                SystemReader.setInstance(new SecurityManagerSafeSystemReader(defaultReader));
                
                logger.debug("JGit SystemReader configured to bypass user/system config file reads");
            } catch (Exception e) {
                logger.warn("Failed to configure JGit SystemReader, JGit operations may encounter SecurityManager issues: {}", e.getMessage());
                // Clearing the flag lets a later call try the installation again.
                initialized.set(false);
            }
        }
    }
    
    /**
     * Custom SystemReader that avoids reading user/system config files.
     * This prevents SecurityManager interceptions during JGit initialization.
     */
    private static class SecurityManagerSafeSystemReader extends SystemReader {
        
        private final SystemReader delegate;
        private final Config emptyConfig = new Config();
        
        /**
         * Everything not related to config files is forwarded to this delegate.
         */
        SecurityManagerSafeSystemReader(SystemReader delegate) {
            this.delegate = delegate;
        }
        
        @Override
        public String getHostname() {
            return delegate.getHostname();
        }
        
        @Override
        public String getenv(String variable) {
            return delegate.getenv(variable);
        }
        
        @Override
        public String getProperty(String key) {
            return delegate.getProperty(key);
        }
        
        /**
         * The user config is replaced by an empty one backed only by the parent.
         */
        public FileBasedConfig openUserConfig(Config parent, FS fs) {
            // Return an empty FileBasedConfig instead of reading the user config file
            // This prevents JGit from accessing ~/.gitconfig
            return new EmptyFileBasedConfig(parent, fs);
        }
        
        public FileBasedConfig openSystemConfig(Config parent, FS fs) {
            // Return an empty FileBasedConfig instead of reading system config files
            return new EmptyFileBasedConfig(parent, fs);
        }
        
        public FileBasedConfig openJGitConfig(Config parent, FS fs) {
            // Return an empty FileBasedConfig instead of reading JGit config
            return new EmptyFileBasedConfig(parent, fs);
        }
        
        @Override
        public long getCurrentTime() {
            return delegate.getCurrentTime();
        }
        
        @Override
        public int getTimezone(long when) {
            return delegate.getTimezone(when);
        }
    }
    
    /**
     * Empty FileBasedConfig that doesn't read any files.
     * Used to prevent SecurityManager interceptions when JGit tries to load config.
     */
    private static class EmptyFileBasedConfig extends FileBasedConfig {
        
        private static final String FILESYSTEM_SECTION = "filesystem";
        private static final String TIMESTAMP_RESOLUTION_KEY = "timestampResolution";
        
        EmptyFileBasedConfig(Config parent, FS fs) {
            // The backing file is only nominal; load and save never touch it.
            super(parent, new File("/dev/null"), fs);
        }
        
        /**
         * Nothing is read, so this config holds only what the parent supplies or what is set in
         * memory.
         */
        public void load() {
            // Don't load any files - prevents SecurityManager issues
        }
        
        /**
         * Values set on this config are kept in memory only and are lost with the instance.
         */
        public void save() {
            // Don't try to save to empty config
        }
        
        /**
         * Reporting never outdated keeps callers from reloading a file that is never read.
         */
        public boolean isOutdated() {
            return false;
        }
        
        @Override
        public String getString(String section, String subsection, String name) {
            if (FILESYSTEM_SECTION.equals(section) && TIMESTAMP_RESOLUTION_KEY.equals(name)) {
                // Every filesystem subsection gets a fixed timestamp resolution of 1000
                // microseconds, whatever value is stored, so this key always resolves even though
                // no file is read.
                return "1000 microseconds";
            }
            return super.getString(section, subsection, name);
        }
    }
}
