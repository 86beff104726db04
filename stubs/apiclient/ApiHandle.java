// Stand-in for a Play services handle type under this build's name (no class of the gms AARs is named so): the
// type app.connection.ConnectionCallbacks extends; nothing calls a member of it.
package apiclient;

public class ApiHandle {
}
