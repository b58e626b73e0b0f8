// Stand-in for the RTC SDK's user info (the maker's SDK is served by no registry).
package com.ss.bytertc.engine;

public class UserInfo {
    public final String uid;
    public final String extraInfo;

    private UserInfo(String uid, String extraInfo) {
        this.uid = uid;
        this.extraInfo = extraInfo;
    }

    public static UserInfo create(String uid, String extraInfo) {
        return new UserInfo(uid, extraInfo);
    }
}
