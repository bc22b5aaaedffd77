package app.event;

import app.daemon.AuthSettings;

/**
 * Carries an AuthSettings object under the id "1"; it adds nothing to the base map, so the
 * settings are read only through the getter.
 */
public class AuthSettingsEvent extends BaseEvent {
    private AuthSettings authSettings;

    public AuthSettingsEvent(int eventCode, AuthSettings settings) {
        super(eventCode, "1");
        authSettings = settings;
    }

    public AuthSettings getAuthSettings() {
        return authSettings;
    }
}
