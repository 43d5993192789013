// Stand-in for the installer library's install constraints, which the registries here do not serve.
package ru.solrudev.ackpine.installer.parameters;

/**
 * Conditions the commit may wait for. This stand-in takes them as given and commits at once, which
 * is what a session with no constraint required comes to.
 */
public class InstallConstraints {

    public enum TimeoutStrategy {
        COMMIT_EAGERLY
    }

    public static class Builder {
        public Builder(long timeoutMillis) {
        }

        public Builder setTimeoutStrategy(TimeoutStrategy timeoutStrategy) {
            return this;
        }

        public Builder setAppNotForegroundRequired(boolean required) {
            return this;
        }

        public Builder setAppNotInteractingRequired(boolean required) {
            return this;
        }

        public InstallConstraints build() {
            return new InstallConstraints();
        }
    }
}
