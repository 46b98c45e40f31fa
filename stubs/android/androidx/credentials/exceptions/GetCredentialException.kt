// Stand-in for androidx.credentials.exceptions.GetCredentialException, NOT the real library:
// a plain exception whose message is shown to the user.
package androidx.credentials.exceptions

class GetCredentialException(message: String) : Exception(message)
