/*
 * Immutable load settings built through the nested Builder: each builder setter stores one value
 * and returns the builder for chaining, and build copies every field into a new LoadOptions. The
 * builder defaults are disabled, size 0, not skipped, priority 1, no target, not strict, not
 * verbose and zero retries.
 */
package app.options;

import com.bumptech.glide.request.target.Target;

public final class LoadOptions {
    private final boolean  enabled;
    private final int  size;
    private final boolean skipped;
    private final int              priority;
    /**
     * This is a raw Glide Target, and it is null unless setTarget was called.
     */
    private final Target target;
    private final boolean strict;
    private final boolean verbose;
    private final int              retries;

    private LoadOptions(Builder builder)
    {
        enabled = builder.enabled;
        size = builder.size;
        skipped = builder.skipped;
        priority = builder.priority;
        target = builder.target;
        strict = builder.strict;
        verbose = builder.verbose;
        retries = builder.retries;
    }

    public int getPriority() {
        return priority;
    }
    public int getSize() {
        return size;
    }

    public Target getTarget()
    {
        return target;
    }

    public boolean isSkipped() {
        return skipped;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public final int getRetries() {
        return retries;
    }

    public final boolean isVerbose() {
        return verbose;
    }
    public final boolean isStrict() {
        return strict;
    }

    public static final class Builder {
        private boolean enabled = false;
        private int  size = 0;
        private boolean skipped = false;
        private int priority = 1;
        private Target target;
        private boolean strict = false;
        private boolean verbose = false;
        private int retries = 0;


        /**
         * Copies the current builder values, so later builder changes don't alter options already
         * built, and one builder can produce several variants.
         */
        public LoadOptions build()
        {
            return new LoadOptions(this);
        }

        /**
         * Sets verbose and retries together; neither has a separate setter.
         */
        public Builder setRetryPolicy(int retries, boolean verbose)
        {
            this.verbose = verbose;
            this.retries = retries;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }
        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setStrict(boolean strict) {
            this.strict = strict;
            return this;
        }

        public Builder setSkipped(boolean skipped) {
            this.skipped = skipped;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setTarget(Target target) {
            this.target = target;
            return this;
        }

    }
}
