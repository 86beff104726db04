// Stand-in for the Play services handle type that app.connection.ConnectionCallbacks extends (not in the AARs);
// nothing calls a member of it.
package apiclient;

public class ApiHandle {
}
