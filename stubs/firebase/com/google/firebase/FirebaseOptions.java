/*
 * Stand-in for Firebase's FirebaseOptions, part of the Firebase Cloud Messaging stand-in under
 * stubs/firebase. Holds the settings the app hands to FirebaseApp.initializeApp.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String apiKey;
    private final String applicationId;
    private final String projectId;
    private final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey;
        applicationId = builder.applicationId;
        projectId = builder.projectId;
        gcmSenderId = builder.gcmSenderId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String projectId;
        private String gcmSenderId;

        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }

        /**
         * This stub builds without checking that the application id is set, unlike Firebase, whose
         * builder rejects an empty one.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
