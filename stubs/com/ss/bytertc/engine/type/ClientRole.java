// Stand-in for the RTC SDK's client role (the maker's SDK is served by no registry).
package com.ss.bytertc.engine.type;

public enum ClientRole {
    CLIENT_ROLE_BROADCASTER, CLIENT_ROLE_AUDIENCE
}
