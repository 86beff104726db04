// Stand-in for Firebase's FirebaseOptions (firebase-common 21.0.0's constructor is private; the code calls one).
package firebaseapp;

public final class AppOptions {

    public final String applicationId;
    public final String apiKey;
    public final String databaseUrl;
    public final String measurementId;
    public final String gcmSenderId;
    public final String projectId;
    public final String trackingId;
    public final String storageBucket;

    public AppOptions(String applicationId, String apiKey, String databaseUrl, String measurementId, String gcmSenderId,
            String projectId, String trackingId, String storageBucket) {
        // No check here, while FirebaseOptions refuses an empty or blank applicationId with an
        // IllegalStateException.
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.databaseUrl = databaseUrl;
        this.measurementId = measurementId;
        this.gcmSenderId = gcmSenderId;
        this.projectId = projectId;
        this.trackingId = trackingId;
        this.storageBucket = storageBucket;
    }
}
