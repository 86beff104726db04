// Stand-in for the Firebase core Flutter plugin's Pigeon options message (not served).
package firebasecore;

public final class CoreOptionsMessage {

    public final String apiKey;
    public final String applicationId;
    public final String gcmSenderId;
    public final String projectId;
    public final String authDomain;
    public final String databaseUrl;
    public final String storageBucket;
    public final String measurementId;

    public CoreOptionsMessage(String apiKey, String applicationId, String gcmSenderId, String projectId, String authDomain,
            String databaseUrl, String storageBucket, String measurementId) {
        this.apiKey = apiKey;
        this.applicationId = applicationId;
        this.gcmSenderId = gcmSenderId;
        this.projectId = projectId;
        this.authDomain = authDomain;
        this.databaseUrl = databaseUrl;
        this.storageBucket = storageBucket;
        this.measurementId = measurementId;
    }
}
