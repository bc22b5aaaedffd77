/*
 * Hands JavaMail the username and password captured at construction whenever the SSL probe's
 * session asks for authentication.
 */
package app.event;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

// SMTP authenticator for the SSL connection test
final class PlainAuthenticator extends Authenticator {
    final String username, password;

    PlainAuthenticator(String user, String passwd) {
        this.username = user;
        this.password = passwd;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
