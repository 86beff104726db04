// Stand-in for the Firebase core Flutter plugin's host side (not served): builds the answer Dart gets
// for an initialised app.
package firebasecore;

import firebaseapp.AppInstance;

public interface CoreHostHandler {

    Object appToResponse(AppInstance app) throws Exception;
}
