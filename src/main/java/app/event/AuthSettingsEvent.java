package app.event;

import app.daemon.AuthenticationSettings;

/**
 * Carries an AuthenticationSettings object under the id "1"; it adds nothing to the base map, so the
 * settings are read only through the getter.
 */
public class AuthSettingsEvent extends BaseEvent {
    private AuthenticationSettings authSettings;

    public AuthSettingsEvent(int eventCode, AuthenticationSettings settings) {
        super(eventCode, "1");
        authSettings = settings;
    }

    public AuthenticationSettings getAuthSettings() {
        return authSettings;
    }
}
