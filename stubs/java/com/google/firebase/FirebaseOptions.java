// Stand-in for Firebase's app options (Firebase can't be had here): it only carries the four
// values that the plug-in sets.
package com.google.firebase;

public final class FirebaseOptions {
    private final String apiKey;
    private final String projectId;
    private final String applicationId;
    private final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey;
        projectId = builder.projectId;
        applicationId = builder.applicationId;
        gcmSenderId = builder.gcmSenderId;
    }

    public static final class Builder {
        private String apiKey;
        private String projectId;
        private String applicationId;
        private String gcmSenderId;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * build() succeeds here even when no application ID was set, unlike Firebase, whose
         * options throw IllegalStateException for an empty application ID.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
