/*
 * Hands JavaMail the username and password captured at construction whenever the STARTTLS probe's
 * session asks for authentication.
 */
package app.event;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

// STARTTLS connection Authenticator
final class StartTlsAuthenticator extends Authenticator {
    final String username, password;

    StartTlsAuthenticator(String user, String passwd) {
        this.username = user;
        this.password = passwd;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
